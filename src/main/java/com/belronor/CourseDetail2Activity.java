/*
 * Plays a course video in a native PlayerView while an SDK webview below it shows the matching
 * course page, both set up from the launching intent's extras. init reads the video data, builds
 * the page address, inflates the layout, wires the player and webview, registers a receiver and
 * starts the first video. The page then drives the player by broadcasts: "openVideo" and
 * "initVideo" are posted as Handler messages that release the player and start it again with new
 * data. A finished video calls the page's playNextVideo(). playState, set by player callbacks and
 * onPause, decides whether onRestart resumes playback.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lasa.education.R;
import com.util.StatusBarUtils;
import com.util.Util;
import com.daldeno.playerlibrary.PlayListener;
import com.daldeno.playerlibrary.PlayerView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.net.URLDecoder;

/**
 * 播放视频
 */
public class CourseDetail2Activity extends Activity implements Thread.UncaughtExceptionHandler, View.OnClickListener {

    private FrameLayout frameLayout;
    public IWebview webView = null;
    private String path;
    private PlayerView playerView;
    private RelativeLayout playvideo_title;
    /**
     * Fixed prefix of the SDK app id. init appends a random number below 1000 so each launch gets
     * a different id.
     */
    private String appid = "H%E7FC715";
    //视频播放数据
    private String courseId;
    private String videoUrl, videoTitle;
    /**
     * Start offset handed to the player. init turns the "start_time" extra from seconds into
     * milliseconds, so "90" gives 90000.
     */
    private int videoStartTime;
    /**
     * -1 after stop, completion or error, 1 while playing, and 0 when onPause found the video
     * playing. Only 0 makes onRestart resume.
     */
    private int playState = -1;
    private static boolean noWifiRemind = false;
    /**
     * Built in a field initializer without a looper argument, so it binds to the main thread that
     * constructs the activity and handles messages there. Both message types release the player,
     * start it again from the bundle's videoUrl, videoTitle, videoId and videoStartTime, and keep
     * those values in the fields. The two cases differ only in their log text, and a missing
     * videoStartTime reads as 0.
     */
    Handler hand = new Handler() {
        public void handleMessage(final Message msg) {
            Bundle bundle = msg.getData();
            playerView.releaseOperate();
            switch (msg.what) {
                case 0:
                    Log.e("切换", "init视频");
                    playerView.initPlayer(bundle.getString("videoUrl"), CourseDetail2Activity.this, bundle.getString("videoTitle"), bundle.getString("videoId"), true, bundle.getInt("videoStartTime"));
                    videoUrl = bundle.getString("videoUrl");
                    videoTitle = bundle.getString("videoTitle");
                    videoStartTime = bundle.getInt("videoStartTime");
                    break;
                case 1:
                    Log.e("切换", "open视频");
                    playerView.initPlayer(bundle.getString("videoUrl"), CourseDetail2Activity.this, bundle.getString("videoTitle"), bundle.getString("videoId"), true, bundle.getInt("videoStartTime"));
                    videoUrl = bundle.getString("videoUrl");
                    videoTitle = bundle.getString("videoTitle");
                    videoStartTime = bundle.getInt("videoStartTime");
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        StatusBarUtils.setWinStatusBar(this);
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        courseId = bundle.getString("courseId");

        videoUrl = bundle.getString("url");
        videoTitle = URLDecoder.decode(getIntent().getExtras().getString
                ("courseName"));
        // A missing or empty start_time means playing from the beginning. A non-numeric value
        // throws NumberFormatException out of onCreate.
        if (bundle.getString("start_time") != null && bundle.getString("start_time").length() > 0) {
            videoStartTime = Integer.parseInt(bundle.getString("start_time")) * 1000;
        } else {
            videoStartTime = 0;
        }
        appid += Math.random() * 1000;
        // Values go into the query without encoding, and image and Timertime stay empty. With base
        // B and path2 P the result is B + P +
        // "?userId=U&courseId=C&courseName=T&image=&courseType=K&Timertime=", where T is the
        // already decoded title.
        path = getIntent().getStringExtra("path") + PlayerJS.path2 + "?userId=" + getIntent().getExtras().getString("userId") + "&courseId=" +
                courseId + "&courseName=" + videoTitle + "&image=" +"&courseType="+
                getIntent().getExtras().getString("courseType")+"&Timertime=";

        courseId = getIntent().getExtras().getString("courseId");
        System.out.println("========" + path);
        // The layout has to be set before initView looks up views. The path also has to be built
        // first, because initView creates the webview from it.
        setContentView(R.layout.klx_activity_coursedetail);
        initView();
        IntentFilter filter = new IntentFilter(PlayerJS.JSOperateAction);
        Util.registerAppReceiver(this, receiver, filter);
        // The first video starts from the launch extras; later switches arrive through the
        // receiver and the Handler.
        playerView.initPlayer(videoUrl, this, videoTitle, courseId, true, videoStartTime);
    }

    private void initView() {
        TextView text = (TextView) findViewById(R.id.title);
        text.setText("每月讲坛");
        playvideo_title = (RelativeLayout) findViewById(R.id.playvideo_title);
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        playerView = (PlayerView) findViewById(R.id.pv_video1);
        findViewById(R.id.back1).setOnClickListener(this);
        // Player callbacks keep playState current. Completion asks the page to move to its next
        // video, and an error shows a short toast.
        playerView.setPlayerListener(new PlayListener() {
            @Override
            public void onPlayerPaused() {
            }

            @Override
            public void onPlayerStoped() {
                playState = -1;
            }

            @Override
            public void onShowOverlay() {
            }

            @Override
            public void onHideOverlay() {
            }

            @Override
            public void onPlayerCompleted() {
                playState = -1;
                if (webView != null) {
                    webView.executeScript("javascript:playNextVideo()");
                }
            }

            @Override
            public void onSavePlayHistory(int currentLevel, int duration, String url) {
            }

            @Override
            public void onPlayerPlaying() {
                playState = 1;

            }

            @Override
            public void onPlayerError() {
                playState = -1;
                if (playerView != null) {
                    Toast.makeText(getApplicationContext(), "播放失败了,换个视频试试吧!", Toast.LENGTH_SHORT).show();
                }
            }
        });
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
        final WebView webviewInstance = webView.obtainWebview();
        webviewInstance.loadUrl(path);
        // Back inside the page walks its web history first and consumes the key. With no history
        // left it returns false, so the key reaches onKeyDown.
        webviewInstance.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webviewInstance.canGoBack()) {
                    webviewInstance.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player gets the page frame and title bar together with the new configuration.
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
        // Records that the video was playing before it is paused, so onRestart knows to resume it.
        if (playerView.isPlaying()) {
            playState = 0;
        }
        playerView.onPause();
        super.onPause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, back only returns to portrait. In portrait it destroys the player and
        // leaves. Back is consumed either way, and other keys go to the default handler.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            playerView.onDestroy();
            finishActivity();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }



    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back1:
                finishActivity();
                break;
        }
    }


    private void finishActivity() {
        // The player is stopped before finishing, and the slide-right animation has to be set
        // right after finish() to apply.
        playerView.stop();
        finish();
        overridePendingTransition(R.anim.dcloud_slide_noanim, R.anim.dcloud_slide_out_to_right);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            // Extras are forwarded as message data and handled after onReceive returns. openVideo
            // becomes message 1 and initVideo message 0.
            if (type.equals("openVideo")) {
                Message msg = new Message();
                msg.what = 1;
                msg.setData(intent.getExtras());
                hand.sendMessage(msg);

            } else if (type.equals("initVideo")) {
                Message msg = new Message();
                msg.what = 0;
                msg.setData(intent.getExtras());
                hand.sendMessage(msg);
            }
        }
    };

    /**
     * Overrides Activity.onRestart even though it carries no annotation. Playback resumes only
     * when onPause caught a playing video.
     */
    protected void onRestart() {
        super.onRestart();
        if (playerView != null && playState == 0) {
            playerView.play();
        }
    }
}
