/*
 * Unity-facing activity whose public methods are called by name from the Unity side. These methods
 * set up the WegamersSDK singleton, open its browser view and ask for a notice check. Results go
 * back to Unity through UnityPlayer.UnitySendMessage. InitWGSdk must run before StartBrowser or
 * CheckNewNoticeMessage, because InitWGSdk is where the params are set and initialize is called.
 * The red-dot listener turns the SDK's boolean into a ShowRedHot or HideRedHot message on the
 * WeGame object.
 */
package com.lorrora.dr2;

import android.os.Bundle;
import android.util.Log;

import com.syvitia.android.WegamersSDK;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Releases the SDK singleton before the Unity player activity runs its own teardown.
        WegamersSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    //java调用unity
    public void UnityCallTest(String aMsg){
        // Forwards aMsg unchanged to the OnJavaCallback method of the Unity object named
        // UnityCallTest, as a round trip through the bridge.
        UnityPlayer.UnitySendMessage("UnityCallTest", "OnJavaCallback", aMsg);
    }


    //初始化
    public void InitWGSdk(String gameAccountId,String nickname){
        Log.d("UnityActivity", "================InitWGSdk java");
        WeGamersSDKParams params = new WeGamersSDKParams();
        params.setGameAccountId(gameAccountId);//游戏角色id
        params.setNickName(nickname);//游戏角色昵称
        params.setSkinType(2);//设置皮肤
        params.setLandscape(true);//浏览器方向(true:横屏，false:竖屏)
        params.setSdkId("YOUR_SDK_ID");//sdkID
        // Order matters here: the params are handed to the singleton before initialize(this) is
        // called.
        WegamersSDK.getInstance().setSdkParams(params);
        WegamersSDK.getInstance().initialize(this);

        WegamersSDK.getInstance().setWGMsgReddotListener(new WegamersSDK.WGMsgReddotListener() {
            @Override
            public void onMsgReddot(boolean isHas) {
                // The listener can fire many times, and each call sends one of two messages with
                // an empty argument, so Unity only mirrors the latest state.
                if (isHas){
                    UnityPlayer.UnitySendMessage("WeGame", "ShowRedHot","" );
                }
                else {
                    UnityPlayer.UnitySendMessage("WeGame", "HideRedHot","" );
                }
            }
        });
    }

    //启动we game
    public void StartBrowser(){
        Log.d("UnityActivity", "================StartBrowser java");
        WegamersSDK.getInstance().startBrowser(this);
    }


    public void CheckNewNoticeMessage(){
        WegamersSDK.getInstance().checkNewNoticeMessage();
    }
}
