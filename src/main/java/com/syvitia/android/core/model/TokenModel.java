/*
 * Token answer carrying the config and a head image URL.
 */
package com.syvitia.android.core.model;

public class TokenModel {
    public ConfigModel config;
    public String headImg;
}
