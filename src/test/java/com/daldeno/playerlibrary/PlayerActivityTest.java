/*
 * Plays a registered fake video through PlayerActivity under Robolectric. Before each test the URL
 * is registered with ShadowMediaPlayer; play() then starts the activity with url and id extras,
 * drains the main looper so the player's posted callbacks run, and returns its PlayerView. The
 * tests check that playback starts and that in landscape only the back key is consumed and turns
 * the screen upright. They also check that a missing url is reported by a toast, and that a paused
 * position is stored per id through DBUtil, restored on the next start and removed once playback
 * completes.
 */
package com.daldeno.playerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.dornero.playerlibrary.db.DBUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private static final String URL = "http://v.example/a.mp4";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void registerTheVideo() {
        // MediaInfo(10000, 0) gives a 10 s duration and no preparation delay, so the player is
        // ready as soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private PlayerView play(String id) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("url", URL).putExtra("id", id);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Runs the callbacks posted while the activity was set up, so the view is read after they
        // have taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.pv_video);
    }

    @Test
    public void playsTheUrlItIsGiven() {
        assertTrue(play("a").isPlaying());
    }

    @Test
    public void inLandscapeOnlyTheBackKeyTurnsThePlayerUpright() {
        // Switches the configuration to landscape before the activity is built, so it starts in
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        PlayerActivity activity = (PlayerActivity) play("c").getContext();
        // Volume up is not consumed and leaves the requested orientation unspecified; back is
        // consumed and requests portrait.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void withoutAUrlItSaysSo() {
        // Built with no intent extras at all, so there is neither url nor id.
        Robolectric.buildActivity(PlayerActivity.class).setup();
        assertEquals("error:no url in intent!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPausedVideoResumesWhereItWasAndForgetsItOnceCompleted() {
        PlayerView first = play("b");
        // Advancing the main looper's clock by 2000 ms also advances the shadow player's position,
        // so the pause must store at least 2000 for id b.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        first.onPause();
        int kept = DBUtil.getPlayHistory(app, "b").position;
        assertTrue(kept >= 2000);

        PlayerView second = play("b");
        // A second start with the same id must seek to the stored position and keep playing.
        assertEquals(kept, second.getTime());
        assertTrue(second.isPlaying());
        // From about 2000 ms, another 8100 ms passes the 10000 ms end (2000 + 8100 = 10100), so
        // playback completes and the history row for b must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertNull(DBUtil.getPlayHistory(app, "b"));
    }
}
