/*
 * Application subclass that runs DCloud's startup from its base class, then initializes xUtils
 * with itself.
 */
package com.application;

import io.dcloud.application.DCloudApplication;

import org.xutils.x;

public class AppApplication extends DCloudApplication {
    public static AppApplication getInstance() {
        return (AppApplication) self();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
