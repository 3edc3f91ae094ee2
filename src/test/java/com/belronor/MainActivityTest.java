/*
 * Robolectric tests for MainActivity. They cover where the engine's WebView is placed and which
 * page it loads, the splash hiding after four seconds, the progress dialog's ring, and handing
 * stored learning records to the page on resume and on connectivity broadcasts. They also cover
 * the JSOperateAction broadcasts that open other screens or delete the stored history.
 */
package com.belronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.download.activity.DownloadActivity;
import com.lasa.education.R;
import com.util.Util;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.DbManager;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shares the app's DaoConfig, so saved records are the ones the activity reads.
     */
    private final DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());

    @Before
    public void clearRecords() throws Exception {
        // Emptying the table before each test means the scripts and counts reflect only that
        // test's records.
        db.delete(PlayLearnInfo.class);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String pageScript(MainActivity activity) {
        return shadowOf(activity.wm.webView.obtainWebview()).getLastEvaluatedJavascript();
    }

    /**
     * A minimal record: student u1, the given course, and a playlength of 12.
     */
    private void saveRecord(String courseId) throws Exception {
        PlayLearnInfo record = new PlayLearnInfo();
        record.studentId = "u1";
        record.courseId = courseId;
        record.playlength = 12;
        db.save(record);
    }

    @Test
    public void startPutsTheEngineWebviewUnderFrameLayoutAndHidesTheSplashAfterFourSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.wm.webView.obtainWebview();
        assertSame(activity.findViewById(R.id.frameLayout), webView.getParent());
        assertEquals("file:///android_asset/apps/H5C1D1F1B/www/index.html", webView.getUrl());
        ViewGroup frameLayout = activity.findViewById(R.id.frameLayout);
        // Before the page finishes loading, the frame holds the page plus the engine's splash;
        // onPageFinished leaves only the page.
        assertEquals("the page and the engine's splash", 2, frameLayout.getChildCount());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, frameLayout.getChildCount());
        // onPageFinished records the app root in the static WebappModeListener.path.
        assertEquals("file:///android_asset/apps/H5C1D1F1B/", WebappModeListener.path);

        View splash = activity.findViewById(R.id.indeximg);
        // The splash is still visible at 3900 ms and hidden by 4100 ms, so the hide is due about
        // four seconds after setup.
        idleFor(3900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idleFor(200);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void engineProgressDialogShowsTheRingUntilDismissed() {
        WebappModeListener2 wm = Robolectric.buildActivity(MainActivity.class).setup().get().wm;
        wm.initProgress();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        wm.updateProgress(40);
        // getProgress returns the last value passed to updateProgress, and it returns 0 after
        // dismissProgress.
        assertEquals(40, wm.getProgress());
        wm.dismissProgress();
        assertEquals(0, wm.getProgress());
    }

    @Test
    public void resumeHandsTheStoredRecordsToThePageOnlyWhenOnline() throws Exception {
        saveRecord("c1");
        MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The records are handed to the page within 1.5 s of setup.
        idleFor(1500);
        String script = pageScript(online);
        assertTrue(script, script.startsWith("addStudyRecord({\"data\":[{"));
        // Course ids reach the page Base64-encoded with '=' replaced by '$'; with standard Base64,
        // c1 gives YzE= and appears as YzE$.
        assertTrue(script, script.contains(Util.toBase64("c1").replace("=", "$").trim()));

        // With no active network, a fresh MainActivity evaluates no script at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1500);
        assertNull(pageScript(offline));
    }

    @Test
    public void aNetworkChangeHandsTheStoredRecordsToThePage() throws Exception {
        saveRecord("c2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A connectivity broadcast triggers the handoff at once, without waiting for a delay.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageScript(activity).contains(Util.toBase64("c2").replace("=", "$").trim()));

        // a wifi-only device has no mobile network info
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Clearing the mobile entry checks that the handoff still runs when there is no mobile
        // network info.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        saveRecord("c3");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageScript(activity).contains(Util.toBase64("c3").replace("=", "$").trim()));
    }

    @Test
    public void mainScreenBroadcastsOpenOrDoWhatTheyName() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Each row holds a broadcast type, its theme extra and the screen it must start; the theme
        // chooses between the two detail screens.
        String[][] opens = {
                {"intentdetails", "2", CourseDetail2Activity.class.getName()},
                {"intentdetails", "1", CourseDetailActivity.class.getName()},
                {"playLocalVideo", null, CourseDetailLandSpaceActivity.class.getName()},
                {"openDownLoadView", null, DownloadActivity.class.getName()}};
        for (String[] open : opens) {
            app.sendBroadcast(new Intent(PlayerJS.JSOperateAction).putExtra("type", open[0])
                    .putExtra("theme", open[1]).putExtra("courseId", "c1"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.getNextStartedActivity();
            assertEquals(open[2], started.getComponent().getClassName());
            // The download screen is only checked for its class, not for path or courseId extras.
            if (!open[0].equals("openDownLoadView")) {
                assertEquals("file:///android_asset/apps/H5C1D1F1B/", started.getStringExtra("path"));
                assertEquals("c1", started.getStringExtra("courseId"));
            }
        }

        saveRecord("c1");
        // The deleateHistory broadcast removes every stored learning record.
        app.sendBroadcast(new Intent(PlayerJS.JSOperateAction).putExtra("type", "deleateHistory"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.findAll(PlayLearnInfo.class).isEmpty());
    }
}
