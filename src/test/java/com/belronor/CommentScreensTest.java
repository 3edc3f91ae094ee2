/*
 * Robolectric test that opens MainActivity and completes its page load, then runs the same checks
 * for CommentActivity and CommentListActivity: which page each loads, the JavaScript it evaluates
 * for a progress broadcast, the course-detail screen it starts for initVideo, and that it finishes
 * on the back-button broadcast.
 */
package com.belronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommentScreensTest {
    private static final String PAGE_ROOT = "file:///android_asset/apps/H5C1D1F1B/";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Broadcasts on PlayerJS.JSOperateAction with a type extra, then idles the main looper so that
     * receivers run before the assertions.
     */
    private void send(String type, Intent extras) {
        app.sendBroadcast(extras.setAction(PlayerJS.JSOperateAction).putExtra("type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentScreensShowTheirPageAndAnswerItsBroadcasts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView mainPage = main.wm.webView.obtainWebview();
        // Fires the main page's onPageFinished, which MainActivityTest shows sets
        // WebappModeListener.path to PAGE_ROOT, the value the initVideo step later expects as its
        // path extra.
        shadowOf(mainPage).getWebViewClient().onPageFinished(mainPage, mainPage.getUrl());

        // controller.destroy at the end of each pass tears the screen down before the next screen
        // is built.
        for (Class<? extends Activity> screen : new Class[]{CommentActivity.class, CommentListActivity.class}) {
            String path = PAGE_ROOT + PlayerJS.path_comment;
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("path", path)).setup();
            Activity activity = controller.get();
            // getField finds only public fields, so each screen must expose webView publicly.
            IWebview page = (IWebview) screen.getField("webView").get(activity);
            assertEquals(path, page.obtainFullUrl());

            send("progress", new Intent().putExtra("id", "c1").putExtra("total", "10MB").putExtra("current", "5MB")
                    .putExtra("state", "1").putExtra("message", "下载中 'a' \"b\""));
            String script = shadowOf(page.obtainWebview()).getLastEvaluatedJavascript();
            assertTrue(script, script.startsWith("progress(") && script.endsWith(")"));
            // the one argument is a string literal holding the JSON, quotes in the message and all
            JSONTokener argument = new JSONTokener(script.substring("progress(".length(), script.length() - 1));
            // nextValue must yield a String, because the argument is a quoted literal whose
            // content is the JSON, and more() being false shows that nothing follows it.
            JSONObject progress = new JSONObject((String) argument.nextValue());
            assertFalse(script, argument.more());
            assertEquals("c1", progress.getString("id"));
            assertEquals("5MB", progress.getString("current"));
            assertEquals("下载中 'a' \"b\"", progress.getString("message"));

            send("initVideo", new Intent().putExtra("courseId", "c1"));
            Intent detail = shadowOf(activity).getNextStartedActivity();
            assertEquals(CourseDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals(PAGE_ROOT, detail.getStringExtra("path"));
            assertEquals("c1", detail.getStringExtra("courseId"));

            send("bactBtnClick", new Intent());
            // isFinishing becomes true as soon as finish is called, before the controller destroys
            // the activity.
            assertTrue(activity.isFinishing());
            controller.destroy();
        }
    }
}
