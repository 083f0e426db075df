package com.sytavik.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a Max2Play / Squeezebox player's telnet CLI (the device itself can't be had here).
 * A TCP server on the loopback address, on a free port, one thread per connection, line by line.
 * It keeps the player's state (mode, volume, muting, repeat, shuffle, a short favourites list and the
 * current item) and answers each line with the player id first, then the command's words, "?"
 * replaced by the current value, each token URL-encoded. It keeps the lines it received.
 */
public class PlayerCliServer implements Closeable {

    private static final String PLAYER_ID = "00:04:20:2a:3b:4c";

    /** A favourite: what the player reports as title, artist and album while it plays. */
    private static final String[][] FAVORITES = {
            {"Morgenlicht über dem See", "Die Nachtfalter", "Lieder vom Fluss"},
            {"Kurz", "Kleiner Chor", "Nah"},
            {"Abendwind auf der Heide", "Ensemble Sternwarte", "Stille Stunden im Park"}};

    private final ServerSocket server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger openConnections = new AtomicInteger();
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private volatile int answerDelay = 0;

    private String mode = "play";
    private int volume = 50;
    private boolean muted = false;
    private int repeat = 0;
    private int shuffle = 0;
    private int current = 0;

    public PlayerCliServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "PlayerCliServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The lines received so far, in order, from all connections. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int getOpenConnections() {
        return openConnections.get();
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Each reply goes out only millis after its line, as from a slow player. */
    public void setAnswerDelay(int millis) {
        answerDelay = millis;
    }

    /** Ends every open connection, as a player that restarts or drops off the network does. */
    public void dropConnections() throws IOException {
        synchronized (sockets) {
            for (Socket socket : sockets) socket.close();
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                openConnections.incrementAndGet();
                sockets.add(socket);
                Thread connection = new Thread(() -> serve(socket), "PlayerCliConnection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
                Thread.sleep(answerDelay);
                out.print(answer(line) + "\n");
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // connection ended by the client
        } finally {
            sockets.remove(socket);
            openConnections.decrementAndGet();
        }
    }

    /**
     * Carries out one CLI line as the player does and returns its reply (the received lines list is
     * left alone, so a caller can set the player's state the way another CLI client would).
     */
    public synchronized String answer(String line) {
        List<String> words = new ArrayList<>(List.of(line.trim().split("\\s+")));
        int last = words.size() - 1;
        String command = String.join(" ", words.subList(0, last));
        if (words.get(last).equals("?")) {
            words.set(last, query(command));
        } else if (command.equals("mixer volume")) {
            String value = words.get(last);
            int target = value.startsWith("+") || value.startsWith("-") ? volume + Integer.parseInt(value) : Integer.parseInt(value);
            volume = Math.max(0, Math.min(100, target));
        } else if (command.equals("mixer muting")) {
            muted = words.get(last).equals("1");
        } else if (line.trim().equals("play")) {
            mode = "play";
        } else if (line.trim().equals("pause")) {
            mode = "pause";
        } else if (command.equals("playlist shuffle")) {
            shuffle = Integer.parseInt(words.get(last));
        } else if (command.equals("playlist repeat")) {
            repeat = Integer.parseInt(words.get(last));
        } else if (line.trim().equals("button jump_fwd")) {
            current = (current + 1) % FAVORITES.length;
        } else if (line.trim().equals("button jump_rew")) {
            current = (current + FAVORITES.length - 1) % FAVORITES.length;
        } else if (command.equals("favorites playlist play") && words.get(last).startsWith("item_id:")) {
            int item = Integer.parseInt(words.get(last).substring("item_id:".length()));
            if (item >= 0 && item < FAVORITES.length) {
                current = item;
                mode = "play";
            }
        } else if (line.trim().startsWith("favorites items")) {
            for (int i = 0; i < FAVORITES.length; i++) {
                words.add("id:" + i);
                words.add("name:" + FAVORITES[i][0]);
            }
            words.add("count:" + FAVORITES.length);
        }
        StringBuilder reply = new StringBuilder(encode(PLAYER_ID));
        for (String word : words) {
            reply.append(' ').append(encode(word));
        }
        return reply.toString();
    }

    private String query(String what) {
        switch (what) {
            case "mode":
                return mode;
            case "mixer volume":
                // a muted player reports its volume negative
                return Integer.toString(muted ? -volume : volume);
            case "mixer muting":
                return muted ? "1" : "0";
            case "playlist repeat":
                return Integer.toString(repeat);
            case "playlist shuffle":
                return Integer.toString(shuffle);
            case "title":
                return FAVORITES[current][0];
            case "artist":
                return FAVORITES[current][1];
            case "album":
                return FAVORITES[current][2];
            default:
                return "?";
        }
    }

    private static String encode(String word) {
        return URLEncoder.encode(word, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
