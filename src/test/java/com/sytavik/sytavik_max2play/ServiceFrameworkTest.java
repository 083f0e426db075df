package com.sytavik.sytavik_max2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sytavik.stubs.HostApp;
import com.sytavik.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The service's own jobs: keep-alive, licence, stop, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {
    private static final String LOG_FILE = "sytaVik_Max2Play_Logger.txt";
    private Start start;

    @Before
    public void setUp() throws Exception {
        start = new Start().prepare();
    }

    @After
    public void tearDown() throws Exception {
        start.finish();
    }

    private HostApp.Device addDevice() {
        return start.host.addDevice(7, "Wohnzimmer", start.playerParameters(5, 1));
    }

    @Test
    public void keepAliveAnsweredKeepsService() {
        addDevice();
        start.openApp();
        start.fastForward(60000);
        assertTrue(start.host.getKeepAliveRequests() >= 5);
        assertFalse(start.serviceEnded());
    }

    @Test
    public void keepAliveUnansweredEndsServiceAfter22s() {
        addDevice();
        start.host.setAnswerKeepAlive(false);
        start.openApp();
        start.fastForward(31000); // first request after 10 s
        assertTrue(start.host.getKeepAliveRequests() > 0);
        assertFalse(start.serviceEnded());
        start.fastForward(2000);
        assertTrue(start.serviceEnded());
    }

    @Test
    public void noParametersWithin10sEndsService() {
        start.openApp();
        start.fastForward(9000);
        assertFalse(start.serviceEnded());
        start.fastForward(2000);
        assertTrue(start.serviceEnded());
        assertEquals(start.app.getString(R.string.TOAST_APP_Start), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLicenceShownWithFirstPlayer() {
        addDevice();
        start.openApp();
        NotificationManager manager = start.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(start.app.getString(R.string.notification_text_Main_no_License1) + "127.0.0.1",
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void hostEndsServiceAndDeviceClosesSockets() {
        HostApp.Device device = addDevice();
        start.openApp();
        assertTrue(start.runUntil(() -> device.info.contains("127.0.0.1:OK") && start.player.getOpenConnections() == 3, 15000));
        start.host.exitApp();
        assertTrue(start.runUntil(() -> start.player.getOpenConnections() == 0, 5000));
        assertTrue(start.serviceEnded());
    }

    @Test
    public void watchdogLinkRegistersAnswersAndEnds() {
        addDevice();
        start.openApp();
        start.fastForward(24000);
        assertNull(start.watchDog.getRegistration());
        start.fastForward(2000);
        assertEquals("com.sytavik.sytavik_max2play", start.watchDog.getRegistration().getString("Value"));
        assertEquals(List.of(1000, 1003), start.watchDog.getReceived());
        start.watchDog.exitApp();
        start.fastForward(500);
        assertTrue(start.serviceEnded());
    }

    @Test
    public void stopServiceActionFinishesDevicesAndTimers() {
        HostApp.Device device = addDevice();
        start.openApp();
        assertTrue(start.runUntil(() -> device.info.contains("127.0.0.1:OK") && start.player.getOpenConnections() == 3, 15000));
        start.app.startService(new Intent(start.app, ServiceFramework.class).setAction("StopService"));
        assertTrue(start.runUntil(() -> start.player.getOpenConnections() == 0, 5000));
        assertTrue(start.serviceEnded());
        int requests = start.host.getKeepAliveRequests();
        start.fastForward(30000);
        assertEquals(requests, start.host.getKeepAliveRequests());
        assertFalse(shadowOf(start.app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE")));
    }

    @Test
    public void copyActionCopiesLogFileAndShowsOkForOneSecond() throws Exception {
        start.openApp();
        Files.write(new File(System.getProperty(start.app.getString(R.string.key_LogHome)), "alt.log").toPath(), "alt".getBytes());
        // an entry in the folder that another app owns can't be deleted: the copy goes on
        ContentValues foreign = new ContentValues();
        foreign.put("_display_name", "fremd.txt");
        foreign.put("relative_path", "Documents/_sytaVik/Logger/");
        foreign.put("owner_package_name", "com.andere.app");
        start.app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), foreign);
        MainApplication.Logger.info("erste Kopie");
        start.tapCopyAction();
        Notification shown = shadowOf(start.app.getSystemService(NotificationManager.class)).getNotification(209);
        assertEquals(start.app.getString(R.string.notification_text_copy_Logger_Files_OK), shown.actions[0].title.toString());
        assertEquals(start.app.getColor(R.color.colorFileTansferPush), shown.color);
        assertTrue(copiedLog(LOG_FILE).contains("erste Kopie"));

        start.fastForward(1000);
        shown = shadowOf(start.app.getSystemService(NotificationManager.class)).getNotification(209);
        assertEquals(start.app.getString(R.string.notification_text_copy_Logger_Files), shown.actions[0].title.toString());
        assertEquals(start.app.getColor(R.color.colorknXpressoGruen), shown.color);

        MainApplication.Logger.info("zweite Kopie");
        start.tapCopyAction();
        assertTrue(copiedLog(LOG_FILE).contains("zweite Kopie"));
        assertEquals("alt", copiedLog("alt.log"));
    }

    /** The one copy of a log file in Documents/_sytaVik/Logger/, read back through the MediaStore. */
    private String copiedLog(String name) throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        String id = null;
        try (Cursor cursor = start.app.getContentResolver().query(files, new String[]{"_id", "_display_name"},
                "relative_path=?", new String[]{"Documents/_sytaVik/Logger/"}, null)) {
            while (cursor.moveToNext()) {
                if (!name.equals(cursor.getString(1))) continue;
                assertNull("one copy of " + name, id);
                id = cursor.getString(0);
            }
        }
        assertNotNull("copy of " + name, id);
        try (InputStream in = start.app.getContentResolver().openInputStream(Uri.withAppendedPath(files, id))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startWithoutActionSchedulesLauncherIn10sAndEnds() {
        addDevice();
        start.openApp();
        long now = System.currentTimeMillis();
        start.app.startService(new Intent(start.app, ServiceFramework.class));
        start.deliverStarts();
        AlarmManager alarmManager = start.app.getSystemService(AlarmManager.class);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 10000) < 1000);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(start.serviceEnded());
    }

    @Test
    public void networkChangesAreLogged() throws Exception {
        start.openApp();
        start.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        start.fastForward(100);
        start.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        start.fastForward(100);
        String log = readLogFile();
        assertTrue(log.contains("no internet connection."));
        assertTrue(log.indexOf("no internet connection.") < log.indexOf("internet connection established."));
    }

    @Test
    public void loggerLevelFromHostFiltersLogFile() throws Exception {
        start.openApp();
        try {
            start.host.setLoggerLevel("ERROR");
            start.fastForward(100);
            MainApplication.Logger.info("info nach ERROR");
            MainApplication.Logger.error("error nach ERROR");
            String text = readLogFile();
            assertTrue(text.contains("error nach ERROR"));
            assertTrue(!text.contains("info nach ERROR"));
        } finally {
            MainApplication.setLoggerLevel("DEBUG");
        }
    }

    private String readLogFile() throws Exception {
        File log = new File(System.getProperty(start.app.getString(R.string.key_LogHome)), LOG_FILE);
        return new String(Files.readAllBytes(log.toPath()));
    }
}
