package com.application;

import io.dcloud.application.DCloudApplication;

import org.xutils.x;

public class AppApplication extends DCloudApplication {
    private static AppApplication instance;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }
}
