/*
 * Plays a course video in a native player while a DCloud SDK web view fills the rest of the
 * screen, loaded from a URL built from the launch extras. init reads the extras once, inflates the
 * layout, wires the player and the web view, and starts playback at the saved position. saveTime
 * writes learning sessions to the local xUtils database whenever the player asks to save history
 * or the user leaves. When a network is up, it also uploads them through a web view. playState and
 * atThisPage carry playback and visibility state between the lifecycle callbacks.
 */
package com.belronor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.lasa.education.R;
import com.util.NetStatusUtil;
import com.util.StatusBarUtils;
import com.util.Util;
import com.daldeno.playerlibrary.PlayListener;
import com.daldeno.playerlibrary.PlayerView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.net.URLDecoder;
import java.util.Date;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Also serves as the click listener for the back button and as an uncaught-exception handler that
 * only prints the trace.
 */
public class CourseDetailActivity extends Activity implements Thread.UncaughtExceptionHandler, View.OnClickListener {

    private FrameLayout frameLayout;
    Bundle savedInstanceState;
    public IWebview webView = null;
    private String path;
    /**
     * Base web view id; init appends a random number to it so the id differs between instances.
     */
    private String appid = "H%EBFC715";
    private RelativeLayout playvideo_title;

    private PlayerView playerView;
    // -1 停止, 0 暂停, 1 播放中
    private int playState = -1;

    /**
     * Resume position in milliseconds after init; finishActivity later overwrites it with the exit
     * position in seconds before saving.
     */
    private int start_time;
    private String userId, courseId, courseType, image, courseName, url;

    private static boolean noWifiRemind = false;

