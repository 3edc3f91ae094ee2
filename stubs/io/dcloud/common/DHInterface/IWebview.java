// Stand-in for DCloud's HTML5+ engine (not DCloud's code): a webview of the engine's.
package io.dcloud.common.DHInterface;

import android.webkit.WebView;

public interface IWebview {
    String obtainFullUrl();

    void executeScript(String script);

    void reload();

    WebView obtainWebview();

    IFrameView obtainFrameView();

    IApp obtainApp();
}
