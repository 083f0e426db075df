package com.sytavik.sytavik_max2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStartsForegroundServiceWithVersionAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps"));
        Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.sytavik.sytavik_framework.action.startforeground", start.getAction());
        assertEquals("1.0", start.getStringExtra("VERSION"));

        ServiceFramework service = Robolectric.buildService(ServiceFramework.class, start).create().startCommand(0, 1).get();
        assertEquals(209, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith(" V1.0"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(ServiceFramework.getLocalIpAddress()));
        assertEquals(1, notification.actions.length);
        assertEquals(app.getString(R.string.notification_text_copy_Logger_Files), notification.actions[0].title.toString());

        // sytaVik could not be bound: the activity is told so
        Intent toActivity = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toActivity.getComponent().getClassName());
        assertEquals("kein_sytavik", toActivity.getStringExtra("Framework"));
    }
}
