/*
 * Keeps this app registered with a separate watchdog app's service through Android Messenger IPC.
 * When the handler receives Timer_Start, it launches the watchdog app's launcher activity and
 * posts a second step two seconds later that binds to the watchdog service; once connected, the
 * client sends a registration message carrying its package name. Outgoing messages all pass
 * through send_to_watchDog, which wraps the text in a Bundle with the app name and version and
 * sets replyTo to a local Messenger, whose main-looper handler answers requests and forwards exit
 * orders. abmelden reverses this: it unregisters, unbinds, drops the handler and relaunches the
 * watchdog activity, while gebunden and angemeldet track the bind and connection state.
 */
package com.sytavik.sytavik_max2play.watchdog;

import static com.sytavik.sytavik_max2play.watchdog.WatchDog_Konstanten.*;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytavik.sytavik_max2play.MainApplication;
import com.sytavik.sytavik_max2play.R;

public class WatchDog {
    private final Context context;

    private final String TAG = "WatchDog : ";
    /**
     * Optional framework handler: when the watchdog orders the app to quit, it receives an empty
     * message with code whatExit.
     */
    final Handler handlerService_Framework;
    /**
     * Set only between onServiceConnected and either onServiceDisconnected or abmelden; while it
     * is false, send_to_watchDog drops messages.
     */
    public boolean angemeldet = false;
    /**
     * Set when bindService succeeds and cleared by abmelden, which checks it so that it never
     * unbinds twice.
     */
    private boolean gebunden = false;
    /**
     * Remote Messenger built from the service binder; it is null before the connection and after a
     * disconnect or abmelden.
     */
    private Messenger messenger_WatchDog;
    private final  ServiceConnection connection;

    /**
     * Main-looper handler behind the local messenger, which also schedules the delayed bind step;
     * abmelden clears its pending messages and then sets it to null.
     */
    private Handler handler;

    /**
     * Passed as replyTo on every outgoing message, so the watchdog's replies reach
     * IncomingHandler.
     */
    private final Messenger messenger;
    final int whatExit;


