/*
 * Settings the game passes to the SDK, saved as JSON and read back with Gson, as
 * BrowserWebActivity does. Gson goes through the no-argument constructor, so fields missing from
 * the JSON keep their defaults: null strings, skin type 0, portrait, and the NET_SERVER_OUT server
 * type set below. serverType and httpUrl have getters but no setters, so only JSON can change
 * them.
 */
package com.syvitia.android.core.model;

import com.syvitia.android.WegamersSDK;

public class WeGamersSDKParams {
    private String gameAccountId;
    private String nickName;
    private String sdkId;
    private int skinType;
    private boolean landscape;
    private WegamersSDK.NET_SERVER serverType = WegamersSDK.NET_SERVER.NET_SERVER_OUT;
    private String httpUrl;

    public String getGameAccountId() {
        return gameAccountId;
    }

    public void setGameAccountId(String gameAccountId) {
        this.gameAccountId = gameAccountId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSdkId() {
        return sdkId;
    }

    public void setSdkId(String sdkId) {
        this.sdkId = sdkId;
    }

    public int getSkinType() {
        return skinType;
    }

    public void setSkinType(int skinType) {
        this.skinType = skinType;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public WegamersSDK.NET_SERVER getServerType() {
        return serverType;
    }

    public String getHttpUrl() {
        return httpUrl;
    }
}
