/*
 * Makes sure a local HTTP server listens on a fixed loopback port before tests use it. If a TCP
 * connect to the port already succeeds, nothing is started. Otherwise stubs/StationServer.java is
 * run as a child java process from the working directory and polled until the port accepts
 * connections. A shutdown hook kills the child when the JVM exits.
 */
package com.music.ciumeira;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;

/** Starts the station stand-in (stubs/StationServer.java) for tests unless its port already answers. */
public final class Station {
    public static final int PORT = 18765;

    private Station() {
    }

    /**
     * Synchronized so that concurrent callers cannot each launch a server process.
     */
    public static synchronized void ensureRunning() {
        if (answers()) {
            return;
        }
        try {
            // Uses the running JVM's own java launcher, which can run a single source file
            // directly.
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            final Process process = new ProcessBuilder(java, "stubs/StationServer.java", String.valueOf(PORT))
                    .directory(Paths.get(System.getProperty("user.dir")).toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Up to 200 checks 100 ms apart, about 20 seconds plus connect timeouts.
            for (int i = 0; i < 200 && !answers(); i++) {
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("station stand-in did not start", e);
        }
        // The loop ends quietly on timeout, so check once more and fail with the port number.
        if (!answers()) {
            throw new IllegalStateException("station stand-in does not answer on port " + PORT);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            // 200 ms connect timeout; a refused or timed-out connect counts as not answering.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
