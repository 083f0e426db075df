/*
 * Runs a foreground service that binds to the remote service
 * `com.sytavik.sytavik.Service_externe_Apps` and exchanges `Message` objects with it through a
 * pair of Messengers. onCreate registers a network logger, creates the notification channel and a
 * WatchDog, then binds; once connected it asks for parameters, and each parameter reply creates a
 * DeviceAudio whose object names, types and flags are sent back. Later value messages are routed
 * to the device with the matching element id. A keep-alive cycle pings the remote side every 10 s
 * and ends the service if no reply re-arms a 22 s timeout. Incoming messages and the service's own
 * timers are handled by one main-looper handler, and beende_Service tears everything down.
 */
package com.sytavik.sytavik_max2play;

import static com.sytavik.sytavik_max2play.Externe_APPs_Konstanten.*;
import static com.sytavik.sytavik_max2play.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.sytavik.sytavik_max2play.watchdog.WatchDog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ServiceFramework extends Service {

    /**
     * Set true in onCreate and false in onDestroy; volatile so a read on another thread sees the
     * latest write.
     */
    public static volatile boolean isRunning = false;
    /**
     * Runtime class name of this service, sent under BUNDEL_Service_Name both in the bind extras
     * and in the parameter request.
     */
    private final String NameService = getClass().getName();

    /**
     * One list per parameter message whose bundle holds a parameter array; the newest entry is the
     * last one.
     */
    private final List<List<String>> parameters = new ArrayList<>();
    /**
     * deviceids and devicenames get one entry for every parameter message that carries a bundle,
     * even when its parameter array is missing, so they can be longer than parameters.
     */
    private final List<Integer> deviceids = new ArrayList<>();
    private final List<String> devicenames = new ArrayList<>();

    /**
     * One device per parameter message that carried a name; index 0 is the device the keep-alive
     * reports and the only one kept after the licence message.
     */
    private final List<IDevice> devices = new ArrayList<>();
    /**
     * Taken from the VERSION extra of the latest start intent and shown in the notification title.
     */
    private String version = "unknown";

    /**
     * Built only by showNotification on STARTFOREGROUND_ACTION; the copy and licence paths change
     * and re-post this same builder.
     */
    private NotificationCompat.Builder builder;

    /**
     * Given the handler and a what code; when the watchdog posts that code, the handler ends the
     * service.
     */
    private WatchDog watchDog;

    /**
     * Kept so beende_Service can unregister the same receiver instance.
     */
    private BroadcastReceiver broadcastReceiverNetworkState;

    /**
     * Set in onServiceConnected and cleared on disconnect or failed binding; while null,
     * send_to_sytaVik logs and drops every message.
     */
    private Messenger messenger_sytaVik;
    /**
     * All remote messages and every delayed timer run here on the main thread, as do the service
     * and connection callbacks, so the lists above are touched from that one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
    /**
     * Its binder is returned from onBind and set as replyTo on outgoing messages, so replies reach
     * IncomingHandler.
     */
    private Messenger messenger = new Messenger(handler);

    /**
     * The same instance is passed to bindService and unbindService; unbinding needs the exact
     * object that was bound.
     */
    @NonNull
    private final ServiceConnection connection = new RemoteServiceConnection();

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // The receiver is registered before binding so network changes are logged for the whole
        // life of the service.
        initBroadcastReceiverNetworkStateChanged();
        MainApplication.Logger.info("onCreate");

        // The channel must exist before startForeground posts a notification on its id.
        createNotificationChannel();

        // getApplicationContext is passed rather than this service.
        watchDog = new WatchDog(getApplicationContext(), handler, WHAT__EXTERN________nach_EXTERN_APP_beenden);

        // If sytaVik cannot be bound, the activity is told via the "Framework" extra and no
        // timers are started.
        if (!bind_to_Service()) {
            intentToActivty("kein_sytavik");
            MainApplication.Logger.error("sytaVik nicht vorhanden");
        } else {
            // Startup check after 10 s: unless a parameter message removes it first, the service
            // ends as not started by the remote side.
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte, 10000L);
            // Registration with the watchdog is put off until 25 s after creation.
            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden, 25000L);
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        MainApplication.Logger.info("onDestroy");
        // Stopped by stopSelf alone (StopService, onUnbind): receiver, binding, timers and devices
        // are released here; beende_Service has run already when handler is null.
        if (handler != null) beende_Service();
    }

    @RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    @Override
    public void onTimeout(int startId, int fgsType) {
        MainApplication.Logger.warn("onTimeout: type={}   reason={}   (System-Timeout)", startId, fgsType);
        // The system's foreground time limit has run out, so the service is torn down at once.
        beende_Service();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent comes when the system recreates a sticky service after killing it; version
        // and the notification are left as they were.
        if (intent == null) {
           return START_STICKY;
        }

            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            // The version is reset on every start intent: a second intent without extras turns an
            // earlier version back into "unknown".
            if (extras == null) {
                version = "unknown";
            } else {
                version = extras.getString("VERSION", "unknown");
            }

            if (action != null) {

                // stopSelf leads to onDestroy, which runs the teardown; START_NOT_STICKY keeps the
                // system from recreating the service.
                if (ACTION.STOP_Service.equals(intent.getAction())) {
                stopSelf();
                return START_NOT_STICKY;
                }

                if (action.equalsIgnoreCase(ACTION.STARTFOREGROUND_ACTION)) {
                    MainApplication.Logger.info("start service");

                    // Erzeuge das Notification-Objekt
                    showNotification();
                    // builder was set by showNotification just above, so the foreground
                    // notification carries the current version and local IP.
                    startForeground(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());

                } else if (action.equals(ACTION.STOPFOREGROUND_ACTION)) {
                    // Leaves the notification detached from the service, then runs the full
                    // teardown.
                    MainApplication.Logger.info("stop service.");
                    // Stoppe den Service im Vordergrund
                    stopForeground(STOP_FOREGROUND_DETACH);
                    // Beende den Service komplett
                    beende_Service();
                } else if (action.equals(ACTION.ACTION_COPY_LOGGER_FILES)) {
                    // hier muss die kopie der Logger Dateien vom Path Ausgehend gestartet werden

                    builder.setSilent(true);
                    // The copy action's label and colour switch to the OK state while the builder
                    // is silent, so the re-post makes no sound.
                    setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK) , ContextCompat.getColor(this, R.color.colorFileTansferPush));
                    builder.setSilent(false);
                    // The log directory comes from a system property whose key is a string
                    // resource.
                    String logPath = System.getProperty(getString(R.string.key_LogHome));
                    File sourceDir = new File(logPath);
                    Files_sytaVik_PlugIn files_Plug_in = new Files_sytaVik_PlugIn(getApplicationContext());

                    // Copying runs only on API 29 and later; on older versions the notification
                    // still shows the OK state.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            files_Plug_in.copyLoggerFiles(sourceDir.listFiles());
                    }
                    // One second later the Timer_Notification message restores the original label
                    // and colour.
                    handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Notification, 1000L);
                }
            }
            else {
                // An intent without an action schedules a relaunch of the app in 10 s and ends the
                // service.
                MainApplication.Logger.error("intent == null");
                restart();
            }
            // START_REDELIVER_INTENT makes the system deliver the last intent again if it kills
            // the service, so that intent's action runs again.
            return START_REDELIVER_INTENT;
    }

    /**
     * Sets the notification colour and renames the copy action, matching either its normal or its
     * OK title, so the same method switches the label both ways; builder.mActions is changed in
     * place and the notification is re-posted.
     */
    @SuppressLint("MissingPermission")
    private void setColorTextFromNotification(String text,  int color){
        builder.setColor(color);
        for (NotificationCompat.Action action : builder.mActions) {
            // Wenn „this“ der ursprüngliche Text ist oder ein anderer, den Sie ersetzen wollen:
           if (action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files))   ||
                   action.title.toString().equals(getString(R.string.notification_text_copy_Logger_Files_OK)))  {
                action.title = text;
            }
        }
        // Notification neu aufbauen und anzeigen
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(getApplicationContext());
        // The notification is only posted while POST_NOTIFICATIONS is granted (asked for from API
        // 33 on, before that always given). Otherwise the changed builder is kept but not shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // Benachrichtigung anzeigen
            notificationManager.notify(NOTIFICATION_ID.NOTIFICATION_Channel_ID_integer, builder.build());
        }

    }

    /**
     * When the last client unbinds, the service stops itself; returning false tells the system not
     * to call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (intent != null) {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
        } else {
            MainApplication.Logger.info("Application onUnbind  Package: {}  data:{} xyyx", intent.getPackage(), intent.getDataString());
        }
        }
        else  {
            MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");
        }
        stopSelf();

        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        MainApplication.Logger.info("Application onRebind");
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
        }
        else {
            MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
        }
        }
        else  {
            MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
        }
    }

    /**
     * A bind from sytaVik tells the activity to finish ("beenden") and starts the keep-alive
     * cycle 10 s later. The returned binder is backed by the main-thread handler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The caller's Kennung_Extras value is only written to the log.
        String wer = intent.getStringExtra(Kennung_Extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{}  Identifier:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier(), wer);
        } else {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), wer);
        }
        intentToActivty("beenden");
        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000);
        // Messages sent to this binder land in IncomingHandler on the main thread.
        return (messenger.getBinder());
    }

    // Anweisung per Extra "Framework" an die MainActivity senden
    private void intentToActivty(String anweisungen){
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
        // replaces its "Framework" extra with the newest instruction before sending it.
        Intent mainActivtyIntent = new Intent(getApplicationContext(), MainActivity.class );

        mainActivtyIntent.putExtra("Framework", anweisungen);
        PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, mainActivtyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}",e.toString());
        }
    }

    /**
     * Binds to sytaVik's external-app service, identified by its explicit package and class
     * name. It returns true only if bindService accepted the request. The actual connection
     * arrives later in RemoteServiceConnection.
     */
    public boolean bind_to_Service() {
        Intent intent = new Intent();
        // An explicit package and class name is needed, since bindService does not accept implicit
        // intents from API 21 on.
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        intent.putExtras(setBundelInfo());

        try {
            // Kombi aus FLAGS, die dein Service braucht:
            int flags = Context.BIND_AUTO_CREATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                flags |= Context.BIND_ABOVE_CLIENT;
            }
            flags |= Context.BIND_IMPORTANT;       // ✅ überall erlaubt

            // true only means the request was accepted; messenger_sytaVik is set later, in
            // onServiceConnected.
            boolean ok = bindService(intent, connection, flags);
            if (ok) {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
                return true;
            } else {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }
        } catch (SecurityException se) {
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        } catch (IllegalArgumentException iae) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        } catch (Exception e) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }

        // wenn wir hier landen, wurde nicht (sicher) gebunden
        return false;
    }

    /**
     * This bundle identifies this plug-in to sytaVik. onServiceConnected sends the same three
     * keys with message 102.
     */
    private Bundle setBundelInfo() {
        Bundle bundel = new Bundle();
        bundel.putString(BUNDEL_APP_Name, getResources().getString(R.string.app_name));
        bundel.putString(BUNDEL_Package_Name, getPackageName());
        bundel.putString(BUNDEL_Service_Name, NameService);
        return bundel;
    }

    /**
     * Plain teardown without restart, so the watchdog registration is left as it is.
     */
    public void beende_Service() {
        beende_Service(false);
    }

    /**
     * Order: optional watchdog sign-off, clear timers and null the handler, finish devices,
     * unregister the receiver, cancel notifications, unbind, stop. Nulling the handler is what
     * makes onDestroy skip a second run.
     */
    public void beende_Service(boolean neustart) {
        MainApplication.Logger.info("finish service");

        if (watchDog != null && neustart) watchDog.abmelden(true);

        if (handler != null) {

            try {
                // Drops every pending timer, including the startup check, keep-alive and 22 s
                // timeout, so none fires after teardown.
                handler.removeCallbacksAndMessages(null);
                handler = null;
             } catch (Exception e) {
                MainApplication.Logger.error("finish", e);
            }
        }

        // Each device gets finishDevice before the binding to the remote side is dropped.
        stopDeviceMain();

        if (broadcastReceiverNetworkState != null) {
            unregisterReceiver(broadcastReceiverNetworkState);
        }

        // Removes the foreground notification and any other one this app has posted.
        NotificationManagerCompat.from(this).cancelAll();

        try {

            if (connection != null) {
                MainApplication.Logger.info("unbind service");
                // Unbinds with the same connection object that bindService received; errors are
                // logged and teardown goes on.
                unbindService(connection);
            }

        } catch (Exception e) {
            MainApplication.Logger.error("cannot unbind service", e);
        }


        this.stopSelf();
        // messenger is nulled last. After this, send_to_sytaVik sets a null replyTo.
        messenger = null;
        MainApplication.Logger.info("finish service end-----");
      }

    /**
     * Dispatches on message.what for both remote messages and the service's own delayed timers;
     * any exception is caught and logged with its what code, and the message always counts as
     * handled.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message message) {

            try {

                switch (message.what) {

                    case WHAT__sytaVik_____nach_EXTERN_set_Parameter: // Parameter von sytaVik

                        MainApplication.Logger.info("got parameter.");
                        // A parameter reply proves the remote side started this service, so the
                        // startup check is cancelled.
                        handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte);

                        // hier sind alle Parameter vom ELEMENT
                        // muessen aufgearbeitet werden
                        set_Parameters(message);
                        // The last entry in each list belongs to the message handled just now.
                        List<String> parameter = parameters.get(parameters.size() - 1);
                        if (!devicenames.isEmpty()) {
                            String geraetename = devicenames.get(devicenames.size() - 1);
                            int deviceid = deviceids.get(deviceids.size() - 1);
                            // The file name is the package name plus "_preferences", the name
                            // PreferenceManager uses for default preferences.
                            SharedPreferences mySharedPreferences=getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

                            // The device gets the remote messenger and this handler, so it can
                            // talk to the remote side and post to this loop.
                            devices.add(new DeviceAudio(parameter, geraetename, deviceid, messenger_sytaVik, handler, mySharedPreferences));
                        }
                        if (!devices.isEmpty()) {
                            IDevice device = devices.get(devices.size() - 1);

                            // Object names are resource ids. They are resolved to strings here so
                            // sytaVik receives readable names in message 107.
                            int[] ObjectNamesArray = device.getObjectNames();
                            String[] ObjectStringNamesArray = new String[ObjectNamesArray.length];
                            for (int i = 0; i < ObjectNamesArray.length; i++) {
                                ObjectStringNamesArray[i] = getResources().getString(ObjectNamesArray[i]);
                            }

                            // The element id goes in arg1; names, types and flags travel as arrays
                            // in one bundle.
                            send_to_sytaVik_set_Objectname(device.getDeviceId(), ObjectStringNamesArray, device.getObjectTypes(), device.getObjectFlags());
                            // Starts the keep-alive cycle 10 s after the first device is
                            // announced.
                            handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000L);
                        }
                        break;

                    case WHAT__sytaVik_____nach_EXTERN_set_Objektwerte: // Objektwerte von sytaVik

                        try {

                            Bundle bundle = (Bundle) message.obj;
                            String[] objektstate_from_sytaVik = bundle.getStringArray(BUNDEL_Objekt_Wert_nach_Extern_von_sytaVik);
                            boolean[] objektupdate_from_sytaVik = bundle.getBooleanArray(BUNDEL_Objekt_update_nach_Extern_von_sytaVik);

                            // A value message needs both arrays; if either is missing it is
                            // ignored.
                            if (objektstate_from_sytaVik == null || objektupdate_from_sytaVik == null) {
                                break;
                            }

                            // leere Werte durch "0" ersetzen
                            for (int i = 0; i < objektstate_from_sytaVik.length; i++) {
                                // Empty values become "0": {"", "17", null} turns into {"0", "17",
                                // "0"}.
                                if (objektstate_from_sytaVik[i] == null || objektstate_from_sytaVik[i].isEmpty()) {
                                    objektstate_from_sytaVik[i] = "0";
                                }
                            }

                            // The element id picks the device; the break below stops at the first
                            // match.
                            int elementId = bundle.getInt(BUNDEL_Element_ID);

                            for (IDevice device : devices) {

                                if (device.getDeviceId() == elementId) {

                                    // Index i of the update flags selects object i; only flagged
                                    // objects are sent to the device.
                                    for (int i = 0; i < objektupdate_from_sytaVik.length; i++) {

                                        if (objektupdate_from_sytaVik[i]) {

                                            // Values for a device that is not yet connected are
                                            // logged as errors and dropped, not queued.
                                            if (device.isDeviceCoonnected()) {

                                                device.setObject(i, objektstate_from_sytaVik[i]);
                                            } else {
                                                MainApplication.Logger.error("Objekt: {}   konnte nicht gesendet werden da noch nicht mit Gerät verbunden", getResources().getString(device.getObjectNames()[i]));
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            MainApplication.Logger.error("WHAT__sytaVik_____nach_EXTERN_set_Objektwerte, e:{}", String.valueOf(e));
                         }
                        break;

                    // Reply from sytaVik: another keep-alive round is scheduled 10 s later. Its
                    // 1002 cancels and re-arms the 22 s timeout (1001).
                    case WHAT__sytaVik_____nach_EXTERN_Watchdog:
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog, 10000L);
                        break;

                    // The end-of-parameters marker needs no action.
                    case WHAT__sytaVik_____von__EXTERN_set_parameter_end:
                        break;

                    case 123: // Lizenz erloschen

                        // dient dann quasi nur den anzeigen der Notifikation als Hinweis das die lizenz erloschen ist usw

                        MainApplication.Logger.info("no licence");
                        StringBuilder text1 = new StringBuilder(getString(R.string.notification_text_Main_no_License));
                        text1 = new StringBuilder(getString(R.string.notification_text_Main_no_License1));
                        // Appends the first parameter of the first parameter set received, if
                        // there is one.
                        if (parameters.size() > 0) {
                            text1.append(parameters.get(0).get(0));
                        }

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        builder.setContentText(text1.toString());

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            // Posted with id 0 and only while notifications are allowed.
                            notificationManager.notify(0, builder.build());
                        }

                        // Removes every device except index 0, the one the keep-alive reports.
                        while (devices.size() > 1) {
                            devices.remove(1);
                        }
                        break;

                    case WHAT__sytaVik_____von__EXTERN_set_Logger_Level: // Logger-Level
                        Bundle bundle = (Bundle) message.obj;
                        String level = bundle.getString(BUNDEL_Logger_Level);
                        MainApplication.Logger.error("Logger Level to Level: {}", level);
                        // The level string from the bundle is handed to
                        // MainApplication.setLoggerLevel.
                        MainApplication.setLoggerLevel(level);
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Timer_Notification:
                      // Runs one second after a copy and puts back the default copy label and
                      // green colour.
                      setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files), ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    // Both restart messages are only logged.
                    case WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik:

                        MainApplication.Logger.info("Restart ????");
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Restart_Timer_update:

                        MainApplication.Logger.info("Restart ????");

                         break;
                    // The remote side asked this service to end.
                    case WHAT__sytaVik_____nach_EXTERN_APP_beenden:

                        beende_Service();
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog:

                        // Pings with the first device's id; with no device nothing is sent, no
                        // reply comes, and the timeout below ends the service 22 s later.
                        if (!devices.isEmpty()) {
                            send_to_sytaVik(WHAT__sytaVik_____von__EXTERN_Watchdog, devices.get(0).getDeviceId());
                        }

                        // nach 22 Sekunden ist kaum noch data Datenverkehr nur noch der alle 20 Sekunden vom Watchdog erzeugt wird
                        // 2 Sekunden als puffer sollte vier Messenger umlaufzeit reichen !!!
                           handler.removeMessages(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt);
                        // Each ping re-arms the timeout. Example: a ping at t=0 sets it for t=22;
                        // the reply schedules the next ping at about t=10, which moves it to about
                        // t=32.
                        handler.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt, 22000L);
                        break;

                    case WHAT__EXTERN________nach_EXTERN_Timer_Watchdog_gesamt:

                        // No reply came within 22 s of the last ping, so the whole service ends.
                        MainApplication.Logger.error("sytaVik does not respond, finish service.");
                        beende_Service();

                        break;

                    // Parameters never arrived after binding, which means the service was not
                    // started by sytaVik.
                    case WHAT__EXTERN________nach_EXTERN_Timer_ueberpruefen_APP_gestarte:

                        // The toast tells the user the app cannot be started on its own.
                        MainApplication.Logger.error("service can only be started by sytaVik.");
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();
                        beende_Service();
                        break;

                    case WHAT__EXTERN________nach_Timer_an_Watchdog_anmelden:
                        // Runs once, 25 s after onCreate.
                        watchDog.bind_to_WatchDog();
                        break;

                    case WHAT__EXTERN________nach_EXTERN_APP_beenden:

                        // Posted by the WatchDog with the what code it was built with.
                        MainApplication.Logger.info("beenden vom Watchdog");

                        beende_Service();
                        break;
                    default:

                        // Unknown codes are logged and still count as handled.
                        MainApplication.Logger.error("unknown message, what:{}", message.what);
                        break;
                }
            }  catch (Exception e) {
                MainApplication.Logger.error("fatal error, what:{}", message.what, e);
            }

            return (true);
        }
    }

    /**
     * Reads the parameter bundle and appends to the lists. With no bundle nothing is appended and
     * element_id stays -1; a bundle without an element id gives 0, since Bundle.getInt defaults to
     * 0.
     */
    void set_Parameters(Message message) {

        String[] parameter = null;
        int element_id = -1;
        String geraetename = null;

        if (message.obj != null) {

            Bundle bundle = (Bundle) message.obj;
            parameter = bundle.getStringArray(BUNDEL_Parameter);
            if (parameter != null) {
                parameters.add(Arrays.asList(parameter));
            }

            element_id = bundle.getInt(BUNDEL_Element_ID);
            deviceids.add(element_id);
            geraetename = bundle.getString(BUNDEL_APP_Name_Geraet);
            devicenames.add(geraetename);
        }

        if (parameter == null) {

            MainApplication.Logger.error("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received without ID:{}", element_id);
        } else if (element_id != -1) {

            // Only the first four parameters are logged, to keep the line short.
            if (parameter.length >= 4) {
                // nehme nur die ersten Vier parameter fuer die Ausgabe
                MainApplication.Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  {}   {}   {}   {}    ,ID:{}", parameter[0], parameter[1],  parameter[2],parameter[3], element_id);
            } else {
                MainApplication.Logger.info("Message WHAT__sytaVik_____nach_EXTERN_set_Objekte_Parameter received  ,ID:{}", element_id);
            }
        }

    }

    /**
     * The id goes in arg1, arg2 is 0, and there is no payload object.
     */
    void send_to_sytaVik(int what, Integer idData) {

        Message message = Message.obtain(null, what, idData, 0);
        send_to_sytaVik(message);
    }

    void send_to_sytaVik(Message message) {

        try {
            // replyTo is set so that sytaVik's answers reach IncomingHandler. Without a bound
            // messenger, the message is logged and dropped.
            message.replyTo = messenger;

            // Sends are dropped rather than queued while there is no remote messenger.
            if (messenger_sytaVik != null) {

                messenger_sytaVik.send(message);

            } else {
                MainApplication.Logger.error("could not send to sytaVik, what:{} messenger_sytaVik == null", message.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error("exception sending to sytaVik, what:{}", message.what, e);
        }
    }

    /**
     * With null names nothing is sent. Otherwise the device id goes in arg1 and the three arrays
     * in a bundle.
     */
    void send_to_sytaVik_set_Objectname(int Geraet_id, @Nullable String[] objektnamen, int[] objekttypen, int[] objectflags) {

        if (objektnamen != null) {

            try {

                Bundle bundle = new Bundle();
                bundle.putStringArray(BUNDEL_Objekt_NAME, objektnamen);
                bundle.putIntArray(BUNDEL_Objekt_Type, objekttypen);
                bundle.putIntArray(BUNDEL_Objekt_Flag, objectflags);

                Message message = Message.obtain(null, WHAT__sytaVik_____von__EXTERN_set_Objektname, Geraet_id, 0, bundle);

                send_to_sytaVik(message);

            } catch (Exception e) {
                MainApplication.Logger.error("Fehler be end_to_sytaVik_get_Parameter e:{}", String.valueOf(e));
            }
        }
    }

    /**
     * Receives the binding result for bind_to_Service; every callback runs on the main thread.
     */
    private class RemoteServiceConnection implements ServiceConnection {

        /**
         * A dead or null binding is taken to mean the app was not started from sytaVik.
         */
        @Override
        public void onBindingDied(ComponentName name) {

            MainApplication.Logger.error("BindingDied to sytaVik");
            wahrscheinlich_vom_Anwender_gestartet();
        }

        @Override
        public void onNullBinding(ComponentName name) {

            MainApplication.Logger.error("onNullBinding xyyx");
            wahrscheinlich_vom_Anwender_gestartet();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The sytaVik messenger is set before message 102 is sent, because send_to_sytaVik
            // drops messages while it is null.
            messenger_sytaVik = new Messenger(service);

              MainApplication.Logger.info("connected to sytaVik");

            // erzeuge ein man ein Bundel mit allen wichtigen Information zu einem SERVICE
            // Appname : R.string.app_name
            // Package_Name :getPackageName()
            Bundle bundle = new Bundle();
            bundle.putString(BUNDEL_APP_Name, getResources().getString(R.string.app_name));
            bundle.putString(BUNDEL_Package_Name, getPackageName());
            bundle.putString(BUNDEL_Service_Name, NameService);
            // Asks the remote side for parameters; the answer comes back as the set_Parameter
            // message in IncomingHandler.
            send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_get_Parameter, bundle));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Later sends are dropped; once the keep-alive cycle is running, the missing replies
            // let the 22 s timeout end the service.
            messenger_sytaVik = null;
            MainApplication.Logger.info("Disconnected to sytaVik");
        }
    }

    /**
     * Shows the toast, unbinds after 1 s and clears the remote messenger at once.
     */
    private void wahrscheinlich_vom_Anwender_gestartet() {
        // das App nicht von sytaVik aus gestartet
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_Start), Toast.LENGTH_LONG).show();

        if (connection != null) {

            // A local handler is used, so the delayed unbind still runs after beende_Service has
            // nulled the field.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                try {
                    // Errors are ignored, for example when the connection was already unbound.
                    unbindService(connection);
                } catch (Exception e) {
                    // ignore
                }
            }, 1000);
        }

        messenger_sytaVik = null;
    }


    /**
     * IMPORTANCE_LOW shows the notification without sound; creating a channel again with the same
     * id does not change its importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        String name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;

        // Erzeuge das Notification-Channel-Objekt
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID.NOTIFICATION_Channel_ID, name, importance);
        channel.setDescription(description);

        // Registriere den Channel beim System
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds builder: tapping it sends MAIN_ACTION to this service, and the copy action sends
     * ACTION_COPY_LOGGER_FILES to onStartCommand. Both PendingIntents use request code 0 but
     * differ in action, so the system keeps them apart.
     */
    private void showNotification() {

        // Intent, um beim Klick auf die Notification den Service neu zu triggern.
        Intent mainIntent = new Intent(this, ServiceFramework.class);
        mainIntent.setAction(ACTION.MAIN_ACTION);
          mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.setPackage(getPackageName());

        PendingIntent mainPendingIntent;
        // From API 31 on, a PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+), immer PendingIntent mit FLAG_IMMUTABLE oder FLAG_MUTABLE nötig
            mainPendingIntent = PendingIntent.getService(
                    this,
                    0,
                    mainIntent,
                    PendingIntent.FLAG_MUTABLE
            );
        } else {
            mainPendingIntent = PendingIntent.getService(
                    this,
                    0,
                    mainIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
        }


        // Bau die Notification
        builder = new NotificationCompat.Builder(this, NOTIFICATION_ID.NOTIFICATION_Channel_ID)
                .setContentTitle(getString(R.string.app_name) + " V" + version)
                .setTicker(getString(R.string.notification_ticker))
                .setSound(null)
                .setSilent(true)
                .setContentText(String.format(getString(R.string.notification_text_Main), getLocalIpAddress()))

                .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)

                .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                .setContentIntent(mainPendingIntent);

        try {
            // The icon and the copy action share one try block, so if decoding fails the
            // notification has no copy action and setColorTextFromNotification finds nothing to
            // rename.
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);

            // Scaled to 128 by 128 pixels without filtering.
            Bitmap scaledLargeIcon =  Bitmap.createScaledBitmap(largeIcon, 128, 128, false);
            builder.setLargeIcon(scaledLargeIcon);

            Intent copyIntent = new Intent(this, ServiceFramework.class);
            copyIntent.setAction(ACTION.ACTION_COPY_LOGGER_FILES);
            copyIntent.setPackage(getPackageName());

            PendingIntent copyPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                copyPendingIntent = PendingIntent.getService(this, 0,copyIntent,PendingIntent.FLAG_MUTABLE);
            }
            else {
                copyPendingIntent = PendingIntent.getService(this, 0,copyIntent,PendingIntent.FLAG_IMMUTABLE );
            }



            NotificationCompat.Action actionCopy = new NotificationCompat.Action(       // Kein Icon
                    null,
                    getString(R.string.notification_text_copy_Logger_Files),
                    copyPendingIntent
            );
            builder.addAction(actionCopy);

        } catch (Exception e) {
            MainApplication.Logger.error("bei setLageIcon beim Notification bilder  e:{}", String.valueOf(e));
        }
    }

    /**
     * The receiver only logs connectivity changes; it does not change the service's state.
     */
    private void initBroadcastReceiverNetworkStateChanged() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        super.registerReceiver(broadcastReceiverNetworkState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ((action != null) && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    MainApplication.Logger.info("connection to network has been changed : {}", intent.getStringExtra(ConnectivityManager.EXTRA_REASON));
                    // A missing extra counts as connected, because the default is false.
                    final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (noConnectivity) {
                        MainApplication.Logger.error("no internet connection.");
                    } else {
                        MainApplication.Logger.info("internet connection established.");
                    }
                }
            }
        }, intentFilter);
    }

    static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        String ip = Objects.requireNonNull(address.getHostAddress()).toUpperCase();
                        boolean isIPv4 = address instanceof Inet4Address;
                        if (isIPv4)
                            return ip;
                    }
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error("cannot determine local ip address: {}", String.valueOf(e));
        }
        return "";
    }

    private void restart() {
        // The app's launcher intent is used, so the relaunch opens its main activity.
        Intent myIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (myIntent != null) {
            myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 12345, myIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            long restartTimer = 10000;
            if (manager != null) {
                // An RTC alarm does not wake the device, so the relaunch can come later than 10 s
                // while the device sleeps.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + restartTimer, pendingIntent);
                MainApplication.Logger.info("sytaVik Max2Play wird in 10 Sekunden neu gestartet");
            }
        } else {
            MainApplication.Logger.error("restart intent == null");
        }
        // The service ends right away; only the scheduled alarm brings the app back.
        beende_Service();
    }

    /**
     * Asks each device to shut down, in list order.
     */
    private void stopDeviceMain() {
        for (IDevice device : devices) {
            device.finishDevice();
        }
    }
}
