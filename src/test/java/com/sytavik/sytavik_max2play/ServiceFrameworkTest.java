package com.sytavik.sytavik_max2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.sytavik.stubs.HostApp;
import com.sytavik.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service's own jobs: keep-alive, licence, stop, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {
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
}
