/*
 * Generic envelope for server answers; WgSubscriber unpacks code, msg and obj into one ApiCallBack
 * call.
 */
package com.syvitia.android.core.model;

/**
 * The server's answer: code 1 is success, msg its message, obj the payload.
 */
public class BaseModel<T> {
    public int code;
    public String msg;
    public T obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getObj() {
        return obj;
    }
}
