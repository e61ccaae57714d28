/*
 * An Executor under its own type; it adds no methods.
 */
package com.syvitia.android.core.control.baseInterface;

import java.util.concurrent.Executor;

public interface ThreadExecutor extends Executor {
}
