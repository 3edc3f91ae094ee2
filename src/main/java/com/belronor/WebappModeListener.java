/*
 * Engine status listener that shows a splash view, starts the bundled web app and attaches its
 * main view to a given container. onCoreReady initialises the SDK and its plugins. onCoreInitEnd
 * starts the app and reacts to web-view state callbacks, and the splash callbacks add and remove a
 * plain frame over the container. When the first page finishes loading, it reveals the view, calls
 * the page's initWebView() script and publishes the page base path in the static path field.
 */
package com.belronor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.dcloud.RInformation;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class WebappModeListener implements ICore.ICoreStatusListener,
		IOnCreateSplashView {

	/**
	 * Base path up to "www", shared statically and written by both listener classes.
	 */
	public static String path ="";
	Activity activity;
	ViewGroup rootView;
	public IWebview webView;
	View splashView = null;
	IApp app = null;
	ProgressDialog pd = null;
	public WebappModeListener(Activity a, ViewGroup parent) {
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
							webView=(IWebview) pArgs;
							View view = webView.obtainApp().obtainWebAppRootView().obtainMainView();
							view.setVisibility(View.INVISIBLE);
							// Index 0 puts the web view beneath the splash frame, which was
							// appended last.
							rootView.addView(view, 0);
						}
							break;
					
						case 1: {
							// 页面加载完成
							if (pd != null) {
								pd.dismiss();
								pd = null;
							}
							app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
							webView.executeScript("javascript:initWebView()");
							path = webView.obtainFullUrl().substring(0, webView.obtainFullUrl().indexOf("www"));
						}
							break;

						case 3: {
							// 加载进度
							if (pd != null)
								pd.setMessage(pArgs + "/100");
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
		public String onStoped(boolean reason,String msg) {
			return null;
		}
		@Override
		public void onStart() {
		}
		@Override
		public boolean onStop() {
			// Detaches the app's main view from the container when the app stops.
			rootView.removeView(app.obtainWebAppRootView().obtainMainView());
			return false;
		}
		@Override
		public void onPause(IApp old, IApp new_) {
		}
	});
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
