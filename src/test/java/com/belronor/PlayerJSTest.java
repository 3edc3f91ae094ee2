/*
 * Drives PlayerJS's page actions as a page does: each test builds MainActivity, links its webview
 * with "linkwebview", then calls actions through the object the engine's Webview registered on the
 * WebView as "_dcloud". That object's exec looks the feature up by name and hands the argument
 * string on as a one-element array. Results are read where the actions leave them: the screens
 * queued in Robolectric's ShadowApplication, the shared preferences and the app's xUtils database.
 * startAndLink runs before every test and first confirms that PlayerJS.webview is the activity's
 * webview.
 */
package com.belronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.database.AppDBManager;
import com.database.PlayLearnInfo;
import com.download.activity.DownloadActivity;
import com.util.SharedPreferenceUtil;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.xutils.DbManager;
import org.xutils.x;

/** PlayerJS's actions, called as a page calls them: through the engine's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJSTest {
    private MainActivity main;
    private ShadowApplication app;

    @Before
    public void startAndLink() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity pops one queued intent per call, so a test that starts two
        // screens reads them in the order they were started.
        app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals("ok", call("linkwebview", "[]"));
        assertSame(main.wm.webView, PlayerJS.webview);
    }

    private String call(String action, String args) throws Exception {
        WebView page = main.wm.webView.obtainWebview();
        Object bridge = shadowOf(page).getJavascriptInterface("_dcloud");
        // exec is public but declared on a package-private nested class of the engine, so
        // Method.invoke would throw IllegalAccessException unless access is forced first.
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class);
        exec.setAccessible(true);
        // Returns exec's String result, which is null when no feature named PlayerJS was
        // registered from the properties file; that would fail the "ok" check in startAndLink.
        return (String) exec.invoke(bridge, "PlayerJS", action, args);
    }

    /** The page's argument array holding one JSON-encoded object. */
    private static String pageArgs(JSONObject object) {
        // Encodes twice, as a page sends it: for {"remind":"1"} the result is
        // ["{\"remind\":\"1\"}"], an array whose only element is the object written as a string.
        return new JSONArray().put(object.toString()).toString();
    }

    private static JSONObject course() throws Exception {
        // A course in the page's shape; its courseName, with a space and CJK characters, must come
        // back unchanged after URL-decoding in the intentdetails test.
        return new JSONObject().put("userId", "u1").put("courseId", "c1").put("courseName", "课程 一")
                .put("courseType", "1").put("start_time", "30").put("url", "http://v.example/c1.mp4")
                .put("image", "http://v.example/c1.png");
    }

    @Test
    public void intentdetailsOpensTheCourseScreenThatTheThemeNames() throws Exception {
        // With theme "2" the second detail screen is expected, pointed at the bundled web app's
        // asset path and carrying courseId and start_time.
        call("intentdetails", pageArgs(course().put("theme", "2")));
        Intent platform = app.getNextStartedActivity();
        assertEquals(CourseDetail2Activity.class.getName(), platform.getComponent().getClassName());
        assertEquals("file:///android_asset/apps/H5C1D1F1B/", platform.getStringExtra("path"));
        assertEquals("c1", platform.getStringExtra("courseId"));
        assertEquals("30", platform.getStringExtra("start_time"));

        // Without a theme, the plain detail screen is expected, with "1" as its theme extra, a
        // URL-decodable courseName and the video url.
        call("intentdetails", pageArgs(course()));
        Intent detail = app.getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("theme"));
        assertEquals("课程 一", java.net.URLDecoder.decode(detail.getStringExtra("courseName")));
        assertEquals("http://v.example/c1.mp4", detail.getStringExtra("url"));
    }

    @Test
    public void playLocalVideoOpensTheLocalVideoScreen() throws Exception {
        // videourl arrives percent-encoded (%2F for each /), and the screen must receive the
        // decoded path /sdcard/mp4/c1 with the videoname as its title.
        JSONObject video = new JSONObject().put("videoname", "第一讲").put("unitId", "v1")
                .put("videourl", "%2Fsdcard%2Fmp4%2Fc1").put("courseId", "c1").put("resourceId", "r1")
                .put("userId", "u1").put("Timertime", "0");
        call("playLocalVideo", pageArgs(video));
        Intent local = app.getNextStartedActivity();
        assertEquals(CourseDetailLandSpaceActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("/sdcard/mp4/c1", local.getStringExtra("videoUrl"));
        assertEquals("第一讲", local.getStringExtra("videoTitle"));
    }

    @Test
    public void remindSetsThePreference() throws Exception {
        // Each read uses a default opposite to the expected value, so a write that never happened
        // fails the check.
        SharedPreferenceUtil sp = SharedPreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        // The stored flag is the inverse of the page's value: "1" must store false and "0" must
        // store true.
        call("remind", pageArgs(new JSONObject().put("remind", "1")));
        assertFalse(sp.getBoolean("remind", true));
        call("remind", pageArgs(new JSONObject().put("remind", "0")));
        assertTrue(sp.getBoolean("remind", false));
    }

    @Test
    public void intentDowAndDownloadCenterOpenTheDownloadCentre() throws Exception {
        // With a course, the download centre is opened in mode 2 and gets the course JSON as its
        // data extra; downloadCenter, given no arguments, opens mode 1 with no data.
        call("intentDow", pageArgs(new JSONObject().put("courseId", "c1").put("downloadUrl", "http://v.example/c1.mp4")));
        Intent withCourse = app.getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), withCourse.getComponent().getClassName());
        assertEquals(2, withCourse.getIntExtra("type", 0));
        assertEquals("c1", new JSONObject(withCourse.getStringExtra("data")).getString("courseId"));

        call("downloadCenter", "[]");
        Intent centre = app.getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals(1, centre.getIntExtra("type", 0));
        assertFalse(centre.hasExtra("data"));
    }

    @Test
    public void deleateHistoryClearsTheLearningRecords() throws Exception {
        // Opens the database through AppDBManager's config, the same one the action uses, so the
        // saved record is visible to it.
        DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());
        PlayLearnInfo record = new PlayLearnInfo();
        record.courseId = "c1";
        db.save(record);
        call("deleateHistory", "[]");
        // The whole table must be empty afterwards, not only the c1 record.
        assertTrue(db.findAll(PlayLearnInfo.class).isEmpty());
    }

    @Test
    public void anArgumentThatIsNotJsonIsCaught() throws Exception {
        // "[not json]" cannot be parsed as a JSON array; the action must still answer "ok" and
        // start no screen, so the started-activity queue is empty.
        assertEquals("ok", call("intentdetails", "[not json]"));
        assertNull(app.getNextStartedActivity());
    }
}
