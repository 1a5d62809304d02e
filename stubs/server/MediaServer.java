/*
 * STAND-IN, not the real servers: a small media server on this machine in place of the content
 * host and the radio stream that the screens' URL tracks name.
 *   GET /files/<name>  a file of the served folder
 *   GET /stream        the live stream: the folder's audio files in a loop, sent at BITRATE;
 *                      each open connection is a listener (at most MAX_LISTENERS)
 *   GET /7.html        the stream's status page, computed from the server's own state:
 *                      current listeners, status, peak, max, unique listeners, bitrate, song title
 * Start it with: java stubs/server/MediaServer.java [port, default 8000] [folder, default stubs/media]
 */
package com.mivorio.dev452380.app468728;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a JDK HttpServer on localhost that starts serving as soon as it is constructed; its
 * handlers run on a cached thread pool, so each stream listener holds its own thread until it
 * disconnects. Stream handlers and the status page share the listeners map and peak counter: a
 * listener is admitted under a lock on the map, counted toward the peak, and removed in a finally
 * block. Each stream loop writes 800 bytes at 64 kbit/s, then sleeps 100 ms, cycling the sorted
 * audio files and publishing each file's name without its extension as the song title.
 */
public class MediaServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64; // kbit/s

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private volatile int peakListeners;
    private volatile String songTitle = "";

    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String typeOf(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private List<File> audioFiles() {
        File[] files = folder.listFiles();
        List<File> audio = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) if (f.isFile() && typeOf(f).startsWith("audio/")) audio.add(f);
        }
        return audio;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", typeOf(file));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        List<File> playlist = audioFiles();
        if (playlist.isEmpty()) {
            send(exchange, 503, "text/plain", "Stream offline");
            return;
        }
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        int bytesPerTick = BITRATE * 1000 / 8 / 10;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", typeOf(playlist.get(0)));
            exchange.sendResponseHeaders(200, 0);
            byte[] buffer = new byte[bytesPerTick];
            for (int i = 0; ; i = (i + 1) % playlist.size()) {
                File track = playlist.get(i);
                songTitle = track.getName().replaceFirst("\\.[^.]*$", "");
                try (InputStream in = new FileInputStream(track)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                        Thread.sleep(100);
                    }
                }
            }
        } catch (IOException | InterruptedException listenerGone) {
            // the listener hung up
        } finally {
            listeners.remove(exchange);
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        int status = audioFiles().isEmpty() ? 0 : 1;
        String body = "<html><body>" + listeners.size() + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners.values()).size() + "," + BITRATE + "," + songTitle + "</body></html>";
        send(exchange, 200, "text/html", body);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(folder, port);
        System.out.println("Media server on http://localhost:" + server.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
