/*
 * Same engine start-up flow as WebappModeListener, used by MainActivity, plus a circular progress
 * dialog that callers drive. The engine calls onCoreReady, then onCoreInitEnd, which starts the
 * web app. State callback -1 stores the web view and attaches it hidden, and callback 1 shows it
 * and writes the base path into WebappModeListener.path. The progress methods share the pd and
 * roundProgressBar fields. initProgress must run before updateProgress has any effect, and
 * dismissProgress turns later updates back into no-ops.
 */
package com.belronor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.customview.RoundProgressBar;
import com.lasa.education.R;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class WebappModeListener2 implements ICore.ICoreStatusListener,
        IOnCreateSplashView {

    Activity activity;
    ViewGroup rootView;
    /**
     * Set on callback -1 and null until then; MainActivity reads it for uploads, reloads and path
     * extraction.
     */
    public IWebview webView;
    View splashView = null;
    IApp app = null;
    AlertDialog pd = null;
    RoundProgressBar roundProgressBar;

    public WebappModeListener2(Activity a, ViewGroup parent) {
        activity = a;
        rootView = parent;
    }

    @Override
    public void onCoreInitEnd(final ICore coreHandler) {
        String uri = "{url:'http://www.baidu.com'}";
        app = SDK.startWebApp(activity, HTMLPath.H5_Path, uri,
                new IWebviewStateListener() {
                    @Override
                    public Object onCallBack(int pType, Object pArgs) {
                        switch (pType) {
                            case -1: {
                                // webview 就绪
                                webView = (IWebview) pArgs;
                                View view = webView.obtainApp().obtainWebAppRootView().obtainMainView();
                                view.setVisibility(View.INVISIBLE);
                                // A view can have only one parent, so it is first detached from
                                // any previous one; addView would otherwise throw
                                // IllegalStateException.
                                if (view.getParent() != null) {
                                    ((ViewGroup) view.getParent()).removeView(view);
                                }
                                // Index 0 places it below the splash frame appended in
                                // onCreateSplash.
                                rootView.addView(view, 0);
                            }
                            break;

                            case 1: {
                                // 页面加载完成
                                app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
                                // A URL ".../apps/x/www/index.html" stores ".../apps/x/"; the URL
                                // must contain "www".
                                WebappModeListener.path = webView.obtainFullUrl().substring(0, webView.obtainFullUrl().indexOf("www"));

                            }
                            break;

                            default:
                                break;
                        }
                        return null;
                    }
                }, this);
        app.setIAppStatusListener(new IApp.IAppStatusListener() {

            @Override
            public void onStart() {
            }

            @Override
            public boolean onStop() {
                rootView.removeView(app.obtainWebAppRootView().obtainMainView());
                return false;
            }

            @Override
            public void onPause(IApp old, IApp new_) {
            }

            @Override
            public String onStoped(boolean reason, String msg) {
                return null;
            }
        });
    }

    /**
     * Nulling pd after dismiss makes updateProgress ignore calls and getProgress return 0.
     */
    public void dismissProgress() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
    }

    public void initProgress() {
        // The dialog is shown first so the custom layout set afterwards replaces the dialog's own
        // content instead of being overwritten by it; zero dim leaves the screen behind undimmed.
        pd = new AlertDialog.Builder(activity).create();
        pd.getWindow().setDimAmount(0);
        pd.show();
        View v = LayoutInflater.from(activity).inflate(R.layout.progress, null);
        roundProgressBar = (RoundProgressBar) v.findViewById(R.id.roundProgressBar);
        pd.setContentView(v);
    }

    /**
     * Silently ignored until initProgress has run, and again after dismissProgress.
     */
    public void updateProgress(int i) {
        if (roundProgressBar == null || pd == null) {

        } else {
            roundProgressBar.setProgress(i);
        }
    }

    /**
     * Returns 0 when no dialog is active, otherwise the bar's current value.
     */
    public int getProgress() {
        if (roundProgressBar == null || pd == null) {
            return 0;
        }
        return roundProgressBar.getProgress();
    }

    @Override
    public void onCoreReady(ICore coreHandler) {
        // 如需扩展SDK的能力，则需要执行initSDK方法
        SDK.initSDK(coreHandler);
        // 请求并初始化所有插件
        SDK.requestAllFeature();
    }

    @Override
    public boolean onCoreStop() {
        return false;
    }

    @Override
    public Object onCreateSplash(Context context) {
        // The splash is a plain frame with the engine's splash drawable, appended on top of the
        // container's existing children.
        splashView = new FrameLayout(activity);
        splashView.setBackgroundResource(RInformation.DRAWABLE_SPLASH);
        rootView.addView(splashView);
        return null;
    }

    @Override
    public void onCloseSplash() {
        rootView.removeView(splashView);
    }
}
