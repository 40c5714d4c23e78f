/*
 * Starts a Node server process, copies its merged output line by line into lines on a daemon
 * thread, and waits for a "LISTENING <port>" line before building url from that port. Tests then
 * wait for printed lines or POST JSON to it, and close() ends the process.
 */
package com.syrinex.driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/server on a free loopback port for a test and collects the lines it prints. The
 * server pings every 200 ms and drops a socket that does not answer within a second.
 */
final class BackendServer implements AutoCloseable {
    /**
     * The reader thread appends while test threads iterate in awaitLine; this list iterates over a
     * snapshot, so it does not throw ConcurrentModificationException.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    final String url;
    private final Process process;

    BackendServer(String token, String refresh, File clips, String... options) throws Exception {
        // Port 0 lets the server choose a free port, which it reports in its LISTENING line.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js", "--port", "0",
                "--token", token, "--refresh", refresh, "--ping", "200");
        // Caller options follow the fixed ones, and the clips folder is passed only when it is
        // non-null.
        builder.command().addAll(List.of(options));
        if (clips != null) {
            builder.command().add("--clips");
            builder.command().add(clips.getPath());
        }
        // Merging stderr means error output also lands in lines and in the startup failure
        // message.
        process = builder.redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        // A one-element array lets the lambda hand the port back; the write happens before
        // countDown, so it is visible once await returns.
        String[] port = new String[1];
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                    if (line.startsWith("LISTENING ")) {
                        // substring(10) skips the ten characters of "LISTENING ", so "LISTENING
                        // 43121" gives "43121".
                        port[0] = line.substring(10).trim();
                        listening.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the process ended
            }
        });
        // A daemon thread does not keep the JVM alive if the process never ends.
        reader.setDaemon(true);
        reader.start();
        // After 20 seconds without the line, the process is killed and the output collected so far
        // goes into the exception.
        if (!listening.await(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("server did not start: " + lines);
        }
        url = "http://127.0.0.1:" + port[0];
    }

    /** Waits up to the timeout for a printed line starting with the prefix. */
    boolean awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each pass scans every line printed so far, so a line printed before the call also
        // matches; it polls every 20 ms.
        while (System.currentTimeMillis() < end) {
            for (String line : lines) {
                if (line.startsWith(prefix)) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** POSTs a JSON body to a path and returns the status code. */
    int post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
