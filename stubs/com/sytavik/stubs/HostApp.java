package com.sytavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host app sytaVik's service com.sytavik.sytavik/.Service_externe_Apps (the host app
 * can't be had here). A Messenger on the main looper, handed to Robolectric for that component. On
 * 102 it sends one 100 per configured device, then 123: it stands in for the host's licence decision
 * too, and that always refuses. It answers 119 with 120, keeps what it receives (107, 101, 103, 121)
 * and sends 108, 126 or 105 on request. Once the app has registered it binds the app's service.
 */
public class HostApp {

    public static final ComponentName COMPONENT =
            new ComponentName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");

    /** What the host knows of one device (Element_ID). */
    public static class Device {
        public final int elementId;
        public final String name;
        public final String[] parameter;
        public String[] objectNames;
        public int[] objectTypes;
        public int[] objectFlags;
        public final Map<Integer, String> values = new TreeMap<>();
        public final List<String> info = new ArrayList<>();

        Device(int elementId, String name, String[] parameter) {
            this.elementId = elementId;
            this.name = name;
            this.parameter = parameter;
        }
    }

    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleMessage));
    private Messenger app;
    private Service appService;
    private Bundle registration;
    private String webViewName;
    private int keepAliveRequests = 0;
    private boolean answerKeepAlive = true;

    public HostApp(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(COMPONENT), COMPONENT, messenger.getBinder());
    }

    /** A device as configured in the host: its parameters in the order of Constants.INDEX_*. */
    public Device addDevice(int elementId, String name, String... parameter) {
        Device device = new Device(elementId, name, parameter);
        devices.put(elementId, device);
        return device;
    }

    public Device getDevice(int elementId) {
        return devices.computeIfAbsent(elementId, id -> new Device(id, null, null));
    }

    public List<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    /** The app's service, which the host binds once the app has registered. */
    public void setAppService(Service service) {
        appService = service;
    }

    public Bundle getRegistration() {
        return registration;
    }

    public String getWebViewName() {
        return webViewName;
    }

    public int getKeepAliveRequests() {
        return keepAliveRequests;
    }

    public void setAnswerKeepAlive(boolean answer) {
        answerKeepAlive = answer;
    }

    private boolean handleMessage(Message msg) {
        Bundle bundle = msg.obj instanceof Bundle ? (Bundle) msg.obj : null;
        switch (msg.what) {
            case 102: // registration
                registration = new Bundle(bundle);
                app = msg.replyTo;
                for (Device device : devices.values()) {
                    if (device.parameter == null) continue;
                    Bundle parameter = new Bundle();
                    parameter.putStringArray("Parameter", device.parameter);
                    parameter.putInt("Element_ID", device.elementId);
                    parameter.putString("Geraet", device.name);
                    send(Message.obtain(null, 100, parameter));
                }
                send(Message.obtain(null, 123)); // licence: always refused
                if (appService != null) {
                    appService.onBind(new Intent().putExtra("extern", "sytaVik"));
                }
                break;
            case 107: { // object names, types and flags
                Device device = getDevice(msg.arg1);
                device.objectNames = bundle.getStringArray("Objekt_NAME ");
                device.objectTypes = bundle.getIntArray("Objekt_Type");
                device.objectFlags = bundle.getIntArray("Objekt_Flag");
                break;
            }
            case 101: // object value
                getDevice(msg.arg1).values.put(msg.arg2, bundle.getString("Objekt_Wert_to_sytaVik"));
                break;
            case 103: // info
                getDevice(msg.arg1).info.add(bundle.getString("Info"));
                break;
            case 121: // web view
                webViewName = bundle.getString("Name_WebView");
                break;
            case 119: // keep-alive
                keepAliveRequests++;
                if (answerKeepAlive && msg.replyTo != null) {
                    try {
                        msg.replyTo.send(Message.obtain(null, 120, msg.arg1, 0));
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Writes one object value of a device, as the host does when its bus object changes (108). */
    public void write(int elementId, int index, String value) {
        write(elementId, value, index);
    }

    /** Writes the same value to several objects of a device in one message (108). */
    public void write(int elementId, String value, int... indexes) {
        Device device = devices.get(elementId);
        int count = device != null && device.objectNames != null ? device.objectNames.length : Arrays.stream(indexes).max().getAsInt() + 1;
        String[] values = new String[count];
        boolean[] update = new boolean[count];
        for (int index : indexes) {
            values[index] = value;
            update[index] = true;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArray("Objekt_Wert_from_sytaVik", values);
        bundle.putBooleanArray("Objekt_update_from_sytaVik", update);
        bundle.putInt("Element_ID", elementId);
        send(Message.obtain(null, 108, bundle));
    }

    public void setLoggerLevel(String level) {
        Bundle bundle = new Bundle();
        bundle.putString("Logger_Level", level);
        send(Message.obtain(null, 126, bundle));
    }

    /** The host ends the plug-in (105). */
    public void exitApp() {
        send(Message.obtain(null, 105));
    }

    private void send(Message msg) {
        try {
            app.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
