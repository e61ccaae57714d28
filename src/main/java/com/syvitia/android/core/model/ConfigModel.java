/*
 * Config from the server, carried by both LoginModel and TokenModel.
 */
package com.syvitia.android.core.model;

public class ConfigModel {
    public int nextReqTime;// 轮询间隔(秒)
}
