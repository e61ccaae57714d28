package com.syvitia.android.core.control;

import com.syvitia.android.core.control.baseInterface.PostExecutionThread;

import rx.android.b.a;
import rx.f_2;

public class UIThread implements PostExecutionThread {
    @Override
    public f_2 getSchedular() {
        return a.a();
    }
}
