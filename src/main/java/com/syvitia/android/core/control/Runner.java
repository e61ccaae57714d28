package com.syvitia.android.core.control;

import com.syvitia.android.core.control.baseInterface.PostExecutionThread;
import com.syvitia.android.core.control.baseInterface.ThreadExecutor;

import rx.c_2;
import rx.f.a;
import rx.g.c;
import rx.i;
import rx.j;

public class Runner{

    private ThreadExecutor threadExecutor;
    private PostExecutionThread postExecutionThread;
    private j subscription = c.a();

    public Runner(ThreadExecutor threadExecutor,
                  PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    public void execute(c_2 observable, i subscriber){
        this.subscription = observable.b(a.a(threadExecutor))
                .a(postExecutionThread.getSchedular())
                .c(a.a()).b(subscriber);
    }

    public void execute(Runnable runnable) {
        threadExecutor.execute(runnable);
    }

    public void unsubscribe() {
        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
