/*
 * Controls one network music player over a line-based text protocol on a TCP port (9090 unless
 * configured), and reports its state to the host framework and to a listener. Outside callers use
 * setter methods that only post messages to this HandlerThread's own handler, which sends the
 * commands on the command socket. A separate status thread polls mode, volume, repeat, shuffle,
 * title, artist and album on its own socket and hands the results to the listener. Both threads
 * share the volatile connection flag and the sockets; a transport failure closes every socket and
 * posts a delayed restart message, which reconnects and rearms the status and scroll timers. The
 * last favorite and play state are kept in SharedPreferences under the device name and replayed
 * once the player is reachable again.
 */
package com.sytavik.sytavik_max2play;

import static com.sytavik.sytavik_max2play.Constants.*;
import static com.sytavik.sytavik_max2play.Externe_APPs_Konstanten.*;
import static com.sytavik.sytavik_max2play.Externe_APPs_Konstanten.WHAT_Extern.*;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its looper runs all command handling. After construction, call set_DevicesChangeListener
 * promptly, because the start messages posted by the constructor reach the listener as soon as the
 * player connects.
 */
class DeviceMain extends HandlerThread {
    /**
     * Receives favorite, scroll, metadata and status callbacks from both the handler thread and
     * the status thread; no call site checks it for null.
     */
    private IDevicesChangeListener listener;       // hier soll zurückgegeben werden
    private static final String TAG = "DeviceMain: ";

    /**
     * Both arrays are markers that sendRequest compares by reference. ERROR_Rest means a read or
     * write failed on an open socket; ERROR_Close means the socket was missing or already closed.
     * They must be returned as these same instances, never rebuilt.
     */
    private static final String[] ERROR_Rest = {"Fehler"}; //nur ein Trenn Error
    private static final String[] ERROR_Close = {"Fehler_Close"};
    /**
     * Appended to the device name to form the SharedPreferences keys, so each device keeps its own
     * last favorite and play state.
     */
    private final String FAVORIT = "FAVORIT";
    private final String PLAY = "PLAY";

    /**
     * Sent as arg1 with every info and value message to the framework.
     */
    private final int ID;

    /**
     * Assigned in the constructor only after start(); it stays null until then.
     */
    private Handler handler = null;

    // Anbindung sytaVik werden reingereicht
    private final Messenger messenger;      //Senden von Message an sytaVik
    private final Handler handlerFramework; //Für Resend Messages im Fehlerfall

    private final SharedPreferences sharedPreferences;

    private final String name;
    /**
     * Both are read in seconds and stored in milliseconds. Their field defaults are 0, so a
     * missing parameter gives 0, which turns off the repeating status-report timer or the scroll
     * timer.
     */
    private int updatetime;
    private int scrolltime;
    /**
     * timeRamp is the delay in ms between steps while dimming; relVolume is the size of every
     * relative volume step.
     */
    private final int timeRamp;
    private final int relVolume;

    private static final Logger Logger = LoggerFactory.getLogger(DeviceMain.class);
    /**
     * LOOPTIME delays the two start messages; RECV_TIMEOUT is the per-read socket timeout used in
     * recvResponse.
     */
    private final static int LOOPTIME = 1000;
    private final static int RECV_TIMEOUT = 2000;
    /**
     * Every socket opened here connects to this same host and port.
     */
    private final String playerName;
    private final int playerPort;
    // Shared by the handler thread and the status thread.
    private volatile boolean connection = false;
    private volatile boolean threadRun = false;
    /**
     * clientListen only gets the listen command, clientStatus is polled by the status thread
     * alone, and clientCommand carries the commands sent from the handler thread.
     */
    private volatile Socket clientListen = null;
    private volatile Socket clientStatus = null;
    private volatile Socket clientCommand = null;

