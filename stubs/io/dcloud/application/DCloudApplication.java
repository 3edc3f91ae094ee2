// Stand-in for DCloud's HTML5+ engine (not DCloud's code): the engine's application.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
    private static DCloudApplication self;

    public static DCloudApplication self() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }
}