    /**
     * True while this activity is in front; saveTime uses it to choose which web view uploads the
     * records.
     */
    boolean atThisPage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        init();
        StatusBarUtils.setWinStatusBar(this);
    }

    private void init() {
        // Math.random() * 100 is a double in [0, 100), appended as its decimal text.
        appid = appid + Math.random() * 100;

        Bundle datas = getIntent().getExtras();
        courseId = datas.getString("courseId");
        url = datas.getString("url");
        userId = datas.getString("userId");
        courseType = datas.getString("courseType");
        image = datas.getString("image");
        // The course name arrives URL-encoded, so both the player title and the query string built
        // below carry the decoded text.
        courseName = URLDecoder.decode(datas.getString("courseName"));
        String timeStr = datas.getString("start_time");
        if (timeStr != null && timeStr.length() > 0) {
            // The extra is in seconds and the player takes milliseconds: "90" becomes 90000. Text
            // that is not a number throws NumberFormatException here.
            start_time = Integer.parseInt(timeStr) * 1000;
        } else {
            start_time = 0;
        }
        // Query values are appended as they are, with no re-encoding, and courseName is already
        // decoded at this point.
        path = getIntent().getStringExtra("path") + PlayerJS.path + "?userId=" + userId
                + "&courseId=" + courseId + "&courseName="
                + courseName + "&courseType=" + courseType + "&image="
                + image;
        // The layout must be set before initView looks up its views, and initView must run before
        // play because initView assigns playerView.
        setContentView(R.layout.klx_activity_coursedetail);

        initView();
        IntentFilter filter = new IntentFilter(PlayerJS.JSOperateAction);
        Util.registerAppReceiver(this, receiver, filter);
        play();
    }

    private void play() {
        // The last argument is the resume position in milliseconds computed in init.
        playerView.initPlayer(url, this, courseName, courseId, true, start_time);
    }

    private void initView() {
        playvideo_title = (RelativeLayout) findViewById(R.id.playvideo_title);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        playerView = (PlayerView) findViewById(R.id.pv_video1);
        findViewById(R.id.back1).setOnClickListener(this);
        playerView.setPlayerListener(new PlayListener() {
            @Override
            public void onPlayerPlaying() {//播放
                playState = 1;
            }

            @Override
            public void onPlayerPaused() {//暂停

            }
            @Override
            public void onPlayerCompleted() {//播放完成
                playState = -1;
            }

            @Override
            public void onPlayerError() {//播放失败
                playState = -1;
                if (playerView != null)
                    Toast.makeText(getApplicationContext(),
                            "播放失败了,换个视频试试吧!", Toast.LENGTH_SHORT)
                            .show();
            }
            @Override
            public void onPlayerStoped() {//播放停止
                playState = -1;
            }

            @Override
            public void onSavePlayHistory(int profile, int currentTime, String duration) {//保存时长
                saveTime(0);
            }

            @Override
            public void onShowOverlay() {//显示工具条

            }

            @Override
            public void onHideOverlay() {//隐藏工具条

            }
        });
        // Case 1 reads the webView field, so it depends on this assignment having already
        // returned; case -1 works only from pArgs.
        webView = SDK.createWebview(this, path, appid, new IWebviewStateListener() {

            @Override
            public Object onCallBack(int pType, Object pArgs) {
                // 先隐藏并挂载到布局，加载完成后再显示
                switch (pType) {
                    case -1:
                        ((IWebview) pArgs).obtainFrameView().obtainMainView()
                                .setVisibility(View.INVISIBLE);
                        SDK.attach(frameLayout, (IWebview) pArgs);
                        break;
                    case 1:
                        webView.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
        final WebView webviewInstance = webView.obtainWebview();
        webviewInstance.loadUrl(path);
        // Back presses inside the web view step through its own history first; only on its first
        // page is the key left unhandled here.
        webviewInstance.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && webviewInstance.canGoBack()) {
                    webviewInstance.goBack();
                    return true;
                }
                return false;
            }
        });


    }

    /**
     * @param state 0是点击播放记录播放器，1是上一页按钮播放记录播放器
     */
    private void saveTime(int state) {

        // Only sessions longer than one second of player learning time are stored. Example: time
        // 30 with exit at 12:00:30 gives access 12:00:00, exit 12:00:30 and playlength 30. A
        // DbException from the save skips the reset and the upload, and is only printed.
        try {
            if (webView != null) {
                int time = (int) playerView.getLearnTime();
                if (time > 1) {
                    long exitTime = new Date().getTime();
                    PlayLearnInfo pli = new PlayLearnInfo();
                    pli.studentId = userId;
                    pli.courseId = courseId;
                    pli.accessTimeStr = Util.fotmat(exitTime - time * 1000, "yyyy-MM-dd HH:mm:ss");
                    pli.exitTimeStr = Util.fotmat(exitTime, "yyyy-MM-dd HH:mm:ss");
                    pli.playlength = time;
                    // Player position divided by 1000, so the record stores seconds.
                    pli.playTime = playerView.getTime() / 1000;
                    // On leaving, finishActivity has just put the exit position in seconds into
                    // start_time, and that value is stored instead.
                    if (state == 1) {
                        pli.playTime = start_time;
                    }

                    DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());
                    db.save(pli);
                    // Zeroing learn time after the save keeps the next record from counting the
                    // same seconds again.
                    playerView.setLearnTime(0);
                    // 如果有网络，就把本地存储的记录上传到服务器
                    if (NetStatusUtil.hasActiveNet(getApplicationContext())) {
                        // Once the user has left, this page's web view is about to be closed by
                        // onDestroy, so the upload goes through PlayerJS.webview instead.
                        if (atThisPage) {
                            Util.updateLearnHistory(webView, db);
                        } else {
                            Util.updateLearnHistory(PlayerJS.webview, db);
                        }


                    }

                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("type").equals("openVideo")) {
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player receives the new configuration together with the web area and the title bar
        // views.
        playerView.onConfigurationChanged(newConfig, new View[]{frameLayout, playvideo_title});
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            SDK.closeWebView(webView);
        }
        playerView.onDestroy();
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        if (playerView.isPlaying()){
            // Recorded before the player is paused, so onRestart knows whether to resume playback.
            playState = 0;
        }
        playerView.onPause();
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyResult;
        // In landscape, Back only rotates the screen to portrait and is consumed. In portrait, it
        // saves the session and leaves through finishActivity.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //横屏退出
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            keyResult = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            keyResult = true;
        } else {
            keyResult = super.onKeyDown(keyCode, event);
        }

        return keyResult;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only prints the trace; nothing is rethrown or shown to the user.
        e.printStackTrace();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back1:
                finishActivity();
                break;
            default:
                break;
        }

    }

    private void finishActivity() {
        // Cleared first so that saveTime uploads through PlayerJS.webview rather than this page's
        // web view.
        atThisPage = false;
        // The position is read before stop() and saved with state 1, so the stored playTime is the
        // exit position. For example, a getTime() of 125000 gives 125.
        start_time = (int) playerView.getTime() / 1000;
        saveTime(1);
        playerView.stop();
        finish();
        overridePendingTransition(R.anim.dcloud_slide_noanim,
                R.anim.dcloud_slide_out_to_right);
    }


    @Override
    protected void onRestart() {
        // Back in front, so later saves upload through this page's web view again.
        atThisPage = true;
        super.onRestart();
        // 暂停状态下返回本页时继续播放
        if (playerView != null && playState == 0) {
            playerView.play();
        }
    }
}
