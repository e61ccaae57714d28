/*
 * Supplies the scheduler on which observable results are delivered after background work.
 */
package com.syvitia.android.core.control.baseInterface;

import rx.Scheduler;

public interface PostExecutionThread {
    Scheduler getSchedular();
}