    /**
     * ID is unboxed, so it must not be null. Parameters are read by index from param. For example,
     * a time ramp of 5 gives 250 ms between dim steps, while 0 or 101 logs an error and falls back
     * to 50 ms.
     */
    DeviceMain(List<String> param, String Name, Integer ID, Messenger messenger, Handler handlerFramework, SharedPreferences sharedPreferences) {
        super("DeviceMain_Max2Play");
        Logger.info("DeviceMain:  Konstruktor DeviceMain Name: {}", Name);

        this.ID = ID;
        this.messenger = messenger;
        this.handlerFramework = handlerFramework;
        this.sharedPreferences = sharedPreferences; // Speicherort für Favorit Nummer und Play pause

        name = Name;

        playerName = getParameterValue(param, INDEX_PARAM_NAME_PLAYER);
        playerPort = getParameterValue(param, INDEX_PARAM_PORT_PLAYER, 9090);
        // The field is passed as its own default before it has been assigned, so the default is 0.
        // A value of "10" gives 10000 ms.
        updatetime = getParameterValue(param, INDEX_Parameter_updateTime, updatetime) * 1000;
        scrolltime = getParameterValue(param, INDEX_Parameter_ScrollTime, scrolltime) * 1000;
        int timeRampParam = getParameterValue(param, INDEX_PARAM_VOLUME_TIME_RAMP, 5);
        if (timeRampParam > 0 && timeRampParam < 101)
            timeRamp = timeRampParam * 50;
        else {
            Logger.error(TAG + "invalid value for time ramp: {}", timeRampParam);
            timeRamp = 50;
        }
        relVolume = getParameterValue(param, INDEX_PARAM_VOLUME_RELATIVE, 5);

        // connection is still false here, so the framework receives the NOK state at once.
        setConnectionState();
        // start() must come before setHandler, because getLooper waits until this thread has
        // created the looper that the handler is built on.
        this.start();
        //Nachrichten Kanal aufbauen
        setHandler();
        // Both messages run one second later in posting order. nach_start opens the command socket
        // and starts the status thread. nach_start1 then retries every second until the status
        // thread has set connection, and only then restores the saved state.
        handler.sendEmptyMessageDelayed(WHAT__Application________nach_start, LOOPTIME); // Warte mit dem Start
        handler.sendEmptyMessageDelayed(WHAT__Application________nach_start1, LOOPTIME); // letzten Favorit und Play Zustand wiederherstellen
    }

