/*
 * Shows one SDK webview that loads the page given in the launching intent's "path" extra, and lets
 * that page drive this screen through broadcasts. onCreate creates the webview, which is attached
 * hidden to the layout's frame and made visible once the page calls back. onCreate then registers
 * a receiver that acts on each broadcast's "type" extra: it closes the screen, pushes download
 * progress into the page's script, or opens CourseDetailActivity. onDestroy closes the webview and
 * unregisters the receiver registered in onCreate.
 */
package com.belronor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lasa.education.R;
import com.util.StatusBarUtils;
import com.util.Util;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListActivity extends Activity implements Thread.UncaughtExceptionHandler{

    public IWebview webView = null;
    private FrameLayout frameLayout;
    private String path;
    /**
     * Fixed prefix of the SDK app id. onCreate appends a random value in [0, 1000) as text, such
     * as the prefix followed by "87.4...", so each launch uses a new id.
     */
    private String appid = "H%EBFC766";

    /**
     * Holds the activity that most recently built its webview in onCreate, for access from other
     * code.
     */
    public static CommentListActivity instance;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (webView == null){
            super.onCreate(savedInstanceState);
            appid += Math.random() * 1000;
            instance = this;
            path = getIntent().getStringExtra("path");
            setContentView(R.layout.activity_comment);
            frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            // A callback of type -1 delivers the webview to attach, and type 1 says it can be
            // shown. Any other type is ignored, and null is returned in all cases.
            webView = SDK.createWebview(this, path, appid, new IWebviewStateListener() {
                @Override
                public Object onCallBack(int pType, Object pArgs) {
                    switch (pType) {
                        case -1:
                            // attach the new webview hidden; it is shown once the page reports back
                            IWebview pWebView = (IWebview) pArgs;
                            pWebView.obtainFrameView().obtainMainView().setVisibility(View.INVISIBLE);
                            SDK.attach(frameLayout, pWebView);
                            break;
                        case 1:
                            webView.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);
                            break;
                    }
                    return null;
                }
            });
            webView.obtainWebview().loadUrl(path);
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>" + path);
        }
        StatusBarUtils.setWinStatusBar(this);
        // Two actions are accepted, but the handler below branches only on the "type" extra.
        IntentFilter filter = new IntentFilter(PlayerJS.JSOperateAction);
        filter.addAction(PlayerJS.DownloadUpdate);
        Util.registerAppReceiver(this, receiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            SDK.closeWebView(webView);
        }
        super.onDestroy();
        unregisterReceiver(receiver);
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back begins finishing with the matching exit animation, and the key event is then
            // also given to the default handler.
            finishSelf();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
    }

    private void finishSelf(){
        finish();
        // The transition has to be set right after finish() to apply to this exit. A launch intent
        // without "type" slides out downward, and one with it slides out to the right.
        if (!getIntent().hasExtra("type")) {
            overridePendingTransition(R.anim.dcloud_slide_noanim, R.anim.dcloud_slide_out_to_bottom);
        } else {
            overridePendingTransition(R.anim.dcloud_slide_noanim, R.anim.dcloud_slide_out_to_right);
        }
    }


    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if ("bactBtnClick".equals(type)) {
                finishSelf();
            } else if ("progress".equals(type)) {
                if (webView != null) {
                    Bundle bundle = intent.getExtras();

                    // Bundle.getString yields null for a missing extra, and put with null removes
                    // the key, so missing fields simply do not appear.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("id", bundle.getString("id"));
                        obj.put("total", bundle.getString("total"));
                        obj.put("current", bundle.getString("current"));
                        obj.put("state", bundle.getString("state"));
                        obj.put("message", bundle.getString("message"));
                        // The JSON text is quoted into a script string literal, so progress() gets
                        // a string like "{\"total\":\"100\"}" rather than an object.
                        webView.executeScript("javascript:progress(" + JSONObject.quote(obj.toString()) + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else if("initVideo".equals(type)){
                Intent intent2=new Intent(CommentListActivity.this,CourseDetailActivity.class);//跳转
                // Copying the broadcast's extras first lets the following "path" entry override
                // any path it carried with WebappModeListener's static value.
                intent2.putExtras(intent);
                intent2.putExtra("path",WebappModeListener.path);
                startActivity(intent2);
                overridePendingTransition(R.anim.dcloud_slide_in_from_right, R.anim.dcloud_slide_noanim);

            }
        }
    };
}
