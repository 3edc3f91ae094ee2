/*
 * Hosts the embedded web-app engine in a full-screen FrameLayout and turns web-page requests into
 * native screens. onCreate inflates the layout, registers two receivers and creates the EntryProxy
 * once, handing it a WebappModeListener2 that later exposes the engine's web view. Every
 * lifecycle, key, menu and result event is then forwarded to the proxy. One receiver turns
 * JSOperateAction broadcasts into course, video and download screens. The second receiver and the
 * Handler upload learning history whenever the network is up and the web view exists. The
 * dcloudIsOk flag, cleared in onPause and set 1.5 s after onResume, gates course-detail launches.
 */
package com.belronor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.download.activity.DownloadActivity;
import com.lasa.education.R;
import com.util.StatusBarUtils;
import com.util.Util;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class MainActivity extends Activity {
	WebappModeListener2 wm;
	/**
	 * Picks the transition in setOpenActivityAnimation: 1 fades, 2 slides up from the bottom, 3
	 * (the default) slides in from the right, and any other value keeps the system animation.
	 */
	public static int showType = 3;
	// 成员变量
	private boolean showSharebutOnTop = false;
	// webapp引擎及外部控制需要
	boolean doHardAcc = true;
	/**
	 * Created once by initWebView; the menu, key, new-intent and result handlers use it without a
	 * null check, so they rely on onCreate having run first.
	 */
	EntryProxy mEntryProxy = null;
	/**
	 * Overwritten by every onCreate, so getInstance returns the most recently created activity,
	 * even after it has been destroyed.
	 */
	private static MainActivity instance;

	private String PhoneBrand;
	private String PhoneHeight;
	private String PhoneLanguage;
	private String PhoneNumber;
	private String PhoneRELEASE;
	private String PhoneSDK;
	private String PhoneWidth;

	/**
	 * Kept so initWebView can pass the restore state on to the engine's onCreate.
	 */
	private Bundle savedInstanceState;
	private FrameLayout frameLayout;
	/**
	 * True while course-detail broadcasts may open a screen; cleared in onPause and set again by
	 * the handler's message 0.
	 */
	private boolean dcloudIsOk = true;
	private ImageView indeximg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		instance = MainActivity.this;

		initView();

		// The receivers registered here are unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(PlayerJS.JSOperateAction);
		Util.registerAppReceiver(this, receiver, filter);
		registerReceiver(braodcastNet, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		StatusBarUtils.setWinStatusBar(MainActivity.this);
		// Must follow initView, because the engine listener is given frameLayout, which is only
		// looked up there.
		initWebView();

	}

	/**
	 * Returns true only when a connectivity service exists, an active network is reported, and
	 * that network is both connected and in state CONNECTED; a missing service or no active
	 * network gives false.
	 */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {

		} else {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				NetworkInfo.State network = ni.getState();
				if ((network == NetworkInfo.State.CONNECTED)) {
					return true;
				}
			}
		}
		return false;
	}


	private void initWebView() {

		// The guard limits engine creation to one per activity instance.
		if (mEntryProxy == null) {
			wm = new WebappModeListener2(this, frameLayout);
			mEntryProxy = EntryProxy.init(this, wm);
			mEntryProxy.onCreate(this, savedInstanceState,
					SDK.IntegratedMode.WEBAPP, null);
		}
	}

	private void initView() {
		setContentView(R.layout.klx_activity_main);
		frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
		indeximg = (ImageView) findViewById(R.id.indeximg);
		// After 4 seconds the handler's message 3 hides the start-up image, whether or not the web
		// page has loaded.
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {
				hand.sendEmptyMessage(3);
			}
		}, 4000);

	}


	public void setOpenActivityAnimation() {
		switch (showType) {
		case 1:
			overridePendingTransition(R.anim.klx_alphaout, R.anim.klx_alphain);
			break;
		case 2:
			overridePendingTransition(R.anim.dcloud_slide_in_from_bottom,
					R.anim.dcloud_slide_noanim);
			break;
		case 3:
			overridePendingTransition(R.anim.dcloud_slide_in_from_right,
					R.anim.dcloud_slide_noanim);
			break;
		default:
			break;
		}
	}

	/**
	 * 配置（屏幕方向）变化时通知引擎
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			if (mEntryProxy != null) {
				mEntryProxy.onConfigurationChanged(this, getResources().getConfiguration().orientation);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 创建应用菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onCreateOptionMenu, menu);
	}

	public void onResume() {
		super.onResume();
		if (mEntryProxy != null) {
			mEntryProxy.onResume(this);
		}

		// Message 0 arrives 1.5 s later, re-enabling course-detail launches and uploading history;
		// a pause inside that window leaves the flag false until the next resume.
		hand.sendEmptyMessageDelayed(0, 1500);

	}

	/**
	 * Needs both a connected network and the web view that WebappModeListener2 stores once the
	 * engine reports it ready; otherwise nothing is sent.
	 */
	private void uploadLearningHistory() {
		if (isNetworkAvailable(this) && wm.webView != null) {
			Util.updateLearnHistory(wm.webView, x.getDb(AppDBManager.getInstance().getDaoConfig()));
		}
	}

	// 标志为 NEW_TASK | BROUGHT_TO_FRONT | RESET_TASK_IF_NEEDED 的Intent不转给引擎
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The flags are compared for exact equality, so an intent carrying these three plus any
		// other flag is still forwarded.
		if (intent.getFlags() != (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)) {
			mEntryProxy.onNewIntent(this, intent);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mEntryProxy != null) {
			// The engine is stopped before the receivers are removed.
			mEntryProxy.onStop(this);
		}
		unregisterReceiver(receiver);
		unregisterReceiver(braodcastNet);
	}

	public void onPause() {
		super.onPause();
		if (mEntryProxy != null) {
			mEntryProxy.onPause(this);
		}
		dcloudIsOk = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The engine sees the key first; the default Activity handling runs only when the engine
		// reports the event unhandled.
		boolean _ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyDown, new Object[] {
						keyCode, event });
		if (!_ret) {
			_ret = super.onKeyDown(keyCode, event);
		}
		return _ret;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean _ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyUp, new Object[] {
						keyCode, event });
		if (!_ret) {
			_ret = super.onKeyUp(keyCode, event);
		}
		return _ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean _ret = mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onKeyLongPress, new Object[] {
						keyCode, event });
		if (!_ret) {
			_ret = super.onKeyLongPress(keyCode, event);
		}
		return _ret;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mEntryProxy.onActivityExecute(this,
				ISysEventListener.SysEventType.onActivityResult, new Object[] {
						requestCode, resultCode, data });
	}

	/**
	 * Calls Destroy 5 s after being invoked, on a Handler bound to the calling thread's looper.
	 */
	private void postDelayed() {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Destroy("");
			}
		}, 5000);

	}

	/**
	 * Acts only when frameLayout has no layout parameters: it then gives it match-parent size in
	 * both directions and makes it the whole content view.
	 */
	protected void Destroy(String extraData) {

		if (frameLayout.getLayoutParams() == null) {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frameLayout.setLayoutParams(params);
			setContentView(frameLayout);
		}

	}


    /**
     * Dispatches on the "type" extra; each branch matches an action name used by PlayerJS.
     */
    BroadcastReceiver receiver =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			if (type.equals( "intentdetails") ) {

				if (dcloudIsOk){
					// Theme "2" opens CourseDetail2Activity and any other theme opens
					// CourseDetailActivity; both receive the original extras plus the share flag
					// and the page base path.
					if (intent.getExtras().getString("theme").equals("2")) {
						Intent in = new Intent(MainActivity.this,
								CourseDetail2Activity.class);
						in.putExtras(intent);
						in.putExtra("shareBut", showSharebutOnTop);
						// The base path is the current URL up to the first "www", so
						// ".../app/www/index.html" gives ".../app/"; the URL must contain "www".
						in.putExtra("path",
								wm.webView.obtainFullUrl().substring(
										0,
										wm.webView.obtainFullUrl().indexOf(
												"www")));
						startActivity(in);
					} else {
						Intent in = new Intent(MainActivity.this,
								CourseDetailActivity.class);
						in.putExtras(intent);
						in.putExtra("shareBut", showSharebutOnTop);
						in.putExtra("path",
								wm.webView.obtainFullUrl().substring(
										0,
										wm.webView.obtainFullUrl().indexOf(
												"www")));
						startActivity(in);
					}
					setOpenActivityAnimation();
				}

				}else if(type.equals( "playLocalVideo") ) {
				Intent in = new Intent(MainActivity.this,
						CourseDetailLandSpaceActivity.class);
				in.putExtras(intent);
				in.putExtra("path", wm.webView.obtainFullUrl().substring(0,
						wm.webView.obtainFullUrl().indexOf("www")));
				startActivity(in);
			}else if (type.equals( "deleateHistory")) {
				DbManager dbManager=x.getDb(AppDBManager.getInstance().getDaoConfig());
				try {
					dbManager.delete(PlayLearnInfo.class);
				} catch (DbException e) {
				}
			}else if(type.equals( "openDownLoadView")) {

				Intent in = new Intent(MainActivity.this,
						DownloadActivity.class);
				startActivity(in);
			}
		}
	};

    /**
     * On each connectivity change, uploads history as soon as either mobile data or Wi-Fi is
     * connected.
     */
    BroadcastReceiver braodcastNet =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取手机的连接服务管理器，这里是连接管理器类
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mobNetInfo != null && mobNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected())) {//如果移动数据连接或者wifi连接（无此网络时为 null）
                uploadLearningHistory();
            }
        }
    };


	public static Activity getInstance(){
        return instance;
    }
	public void reflaush(){
		if(wm!=null&&wm.webView!=null){
			wm.webView.reload();
		}
	}


	public Handler hand = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Message 0 re-enables course launches and uploads history, message 3 hides the
			// start-up image, and other codes are ignored.
			switch (msg.what) {
			case 0:
				dcloudIsOk = true;
				uploadLearningHistory();

				break;
			case 3:
				indeximg.setVisibility(View.GONE);
				break;
			}
		};
	};
}
