// Stand-in for DCloud's HTML5+ engine (not DCloud's code): a native feature that a page calls.
package io.dcloud.common.DHInterface;

public interface IFeature {
    void init(AbsMgr mgr, String name);

    String execute(IWebview webview, String action, String[] args);

    void dispose(String appid);
}
