/*
 * Robolectric tests for the three course screens, using ShadowMediaPlayer media registered per
 * address and advancing the main looper's clock. They check the learning record saved to the
 * xUtils database when back is pressed, the landscape fill and the return to portrait, the toast
 * shown on a media error, and switching videos by broadcast with the completion call to the page.
 * They also check local-file playback, both with and without an openable file. Each test starts
 * from an empty PlayLearnInfo table and a 60-second video registered at URL.
 */
package com.belronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.daldeno.playerlibrary.PlayerView;
import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.lasa.education.R;

import io.dcloud.common.DHInterface.IWebview;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.xutils.DbManager;
import org.xutils.x;

/** The course screens play through PlayerView and keep learning records. */
@RunWith(RobolectricTestRunner.class)
public class CourseScreensTest {
    private static final String PAGE_ROOT = "file:///android_asset/apps/H5C1D1F1B/";
    private static final String URL = "http://v.example/c1.mp4";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same DaoConfig as the app, so the tests read the rows the screens write.
     */
    private final DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());

    @Before
    public void setUp() throws Exception {
        db.delete(PlayLearnInfo.class);
        // MediaInfo(60000, 0) means a 60 s duration and a preparation delay of 0 ms.
        video(URL, new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void video(String url, ShadowMediaPlayer.MediaInfo info) {
        // Registers the media info under the data source key, so that a setDataSource call with
        // this address finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock, running every delayed message due in that span,
        // including the shadow player's progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String pageScript(IWebview page) {
        return shadowOf(page.obtainWebview()).getLastEvaluatedJavascript();
    }

    private Intent course(Class<?> screen, String url) {
        return new Intent(app, screen).putExtra("userId", "u1").putExtra("courseId", "c1")
                .putExtra("courseName", "%E8%AF%BE%E7%A8%8B").putExtra("courseType", "1").putExtra("image", "")
                .putExtra("url", url).putExtra("start_time", "5").putExtra("path", PAGE_ROOT);
    }

    @Test
    public void courseDetailBackKeySavesTheLearningRecordAndHandsItToThePage() throws Exception {
        CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class,
                course(CourseDetailActivity.class, URL)).setup().get();
        assertTrue(activity.webView.obtainFullUrl().startsWith(PAGE_ROOT + PlayerJS.path + "?userId=u1&courseId=c1"));
        // Points the static PlayerJS.webview at this screen's page, whose last evaluated script is
        // checked at the end.
        PlayerJS.webview = activity.webView;
        shadowOf(Looper.getMainLooper()).idle();
        // Simulates 3 s of playback before back is pressed.
        idleFor(3000);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        List<PlayLearnInfo> records = db.findAll(PlayLearnInfo.class);
        assertEquals(1, records.size());
        assertEquals("c1", records.get(0).courseId);
        // playlength 3 matches the 3 s played; playTime 8 matches the 5 s start position plus
        // those 3 s.
        assertEquals(3, records.get(0).playlength);
        assertEquals(8, records.get(0).playTime);
        assertTrue(pageScript(activity.webView).startsWith("addStudyRecord({\"data\":[{"));
    }

    @Test
    public void turnedSidewaysThePlayerFillsTheScreenAndBackTurnsItUpright() {
        ActivityController<CourseDetailActivity> controller = Robolectric.buildActivity(CourseDetailActivity.class,
                course(CourseDetailActivity.class, URL)).setup();
        CourseDetailActivity activity = controller.get();
        View player = activity.findViewById(R.id.pv_video1);
        int portraitHeight = player.getLayoutParams().height;

        // The qualifier change followed by configurationChange delivers a landscape configuration
        // to the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.playvideo_title).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        // In landscape, back does not finish the screen; it requests portrait orientation instead.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playvideo_title).getVisibility());
        // Returning to portrait restores the height captured before the rotation.
        assertEquals(portraitHeight, player.getLayoutParams().height);
    }

    @Test
    public void aMediaErrorIsReportedToTheUser() {
        String broken = "http://v.example/broken.mp4";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error is raised 1 s into playback, so idleFor(1500) runs past it.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        video(broken, info);
        CourseDetailActivity activity = Robolectric.buildActivity(CourseDetailActivity.class,
                course(CourseDetailActivity.class, broken)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(1500);
        // The toast must carry the screen's fixed failure text, and the player must no longer be
        // playing.
        assertEquals("播放失败了,换个视频试试吧!", ShadowToast.getTextOfLatestToast());
        assertFalse(((PlayerView) activity.findViewById(R.id.pv_video1)).isPlaying());
    }

    @Test
    public void coursePlatformSwitchesVideosAndTellsThePageWhenOneCompletes() {
        CourseDetail2Activity activity = Robolectric.buildActivity(CourseDetail2Activity.class,
                course(CourseDetail2Activity.class, URL)).setup().get();
        assertTrue(activity.webView.obtainFullUrl().startsWith(PAGE_ROOT + PlayerJS.path2));
        shadowOf(Looper.getMainLooper()).idle();
        PlayerView player = activity.findViewById(R.id.pv_video1);
        // 5000 ms is the start_time of 5 s converted to milliseconds.
        assertEquals(5000, player.getTime());

        String next = "http://v.example/c1-2.mp4";
        // A 2 s video, so the completion call can be reached with a short idle.
        video(next, new ShadowMediaPlayer.MediaInfo(2000, 0));
        app.sendBroadcast(new Intent(PlayerJS.JSOperateAction).putExtra("type", "openVideo")
                .putExtra("videoUrl", next).putExtra("videoTitle", "第二讲").putExtra("videoId", "v2")
                .putExtra("videoStartTime", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Before the clock moves, the page must not yet have received playNextVideo().
        assertNotEquals("playNextVideo()", pageScript(activity.webView));
        // 2100 ms passes the 2000 ms duration, so completion fires and the page receives
        // playNextVideo().
        idleFor(2100);
        assertEquals("playNextVideo()", pageScript(activity.webView));
    }

    @Test // no instrumentedPackages: the real clock, so a record timed from 0 would be decades long
    public void localVideoThatFailsToOpenSavesNoRecord() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///sdcard/mp4/gone"), new IOException("gone"));
        // With no active network, NetStatusUtil reports -1 to the screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, CourseDetailLandSpaceActivity.class).putExtra("courseId", "c1")
                .putExtra("userId", "u1").putExtra("courseName", "课程").putExtra("videoUrl", "/sdcard/mp4/gone");
        Robolectric.buildActivity(CourseDetailLandSpaceActivity.class, intent).setup();
        assertEquals("播放失败了,换个视频试试吧!", ShadowToast.getTextOfLatestToast());
        // The failed open leaves no PlayLearnInfo row.
        assertEquals(0, db.selector(PlayLearnInfo.class).count());
    }

    @Test
    @Config(instrumentedPackages = "com.belronor") // the screen times its learning with System.currentTimeMillis
    public void localVideoPlaysTheDownloadedFileAndSavesItsRecord() throws Exception {
        String file = "/sdcard/mp4/c1";
        video("file://" + file, new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, CourseDetailLandSpaceActivity.class).putExtra("courseId", "c1")
                .putExtra("userId", "u1").putExtra("courseName", "课程").putExtra("videoUrl", file)
                .putExtra("videoTitle", "第一讲");
        CourseDetailLandSpaceActivity activity = Robolectric.buildActivity(CourseDetailLandSpaceActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PlayerView) activity.findViewById(R.id.pv_video1)).isPlaying());
        idleFor(3000);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        List<PlayLearnInfo> records = db.findAll(PlayLearnInfo.class);
        assertEquals(1, records.size());
        assertEquals(3, records.get(0).playlength);
        // Both values are 3: 3 s were played, and this intent carries no start_time extra, unlike
        // the detail test that expects 8.
        assertEquals(3, records.get(0).playTime);
    }
}
