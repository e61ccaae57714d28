/*
 * Wraps RestService for callers. Each public method fetches the service from RestClient, attaches
 * a freshly built header map, and returns the Observable without subscribing, so the request runs
 * only when the caller subscribes. The constructor sets up its own RestClient with the given base
 * URL. The Context is used only for the device and network lookups behind the headers. A separate
 * static helper concatenates byte arrays.
 */
package com.syvitia.android.core.net;

import android.content.Context;

import com.syvitia.android.WegamersSDK;
import com.syvitia.android.core.model.BaseModel;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.NewMessageModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.TokenModel;
import com.syvitia.android.util.LanguageUtil;
import com.syvitia.android.util.MLog;
import com.syvitia.android.util.WeGamersUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.http.Body;

import rx.Observable;

public class UseCaseRepository {
    private RestClient myClient;
    private Context mContext;

    public UseCaseRepository(Context context,String baseUrl) {
        myClient = new RestClient();
        // init must come first, since getService relies on the Retrofit instance it creates.
        myClient.init(baseUrl);
        mContext = context;
    }

    public Observable<BaseModel<LoginModel>> getLogin(@Body Map<String, Object> login) {
        // getService is fetched per request, so a changed base URL is picked up before the call is
        // built.
        Observable<BaseModel<LoginModel>> observable = myClient.getService().getLogin(getRequestHead(), login);
        return getObservable(observable);
    }

    public Observable<BaseModel<TokenModel>> checkToken(String tokenId) {
        RestService service = myClient.getService();
        String apiToken = myClient.getCURR_URL() + "/gameWebApi/user/tokens/" + tokenId;
        Observable<BaseModel<TokenModel>> observable = service.checkToken(getRequestHead(), apiToken);
        return getObservable(observable);
    }
    
    public Observable<BaseModel<NoticeModel>> checkNewNoticeMessage(String gameid, String sdkid, String lang, String deviceId) {
        Observable<BaseModel<NoticeModel>> observable = myClient.getService().checkNewNoticeMessage(getRequestHead(), gameid, sdkid, lang,deviceId);
        return getObservable(observable);
    }

    public Observable<BaseModel<NewMessageModel>> checkNewMessage(String uin, String gameid, String accountid, String sdkid) {
        Observable<BaseModel<NewMessageModel>> observable = myClient.getService().checkNewMessage(getRequestHead(), uin,gameid, accountid, sdkid);
        return getObservable(observable);
    }

    /**
     * Returns its argument unchanged; every public request method passes its Observable through
     * here.
     */
    private static <T> Observable<BaseModel<T>> getObservable(Observable<BaseModel<T>> observable) {
        return observable;
    }


    /**
     * Builds the headers anew for each request, and LinkedHashMap keeps them in insertion order.
     * If any lookup throws, the error is logged and null is returned instead of a partial map.
     */
    private Map<String, String> getRequestHead() {
        try {
            Map<String, String> headMap = new LinkedHashMap<>();

            String deviceId = WeGamersUtil.getDeviceID(mContext);
            headMap.put("gameDeviceId", deviceId);

            // The SDK version constant is sent as its decimal string form.
            headMap.put("gameAppVersion", String.valueOf(WegamersSDK.ANDROID_SDK_VERTION));

            WeGamersUtil.P2PNetInfo netInfo = WeGamersUtil.getNetWorkTypeIP(mContext);//net work type and ip
            // gameIp is left out when no network info is available, while the other headers are
            // still sent.
            if (netInfo != null) {
                headMap.put("gameIp", netInfo.strIP);
            }

            String mGsLang = LanguageUtil.getShowLanguage();//language code
            headMap.put("gameLang", mGsLang);

            String model = WeGamersUtil.getSystemModel();
            headMap.put("gameOS", model);
            return headMap;
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("UseCaseRepository","getRequestHead  Exception e = "+e.getMessage());
            return null;
        }
    }

    /**
     * stream copy with list
     */
    public static byte[] streamCopy(List<byte[]> entrys) {
        // Writes the arrays one after another into one buffer: [1,2] and [3] yield [1,2,3], and an
        // empty list yields a zero-length array. The result stays null only if a write throws
        // IOException.
        byte[] bytes = null;
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < entrys.size(); i++) {
                byteArrayOut.write(entrys.get(i));
            }
            byteArrayOut.flush();
            bytes = byteArrayOut.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The close exception is swallowed, so it can never replace the returned bytes.
                byteArrayOut.close();
            } catch (IOException e) {
            }
        }
        return bytes;
    }
}
