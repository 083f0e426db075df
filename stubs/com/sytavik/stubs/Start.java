package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sytavik.sytavik_max2play.MainActivity;
import com.sytavik.sytavik_max2play.ServiceFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the real app under Robolectric as a user starts it, with the stand-ins of stubs/ for
 * the host app, the watchdog app, the player and the MediaStore, and does the host's part and no more.
 * It opens MainActivity as the launcher does, delivers the service starts that the app asks for, lets
 * the app run, writes the object values given as -Dwrite=index=value,... (as the host does with 108),
 * taps the notification's copy action (-Dcopy=false leaves it) and prints what the host, the player,
 * the watchdog and the MediaStore received.
 * Run: mvn test -Dtest=Start [-Dseconds=40] [-Dwrite=0=200,6=120,12=0,19=2] [-Dcopy=false]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final long STEP_MS = 50;

    public Application app;
    public PlayerCliServer player;
    public HostApp host;
    public WatchDogApp watchDog;
    public MediaStoreProvider mediaStore;
    private ServiceController<ServiceFramework> service;
    private int startId = 0;
    private boolean destroyed = false;

    /** Starts the player, registers the other stand-ins, grants POST_NOTIFICATIONS as the user would. */
    public Start prepare() throws IOException {
        app = RuntimeEnvironment.getApplication();
        player = new PlayerCliServer();
        host = new HostApp(app);
        watchDog = new WatchDogApp(app);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return this;
    }

    /** A device's parameters (Constants.INDEX_* order), its player being the player stand-in. */
    public String[] playerParameters(int updateSeconds, int scrollSeconds) {
        return new String[]{player.getHost(), Integer.toString(player.getPort()), "5", "3",
                Integer.toString(updateSeconds), Integer.toString(scrollSeconds), "Max2Play"};
    }

    /** Opens MainActivity as the launcher does and delivers the service start that it asks for. */
    public void openApp() {
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        deliverStarts();
    }

    /**
     * Delivers each start intent that the app sent to its own service, and destroys the service once
     * it has stopped itself, as Android does.
     */
    public void deliverStarts() {
        // Android destroys a service soon after it stops itself and nothing is bound. Here that
        // only happens on the next call, up to STEP_MS later.
        if (service != null && !destroyed && serviceEnded()) {
            destroyed = true;
            service.destroy();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start intents for other components are dropped here, while Android would start those
            // services.
            if (!ServiceFramework.class.getName().equals(intent.getComponent().getClassName())) continue;
            Intent start = intent;
            int id = ++startId;
            if (service == null) {
                service = Robolectric.buildService(ServiceFramework.class, intent);
                host.setAppService(service.get());
                // As on Android, the first start is queued right behind onCreate, before the host's answers.
                new Handler(Looper.getMainLooper()).post(() -> service.get().onStartCommand(start, 0, id));
                service.create();
            } else {
                service.get().onStartCommand(start, 0, id);
            }
        }
    }

    public boolean serviceEnded() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** Lets the app run: the main looper idled in small steps while as much real time passes. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** As run, until done holds; false if it doesn't within millis. */
    public boolean runUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis; t += STEP_MS) {
            deliverStarts();
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        deliverStarts();
        return done.getAsBoolean();
    }

    /** Moves the app's clock on by millis without waiting, for what runs on timers alone. */
    public void fastForward(long millis) {
        for (long t = 0; t < millis; t += 500) {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        deliverStarts();
    }

    /** Taps the foreground notification's copy action. */
    public void tapCopyAction() throws PendingIntent.CanceledException {
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        deliverStarts();
    }

    /** Ends the service if it still runs, lets its devices close their sockets, stops the player. */
    public void finish() throws IOException {
        if (service != null && !serviceEnded()) service.get().beende_Service();
        run(500);
        player.close();
    }

    @Test
    public void start() throws Exception {
        prepare();
        host.addDevice(7, "Wohnzimmer", playerParameters(5, 1));
        openApp();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 40) * 1000;
        runUntil(() -> host.getDevice(7).info.contains(player.getHost() + ":OK"), 15000);
        for (String write : System.getProperty("write", "").split(",")) {
            if (write.isBlank()) continue;
            String[] indexValue = write.split("=");
            System.out.println("write " + indexValue[0].trim() + " = " + indexValue[1].trim());
            host.write(7, Integer.parseInt(indexValue[0].trim()), indexValue[1].trim());
            run(1500);
        }
        if (Boolean.parseBoolean(System.getProperty("copy", "true"))) {
            run(1000);
            tapCopyAction();
            printNotifications("after the copy action");
            run(1500);
        }
        runUntil(this::serviceEnded, Math.max(0, end - System.currentTimeMillis()));
        report();
        finish();
    }

    private void report() {
        System.out.println("== host: registration " + host.getRegistration() + ", web view " + host.getWebViewName()
                + ", keep-alive requests " + host.getKeepAliveRequests());
        for (HostApp.Device device : host.getDevices()) {
            System.out.println("== host: device " + device.elementId + " " + device.name + ", info " + device.info);
            for (int i = 0; device.objectNames != null && i < device.objectNames.length; i++) {
                System.out.printf("   %2d %-28s type %2d flags %2d  value %s%n", i, device.objectNames[i],
                        device.objectTypes[i], device.objectFlags[i], device.values.get(i));
            }
        }
        System.out.println("== player: commands (queries left out)");
        for (String line : player.getReceived()) {
            if (!line.endsWith("?")) System.out.println("   " + line);
        }
        System.out.println("== watchdog: registration " + watchDog.getRegistration() + ", received " + watchDog.getReceived());
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                System.out.println("== MediaStore: " + cursor.getString(2) + cursor.getString(1) + " (" + cursor.getString(3) + ")");
            }
        }
        printNotifications("at the end");
        System.out.println("== service ended: " + serviceEnded());
    }

    private void printNotifications(String when) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.append(" [").append(n.actions[i].title).append(']');
            System.out.printf("== notification %s: %s | %s | colour #%08X%s%n", when, n.extras.getString(Notification.EXTRA_TITLE),
                    n.extras.getString(Notification.EXTRA_TEXT), n.color, actions);
        }
    }
}
