package com.syvitia.android.core.net;

import rx.i;

public abstract class BaseSubscriber<T> extends i<T> {

    @Override
    public abstract void onCompleted();

    @Override
    public abstract void onError(Throwable e);

    @Override
    public abstract void onNext(T t);
}