    /**
     * Every case runs on this thread's looper one message at a time, so command sends never
     * overlap each other. They can still run alongside the status thread's polling on its separate
     * socket.
     */
    private void setHandler() {
        handler = new Handler(this.getLooper(), msg -> {
            try {
                switch (msg.what) {
                    // This tick only reports the connection state; the status thread does the
                    // reading. A tick that completes also removes any restart request that an
                    // earlier exception left pending in the framework handler.
                    case WHAT__Application________nach_Timer_update_Status: // Status lesen
                        setConnectionState();
                        if (updatetime > 0)
                            handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_update_Status, updatetime);
                        if (handlerFramework.hasMessages(WHAT__EXTERN________nach_EXTERN_Restart_Timer_update))
                            handlerFramework.removeMessages(WHAT__EXTERN________nach_EXTERN_Restart_Timer_update);
                        break;
                    case WHAT__Application________nach_set_Volume: // Lautstärke
                        setVolume(msg.arg1);
                        break;
                    case WHAT__Application________nach_rel_Volume: // Lautstärke relativ
                        // Only the sign of arg1 counts, and the step is always relVolume: with 5,
                        // a positive arg1 sends "mixer volume +5" and any other value sends "-5".
                        setVolumeRelative(msg.arg1 > 0 ? relVolume : -relVolume);
                        break;
                    case WHAT__Application________nach_mute: // Mute
                        setMute(msg.arg1);
                        break;
                    case WHAT__Application________nach_play: // Play / Pause
                        play(msg.arg1);
                        break;
                    case WHAT__Application________nach_shuffle: // Shuffle
                        setShuffle(msg.arg1);
                        break;
                    case WHAT__Application________nach_repeat: // Repeat
                        // arg1 is passed through unchanged as the repeat mode.
                        String out1 = String.format(Locale.ROOT, "playlist repeat %d", msg.arg1);
                        String[] ret1 = sendRequest(clientCommand, out1);
                        if (ret1 != null)
                            Logger.debug(TAG + "{}", String.join(";", ret1));
                        break;
                    case WHAT__Application________nach_skip: // Skip
                        skip(msg.arg1);
                        break;
                    case WHAT__Application________nach_favorite: // Favorit
                        favorite(msg.arg1);
                        // The requested number is reported even when the send failed, because
                        // favorite returns no result.
                        listener.onFavoriteChanged(msg.arg1);
                        break;
                    case WHAT__Application________nach_favorite_skip: // Favorit weiterschalten
                        // arg1 is +1 or -1 and arg2 the current item. The wrapped position that
                        // skipFavorite plays is also the one reported.
                        int nr = skipFavorite(msg.arg1, msg.arg2);
                        listener.onFavoriteChanged(nr);
                        break;
                    case WHAT__Application________nach_dimm_Volume: // Dimmen der Lautstärke: 1 leiser, 9 lauter, 0 und 8 Stopp
                        // For example, 1 starts a ramp that lowers the volume by relVolume every
                        // timeRamp ms, 9 raises it the same way, and 0 or 8 removes the pending
                        // ramp message, which ends the ramp.
                        switch (msg.arg1) {
                            case 0:
                            case 8:
                                handler.removeMessages(WHAT__Application________nach_dimm_Volume_Time);
                                break;
                            case 1:
                                handler.sendMessage(Message.obtain(null, WHAT__Application________nach_dimm_Volume_Time, -STEP_RELATIVE_DIMMEN, 0));
                                break;
                            case 9:
                                handler.sendMessage(Message.obtain(null, WHAT__Application________nach_dimm_Volume_Time, STEP_RELATIVE_DIMMEN, 0));
                                break;
                            default:
                                Logger.info(TAG + "unknown dim value: {}", msg.arg1);
                                break;
                        }
                        break;
                    case WHAT__Application________nach_dimm_Volume_Time: // Lautstärke Rampe, wiederholt sich bis sie entfernt wird
                        setVolumeRelative(msg.arg1 > 0 ? relVolume : -relVolume);
                        // Message.obtain(msg) copies the ramp step, because the original message
                        // is recycled after handling; the copy repeats every timeRamp ms until
                        // removeMessages(WHAT__Application________nach_dimm_Volume_Time) stops it.
                        handler.sendMessageDelayed(Message.obtain(msg), timeRamp);
                        break;
                    case WHAT__Application________nach_Timer_scroll: // Scrollen
                        // Repeats every scrolltime ms while scrolltime is positive; setScroll can
                        // stop it or push it back.
                        listener.onScroll();
                        if (scrolltime > 0)
                            handler.sendEmptyMessageDelayed(msg.what, scrolltime);
                        break;
                    case WHAT__Application________nach_start: { // Start
                        Logger.info(TAG + "WHAT__Application________" + "nach_start");
                        try {
                            // Any previous command socket is closed first, so each restart works
                            // on a fresh connection. Errors while closing are ignored.
                            if (clientCommand != null)
                                clientCommand.close();
                        } catch (IOException e) {
                        }
                        try {
                            clientCommand = new Socket(playerName, playerPort);
                        } catch (IOException e) {
                            Logger.error(TAG + "connect:   Message: {} ", e.getMessage());
                            // A failed connect retries every 10 seconds without limit. Until one
                            // succeeds, the timers stay off and no status thread is started.
                            handler.sendEmptyMessageDelayed(WHAT__Application________nach_start, 10000); // Kommando hat nicht funktioniert dann noch einmal
                            break;
                        }
                        Logger.info(TAG + "WHAT__Application________" + "nach_start erste Verbindung ist OK");
                        // A reconnect arms the cycles anew, so that each still runs once.
                        handler.removeMessages(WHAT__Application________nach_Timer_update_Status);
                        handler.removeMessages(WHAT__Application________nach_Timer_scroll);
                        handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_update_Status, 2000); // Beginne mit dem Lesen des Status
                        if (scrolltime > 0)
                            handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_scroll, scrolltime);
                        // If the status thread still runs, startStatus only logs. Otherwise it
                        // opens the listen and status sockets and sets connection.
                        startStatus();
                        break;
                    }
                    case WHAT__Application________nach_start1: { // Start, letzten Favorit und Play Zustand wiederherstellen
                        Logger.info(TAG + "WHAT__Application________" + "nach_start1");
                        // Only the status thread sets connection, so this waits for all sockets,
                        // not only for the command socket.
                        if (!connection) {
                            handler.sendEmptyMessageDelayed(WHAT__Application________nach_start1, 1000); // Kommando hat nicht funktioniert dann noch einmal
                            break;
                        }
                        // -1 means nothing was stored. setFavorite and setPlay only queue messages
                        // behind this one, so the restore runs after this case returns, and the
                        // values are stored again there.
                        int fav = sharedPreferences.getInt(name + FAVORIT, -1);
                        if (fav != -1)  // Wurde ein Gespeichert
                            setFavorite(fav);
                        setPlay(sharedPreferences.getBoolean(name + PLAY, false));
                        // 217 has armed both cycles already; they are armed anew so that each runs once.
                        handler.removeMessages(WHAT__Application________nach_Timer_update_Status);
                        handler.removeMessages(WHAT__Application________nach_Timer_scroll);
                        handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_update_Status, 2000); // Beginne mit dem Lesen des Status
                        if (scrolltime > 0)
                            handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_scroll, scrolltime);
                        break;
                    }
                    case WHAT__Application________nach_finish: // Beenden
                        Logger.info(TAG + "finish Device Main");
                        // The poll loop is stopped and all three sockets are closed before the
                        // looper quits. Pending timer, ramp and command messages are then dropped.
                        stopStatus(); //Stoppe den HintergrundThread
                        if (handler != null) {
                            try {
                                handler.removeCallbacksAndMessages(null);
                                handler.getLooper().quit();
                            } catch (Exception e) {
                                Logger.error(TAG + "finish: {}", e.toString());
                            }
                        }
                        // Ends this HandlerThread's looper; messages posted afterwards are not
                        // delivered.
                        quit();
                        break;
                    case WHAT__Application________nach_PlayerInGroup:
                    case WHAT__Application________nach_TimerStopStartUnterdrueckung:
                        break;
                    case WHAT__Application________nach_TimerStartStatus:
                        Logger.info(TAG + "startStatus Timer");
                        // Starts a new status thread only if the old one has ended and cleared
                        // threadRun.
                        startStatus();                      // Prüfe Thread ist gestorben um neu zu starten
                        break;
                    default:
                        Logger.error(TAG + "message handler what unbekannt what: {}", msg.what);
                        break;
                }
            } catch (Exception e) {
                // Any exception in a case, such as a failed parse in skipFavorite, is logged. It
                // also asks the framework handler for a status-timer restart in 10 s, which the
                // next completed status tick removes again.
                Logger.error(TAG + "message handler: {}, e:{}", msg.what, e.toString());
                handlerFramework.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Restart_Timer_update, 10000);
            }
            return true;
        });
    }

    boolean getConnectionState() {
        return connection;
    }

    @SuppressWarnings("SameParameterValue")
    private int getParameterValue(List<String> param, int pos, int def) {
        if (pos < param.size()) {
            String value = param.get(pos);
            if (value != null && !value.isEmpty()) {
                try {
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    Logger.error(TAG + "value is not a number: {}", value, e);
                }
            }
        }
        return def;
    }

    /**
     * Text variant of the lookup: a missing, null or empty entry gives the empty string.
     */
    String getParameterValue(List<String> param, int pos) {
        if (pos < param.size()) {
            String value = param.get(pos);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private void setConnectionState() {
        // For example, a player named "player1" that is connected gives "player1:OK".
        String state = playerName + ':' + (connection ? "OK" : "NOK");
        send_to_sytaVik_info(ID, state);
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Only -1 and 1 have an effect: -1 stops scrolling, and 1 restarts it after twice scrolltime,
     * e.g. 6000 ms for a scrolltime of 3000. Any other value is ignored.
     */
    void setScroll(int state) {
        if (handler != null) {
            if (state == -1)
                handler.removeMessages(WHAT__Application________nach_Timer_scroll);
            else if (state == 1) { // starte das Scroll von vorne
                handler.removeMessages(WHAT__Application________nach_Timer_scroll);
                if (scrolltime > 0)
                    handler.sendEmptyMessageDelayed(WHAT__Application________nach_Timer_scroll, scrolltime * 2L); // Verlängere den Scrollstop um 1 Scrolldurchlauf
            }
        }
    }

    /**
     * These setters only post messages, so the network work runs on the handler thread whatever
     * thread calls them. The group flag travels in arg2, but the handler cases read only arg1.
     */
    void setVolume(int value, boolean group) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_set_Volume, value, group ? 1 : 0));
    }

    void setVolumeRelative(boolean plus, boolean group) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_rel_Volume, plus ? 1 : 0, group ? 1 : 0));
    }

    void setVolumeDim(int value, boolean group) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_dimm_Volume, value, group ? 1 : 0));
    }

    void setMute(boolean value, boolean group) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_mute, value ? 1 : 0, group ? 1 : 0));
    }

    void setPlay(boolean value) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_play, value ? 1 : 0, 0));
    }

    void setShuffle(boolean value) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_shuffle, value ? 1 : 0, 0));
    }

    void setRepeat(int value) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_repeat, value, 0));
    }

    void setSkip(boolean value) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_skip, value ? 1 : 0, 0));
    }

    void setFavorite(int value) {
        sendMessage(Message.obtain(null, WHAT__Application________nach_favorite, value, 0));
    }

    void setFavoriteSkip(boolean value, int actualItem) {
        // The direction becomes +1 or -1 in arg1, and the current item goes in arg2 for
        // skipFavorite.
        sendMessage(Message.obtain(null, WHAT__Application________nach_favorite_skip, value ? 1 : -1, actualItem));
    }

    private void sendMessage(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
        else {
            Logger.error(TAG + "handler != null");
            handler.sendEmptyMessage(WHAT__Application________nach_finish);
        }
    }

    // Wartet die angegebene Zeit
    static void waitSleep(int time) {
        // Thread.sleep blocks the calling thread. An interrupt ends the wait early and is only
        // logged.
        try {
            sleep(time);
        } catch (InterruptedException e) {
            Logger.error("sleep interrupted", e);
        }
    }

    // Steuerung der Verbindung Die Clients müssen zuerst erzeugt werden

    // starte den Status Thread
    public void startStatus() {
        // threadRun prevents a second poll thread. stopStatus clears it, and so does a failure
        // inside the thread, so startStatus can run again after either.
        if (threadRun) {
            Logger.warn(TAG + "ist Thread ist gestartet und soll nochmal gestartet werden");
            return;
        }
        threadRun = true;  // Runner

        Logger.info(TAG + " startStatus beginn");

        Thread startThread = new Thread(() -> {
            Logger.info(TAG + " startStatus Thread beginn");
            try {
                sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            try {
                // The listen and status sockets are always new. The command socket is reused when
                // nach_start has already opened it.
                clientListen = new Socket(playerName, playerPort);
                clientStatus = new Socket(playerName, playerPort);
                if (clientCommand == null || clientCommand.isClosed())
                    clientCommand = new Socket(playerName, playerPort);
                // Set only after all three sockets have connected; nach_start1 waits for exactly
                // this.
                connection = true; // erste Verbindung gab es
                initListen(clientListen);

                // A null listener throws here, and the catch below ends the thread with threadRun
                // cleared.
                listener.onFavoriteChanged(255);

                // One readStatus pass takes at least about 2 s: seven queries of 166 + 100 ms,
                // plus one extra 166 ms pause. stopStatus therefore ends the loop after the
                // current pass, or sooner when the closed socket makes a read fail.
                while (threadRun)
                    readStatus(clientStatus);
                Logger.info(TAG + " startStatus Thread End");
            } catch (IOException e) {
                Logger.error(TAG + "connect IOException   Massage: {}    Cause: {}", e, e.getMessage(), e.getCause());
                // Clearing threadRun lets nach_TimerStartStatus or the next nach_start open a
                // fresh status thread.
                threadRun = false;
            } catch (Exception e) {
                Logger.error(TAG + "connect Exception   Massage: {}    Cause: {}", e, e.getMessage(), e.getCause());
                threadRun = false;
            }
        });
        startThread.start();
    }

    private void stopSocket(Socket tw) {
        if (tw != null) {
            // The try closes tw also when a shutdown throws on a broken connection.
            try (tw) {
                // The output side is shut down before the input side, and try-with-resources
                // closes the socket even when a shutdown throws.
                tw.shutdownOutput();
                tw.shutdownInput();
                tw.close();
            } catch (IOException e) {
                Logger.error(TAG + "IOException disconnect Socket: {}    Error: ", tw.getInetAddress().toString(), e);
            } catch (Exception e) {
                Logger.error(TAG + "Exceptiondisconnect {}", e.getMessage());
            }
        } else
            Logger.error(TAG + "Stop Socket sicket == null");
    }

    // beende Thread
    public void stopStatus() {
        // Runs on the handler thread and, through sendRequest, on the status thread itself.
        // Clearing threadRun ends the poll loop, and closing the sockets makes a read blocked in
        // recvResponse fail at once. Nulling each field afterwards makes later requests get
        // ERROR_Close.
        Logger.info(TAG + " stopStatus beginn");

        threadRun = false;

        stopSocket(clientListen);
        clientListen = null;

        stopSocket(clientStatus);
        clientStatus = null;

        stopSocket(clientCommand);
        clientCommand = null;
        Logger.info(TAG + " stopStatus End");

    }

    // Senden Empfangen

    private static String[] recvResponse(Socket tw) {
        // Returns null for a missing or closed socket and ERROR_Rest for an I/O failure. Otherwise
        // it returns the reply line split at spaces, with each token URL-decoded.
        String[] ret;
        if (tw == null)
            return null;
        if (tw.isClosed()) {
            Logger.info("RecvReponse Socket is close");
            return null;
        } else {
            try {
                InputStream input = tw.getInputStream();
                byte[] buffer = new byte[2000];
                int count;
                int readCount = 0;
                // Reads until the reply line ends, waiting up to RECV_TIMEOUT for each part; the
                // buffer grows for a reply larger than 2000 bytes. Without an answer in that time
                // the reply is what has arrived.
                tw.setSoTimeout(RECV_TIMEOUT);
                try {
                    do {
                        if (readCount == buffer.length)
                            buffer = Arrays.copyOf(buffer, buffer.length * 2);
                        // For example, a full 2000-byte buffer without a newline doubles to 4000,
                        // and reading continues at offset 2000. A read of -1 at end of stream also
                        // ends the loop.
                        count = input.read(buffer, readCount, buffer.length - readCount);
                        if (count > 0)
                            readCount += count;
                    } while (count > 0 && buffer[readCount - 1] != '\n');
                } catch (SocketTimeoutException e) {
                    // keine (vollständige) Antwort in der Zeit
                }

                // When nothing arrived, readCount is 0, the string is empty, and split yields one
                // empty token; sendRequest treats this as a lost connection.
                buffer = Arrays.copyOf(buffer, readCount);
                String inString = new String(buffer, StandardCharsets.UTF_8).replaceAll("[\r\n]", "");

                // Splitting comes before decoding, so an encoded space stays inside its token:
                // "My%20Song" stays one token and becomes "My Song".
                String[] split = inString.split(" ");
                List<String> decoded = new ArrayList<>();

                for (String s : split) {
                    try {
                        // decode(String, Charset) exists from API 33 on; older devices take the
                        // charset by name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android API 33
                            s = URLDecoder.decode(s, StandardCharsets.UTF_8);
                        } else {
                            s = URLDecoder.decode(s, "UTF-8");
                        }
                        decoded.add(s);
                    } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                        // A malformed escape, such as a lone "%", makes decode throw; the token is
                        // then kept undecoded.
                        decoded.add(s); //wenn das decoden nicht funktionmus man halt leben mit Fehler Textanzeige
                    }
                }
                ret = decoded.toArray(new String[0]);
                return ret;
            } catch (IOException e) {
                Logger.error(TAG + "IOException RecvReponse Socket: {}    Error: {} ", tw.getInetAddress().toString(), e.toString());
                ret = ERROR_Rest;
            }

        }
        return ret;
    }

    private String[] sendRequestWait(Socket tc, String output) {
        // The 166 ms pause paces the polling. Together with the 100 ms wait in sendRequest1, each
        // query takes at least 266 ms.
        waitSleep(166);
        return sendRequest(tc, output);
    }

    private String[] sendRequest(Socket tc, String output) {
        // Without a connection nothing is sent. The null result makes readStatus stop at that
        // query.
        if (!connection) {   //Wenn Keine Verindung da ist dann mal raus hier
            return null;
        }

        String[] ret = sendRequest1(tc, output);

        // A transport error resets the whole link: all sockets are closed and nach_start is posted
        // after 1 s, which reopens the command socket and the status thread.
        if (ret == ERROR_Rest) {  //Tcp Fehler
            connection = false;
            stopStatus();         //Stoppe aller Verbindungen
            handler.sendEmptyMessageDelayed(WHAT__Application________nach_start, 1000); // Starte Reset Seq. mit Zeitverzögerung
            return null;
        } else if (ret == ERROR_Close) {   //Socket war schon geschlossen
            // A missing or closed socket only clears connection. No restart is posted in this
            // branch, and ERROR_Close is passed back to the caller.
            connection = false;
            return ret;
        } else if (ret != null && ret.length == 1 && ret[0].isEmpty() // Bei einem Play Kommando kommt nichts zurück
                && !output.contains("favorites playlist play item_id")) { // Beim Start der Playersels geht es nach verbindung los ohne response
            if (connection) {
                connection = false;
                Logger.error(TAG + " Keine Verbindung mehr");
                stopStatus();      //Stoppe aller Verbindungen
                handler.sendEmptyMessageDelayed(WHAT__Application________nach_start, 1000); // Starte Reset Seq. mit Zeitverzögerung
            }
        } else if (!connection) {
            connection = true;
            Logger.info(TAG + " Verbindung mehr ist wieder OK");
        }
        return ret;
    }


    /**
     * Changes no connection state: it returns ERROR_Close for a null or closed socket, and
     * otherwise the result of recvResponse.
     */
    private static String[] sendRequest1(Socket tc, String output) {

        if (tc == null || tc.isClosed()) {
            Logger.error("sendRequest tc = null or Socket is close");
            return ERROR_Close;
        } else {
            String[] response = null;
            try {
                if (output != null && !output.isEmpty()) {
                    // Autoflush makes println send the line at once. A null or empty output skips
                    // the write, and only the reply is read.
                    PrintWriter pw = new PrintWriter(tc.getOutputStream(), true);
                    pw.println(output);
                }

                // Waits 100 ms for the player to answer before reading its reply.
                waitSleep(100);
                response = recvResponse(tc);
            } catch (IOException e) {
                // An exception counts as a transport error only while the socket is open. If the
                // socket was closed in the meantime, the result stays null, which callers treat as
                // no answer.
                if (!tc.isClosed())
                    response = ERROR_Rest;
                Logger.error("IOException SendRequest e: {}   output: {}", e, output);
            } catch (Exception e) {
                Logger.error("Exception SendRequest e:{}   output:{} ", e, output);
                if (!tc.isClosed())
                    response = ERROR_Rest;
            }
            return response;
        }
    }

    private static void initListen(Socket tc) {
        // Sends "listen" on the given socket; the reply is read and then dropped.
        sendRequest1(tc, "listen");
    }

    /**
     * Any non-integer text, including null, gives defaultVal; for example, "abc" returns it
     * unchanged.
     */
    private static int tryParseInt(String value, int defaultVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Runs on the status thread. Seven queries go out in fixed order, each only after the previous
     * one returned non-null. The listener gets metadata and status together only when all seven
     * succeed, and a null anywhere drops the whole pass.
     */
    private void readStatus(Socket tc) {
        try {
            if (tc == null || tc.isClosed())
                return;
            // Mode
            String out = "mode ?";
            String[] ret = sendRequestWait(tc, out);
            if (ret != null) {
                handler.sendMessageDelayed(Message.obtain(null, WHAT__Application________nach_TimerStopStartUnterdrueckung, tc), 10000);

                // The value sits one position after the echoed command words: index 2 for one-word
                // queries such as "mode ?", and index 3 for two-word ones such as "mixer volume
                // ?".
                boolean playing = (ret.length > 2)
                        && ret[2].equalsIgnoreCase("play");

                // Volume
                waitSleep(166);
                out = "mixer volume ?";
                ret = sendRequestWait(tc, out);
                if (ret != null) {
                    // A missing or non-numeric volume becomes Integer.MAX_VALUE. A negative volume
                    // such as -30 is passed on as is, with isMuted true.
                    int volume = tryParseInt(ret.length > 3 ? ret[3] : "", Integer.MAX_VALUE);
                    boolean isMuted = volume < 0; // negative values indicate mute
                    // Repeat
                    out = "playlist repeat ?";
                    ret = sendRequestWait(tc, out);
                    if (ret != null) {
                        // -1 stands for an unknown repeat or shuffle state.
                        int repeat = tryParseInt(ret.length > 3 ? ret[3] : "", -1);

                        // Shuffle
                        out = "playlist shuffle ?";
                        ret = sendRequestWait(tc, out);
                        if (ret != null) {
                            int shuffle = tryParseInt(ret.length > 3 ? ret[3] : "", -1);

                            // Titel
                            out = "title ?";
                            ret = sendRequestWait(tc, out);
                            if (ret != null) {
                                String title = ret.length > 2 ? ret[2] : "";
                                // Artist
                                out = "artist ?";
                                ret = sendRequestWait(tc, out);
                                if (ret != null) {
                                    String Artist = ret.length > 2 ? ret[2] : "";
                                    // Album
                                    out = "album ?";
                                    ret = sendRequestWait(tc, out);
                                    if (ret != null) {
                                        String album = ret.length > 2 ? ret[2] : "";
                                        // Both callbacks are called on the status thread, not on
                                        // the handler thread.
                                        listener.onMetadata(title, Artist, album, playing);
                                        listener.onStatus(volume, repeat, shuffle, isMuted);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG + "readStatus e: {}", e.getMessage());
        }
    }

    void setMute(int value) {
        // The handler passes 1 to mute and 0 to unmute; the value is sent as given.
        String out = String.format(Locale.ROOT, "mixer muting %d", value);
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
    }

    void setVolume(int value) {
        String out = String.format(Locale.ROOT, "mixer volume %d", value);
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
    }

    void setVolumeRelative(int value) {
        // %+d always writes a sign: 5 gives "mixer volume +5" and -5 gives "mixer volume -5".
        String out = String.format(Locale.ROOT, "mixer volume %+d", value);
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
    }

    void setShuffle(int value) {
        String out = String.format(Locale.ROOT, "playlist shuffle %d", value);
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
    }

    void play(int value) {
        // Any positive value sends "play"; zero or a negative value sends "pause".
        String out = String.format(Locale.ROOT, "%s", value > 0 ? "play" : "pause");
        String[] ret = sendRequest(clientCommand, out);
        if (ret != null)
            Logger.debug(String.join(";", ret));
        // Save Last Play States
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name + PLAY, value > 0);
        editor.apply();
    }

    void skip(int value) {
        // A positive value sends "button jump_fwd"; any other value sends "button jump_rew".
        String out = String.format(Locale.ROOT, "button jump_%s", value > 0 ? "fwd" : "rew");
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
    }

    void favorite(int value) {
        // sendRequest exempts exactly this command text from its empty-reply check, so a silent
        // reply here does not reset the link.
        String out = String.format(Locale.ROOT, "favorites playlist play item_id:%d", value);
        String[] ret = sendRequest(clientCommand, out);
        if (ret != null)
            Logger.debug(String.join(";", ret));
        // Save Last Favorite Nummber
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // nach_start1 reads this key back and plays the stored favorite again.
        editor.putInt(name + FAVORIT, value);
        editor.apply();
    }

    int skipFavorite(int value, int actualItem) {
        String out = "favorites items";
        String[] ret = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret));
        // The item count is taken from the last reply token, after its first colon: "count:12"
        // gives 12. With 12 items, item 11 plus one wraps to 0, and item 0 minus one wraps to 11.
        int items = Integer.parseInt(ret[ret.length - 1].split(":")[1]);
        int pos = actualItem + value;
        if (pos < 0)
            pos = items - 1;
        if (pos >= items)
            pos = 0;

        out = String.format(Locale.ROOT, "favorites playlist play item_id:%d", pos);
        String[] ret1 = sendRequest(clientCommand, out);
        Logger.debug(String.join(";", ret1));
        return pos;
    }

    void set_DevicesChangeListener(IDevicesChangeListener devicesChangeListener) {
        // Must be set before the start messages and the status thread first call the listener,
        // about one second after construction.
        listener = devicesChangeListener;
    }


/* ********************************************************************************************************************
    Handling mit sytaVik Framework
******************************************************************************************************************** */

    int getID() {
        return ID;
    }

    void sendValue_sytaVik(int objectNr, String value) {  //Sende Objektänderung zurück an das Framework
        // The value travels in the Bundle; arg1 carries this device's ID and arg2 the object
        // number.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDEL_Objekt_Wert_von_Extern_nach_sytaVik, value);
        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_send_Objekt, getID(), objectNr, bundle));
    }

    //Für die Web Outputs des Playerstate Page
    void sendImageUrl_sytaVik(String WebName, String url) { // Send WebPage URL, //WebName: SelectWebpage Name
        Bundle bundle = new Bundle();
        // An empty URL is sent as a single space.
        if (url.isEmpty())
            url = " ";

        bundle.putString(BUNDEL_URL_from_WebView, url);
        bundle.putString(BUNDEL_Name_from_WebView, WebName);

        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____nach_EXTERN_set_URL_in_WebView, bundle));
    }

    private void send_to_sytaVik_info(int Command_ID, String info) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDEL_Objekt_Info, info);
        // Command_ID is sent in arg1, with arg2 set to 0.
        send_to_sytaVik(Message.obtain(null, WHAT__sytaVik_____von__EXTERN_set_Info, Command_ID, 0, bundle));
    }

    //Senden mit Fehlerüberwachung und eventuellen Wiederholen
    private void send_to_sytaVik(Message tmp_Message) {
        try {
            // replyTo is set to the same messenger that sends the message.
            tmp_Message.replyTo = messenger;
            messenger.send(tmp_Message);
            // A successful send cancels a pending resend request in the framework handler. A
            // RemoteException posts that request there again after 10 s; the failed message itself
            // is not kept here.
            if (handlerFramework.hasMessages(WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik))
                handlerFramework.removeMessages(WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik);
        } catch (RemoteException e) {
            Logger.error(TAG + "could not send to sytaVik, what:{}, e:{}", tmp_Message.what, e.toString());
            handlerFramework.sendEmptyMessageDelayed(WHAT__EXTERN________nach_EXTERN_Restart_Send_to_sytaVik, 10000); // Sende diese Message in 10 Sekunden
        }
    }
}
