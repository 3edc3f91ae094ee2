// Stand-in for DCloud's HTML5+ engine (not DCloud's code): web apps and webviews over android.webkit.WebView,
// with the features listed in assets/data/dcloud_properties.xml reachable from a page.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SDK {
    public enum IntegratedMode {
        WEBAPP
    }

    private static final Map<String, IFeature> FEATURES = new HashMap<>();

    /** 该引擎的能力都在 requestAllFeature 中，无需另外初始化 */
    public static void initSDK(ICore coreHandler) {
    }

    /** 读取 assets/data/dcloud_properties.xml 中的 feature，逐个创建并 init */
    public static void requestAllFeature() {
        Context context = DCloudApplication.self();
        try (InputStream in = context.getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    IFeature feature = (IFeature) Class.forName(parser.getAttributeValue(null, "value")).newInstance();
                    feature.init(new AbsMgr() {
                    }, name);
                    FEATURES.put(name, feature);
                }
            }
        } catch (Exception e) {
            Log.e("SDK", "requestAllFeature", e);
        }
    }

    /** 启动 assets 中 appBasePath 下的 web 应用（www/index.html） */
    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   IWebviewStateListener listener, IOnCreateSplashView splashView) {
        if (splashView != null) {
            splashView.onCreateSplash(activity);
        }
        final Webview webview = new Webview(activity, listener, splashView);
        webview.app = new IApp() {
            @Override
            public IFrameView obtainWebAppRootView() {
                return webview;
            }

            // 该引擎的 web 应用不会自行停止，无状态可报
            @Override
            public void setIAppStatusListener(IAppStatusListener statusListener) {
            }
        };
        listener.onCallBack(-1, webview);
        webview.webView.loadUrl("file:///android_asset" + appBasePath + "/www/index.html");
        return webview.app;
    }

    public static IWebview createWebview(Activity activity, String url, String appid, IWebviewStateListener listener) {
        Webview webview = new Webview(activity, listener, null);
        listener.onCallBack(-1, webview);
        webview.webView.loadUrl(url);
        return webview;
    }

    public static void attach(ViewGroup parent, IWebview webview) {
        parent.addView(webview.obtainFrameView().obtainMainView());
    }

    public static void closeWebView(IWebview webview) {
        View view = webview.obtainFrameView().obtainMainView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        webview.obtainWebview().destroy();
    }

    static class Webview implements IWebview, IFrameView {
        final WebView webView;
        IApp app;

        Webview(Context context, final IWebviewStateListener listener, final IOnCreateSplashView splashView) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            // 页面的 plus.bridge.exec(feature, action, args) 经此调用 feature 的 execute
            webView.addJavascriptInterface(this, "_dcloud");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (splashView != null) {
                        splashView.onCloseSplash();
                    }
                    listener.onCallBack(1, Webview.this);
                }
            });
        }

        @JavascriptInterface
        public String exec(String feature, String action, String args) {
            IFeature target = FEATURES.get(feature);
            return target == null ? null : target.execute(this, action, new String[]{args});
        }

        @Override
        public String obtainFullUrl() {
            return webView.getUrl();
        }

        @Override
        public void executeScript(String script) {
            webView.evaluateJavascript(script.replaceFirst("^javascript:", ""), null);
        }

        @Override
        public void reload() {
            webView.reload();
        }

        @Override
        public WebView obtainWebview() {
            return webView;
        }

        @Override
        public IFrameView obtainFrameView() {
            return this;
        }

        @Override
        public View obtainMainView() {
            return webView;
        }

        @Override
        public IApp obtainApp() {
            return app;
        }
    }
}
