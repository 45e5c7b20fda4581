/*
 * Robolectric tests that run the scanner screen of LauncherActivity from start to finish, with
 * StandInCamera pointing the camera at a picture and the barcode detector reading each captured
 * frame. Each test installs the cameras and starts the activity with boolean intent extras that
 * pick a mode. It then shows the preview surface and advances the main looper clock so that
 * captures, decodes and their results run. The helpers share the controller, activity and scanner
 * fields that open() sets. They read the outcome from the visible bar items, toasts, dialogs,
 * started intents and the camera controller's log lines. launch() must come before showSurface(),
 * because the surface is looked up in the scanner that open() sets.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.esopmw16.R;
import com.talnora.android.followme.scanner.ScannerFragment;
import com.talnora.android.followme.standin.StandInCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScannerAppTest {
    /**
     * Each open() sets these again, and scanner is whatever fragment sits in android.R.id.content
     * at that moment, so a test that navigates away and back looks it up again.
     */
    ActivityController<LauncherActivity> controller;
    LauncherActivity activity;
    ScannerFragment scanner;

    /**
     * A full start: cameras and activity first, then a 1080 x 1920 portrait surface, then idle(0)
     * to run what the surface callbacks posted, such as configuring the capture session.
     */
    void start(BufferedImage scene, String... extras) {
        launch(scene, extras);
        StandInCamera.showSurface((SurfaceView) scanner.findViewById(R.id.preview_view), 1080, 1920);
        idle(0);
    }

    @Before
    public void newBroadcastManager() {
        // The support library's LocalBroadcastManager outlives a test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    void launch(BufferedImage scene, String... extras) {
        // The cameras are installed before the activity is built, so they already exist when the
        // scanner asks for them.
        StandInCamera.install(scene);
        open(extras);
    }

    void open(String... extras) {
        // Granting CAMERA up front means the scanner never finds the permission missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        for (String extra : extras) {
            // Every extra is a boolean set to true, e.g. open("productScan") sends
            // productScan=true; no extra can be sent as false.
            intent.putExtra(extra, true);
        }
        // setup() runs create, start, post-create, resume and visible, so the activity and its
        // fragment exist when it returns.
        controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        activity = controller.get();
        scanner = (ScannerFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    void sync(String key, boolean value) {
        // commit() writes at once, so a flag set before start() is in place when the activity
        // starts; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences(SyncEngine.PREFS, 0).edit()
                .putBoolean(key, value).commit();
    }

    void idle(int millis) {
        // Moves the main looper's clock forward by millis and runs every task that falls due;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown items on the right of the bar. */
    List<TextView> items() {
        List<TextView> items = new ArrayList<>();
        // Child 2 of the default bar holds the right-hand items; hidden ones are skipped so the
        // list matches what a user sees.
        ViewGroup right = (ViewGroup) scanner.defaultBar.getChildAt(2);
        for (int i = 0; i < right.getChildCount(); i++) {
            if (right.getChildAt(i).getVisibility() == View.VISIBLE) {
                items.add((TextView) right.getChildAt(i));
            }
        }
        return items;
    }

    String bar() {
        // Uses List.toString, e.g. "[History, Done]", or "[]" when nothing is visible.
        return items().stream().map(TextView::getText).collect(Collectors.toList()).toString();
    }

    void click(String item) {
        // If no visible item has exactly this text, get() throws NoSuchElementException and the
        // test fails.
        items().stream().filter(v -> v.getText().toString().equals(item)).findFirst().get()
                .performClick();
        idle(0);
    }

    long logged(String message) {
        // Counts entries under CameraController.TAG whose message is exactly this text; frames()
        // uses it to count captured images.
        return ShadowLog.getLogsForTag(CameraController.TAG).stream()
                .filter(l -> l.msg.equals(message)).count();
    }

    long frames() {
        return logged("Image available");
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.status_text_view)).getText().toString();
    }

    @Test
    public void defaultModeKeepsAndOpensALinkAndDoneCloses() throws Exception {
        start(AppStart.qr("https://example.com/s/1"));
        assertEquals("Scanner", ((TextView) scanner.defaultBar.getChildAt(1)).getText().toString());
        assertEquals("[Done]", bar());
        assertEquals(activity.getString(R.string.msg_default_status), status());
        // 600 ms covers the first capture and its decode; only after that is the link opened and
        // History added to the bar.
        idle(600);
        assertEquals("https://example.com/s/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("[History, Done]", bar());
        click("Done");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankSceneKeepsScanningUntilPaused() {
        start(null);
        idle(1100);
        // Two frames arrive in the first 1100 ms; while paused the count stays at 2, and after
        // resume a third arrives within 600 ms, with the camera opened a second time.
        assertEquals(2, frames());
        controller.pause();
        idle(1100);
        assertEquals(2, frames());
        controller.resume();
        idle(600);
        assertEquals(3, frames());
        assertEquals(2, logged("Camera opened"));
    }

    @Test
    public void sessionWaitsForThePreviewSurface() {
        launch(null);
        idle(600);
        // Without a surface no session is configured even after 600 ms; showing it and running
        // idle(0) configures exactly one.
        assertEquals(0, logged("Session configured"));
        StandInCamera.showSurface((SurfaceView) scanner.findViewById(R.id.preview_view), 1080, 1920);
        idle(0);
        assertEquals(1, logged("Session configured"));
    }

    @Test
    public void textIsRefusedWithoutSmartSourceScanAndScanningGoesOn() throws Exception {
        start(AppStart.qr("BADGE-42"));
        idle(600);
        assertEquals("This code is not supported.", ShadowToast.getTextOfLatestToast());
        idle(500);
        // A second toast 500 ms later shows that the refused code is read again, so scanning does
        // not stop on it.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(QRHistoryFragment.hasQRHistory(activity));
    }

    @Test
    public void allowedTextIsShownAndListedInHistoryNewestFirst() throws Exception {
        // This entry is written before the scan, so the scan must be listed above it.
        QRHistoryFragment.addToHistory(RuntimeEnvironment.getApplication(), "https://example.com/old");
        start(AppStart.qr("BADGE-42"), "allowSmartSourceScan");
        idle(600);
        assertEquals("BADGE-42", ShadowToast.getTextOfLatestToast());
        click("History");
        ListView list = (ListView) activity.findViewById(R.id.history_list);
        // Index 0 holds the newest entry, the scanned text, and the older link follows it.
        assertEquals("BADGE-42", list.getAdapter().getItem(0));
        assertEquals("https://example.com/old", list.getAdapter().getItem(1));
        assertEquals("[]", bar());
        activity.onBackPressed();
        idle(0);
        // Looked up again so that bar() reads the fragment now in android.R.id.content after going
        // back.
        scanner = (ScannerFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals("[History, Done]", bar());
    }

    @Test
    public void productModeOpensALinkWithoutHistory() throws Exception {
        start(AppStart.qr("https://example.com/p/9"), "productScan");
        assertEquals("[Done]", bar());
        idle(600);
        assertEquals("https://example.com/p/9", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(QRHistoryFragment.hasQRHistory(activity));
    }

    @Test
    public void openShowFetchesTheCodeAndOpensIt() throws Exception {
        // Port 0 lets the system pick a free port, which the link below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final CountDownLatch fetched = new CountDownLatch(1);
        // fetched shows the request arrived; answer holds the reply for up to 5 s, so the test can
        // check that nothing opens while the fetch is pending.
        final CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            fetched.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String link = "http://localhost:" + server.getAddress().getPort() + "/show";
            start(AppStart.qr(link), "openShow");
            // openShow mode shows its own prompt instead of the default status.
            assertEquals("Hold device steady and make sure code is clearly visible.", status());
            idle(600);
            assertTrue(fetched.await(5, TimeUnit.SECONDS));
            idle(0);
            assertNull(shadowOf(activity).getNextStartedActivity());
            answer.countDown();
            Intent opened = null;
            // The reply arrives on the server's thread, so the test polls up to 500 times with 10
            // ms sleeps (about 5 s) and runs the looper each time, letting the result start the
            // activity.
            for (int i = 0; opened == null && i < 500; i++) {
                Thread.sleep(10);
                idle(0);
                opened = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(link, opened.getDataString());
            assertTrue(QRHistoryFragment.hasQRHistory(activity));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void leadCaptureTakesEachCodeOnceAndAsksForAnEmptyOne() throws Exception {
        sync("exhibitorDevice", true);
        start(AppStart.qr("BADGE-42"), "leadsCapture");
        assertEquals("[Enter Code, Done]", bar());
        idle(600);
        assertEquals("Lead captured.", ShadowToast.getTextOfLatestToast());
        // The same code read again 500 ms later is refused as already captured.
        idle(500);
        assertEquals("This lead has already been captured.", ShadowToast.getTextOfLatestToast());
        click("Enter Code");
        // Confirming the dialog with its field left empty gives the badge-code prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Please enter a badge code.", ShadowToast.getTextOfLatestToast());
    }

    AlertDialog openProfileFromGate() {
        sync("feature.productBarcodeScannerRequireProfile", true);
        start(null, "productScan");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must fill out your profile before you can use the Product Barcode Scanner"
                + " feature within this application.", shadowOf(gate).getMessage().toString());
        // The gate is the only dialog shown, and its positive button leads to the profile screen
        // that the callers fill in or leave.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        return gate;
    }

    @Test
    public void profileLeftEmptyClosesTheScanner() {
        openProfileFromGate();
        activity.onBackPressed();
        idle(0);
        assertTrue(activity.isFinishing());
        // The closed scanner no longer hears a later scanner's profile screen.
        controller.destroy();
        // Within one test the profile flag and the installed cameras stay in place, so this open()
        // brings up a new gate directly.
        open("productScan");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        activity.onBackPressed();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void profileFilledInKeepsTheScanner() {
        openProfileFromGate();
        ((TextView) activity.findViewById(R.id.profile_name)).setText("Ada");
        ((TextView) activity.findViewById(R.id.profile_email)).setText("ada@example.com");
        activity.onBackPressed();
        idle(0);
        // Looked up through the activity instead of the saved scanner field; one frame within 600
        // ms shows that scanning went on after the profile was filled in.
        StandInCamera.showSurface((SurfaceView) activity.findViewById(R.id.preview_view), 1080, 1920);
        idle(600);
        assertFalse(activity.isFinishing());
        assertTrue(MyProfileFragment.profileFilledOut(activity));
        assertEquals(1, frames());
    }

    @Test
    public void legacyCameraOpensSizesReleasesAndReopensTheFrontCamera() {
        StandInCamera.install(null);
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        CameraControllerLegacy legacy = new CameraControllerLegacy();
        legacy.initCamera(view);
        // Read by reflection to check what the controller did to the camera it opened.
        Camera camera = ReflectionHelpers.getField(legacy, "mCamera");
        StandInCamera.showSurface(view, 650, 470);
        // The 650 x 470 surface ends with a 640 x 480 preview, so the preview size is not copied
        // from the surface.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera).isPreviewing());
        legacy.stop();
        assertTrue(shadowOf(camera).isReleased());
        legacy.start();
        // Id 1 is the camera that install registered with facing 1, the front camera.
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        // It starts as "none", so a null afterwards shows that the callback ran with no image
        // rather than never running.
        final Object[] frame = {"none"};
        legacy.getImage((cam, image) -> frame[0] = image);
        assertNull(frame[0]);
    }
}
