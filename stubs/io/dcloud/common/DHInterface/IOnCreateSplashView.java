// Stand-in for DCloud's HTML5+ engine (not DCloud's code): shows and closes a web app's splash.
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {
    Object onCreateSplash(Context context);

    void onCloseSplash();
}
