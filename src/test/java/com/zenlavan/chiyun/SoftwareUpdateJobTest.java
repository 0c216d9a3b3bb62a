/*
 * Drives a device's software update from its info screen against a local OTA server. Check reports
 * the offered version, confirm sends the update notice, and the screen then polls the version
 * until it changes or its window ends. The server's base URL travels in a system property that
 * setUp sets and some tests repoint, at a closed port or an HTML-only server, to force failures.
 * Answers arrive on network threads, so until alternates short real sleeps with main-looper runs.
 * Those runs advance the looper clock, letting the screen's polling timers fire without minutes of
 * real waiting.
 */
package com.zenlavan.chiyun;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static com.zenlavan.chiyun.DeviceTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;

import com.aylanetworks.aylasdk.AylaCloudStandIn;
import com.sun.net.httpserver.HttpServer;
import com.zenlavan.chiyun.nest.DeviceManagerActivity;
import com.zenlavan.chiyun.nest.SoftwareUpdateActivity;
import com.zenlavan.otaservice.OtaStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The software row of the device info screen, check, confirm, update notice and version
 * polls against the OTA stand-in (stubs/ota-service.json) on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
// The screen and the stand-in time the update with System.currentTimeMillis; instrumenting their
// packages makes it follow the looper clock that idleFor advances.
@Config(instrumentedPackages = {"com.zenlavan.chiyun.nest", "com.zenlavan.otaservice"})
public class SoftwareUpdateJobTest {
    // Set in setUp to the server's address and cleared in tearDown, so no later test inherits a
    // stopped server's port.
    private static final String URL_PROPERTY = "ota.service.url";

    // Replaced by updateTakes when a test needs different update timing.
    private OtaStandInServer mServer;
    // Kept so a test can hand the update screen's result back to the info screen that started it.
    private DeviceManagerActivity mManager;
    private Intent mUpdateIntent;
    // The controller lets a test pause and resume the update screen.
    private ActivityController<SoftwareUpdateActivity> mScreen;

