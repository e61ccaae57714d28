/*
 * Base for request callbacks. The two-argument onResult forwards with a null model, so every
 * three-argument implementation must cope with a null model.
 */
package com.syvitia.android.core.net;

import com.syvitia.a.b.a.Recycler;

/**
 * The result of a request: code 1 is success, any other a failure with its message.
 */
public abstract class ApiCallBack<T> {
    private final Recycler recycler;

    public ApiCallBack(Recycler recycler) {
        this.recycler = recycler;
    }

    public abstract void onResult(int code, String message, T model);

    public void onResult(int code, String message) {
        onResult(code, message, null);
    }
}
