// Stand-in for DCloud's HTML5+ engine (not DCloud's code): a running web app.
package io.dcloud.common.DHInterface;

public interface IApp {
    IFrameView obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    interface IAppStatusListener {
        void onStart();

        boolean onStop();

        void onPause(IApp old, IApp new_);

        String onStoped(boolean reason, String msg);
    }
}