    @Before
    public void setUp() throws IOException {
        AylaCloudStandIn.reset();
        DeviceTestSupport.loginAlice();
        // Port 0 lets the server take a free port, which getPort reads back to build the URL.
        mServer = OtaStandInServer.start(0);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mServer.getPort() + "/");
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(URL_PROPERTY);
        // ota.data is set only by updateTakes, but is cleared here after every test.
        System.clearProperty("ota.data");
    }

    /**
     * Opens the device's info screen, taps its software row and there taps Check.
     */
    private SoftwareUpdateActivity check(String dsn) throws InterruptedException {
        mManager = Robolectric.buildActivity(DeviceManagerActivity.class,
                new Intent().putExtra("device_id", dsn)).setup().get();
        mManager.findViewById(R.id.ll_software_update).performClick();
        mUpdateIntent = shadowOf(mManager).getNextStartedActivity();
        mScreen = Robolectric.buildActivity(SoftwareUpdateActivity.class, mUpdateIntent).setup();
        SoftwareUpdateActivity screen = mScreen.get();
        screen.findViewById(R.id.tv_check_update).performClick();
        // A zero step only runs posted tasks. The check-result row appears once the version answer
        // has come back.
        until(Duration.ZERO, () -> screen.findViewById(R.id.tv_check_result).isShown());
        return screen;
    }

    /**
     * Taps Update and confirms.
     */
    private static void confirmUpdate(SoftwareUpdateActivity screen) {
        screen.findViewById(R.id.tv_check_update).performClick();
        // The latest dialog is the confirmation; its OK sends the notice.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Runs the main looper, moving its clock on by step each round, until done: Volley answers
     * on its own threads and posts them to the main looper.
     */
    private static void until(Duration step, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds of real time. With a one-second step the
        // looper clock can move up to 500 seconds, enough for the three-minute failure window
        // tested below.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(step);
        }
        // Fails the test if the condition never held within those rounds.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Restarts the stand-in on a copy of its data where a notified device takes this long.
     */
    private void updateTakes(Duration delay) throws IOException {
        Path data = Files.createTempFile("ota-service", ".json");
        // Only the first update_delay_ms value is replaced, whatever spacing follows its colon.
        // For example, 90 seconds becomes 90000.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/ota-service.json")), UTF_8)
                .replaceFirst("\"update_delay_ms\": *\\d+", "\"update_delay_ms\": " + delay.toMillis()).getBytes(UTF_8));
        // The property is set before the restart so the new server uses the copy. The copy is
        // deleted once that server has started, and the URL is repointed because the new server
        // has a new port.
        System.setProperty("ota.data", data.toString());
        mServer.stop();
        mServer = OtaStandInServer.start(0);
        Files.delete(data);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mServer.getPort() + "/");
    }

    private static boolean toast(Activity activity, int id) {
        // Only the latest toast counts.
        return activity.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateReachesOfferedVersionAndDeviceInfoShowsIt() throws Exception {
        SoftwareUpdateActivity screen = check("AC000W000000002");
        // Device 002 is offered 2.1.0, so the button turns into Update.
        assertEquals(screen.getString(R.string.software_version_result, "2.1.0"), text(screen, R.id.tv_check_result));
        assertEquals(screen.getString(R.string.update_software_version), text(screen, R.id.tv_check_update));

        confirmUpdate(screen);
        // the confirmation is gone; the progress dialog comes with the answer to the notice
        until(Duration.ZERO, () -> ShadowDialog.getLatestDialog().isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        // One-second steps move the looper clock through the polls until the version changes.
        until(Duration.ofSeconds(1), () -> toast(screen, R.string.update_success));
        // The progress dialog is dismissed on success.
        assertFalse(progress.isShowing());
        assertEquals(screen.getString(R.string.current_software_version, "2.1.0"), text(screen, R.id.tv_software_version));

        screen.onBackPressed();
        // Back's result is delivered by hand to the info screen, which updates its version label
        // from it.
        shadowOf(mManager).receiveResult(mUpdateIntent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("2.1.0", text(mManager, R.id.tv_software_version));
        // the device itself now reports the new version: the info screen opened again shows it
        DeviceManagerActivity again = Robolectric.buildActivity(DeviceManagerActivity.class,
                new Intent().putExtra("device_id", "AC000W000000002")).setup().get();
        assertEquals("2.1.0", text(again, R.id.tv_software_version));
    }

    @Test
    public void newestVersionOffersNoUpdate() throws Exception {
        SoftwareUpdateActivity screen = check("AC000W000000001");
        // The offered version is the current one, so the button stays Check.
        assertEquals(screen.getString(R.string.software_version_result, "1.2.0"), text(screen, R.id.tv_check_result));
        assertEquals(screen.getString(R.string.check_software_version), text(screen, R.id.tv_check_update));
    }

    @Test
    public void failedNoticeShowsUpdateFailed() throws Exception {
        SoftwareUpdateActivity screen = check("AC000W000000002");
        // nothing listens on port 1: the notice cannot be delivered
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:1/");
        confirmUpdate(screen);
        until(Duration.ZERO, () -> toast(screen, R.string.update_failed));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nonJsonAnswerToNoticeShowsUpdateFailed() throws Exception {
        SoftwareUpdateActivity screen = check("AC000W000000002");
        // Port 0 picks a free port. Every path answers 200 with an HTML page, so the notice
        // reaches a server but its answer is not JSON.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            byte[] page = "<html>busy</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        busy.start();
        try {
            System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
            confirmUpdate(screen);
            until(Duration.ZERO, () -> toast(screen, R.string.update_failed));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Stopped in finally so a failing assertion does not leave the port held.
            busy.stop(0);
        }
    }

    @Test
    public void versionNeverChangingFailsWhenTheWindowEnds() throws Exception {
        // An hour-long update cannot finish within the screen's polling window.
        updateTakes(Duration.ofHours(1));
        SoftwareUpdateActivity screen = check("AC000W000000002");
        confirmUpdate(screen);
        // Looper uptime, which idleFor advances, so the elapsed time checked below is simulated
        // time.
        long notified = SystemClock.uptimeMillis();
        until(Duration.ofSeconds(1), () -> toast(screen, R.string.update_failed));
        // first poll a minute after the notice, then two more minutes of polls
        assertTrue(SystemClock.uptimeMillis() - notified >= Duration.ofMinutes(3).toMillis());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed update leaves the old version shown.
        assertEquals(screen.getString(R.string.current_software_version, "2.0.0"), text(screen, R.id.tv_software_version));
    }

    @Test
    public void updateLeftDuringAPollReportsItsEndOnReturn() throws Exception {
        // 90 seconds falls after the first poll at one minute, so that poll still finds the old
        // version.
        updateTakes(Duration.ofSeconds(90));
        SoftwareUpdateActivity screen = check("AC000W000000002");
        confirmUpdate(screen);
        until(Duration.ZERO, () -> ShadowDialog.getLatestDialog().isShowing());
        // away while the first poll finds the old version
        mScreen.pause();
        long left = SystemClock.uptimeMillis();
        // More than 70 seconds on the looper clock carries past the first poll while the screen is
        // paused.
        until(Duration.ofSeconds(1), () -> SystemClock.uptimeMillis() - left > Duration.ofSeconds(70).toMillis());
        mScreen.resume();
        // After resume, a later poll finds the new version, and success is shown.
        until(Duration.ofSeconds(1), () -> toast(screen, R.string.update_success));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
