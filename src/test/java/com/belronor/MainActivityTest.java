package com.belronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lasa.education.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startPutsTheEngineWebviewUnderFrameLayoutAndHidesTheSplashAfterFourSeconds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.wm.webView.obtainWebview();
        assertSame(activity.findViewById(R.id.frameLayout), webView.getParent());
        assertEquals("file:///android_asset/apps/H5C1D1F1B/www/index.html", webView.getUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("file:///android_asset/apps/H5C1D1F1B/", WebappModeListener.path);

        View splash = activity.findViewById(R.id.indeximg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());
    }
}
