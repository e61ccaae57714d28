package com.syvitia.android.core.control.baseInterface;

import rx.f_2;

public interface PostExecutionThread {
    f_2 getSchedular();
}
