/*
 * Connects one audio player to KNX group objects: it publishes a table of 25 objects, gives each a
 * name, data type and flag, and indexes them with the INDEX_OBJECT_ constants. Bus writes arrive
 * in setObject and become calls of the inherited setVolume, setMute, setPlay and similar methods.
 * Player events arrive in the inner Listener, which passes them through getMetadata,
 * scrollMetadata and changeStatus. Every outgoing value goes through sendObjectValue, which cuts
 * text to 14 characters and drops a value equal to the last one recorded for that index in
 * latestSendValue. setObject also records incoming values in that array, and the favorite-skip
 * case reads the last favorite status from it.
 */
package com.sytavik.sytavik_max2play;

import static com.sytavik.sytavik_max2play.Externe_APPs_Konstanten.*;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Messenger;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class DeviceAudio extends DeviceMain implements IDevice {

    /**
     * Fourteen spaces, one full text object; used as the first title, artist and album and in
     * place of null metadata.
     */
    private static final String EMPTY_DPT16 = "              ";
    /**
     * Characters in one KNX 14-byte text value; sendObjectValue cuts longer text to this length,
     * and scrollString stops scrolling once a text is shorter.
     */
    private static final int LEN_DPT16 = 14;

    /**
     * Entry i of ObjectNames, ObjectTypes and ObjectFlags describes object i, so the three arrays
     * must keep the same length and order as the INDEX_OBJECT_ constants; latestSendValue is sized
     * from this array.
     */
    private static final int[] ObjectNames = {
            R.string.Object_PLAYER_VOLUME, //0
            R.string.Object_PLAYER_VOLUME_RELATIVE, //1
            R.string.Object_PLAYER_VOLUME_DIMMEN, //2
            R.string.Object_PLAYER_VOLUME_STATUS, //3
            R.string.Object_PLAYER_MUTE, //4
            R.string.Object_PLAYER_MUTE_STATUS, //5
            R.string.Object_GROUP_VOLUME, //6
            R.string.Object_GROUP_VOLUME_RELATIVE, //7
            R.string.Object_GROUP_VOLUME_DIMMEN, //8
            R.string.Object_GROUP_VOLUME_STATUS, //9
            R.string.Object_GROUP_MUTE, //10
            R.string.Object_GROUP_MUTE_STATUS, //11
            R.string.Object_PLAY, //12
            R.string.Object_PLAY_STATUS, //13
            R.string.Object_SHUFFLE, //14
            R.string.Object_SHUFFLE_STATUS, //15
            R.string.Object_REPEAT, //16
            R.string.Object_REPEAT_STATUS, //17
            R.string.Object_SKIP, //18
            R.string.Object_FAVORITE, //19
            R.string.Object_FAVORITE_SKIP, //20
            R.string.Object_FAVORITE_STATUS, //21
            R.string.Object_TITLE, //22
            R.string.Object_ARTIST, //23
            R.string.Object_ALBUM}; //24

    /**
     * Volumes and favorites use DPT5, which carries 0..255 as setObject and changeStatus convert
     * it; switches use DPT1, dimming uses DPT3 and the three texts use DPT16.
     */
    private static final int[] ObjectTypes = {
            OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT3, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT3, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT1,
            OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT1, OBJEKT_TYPE_DPT5, OBJEKT_TYPE_DPT16, OBJEKT_TYPE_DPT16, OBJEKT_TYPE_DPT16 };

    /**
     * The KOMMUNIKATIONS_help_schreiben entries are exactly the indexes setObject handles; every
     * KOMMUNIKATIONS_help_lesen entry is only sent, through sendObjectValue.
     */
    private static final int[] ObjectFlags = {
            KOMMUNIKATIONS_help_schreiben,     //0
            KOMMUNIKATIONS_help_schreiben,     //1
            KOMMUNIKATIONS_help_schreiben,     //2
            KOMMUNIKATIONS_help_lesen,     //3
            KOMMUNIKATIONS_help_schreiben,     //4
            KOMMUNIKATIONS_help_lesen,     //5
            KOMMUNIKATIONS_help_schreiben,     //6
            KOMMUNIKATIONS_help_schreiben,     //7
            KOMMUNIKATIONS_help_schreiben,     //8
            KOMMUNIKATIONS_help_lesen,     //9
            KOMMUNIKATIONS_help_schreiben,     //10
            KOMMUNIKATIONS_help_lesen,     //11
            KOMMUNIKATIONS_help_schreiben,     //12
            KOMMUNIKATIONS_help_lesen,     //13
            KOMMUNIKATIONS_help_schreiben,     //14
            KOMMUNIKATIONS_help_lesen,     //15
            KOMMUNIKATIONS_help_schreiben,     //16
            KOMMUNIKATIONS_help_lesen,     //17
            KOMMUNIKATIONS_help_schreiben,     //18
            KOMMUNIKATIONS_help_schreiben,     //19
            KOMMUNIKATIONS_help_schreiben,     //20
            KOMMUNIKATIONS_help_lesen,     //21
            KOMMUNIKATIONS_help_lesen,     //22
            KOMMUNIKATIONS_help_lesen,     //23
            KOMMUNIKATIONS_help_lesen};    //24

    /**
     * Must match the positions in the three arrays; SKIP is declared last but is 18, between
     * REPEAT_STATUS and FAVORITE.
     */
    private static final int INDEX_OBJECT_PLAYER_VOLUME = 0;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_REL = 1;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_DIM = 2;
    private static final int INDEX_OBJECT_PLAYER_VOLUME_STATUS = 3;
    private static final int INDEX_OBJECT_PLAYER_MUTE = 4;
    private static final int INDEX_OBJECT_PLAYER_MUTE_STATUS = 5;
    private static final int INDEX_OBJECT_GROUP_VOLUME = 6;
    private static final int INDEX_OBJECT_GROUP_VOLUME_REL = 7;
    private static final int INDEX_OBJECT_GROUP_VOLUME_DIM = 8;
    private static final int INDEX_OBJECT_GROUP_VOLUME_STATUS = 9;
    private static final int INDEX_OBJECT_GROUP_MUTE = 10;
    private static final int INDEX_OBJECT_GROUP_MUTE_STATUS = 11;
    private static final int INDEX_OBJECT_PLAY = 12;
    private static final int INDEX_OBJECT_PLAY_STATUS = 13;
    private static final int INDEX_OBJECT_SHUFFLE = 14;
    private static final int INDEX_OBJECT_SHUFFLE_STATUS = 15;
    private static final int INDEX_OBJECT_REPEAT = 16;
    private static final int INDEX_OBJECT_REPEAT_STATUS = 17;
    private static final int INDEX_OBJECT_FAVORITE = 19;
    private static final int INDEX_OBJECT_FAVORITE_SKIP = 20;
    private static final int INDEX_OBJECT_FAVORITE_STATUS = 21;
    private static final int INDEX_OBJECT_TITLE = 22;
    private static final int INDEX_OBJECT_ARTIST = 23;
    private static final int INDEX_OBJECT_ALBUM = 24;
    private static final int INDEX_OBJECT_SKIP = 18;

    /**
     * Read from the parameter list once; changeMetadata passes it to sendImageUrl on every
     * metadata send.
     */
    private final String nameWebView;
    private static final Logger Logger = LoggerFactory.getLogger(DeviceAudio.class);

    /**
     * The last player and group volume, 0 to 100, from the bus or from the player's status, so a
     * write of the volume that the player already has is skipped.
     */
    private int lastVolume = -1;
    private int lastVolumeGroup = -1;
    /**
     * Starts as "---", so the first sendImageUrl with a non-empty url sends it; the send then sets
     * it to "", so later calls send nothing.
     */
    private String lastImage = "---";
    /**
     * Latest metadata as received, with null replaced by 14 spaces.
     */
    private String title;
    private String artist;
    private String album;
    /**
     * The *Old fields hold the text currently shown, which scrollMetadata shortens from the front
     * one character per tick.
     */
    private String titleOld;
    private String artistOld;
    private String albumOld;
    /**
     * Play state from the previous onMetadata, so a change of play state alone counts as a change
     * in getMetadata.
     */
    private boolean playOld;
    /**
     * Set once metadata has been sent while paused, so later paused updates send nothing; the next
     * playing update clears it.
     */
    private boolean onlyOne = false;
    /**
     * Last value per object index, each starting as "-1", so the first send of any other value
     * goes out and favorite skip waits for a real status.
     */
    private final String[] latestSendValue = new String[ObjectNames.length];

    /**
     * Reads the web view and player names, starts all six text fields at 14 spaces so getMetadata
     * and scrolling never compare null, and registers a Listener for player events.
     */
    DeviceAudio(List<String> parameterList, String configNameDevice, Integer id, Messenger messenger, Handler handler, SharedPreferences SP) {

        super(parameterList, configNameDevice, id, messenger, handler, SP);

        nameWebView = getParameterValue(parameterList, Constants.INDEX_Parameter_Name_WebView);
        String playerName = getParameterValue(parameterList, Constants.INDEX_PARAM_NAME_PLAYER);
        Logger.info("Player: {}", playerName);

        title = EMPTY_DPT16;
        artist = EMPTY_DPT16;
        album = EMPTY_DPT16;

        titleOld = EMPTY_DPT16;
        artistOld = EMPTY_DPT16;
        albumOld = EMPTY_DPT16;

        set_DevicesChangeListener(new Listener());

        Arrays.fill(latestSendValue, "-1");
    }

    @Override
    public int getDeviceId() {
        return getID();
    }

    @Override
    public boolean isDeviceCoonnected() {
        return getConnectionState();
    }

    @Override
    public int[] getObjectNames() {
        return ObjectNames;
    }

    @Override
    public int[] getObjectTypes() {
        return ObjectTypes;
    }

    @Override
    public int[] getObjectFlags() {
        return ObjectFlags;
    }

    /**
     * Only posts the finish code to the inherited handler; with no handler nothing happens.
     */
    @Override
    public void finishDevice() {
        final Handler handler = getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(Constants.WHAT__Application________nach_finish);
        }
    }

    /**
     * Stores the raw value first, then parses it and dispatches by index; every boolean-like
     * object counts any value above zero as on.
     */
    @Override
    public void setObject(int index, String value) {
        Logger.debug("setObject, index: {}, direction: {}", index, value);
        latestSendValue[index] = value;
        try {
            final int maxVolume = 100;
            int volume;
            switch (index) {
                // player
                case INDEX_OBJECT_PLAYER_VOLUME_REL: // dimm volume relative player
                    Logger.info("change volume relative, index: {}, direction: {}", index, value);
                    setVolumeRelative(Integer.parseInt(value) > 0, false);
                    break;
                case INDEX_OBJECT_PLAYER_VOLUME_DIM: // dimm volume player
                    Logger.info("change dim, index: {}, dim: {}", index, value);
                    setVolumeDim(Integer.parseInt(value), false);
                    break;
                case INDEX_OBJECT_PLAYER_VOLUME: // volume player
                    Logger.info("change volume, index: {}, volume: {}", index, value);
                    // Scales 0..255 to 0..100 with integer division: 128 gives 12800 / 255 = 50,
                    // and 255 gives 100.
                    volume = Integer.parseInt(value) * maxVolume / 255;
                    if (volume != lastVolume) {
                        setVolume(volume, false);
                    }
                    // Updated even when the call was skipped, so a repeated bus value is compared
                    // with this level next time.
                    lastVolume = volume;
                    break;
                case INDEX_OBJECT_PLAYER_MUTE: // mute player
                    Logger.info("change muting, index: {}, mute: {}", index, value);
                    setMute(Integer.parseInt(value) > 0, false);
                    break;
                // group
                case INDEX_OBJECT_GROUP_VOLUME_REL: // dimm volume relative group
                    Logger.info("change volume relative group, index: {}, direction: {}", index, value);
                    setVolumeRelative(Integer.parseInt(value) > 0, true);
                    break;
                case INDEX_OBJECT_GROUP_VOLUME_DIM: // dimm volume group
                    Logger.info("change dim group, index: {}, dim: {}", index, value);
                    setVolumeDim(Integer.parseInt(value), true);
                    break;
                case INDEX_OBJECT_GROUP_VOLUME: // volume group
                    Logger.info("change volume group, index: {}, volume: {}", index, value);
                    volume = Integer.parseInt(value) * maxVolume / 255;
                    if (volume != lastVolumeGroup) {
                        setVolume(volume, true);
                    }
                    lastVolumeGroup = volume;
                    break;
                case INDEX_OBJECT_GROUP_MUTE: // mute Group
                    Logger.info("change muting group, index: {}, mute: {}", index, value);
                    setMute(Integer.parseInt(value) > 0, true);
                    break;
                // stream
                case INDEX_OBJECT_PLAY: // play
                    Logger.info("change playing, index: {}, play: {}", index, value);
                    setPlay(Integer.parseInt(value) > 0);
                    break;
                case INDEX_OBJECT_SKIP: // skip
                    Logger.info("change track, index: {}, direction: {}", index, value);
                    setSkip(Integer.parseInt(value) > 0);
                    break;
                case INDEX_OBJECT_SHUFFLE:
                    Logger.info("shuffle, index: {}value: {}", index, value);
                    setShuffle(Integer.parseInt(value) > 0);
                    break;
                case INDEX_OBJECT_REPEAT:
                    Logger.info("repeat, index: {}, value: {}", index, value);
                    setRepeat(Integer.parseInt(value));
                    break;
                case INDEX_OBJECT_FAVORITE: // favorites
                    Logger.info("set favorite, index: {}, value: {}", index, value);
                    setFavorite(Integer.parseInt(value));
                    break;
                case INDEX_OBJECT_FAVORITE_SKIP:
                    Logger.info("skip favorite, index: {}, direction: {}", index, value);
                    // The favorite to move from is the last status stored in latestSendValue;
                    // while it is still "-1" the skip is ignored.
                    final boolean up = Integer.parseInt(value) > 0;
                    final int lastFavorite = Integer.parseInt(latestSendValue[INDEX_OBJECT_FAVORITE_STATUS]);
                    if (lastFavorite >= 0) {
                        setFavoriteSkip(up, lastFavorite);
                    }
                    break;
                default:
                    // should not happen, object is not listen to be written
                    Logger.error("this object must not be set: {}", index);
            }
        } catch (Exception e) {
            Logger.error("setObject index: {}", index, e);
            try {
                sleep(1000);
            } catch (InterruptedException e1) {
                Logger.error("{}interrupt while starting handler.", "DeviceAudio: ");
            }
        }
    }

    /**
     * Registered in the constructor; each callback turns a player event into object sends.
     */
    private class Listener implements IDevicesChangeListener {
        public void onScroll() {
            scrollMetadata();
        }

        /**
         * getMetadata must run first: it updates the stored text and computes the change code that
         * setScroll receives, and only then is the play status sent.
         */
        public void onMetadata(String title, String artist, String album, boolean isPlaying) {
            int change = getMetadata(title, artist, album, isPlaying);
            setScroll(change);
            changePlay(isPlaying);
        }

        @Override
        public void onStatus(int intVolume, int repeat, int shuffle, boolean isMuted) {
            changeStatus(intVolume, repeat, shuffle, isMuted);
        }

        @Override
        public void onFavoriteChanged(int status) {
            sendObjectValue(INDEX_OBJECT_FAVORITE_STATUS, Integer.toString(status));
        }
    }

    /**
     * Copies changed values into both the stored and the shown fields, and returns 1 when the
     * title or play state changed while playing, -1 when it changed while paused, else 0. While
     * playing every call sends the metadata; while paused only the first call does. Example: same
     * title, playing then paused gives -1 and one send, and a second paused call sends nothing.
     */
    private int getMetadata(String xtitle, String xartist, String xalbum, boolean isPlaying) {

        int change = 0;

        if (xtitle == null) xtitle = EMPTY_DPT16;
        if (xartist == null) xartist = EMPTY_DPT16;
        if (xalbum == null) xalbum = EMPTY_DPT16;

        // Alle Änderungen speichern
        if (!xtitle.equals(title) || isPlaying != playOld) {
            title = xtitle;
            titleOld = xtitle;
            change = isPlaying ? 1 : -1;
            artistOld = xartist;
            albumOld = xalbum;
        }
        if (!xartist.equals(artist)) {
            artist = xartist;
            artistOld = xartist;
        }
        if (!xalbum.equals(album)) {
            album = xalbum;
            albumOld = xalbum;
        }
        playOld = isPlaying;

        if (isPlaying) {
            changeMetadata(titleOld, artistOld, albumOld);
            onlyOne = false;
        } else {
            if (!onlyOne) {
                changeMetadata(titleOld, artistOld, albumOld);
                onlyOne = true;
            }
        }
        return change;
    }

    /**
     * Called on each scroll tick and sends all three texts afterwards. A 16-character title is
     * shown as 16, 15 and 14 characters, then resets to 16; after sendObjectValue cuts it, that is
     * characters 1 to 14, 2 to 15, 3 to 16, then 1 to 14 again.
     */
    private void scrollMetadata() {

        Pair<String, Boolean> result;
        // Titel verarbeiten
        result = scrollString(titleOld);
        titleOld = result.second ? title : result.first;
        // Artist verarbeiten
        result = scrollString(artistOld);
        artistOld = result.second ? artist : result.first;
        // Album verarbeiten
        result = scrollString(albumOld);
        albumOld = result.second ? album : result.first;
        // und senden ueber KNX
        changeMetadata(titleOld, artistOld, albumOld);
    }

    /**
     * Returns the text and whether to reset to the full value: text under 14 characters comes back
     * unchanged with true; otherwise the first character is dropped and the flag tells whether the
     * rest is now under 14.
     */
    private Pair<String, Boolean> scrollString(String string) {

        if (string.length() < LEN_DPT16) {
            return new Pair<>(string, true);
        }
        else {
            string = string.substring(1);
            return new Pair<>(string, string.length() < LEN_DPT16);
        }
    }

    private void changePlay(boolean isPlaying) {
        sendObjectValue(INDEX_OBJECT_PLAY_STATUS, isPlaying ? "1" : "0");
    }

    private void changeStatus(int intVolume, int repeat, int shuffle, boolean isMuted) {
        // A volume of Integer.MAX_VALUE skips this part; other values of 0..100 are scaled to
        // 0..255 with integer division (50 gives 12750 / 100 = 127) and sent as both player and
        // group status.
        if (intVolume < Integer.MAX_VALUE) {
            final int value = intVolume * 255 / 100;
            final String volume = Integer.toString(value);
            sendObjectValue(INDEX_OBJECT_PLAYER_VOLUME_STATUS, volume);
            sendObjectValue(INDEX_OBJECT_GROUP_VOLUME_STATUS, volume);
            // Stores the player's level so setObject skips a bus write of the same level.
            lastVolume = intVolume;
            lastVolumeGroup = intVolume;
        }
        // Mute status is sent on every call, to both player and group objects.
        sendObjectValue(INDEX_OBJECT_PLAYER_MUTE_STATUS, isMuted ? "1" : "0");
        sendObjectValue(INDEX_OBJECT_GROUP_MUTE_STATUS, isMuted ? "1" : "0");

        // Negative repeat or shuffle values are not sent.
        if (repeat >= 0) {
            sendObjectValue(INDEX_OBJECT_REPEAT_STATUS, Integer.toString(repeat));
        }
        if (shuffle >= 0) {
            sendObjectValue(INDEX_OBJECT_SHUFFLE_STATUS, Integer.toString(shuffle));
        }
    }

    private void changeMetadata(String title, String artist, String album) {
        sendObjectValue(INDEX_OBJECT_TITLE, title);
        sendObjectValue(INDEX_OBJECT_ARTIST, artist);
        sendObjectValue(INDEX_OBJECT_ALBUM, album);
        // The image url goes after the three texts, on every metadata send.
        sendImageUrl(nameWebView);
    }

    private void sendImageUrl(String url) {
        // A null or empty url is never sent.
        if (url != null) {
            if (!url.isEmpty() && !lastImage.equals("")) {
                sendImageUrl_sytaVik(url, "");
                lastImage = "";
            }
        }
    }

    private void sendObjectValue(int index, String text) {

        // Cuts before comparing, so a 20-character title is compared and stored as its first 14
        // characters, and unchanged text during scrolling or status updates sends nothing.
        if (text.length() > LEN_DPT16) text = text.substring(0, LEN_DPT16);
        String value = latestSendValue[index];
        if (value != null && value.equals(text)) {
            return;
        }
        sendValue_sytaVik(index, text);
        latestSendValue[index] = text;
    }
}
