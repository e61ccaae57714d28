/*
 * Retrofit interface whose methods return an Observable of a BaseModel wrapper. Nothing is sent
 * until that Observable is subscribed, and each header map argument becomes the request's headers.
 */
package com.syvitia.android.core.net;

import com.syvitia.android.core.model.BaseModel;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.NewMessageModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.TokenModel;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface RestService {
    //token 检测
    @GET
    Observable<BaseModel<TokenModel>> checkToken(@HeaderMap Map<String, String> headers, @Url String tokenId);

    //登录
    @POST("/gameWebApi/user/login")
    Observable<BaseModel<LoginModel>> getLogin(@HeaderMap Map<String, String> headers, @Body Map<String, Object> login);

    //是否有新通知
    @GET("/gameWebApi/msg/getLastestCommunityMsg")
    Observable<BaseModel<NoticeModel>> checkNewNoticeMessage(@HeaderMap Map<String, String> headers,
                                                           @Query("gameid") String gameid,
                                                           @Query("sdkid") String sdkid,
                                                           @Query("lang") String lang,
                                                           @Query("deviceid") String deviceId);

    //该用户是否有新回复
    @GET("/gameWebApi/sns/getCommunityMentionSeq")
    Observable<BaseModel<NewMessageModel>> checkNewMessage(@HeaderMap Map<String, String> headers,
                                                         @Query("uin") String uin,
                                                         @Query("gameid") String gameid,
                                                         @Query("accountid") String accountid,
                                                         @Query("sdkid") String sdkid);


}
