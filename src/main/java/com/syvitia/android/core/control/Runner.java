/*
 * Subscribes an Observable on the ThreadExecutor and delivers its events on the
 * PostExecutionThread scheduler. It keeps the latest Subscription so callers can cancel it.
 */
package com.syvitia.android.core.control;

import com.syvitia.android.core.control.baseInterface.PostExecutionThread;
import com.syvitia.android.core.control.baseInterface.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class Runner{

    private ThreadExecutor threadExecutor;
    private PostExecutionThread postExecutionThread;
    /**
     * Starting with an empty subscription lets unsubscribe run before any execute without a null
     * check.
     */
    private Subscription subscription = Subscriptions.empty();

    public Runner(ThreadExecutor threadExecutor,
                  PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    /**
     * Each call replaces the stored subscription, so unsubscribe cancels only the most recent one.
     */
    public void execute(Observable observable, Subscriber subscriber){
        this.subscription = observable.subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getSchedular())
                .unsubscribeOn(Schedulers.io()).subscribe(subscriber);
    }

    /**
     * Runs outside Rx, so unsubscribe cannot cancel it.
     */
    public void execute(Runnable runnable) {
        threadExecutor.execute(runnable);
    }

    public void unsubscribe() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
