/*
 * Adapts a subscriber of BaseModel answers to an ApiCallBack. onNext passes the envelope's code,
 * msg and obj. onError passes -1, the throwable's message and a null model. onCompleted does
 * nothing.
 */
package com.syvitia.android.core.net;

import com.syvitia.android.core.model.BaseModel;

/**
 * Hands each answer of the server, or the request's error (code -1), to its ApiCallBack.
 */
public class WgSubscriber<T> extends BaseSubscriber<BaseModel<T>> {
    private ApiCallBack<T> callBack;

    public WgSubscriber(ApiCallBack<T> callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        callBack.onResult(-1, e.getMessage());
    }

    @Override
    public void onNext(BaseModel<T> t) {
        callBack.onResult(t.getCode(), t.getMsg(), t.getObj());
    }
}
