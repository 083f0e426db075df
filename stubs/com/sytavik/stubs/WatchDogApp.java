package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the watchdog app's service com.sytavik.sytavik_watchdog/.Service_WatchDog (the
 * watchdog app can't be had here). A Messenger on the main looper, handed to Robolectric for that
 * component. It keeps the registration (1000) and the other 100x messages it receives, asks the
 * registered client every 20 s with 1004 whether it still lives (the client answers 1003), and
 * sends 1100 on request, which ends the client.
 */
public class WatchDogApp {

    public static final ComponentName COMPONENT =
            new ComponentName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
    private static final int REQUEST_INTERVAL_MS = 20000;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::handleMessage);
    private final Messenger messenger = new Messenger(handler);
    private final List<Integer> received = new ArrayList<>();
    private Messenger client;
    private Bundle registration;

    public WatchDogApp(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
    }

    private boolean handleMessage(Message msg) {
        received.add(msg.what);
        if (msg.what == 1000) { // registration
            registration = new Bundle((Bundle) msg.obj);
            client = msg.replyTo;
            request();
        }
        return true;
    }

    private void request() {
        send(Message.obtain(null, 1004));
        handler.postDelayed(this::request, REQUEST_INTERVAL_MS);
    }

    /** The message codes received from the client, in order. */
    public List<Integer> getReceived() {
        return new ArrayList<>(received);
    }

    public Bundle getRegistration() {
        return registration;
    }

    /** The watchdog ends the client app (1100). */
    public void exitApp() {
        send(Message.obtain(null, 1100));
    }

    private void send(Message msg) {
        try {
            client.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