    public WatchDog(final Context context, Handler handlerService_Framework, int whatExit) {
        MainApplication.Logger.info(TAG + "WatchDog instastnziert");
        // Uses the main looper, so IncomingHandler runs on the UI thread whichever thread
        // constructs the WatchDog.
        handler = new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);
        connection = new RemoteServiceConnection();
        // Binding, unbinding and starting activities all go through the application context rather
        // than the caller's context.
        this.context = context.getApplicationContext() ;
        this.handlerService_Framework = handlerService_Framework;
        this.whatExit = whatExit;
    }


    /**
     * Sendet eine Info-Meldung mit dem App-Namen an den WatchDog.
     *
     * @param Nachricht Text der Meldung
     */

    public void sendInfoToWatschdog(String Nachricht) {
        // For example, app name MyApp and text "started" give "IApp: MyApp started", which becomes
        // the Bundle value in send_to_watchDog.
        String einString =     "IApp: " + context.getString(R.string.app_name) + " " + Nachricht;
        Message msg = Message.obtain(null, WatchDog___From___Clint_Meldung, einString);
        send_to_watchDog(msg);
    }


    /**
     * Precondition: msg.obj must be a String or null, because it is cast to String before the
     * Bundle replaces it; any other object ends in the generic catch and the message is not sent.
     */
    void send_to_watchDog(Message msg) {
        try {

            Bundle bundle = new Bundle();

            //let's try to read from Package
            try {
                // Android 13 (TIRAMISU) added the PackageInfoFlags overload, and older versions
                // take an int flag.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    bundle.putString(  WatchDog_Konstanten.BundleAppVersion,(context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).versionName));
                } else {
                    bundle.putString(  WatchDog_Konstanten.BundleAppVersion,(context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing version only leaves the version key out of the Bundle, and the message
                // is still sent.
                MainApplication.Logger.error("cannot get package name. e{}", e.getMessage());
            }

            bundle.putString(  WatchDog_Konstanten.BundleAppName,(context.getString(R.string.app_name)));
            bundle.putString(  WatchDog_Konstanten.BundleNameValue, (String) msg.obj);
            // Replacing the payload means the watchdog always gets the app name, version and text
            // under fixed keys.
            msg.obj = bundle;
            msg.replyTo = messenger;
            // Without a live connection the message is logged and dropped, not queued.
            if ((messenger_WatchDog != null) && (angemeldet)) {
                messenger_WatchDog.send(msg);
            } else {
                MainApplication.Logger.error(TAG + "could not send to sytaVik, what:{} messenger_sytaVik == null  Error:", msg.what);
            }

        } catch (RemoteException e) {
            MainApplication.Logger.error(TAG + "RemoteException sending to sytaVik Error:f1045  , what:{}  e:{}", msg.what, e.toString());
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "exception sending to sytaVik  Error:f1046+  , what:{}  e:{}", msg.what, e.getMessage());
        }
    }


    /**
     * Sagen true sends the deregistration code, while false sends only an info message; Sagen is
     * unboxed, so null is not allowed.
     */
    public void abmelden(Boolean Sagen) {
        MainApplication.Logger.info(TAG + "abmelden entry");

        // A second call, or a call without a bind, returns here, so unbindService is never called
        // twice; a binding whose service has not connected or has disconnected is still released.
        if (gebunden == false) {
            MainApplication.Logger.info(TAG + "abmelden war nicht angemeldet");
            return;
        }

        if (Sagen) {
            Message msg = Message.obtain(null, WatchDog___From___Clint_Abmeldung, context.getResources().getString(R.string.app_name));
            // Both messages go out before unbinding, because send_to_watchDog needs
            // messenger_WatchDog and angemeldet still set.
            send_to_watchDog(msg);
        } else {
            sendInfoToWatschdog("an abmelden ohne abmelden am Watschdog");
        }
        try {
            if (connection != null) {
                // Detach our existing connection.
                MainApplication.Logger.info(TAG + "unbind service");
                context.unbindService(connection);
                gebunden = false;
                angemeldet = false;
                messenger_WatchDog = null;
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "cannot unbind service  Error:f1048+   e:{}",  String.valueOf(e));
        }
        try {
            // Removes a pending delayed bind step, so it cannot rebind after deregistration.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            MainApplication.Logger.warn(TAG + "Ende WatchDog e:{}", String.valueOf(e));
        }
        handler = null;

        // If the watchdog app is installed, its launcher activity is started with the Finish extra
        // marking another app as the starter; otherwise nothing is launched.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra(WatchDog_Konstanten.BundleFinish, WatchDog_Konstanten.Start_durch_anderes_APP);
            context.startActivity(intent);
        }
    }


    private class RemoteServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // angemeldet must be true before the registration send below, or send_to_watchDog
            // would drop it.
            messenger_WatchDog = new Messenger(binder);
            angemeldet = true;
            MainApplication.Logger.info(TAG + "connected to sytaVik_WatchDog");
            send_to_watchDog(Message.obtain(null, WatchDog___From___Clint_Anmeldung, context.getPackageName()));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // gebunden stays true: the binding remains, Android calls onServiceConnected again if
            // the service comes back, and abmelden still unbinds.
            messenger_WatchDog = null;
            MainApplication.Logger.error(TAG + "vom WatchDog getrennt wird nicht mehr überwacht vom WatchDog!!!!!  Error:   ");
            angemeldet = false;

        }
    }


    private class IncomingHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Step one starts the watchdog app with the Start extra, then posts step two
                    // after 2000 ms, because bind_to_WatchDog binds with flags 0 and does not
                    // create the service itself.
                    case WatchDog___To_____WatchDog_Timer_Start:
                        try {
                            try {
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sytavik.sytavik_watchdog");
                                if (intent == null) {
                                    // The watchdog app is not installed, so it returns false and
                                    // no bind step is posted.
                                    return false;
                                }
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                intent.putExtra(WatchDog_Konstanten.BundleStart, WatchDog_Konstanten.Start_durch_anderes_APP);
                                context.startActivity(intent);
                                handler.sendMessageDelayed(Message.obtain(null, WatchDog___To_____WatchDog_Timer_Start_Teil_2, intent), 2000);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  ActivityNotFoundException Error:f1047+   e: {}", String.valueOf(e));
                            } catch (Exception e) {
                                MainApplication.Logger.error(TAG + "on checkWatchDog  Error:f1047+   e: {}", String.valueOf(e));
                            }
                            context.startActivity((Intent) msg.obj);
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error:f1051+  e:{}", String.valueOf(e));
                        }
                        return true;
                    // Step two binds, and on success onServiceConnected performs the registration.
                    case WatchDog___To_____WatchDog_Timer_Start_Teil_2:
                        try {
                            if (!bind_to_WatchDog()) {
                                MainApplication.Logger.error(TAG + "Bind hat nicht funktioniert");
                            }
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "on checkWatchDog Error  e:{}", String.valueOf(e));
                        }
                        return true;
                    // A liveness query from the watchdog, answered with Acknowledge and the app
                    // name.
                    case WatchDog___To_____Clint_Request:
                        send_to_watchDog(Message.obtain(null, WatchDog___From___Clint_Acknowledge, context.getResources().getString(R.string.app_name)));
                        return true;
                    // Forwards the exit order to the framework handler as whatExit, and does
                    // nothing if no handler was given.
                    case WatchDog___To_____Perent_APP_beenden:
                        MainApplication.Logger.error(TAG + "APP soll Watchdog beendet werden");
                        if(handlerService_Framework != null){
                            handlerService_Framework.sendEmptyMessage(whatExit);
                        }
                        return true;
                    default:
                        // An unknown code throws, the outer catch logs it, and the message still
                        // counts as handled.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "fatal error: f1052 +, what:{}, e:{}", msg.what, e.getMessage());
            }
            return true;
        }
    }




    /**
     * Returns true when bindService accepts the binding; the connection itself arrives later in
     * onServiceConnected, and with flags 0 this call does not start the service.
     */
    public boolean bind_to_WatchDog() {
        try {
            MainApplication.Logger.info(TAG + "bind_to_WatchDog entry");
            Intent intent = new Intent();
            intent.putExtra("APPName", context.getString(R.string.app_name));
            intent.setClassName("com.sytavik.sytavik_watchdog", "com.sytavik.sytavik_watchdog.Service_WatchDog");
            if (connection == null) {
                MainApplication.Logger.warn(TAG + "bind_to_WatchDog nicht möglich");
                return false;
            }
            if (context.bindService(intent, connection, 0)) {
                // gebunden tells abmelden to unbind even if onServiceConnected never fires.
                gebunden = true;
                MainApplication.Logger.info(TAG + "bind_to_WatchDog erfolgreich");
                return true;
            } else {
                MainApplication.Logger.error(TAG + "could not bind to sytaVik WatschDog Error:f1049");
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "could not bind,  Error:f1050  e:{}",  String.valueOf(e));
        }
        return false;
    }

}
