/*
 * Shows a video full screen with a title and a back button. initPlayer converts the video path
 * from the extras to a URL and hands it, along with the course and user, to the player.
 * learnTimeStart marks when playback last reported playing. saveTimeIndatebase turns the span
 * since then into a local learning record and, when a network is available, uploads it through
 * PlayerJS.webview. Saving happens when the player asks for it or reports an error.
 */
package com.belronor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.lasa.education.R;
import com.util.StatusBarUtils;
import com.util.Util;
import com.daldeno.playerlibrary.PlayListener;
import com.daldeno.playerlibrary.PlayerView;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class CourseDetailLandSpaceActivity extends Activity implements Thread.UncaughtExceptionHandler, View.OnClickListener {

    private FrameLayout frameLayout;
    public IWebview webView = null;

    private PlayerView playerView;

    /**
     * Wall-clock milliseconds of the last playing callback, or -1 when no unsaved span is open.
     */
    private long learnTimeStart = -1;

    private TextView title;

    private String userId, courseId, courseName, videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.klx_activity_coursedetail_landspace);
        initView();
        initPlayer();
        StatusBarUtils.setWinStatusBar(this);
    }

    private void initPlayer() {
        Bundle data = getIntent().getExtras();
        courseId = data.getString("courseId");
        userId = data.getString("userId");
        courseName = data.getString("courseName");
        videoUrl = data.getString("videoUrl");
        // The video path goes through the player's pathToUrl, and -1 is passed where the portrait
        // screen passes its resume position.
        playerView.initPlayer(playerView.pathToUrl(videoUrl), this, courseName, courseId, true, -1, true);
    }

    Handler hand = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -3:
                    if (playerView != null) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        // The title text comes from the videoTitle extra, not from courseName.
        title.setText(getIntent().getStringExtra("videoTitle"));
        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        playerView = (PlayerView) findViewById(R.id.pv_video1);
        findViewById(R.id.back).setOnClickListener(this);
        playerView.setPlayerListener(new PlayListener() {
            @Override
            public void onPlayerPlaying() {//播放
                // Each playing callback restarts the clock, so a save counts only from the latest
                // one.
                learnTimeStart = System.currentTimeMillis();
            }

            @Override
            public void onPlayerPaused() {//暂停
            }
            @Override
            public void onPlayerCompleted() {//播放完成
                if (webView != null)
                    Toast.makeText(getApplicationContext(),
                            "播放完成", Toast.LENGTH_SHORT)
                            .show();
            }

            @Override
            public void onPlayerError() {//播放失败
                if (playerView != null)
                    Toast.makeText(getApplicationContext(),
                            "播放失败了,换个视频试试吧!", Toast.LENGTH_SHORT)
                            .show();
                // An error closes out the span played so far as a record.
                saveTimeIndatebase();
            }
            @Override
            public void onPlayerStoped() {//播放停止
            }

            @Override
            public void onSavePlayHistory(int profile, int currentTime, String duration) {//保存时长
                saveTimeIndatebase();
            }

            @Override
            public void onShowOverlay() {//显示工具条
            }

            @Override
            public void onHideOverlay() {//隐藏工具条

            }
        });
    }

    private void saveTimeIndatebase() {

        try {
            long exitTime = System.currentTimeMillis();
            // Seconds since the last playing callback: a start at 10:00:00.000 and an exit at
            // 10:00:45.900 give 45.
            int time = (int) ((exitTime - learnTimeStart) / 1000);

            // With no open span, or under one second, nothing is saved and learnTimeStart is left
            // as it is.
            if (time < 1 || learnTimeStart == -1) {
                return;
            }
            {//本地学习记录
                PlayLearnInfo pli = new PlayLearnInfo();
                pli.studentId = userId;
                pli.courseId = courseId;
                // The access time is reconstructed as the exit time minus the measured seconds.
                pli.accessTimeStr = Util.fotmat(exitTime - time * 1000, "yyyy-MM-dd HH:mm:ss");
                pli.exitTimeStr = Util.fotmat(exitTime, "yyyy-MM-dd HH:mm:ss");
                pli.playlength = time;
                pli.playTime = playerView.getTime() / 1000;

                DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());
                db.save(pli);
                // The player's own learn-time counter is zeroed too, as on the portrait screen.
                playerView.setLearnTime(0);
                if (Util.isNetworkAvailable(this)) {
                    Util.updateLearnHistory(PlayerJS.webview, db);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Reached after a save or a DbException; it closes the span so the next one starts at the
        // next playing callback.
        learnTimeStart = -1L;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            SDK.closeWebView(webView);
        }
        playerView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        playerView.onPause();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The player is released first, and the key then gets the default Activity handling.
            playerView.onDestroy();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                // Releases the player before finishing, as the Back key path does.
                playerView.onDestroy();
                finish();
                break;
            default:
                break;
        }

    }
}
