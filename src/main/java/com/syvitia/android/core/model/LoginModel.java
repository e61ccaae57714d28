/*
 * Login answer; BrowserWebActivity appends its accessToken to the page URL.
 */
package com.syvitia.android.core.model;

public class LoginModel {
    public String uin;
    public String gameId;
    public String accessToken;
    public String bindUin;
    public String headImgUrl;
    public long expireAt;// ms
    public ConfigModel config;
}
