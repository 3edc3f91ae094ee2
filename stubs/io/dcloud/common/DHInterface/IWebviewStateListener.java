// Stand-in for DCloud's HTML5+ engine (not DCloud's code): -1 when a webview exists, 1 when its page has loaded.
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
    Object onCallBack(int pType, Object pArgs);
}
