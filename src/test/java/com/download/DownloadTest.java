/*
 * Exercises the download centre (DownloadActivity) and the download service (DownloadServer)
 * against an HTTP server on 127.0.0.1. The server serves a fixed 256 KiB body slowly, so each
 * transfer takes about 1.6 s and can be watched or paused midway. Each test starts from an empty
 * DownloadEntity table, a Wi-Fi connection and the switchWifi_dow preference off. It then queues
 * rows or hands a course to the centre, starts the service, and polls the database and the
 * centre's static lists with waitFor, which drains the main looper so broadcasts and list updates
 * land. The file states the tests read are 0 pending, 2 paused, 3 finished and 4 failed.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belronor.CourseDetailLandSpaceActivity;
import com.database.AppDBManager;
import com.download.Util.DownloadInit;
import com.download.activity.DownloadActivity;
import com.download.entity.DownloadEntity;
import com.download.service.DownloadServer;
import com.lasa.education.R;
import com.sun.net.httpserver.HttpServer;
import com.util.SharedPreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.DbManager;
import org.xutils.x;

/** The download centre and the download service, on real transfers from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 262144 bytes, filled once from a Random seeded with 7, so every run serves the same bytes
     * and a downloaded file can be compared with them byte for byte.
     */
    private static final byte[] BODY = new byte[256 * 1024];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own xUtils database, so the rows saved here are the ones the centre and the
     * service read.
     */
    private final DbManager db = x.getDb(AppDBManager.getInstance().getDaoConfig());
    private HttpServer server;
    private String base;

    static {
        new Random(7).nextBytes(BODY);
    }

    @Before
    public void setUp() throws Exception {
        // Empties the table so that rows from an earlier test cannot be listed or downloaded in
        // this one.
        db.delete(DownloadEntity.class);
        // Off means downloading on mobile data needs the user's consent; the mobile-data test
        // later turns it on to skip the dialog.
        SharedPreferenceUtil.getInstance(app).setBoolean("switchWifi_dow", false);
        network(ConnectivityManager.TYPE_WIFI);
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, HttpServer handles exchanges one at a time on its own thread, so a
        // second download would wait out the first one's 1.6 s of sleeps.
        server.setExecutor(Executors.newCachedThreadPool());
        // /missing answers 404; any other path serves BODY in 16 pieces, 100 ms apart
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Declares the full 262144-byte length up front, so the client knows the total
                // size before the first piece arrives.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int piece = 0; piece < 16; piece++) {
                        // Piece n covers bytes n*16384 up to (n+1)*16384; for n = 15 that is
                        // 245760 to 262144, the end of BODY, and multiplying before dividing keeps
                        // the offsets exact.
                        out.write(BODY, piece * BODY.length / 16, BODY.length / 16);
                        out.flush();
                        // Sixteen pauses of 100 ms make each transfer last about 1.6 s, long
                        // enough to see progress strictly between 0 and 100 and to pause midway.
                        Thread.sleep(100);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            // Reached on both paths, including the 404 one, which wrote no body.
            exchange.close();
        });
        server.start();
        // The port the system chose is read back from the bound address.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private void network(int type) {
        // Makes the connectivity service report a connected, available network of the given type
        // (TYPE_WIFI or TYPE_MOBILE) with subtype 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, and
        // stops early once done holds; work posted to the main looper, such as broadcast delivery,
        // only runs when this loop idles it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This last check makes a wait that runs out fail the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private DownloadEntity stored(String courseId) {
        // Looks the row up by course id; the deletion test expects null once the row is gone.
        return DownloadEntity.query_byfile_id(db, courseId);
    }

    private void pending(String courseId, String url, long time) throws Exception {
        // Queues a row in state 0, the pending state the service picks up.
        save(courseId, url, time, 0);
    }

    private void save(String courseId, String url, long time, int state) throws Exception {
        DownloadEntity entity = new DownloadEntity();
        entity.setCourseId(courseId);
        entity.setCourseName("课程" + courseId);
        // The URL goes into the file path field, while the downloaded file itself lands at
        // file(courseId).
        entity.setFile_path(url);
        entity.setFile_type("Mp4");
        entity.setFile_time(time);
        entity.setFile_state(state);
        db.save(entity);
    }

    private static DownloadActivity openCentre() {
        return Robolectric.buildActivity(DownloadActivity.class).setup().get();
    }

    private static DownloadServer startService() {
        // onStartCommand is called directly because create() alone delivers no start command; this
        // intent has no action, unlike the "pause" one sent later.
        DownloadServer service = Robolectric.buildService(DownloadServer.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        return service;
    }

    private static File file(String courseId) {
        // Downloaded files are named by course id, with no extension, under DownloadInit's
        // MP4_PATH.
        return new File(DownloadInit.getInstance().MP4_PATH + "/" + courseId);
    }

    @Test
    public void aCourseHandedInIsSavedAndItsDownloadStarted() throws Exception {
        JSONObject course = new JSONObject().put("courseId", "c1").put("downloadUrl", base + "/c1.mp4")
                .put("userId", "u1").put("courseName", "课程一").put("image", "").put("contributorName", "张老师")
                .put("contributorIntro", "教授").put("studyScore", "2");
        // Mode 2 with a data extra is the hand-in path, the same extras PlayerJS's intentDow
        // produces.
        Intent intent = new Intent(app, DownloadActivity.class).putExtra("type", 2).putExtra("data", course.toString());
        DownloadActivity centre = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();

        // The row must be saved while the centre is being set up: state 0, the given URL, and
        // contributorName stored as the teacher.
        DownloadEntity saved = stored("c1");
        assertEquals(0, saved.getFile_state());
        assertEquals(base + "/c1.mp4", saved.getFile_path());
        assertEquals("张老师", saved.getTeacher());
        // Opening the centre this way must also start the download service.
        assertEquals(DownloadServer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, ((ListView) centre.findViewById(R.id.listDoloading)).getAdapter().getCount());
        // The labels for free and total storage must be filled in.
        assertFalse(((TextView) centre.findViewById(R.id.useable)).getText().toString().isEmpty());
        assertFalse(((TextView) centre.findViewById(R.id.allMemory)).getText().toString().isEmpty());
    }

    @Test
    public void onWifiTheServiceDownloadsTheFileAndTheListsFollow() throws Exception {
        pending("c1", base + "/c1.mp4", 1);
        // The centre is opened first so that its static lists exist and can follow the service's
        // updates.
        openCentre();
        startService();
        // An array, so the lambda, which may only capture effectively final locals, can record a
        // sighting.
        boolean[] sawProgress = {false};
        waitFor(() -> {
            int listed = DownloadActivity.dataDownloading.isEmpty() ? 0
                    : DownloadActivity.dataDownloading.get(0).getFile_progress();
            // Only a value strictly between 0 and 100 counts, so the list must show a partial step
            // and not just the start or the end.
            sawProgress[0] |= listed > 0 && listed < 100;
            return stored("c1").getFile_state() == 3;
        });
        assertTrue(sawProgress[0]);
        assertEquals(100, stored("c1").getFile_progress());
        // All 262144 bytes must match what the server sent.
        assertArrayEquals(BODY, Files.readAllBytes(file("c1").toPath()));
        // The lists update on the main looper, so the finished list is awaited separately after
        // the row itself is done.
        waitFor(() -> DownloadActivity.dataFinished.size() == 1);
        assertEquals("c1", DownloadActivity.dataFinished.get(0).getCourseId());
        assertTrue(DownloadActivity.dataDownloading.isEmpty());
    }

    @Test
    public void aFailedDownloadIsMarkedAndTheServiceGoesOnWithTheNext() throws Exception {
        // The bad row's URL gets a 404 from the server.
        pending("bad", base + "/missing", 1);
        pending("good", base + "/good.mp4", 2);
        openCentre();
        startService();
        // Waiting on the good course shows that the service went on past the failure.
        waitFor(() -> stored("good").getFile_state() == 3);
        assertEquals(4, stored("bad").getFile_state());
        waitFor(() -> DownloadActivity.dataFinished.size() == 1);
        // The failed course stays in the downloading list, found by its id, with state 4.
        assertEquals(4, DownloadActivity.dataDownloading.get(DownloadActivity.findDownloadingCourseById("bad"))
                .getFile_state());
    }

    @Test
    public void pauseStopsTheTransfer() throws Exception {
        pending("c1", base + "/c1.mp4", 1);
        openCentre();
        DownloadServer service = startService();
        // Pauses only after some bytes have arrived, so the transfer is caught midway.
        waitFor(() -> stored("c1").getFile_progress() > 0);
        // The same service gets a new start command whose action is "pause", with the next start
        // id.
        service.onStartCommand(new Intent("pause"), 0, 2);
        waitFor(() -> stored("c1").getFile_state() == 2);
        // 300 ms covers three more server pieces, and idling afterwards applies any late updates,
        // so a transfer that kept going would change the state or leave a file behind.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stored("c1").getFile_state());
        // No file may be left at the download's path after a pause.
        assertFalse(file("c1").exists());
    }

    @Test
    public void onMobileDataTheServiceAsksFirstUnlessAllowed() throws Exception {
        // Mobile data, with switchWifi_dow still off from setUp.
        network(ConnectivityManager.TYPE_MOBILE);
        pending("c1", base + "/c1.mp4", 1);
        // No centre is opened here; the dialog appears once the service is started.
        startService();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // 200 ms, two server pieces' worth, with the looper drained, yet progress must still be 0:
        // nothing is fetched before consent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored("c1").getFile_progress());
        // bt_istrue confirms, and the download then runs to state 3.
        dialog.getWindow().findViewById(R.id.bt_istrue).performClick();
        waitFor(() -> stored("c1").getFile_state() == 3);

        // With the preference on, a second start on mobile data must download without a new
        // dialog, so the latest dialog is still the first one.
        SharedPreferenceUtil.getInstance(app).setBoolean("switchWifi_dow", true);
        pending("c2", base + "/c2.mp4", 2);
        startService();
        waitFor(() -> stored("c2").getFile_state() == 3);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newsOfACourseNoLongerListedChangesNothing() throws Exception {
        pending("c1", base + "/c1.mp4", 1);
        openCentre();
        // Each action's Bundle travels as an extra named after the action itself, and its course
        // id matches nothing in the list.
        for (String action : new String[]{"progress", "failed"}) {
            Bundle news = new Bundle();
            news.putString("courseId", "deleted");
            news.putInt("progress", 50);
            app.sendBroadcast(new Intent(action).putExtra(action, news));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The one listed course must keep state 0 and progress 0: news about an unknown id is
        // ignored.
        assertEquals(1, DownloadActivity.dataDownloading.size());
        assertEquals(0, DownloadActivity.dataDownloading.get(0).getFile_state());
        assertEquals(0, DownloadActivity.dataDownloading.get(0).getFile_progress());
    }

    @Test
    public void deleteAsksFirstAFailedItemRetriesAndAFinishedOnePlays() throws Exception {
        save("done", base + "/done.mp4", 1, 3);
        save("broken", base + "/missing", 2, 4);
        DownloadInit.getInstance().InitFile(false);
        // The finished course gets real bytes on disk, so playing and deleting it have a file to
        // work on.
        Files.write(file("done").toPath(), BODY);
        DownloadActivity centre = openCentre();
        ListView downloading = centre.findViewById(R.id.listDoloading);
        ListView finished = centre.findViewById(R.id.listDoloadingFinished);
        // A row built from scratch for the failed course must show the failure text in its state
        // label.
        View failedRow = downloading.getAdapter().getView(0, null, downloading);
        assertEquals("下载失败", ((TextView) failedRow.findViewById(R.id.downstate)).getText().toString());

        // Clicking the failed row must set it back to pending and start the service again.
        downloading.performItemClick(null, 0, 0);
        assertEquals(0, stored("broken").getFile_state());
        assertEquals(DownloadServer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a recycled row shows the retried item's own state: neither the failure nor a finished row's hidden progress
        assertEquals("", ((TextView) downloading.getAdapter().getView(0, failedRow, downloading)
                .findViewById(R.id.downstate)).getText().toString());
        View finishedRow = finished.getAdapter().getView(0, null, finished);
        assertEquals(View.GONE, finishedRow.findViewById(R.id.progressParent).getVisibility());
        // The finished row, with its progress area hidden, is handed back to the downloading list
        // as a recycled view, and the adapter must show the progress area and the size again.
        View reused = downloading.getAdapter().getView(0, finishedRow, downloading);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.progressParent).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.downsize).getVisibility());

        finished.performItemClick(null, 0, 0);
        // The player must be opened with the local file's path, not the download URL.
        Intent play = shadowOf(centre).getNextStartedActivity();
        assertEquals(CourseDetailLandSpaceActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file("done").getPath(), play.getStringExtra("videoUrl"));

        // Delete asks first, and cancel must leave the row, the database entry and the file in
        // place.
        finished.getAdapter().getView(0, null, finished).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancel).performClick();
        assertEquals(1, finished.getAdapter().getCount());
        assertNotNull(stored("done"));
        assertTrue(file("done").exists());

        finished.getAdapter().getView(0, null, finished).findViewById(R.id.delete).performClick();
        // goon confirms, and the row, the database entry and the file must all be removed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.goon).performClick();
        assertEquals(0, finished.getAdapter().getCount());
        assertNull(stored("done"));
        assertFalse(file("done").exists());
    }
}
