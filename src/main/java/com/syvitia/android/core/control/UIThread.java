/*
 * Supplies Android's main-thread scheduler as the PostExecutionThread, so Runner delivers results
 * where views can be touched.
 */
package com.syvitia.android.core.control;

import com.syvitia.android.core.control.baseInterface.PostExecutionThread;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public class UIThread implements PostExecutionThread {
    @Override
    public Scheduler getSchedular() {
        return AndroidSchedulers.mainThread();
    }
}
