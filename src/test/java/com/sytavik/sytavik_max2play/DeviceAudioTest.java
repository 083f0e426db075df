package com.sytavik.sytavik_max2play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sytavik.stubs.HostApp;
import com.sytavik.stubs.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The device jobs, run through the app as the host and the player stand-ins see it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAudioTest {
    private Start start;
    private HostApp.Device device;

    @Before
    public void setUp() throws Exception {
        start = new Start().prepare();
        device = start.host.addDevice(7, "Wohnzimmer", start.playerParameters(5, 1));
    }

    @After
    public void tearDown() throws Exception {
        start.finish();
    }

    private void openAndConnect() {
        start.openApp();
        assertTrue(start.runUntil(() -> device.info.contains("127.0.0.1:OK"), 15000));
    }

    /** The lines that the player received after the first before ones. */
    private List<String> receivedSince(int before) {
        List<String> received = start.player.getReceived();
        return received.subList(before, received.size());
    }

    /** Writes a value as the host does and waits for the line that it must send to the player. */
    private void writeExpecting(int index, String value, String line) {
        int before = start.player.getReceived().size();
        start.host.write(7, index, value);
        assertTrue(line, start.runUntil(() -> receivedSince(before).contains(line), 5000));
    }

    @Test
    public void registersAndAnnouncesObjects() {
        openAndConnect();
        assertEquals("com.sytavik.sytavik_max2play", start.host.getRegistration().getString("Package_Name"));
        assertEquals("sytaVik Max2Play", start.host.getRegistration().getString("APP_Name"));
        assertEquals(ServiceFramework.class.getName(), start.host.getRegistration().getString("Service_Name"));
        assertEquals(25, device.objectNames.length);
        assertEquals("Player Lautstärke", device.objectNames[0]);
        assertEquals("Album", device.objectNames[24]);
        assertArrayEquals(new int[]{5, 1, 3, 5, 1, 1, 5, 1, 3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 1, 5, 16, 16, 16}, device.objectTypes);
        assertEquals(29, device.objectFlags[0]);
        assertEquals(11, device.objectFlags[3]);
        assertEquals("127.0.0.1:NOK", device.info.get(0));
    }

    @Test
    public void hostControlsPlayer() throws Exception {
        openAndConnect();
        // player and group volume in one message: each reaches the player
        int before = start.player.getReceived().size();
        start.host.write(7, "200", 0, 6);
        assertTrue(start.runUntil(() -> Collections.frequency(receivedSince(before), "mixer volume 78") == 2, 5000));
        // the volume changed on the player by other means: the same bus value sets it again
        start.player.answer("mixer volume 30");
        assertTrue(start.runUntil(() -> "76".equals(device.values.get(3)), 10000));
        writeExpecting(0, "200", "mixer volume 78");
        writeExpecting(12, "0", "pause");
        writeExpecting(19, "2", "favorites playlist play item_id:2");
        assertTrue(start.runUntil(() -> "2".equals(device.values.get(21)), 5000));
        // skipping past the last of the player's three favourites wraps to the first
        writeExpecting(20, "1", "favorites playlist play item_id:0");
        assertTrue(start.runUntil(() -> "0".equals(device.values.get(21)), 5000));
        writeExpecting(1, "1", "mixer volume +5");
        writeExpecting(4, "1", "mixer muting 1");
        writeExpecting(16, "2", "playlist repeat 2");

        // a value that is no number is logged, and the next one still reaches the player
        start.host.write(7, 0, "laut");
        writeExpecting(0, "255", "mixer volume 100");
        String log = new String(Files.readAllBytes(new File(System.getProperty("LOG_HOME"), "sytaVik_Max2Play_Logger.txt").toPath()));
        assertTrue(log.contains("setObject index: 0"));
    }

    @Test
    public void dimmingRampStepsUntilStopped() {
        openAndConnect();
        writeExpecting(2, "9", "mixer volume +5");
        start.run(500); // time ramp 3: a step every 150 ms
        start.host.write(7, 2, "8");
        start.run(300);
        int stopped = start.player.getVolume();
        assertTrue(stopped > 55 && stopped < 100);
        start.run(600);
        assertEquals(stopped, start.player.getVolume());
    }

    @Test
    public void reportsPlayerStatus() {
        start.player.answer("playlist repeat 2");
        start.player.answer("playlist shuffle 1");
        openAndConnect();
        // with no play state saved, the device pauses the player at start
        assertTrue(start.runUntil(() -> "0".equals(device.values.get(13)), 5000));
        start.host.write(7, 12, "1");
        assertTrue(start.runUntil(() -> "1".equals(device.values.get(13)), 10000));
        assertEquals("Morgenlicht üb", device.values.get(22));
        assertEquals("127", device.values.get(3));
        assertEquals("127", device.values.get(9));
        assertEquals("0", device.values.get(5));
        assertEquals("2", device.values.get(17));
        assertEquals("1", device.values.get(15));
        assertEquals("Die Nachtfalte", device.values.get(23));
        assertEquals("Lieder vom Flu", device.values.get(24));
        assertEquals("Max2Play", start.host.getWebViewName());
        // the title longer than 14 characters scrolls on the scroll timer
        assertTrue(start.runUntil(() -> "orgenlicht übe".equals(device.values.get(22)), 5000));

        start.player.answer("mixer muting 1");
        assertTrue(start.runUntil(() -> "1".equals(device.values.get(5)), 5000));
        assertEquals("1", device.values.get(11));
    }

    @Test
    public void slowPlayerStaysConnected() {
        start.player.setAnswerDelay(300);
        openAndConnect();
        assertTrue(start.runUntil(() -> "Morgenlicht üb".equals(device.values.get(22)), 15000));
        writeExpecting(12, "1", "play");
        assertEquals(1, Collections.frequency(start.player.getReceived(), "listen"));
    }

    @Test
    public void reconnectsKeepOneStatusCycle() throws Exception {
        device.parameter[4] = "2"; // status every 2 s
        openAndConnect();
        for (int drops = 1; drops <= 2; drops++) {
            start.player.dropConnections();
            int listens = drops + 1;
            assertTrue(start.runUntil(() -> Collections.frequency(start.player.getReceived(), "listen") == listens, 10000));
        }
        int infos = device.info.size();
        start.run(4000);
        int added = device.info.size() - infos;
        assertTrue("infos: " + added, added >= 1 && added <= 3);
    }

    @Test
    public void eachDeviceReportsUnderItsOwnId() {
        HostApp.Device second = start.host.addDevice(8, "Küche", start.playerParameters(5, 1));
        openAndConnect();
        assertTrue(start.runUntil(() -> "127".equals(device.values.get(3)) && device.values.containsKey(13), 10000));
        assertEquals(25, second.objectNames.length);
    }

    @Test
    public void restoresLastFavoriteAndPlayStateOnStart() {
        device.parameter[4] = "2"; // status every 2 s
        start.app.getSharedPreferences(start.app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("WohnzimmerFAVORIT", 2).putBoolean("WohnzimmerPLAY", true).commit();
        // the player already plays that favorite, so no change of title or play state restarts the scroll cycle
        start.player.answer("favorites playlist play item_id:2");
        start.player.answer("play");
        openAndConnect();
        assertTrue(start.runUntil(() -> start.player.getReceived().containsAll(List.of("favorites playlist play item_id:2", "play")), 5000));

        // one status cycle (info every 2 s) and one scroll cycle (a step a second)
        String title = "Abendwind auf der Heide";
        assertTrue(start.runUntil(() -> title.substring(1, 15).equals(device.values.get(22)), 10000));
        int infos = device.info.size();
        start.run(4000);
        int step = title.indexOf(device.values.get(22));
        assertTrue("step " + step, step >= 4 && step <= 6);
        int added = device.info.size() - infos;
        assertTrue("infos: " + added, added >= 1 && added <= 3);
    }
}
