/*
 * Helpers shared by the tests. They bring up the JavaFX platform once, run work on its thread and
 * wait for the result, and poll a condition against a deadline. They also write files into the
 * working directory, make HTTP GET calls, and start helper processes and file links. WORK is the
 * directory the tests run in, where config and log files land, and PROJECT is where the stubs
 * folder is resolved. startFx must come before fx, because Platform.runLater throws while the
 * platform is not started.
 */
package com.wellano.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/** Shared test plumbing: the FX thread, waiting, files in the working directory, the stand-ins. */
public final class TestSupport {
    public static final File WORK = new File(System.getProperty("user.dir"));
    /**
     * When the basedir property is unset, the path falls back to two levels above the working
     * directory.
     */
    public static final File PROJECT = new File(System.getProperty("basedir", "../.."));

    private TestSupport() {
    }

    public static void startFx() {
        try {
            // Platform.startup may run only once per JVM and throws IllegalStateException on a
            // second call, so that exception is swallowed and every test can call this method.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test of this class
        }
        // The platform stays alive after a test closes its last window, which later tests in the
        // same JVM still need.
        Platform.setImplicitExit(false);
    }

    public static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Blocks the caller until the task has run on the FX thread. An exception thrown by the
        // task comes back wrapped in ExecutionException, and a task running past 30 seconds ends
        // in TimeoutException.
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Checks the condition, then the deadline, then sleeps 100 ms; fail throws, so the loop ends
     * only on success or failure. With 10 seconds the condition is tried about 100 times.
     */
    public static void waitUntil(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static void write(String name, String content) throws IOException {
        Files.writeString(new File(WORK, name).toPath(), content);
    }

    public static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the operating system pick a free port, which is released again when
        // the socket closes before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the WMS stand-in on 127.0.0.1:port for device DEV1 and token "secret"; its output goes to log. */
    public static Process startWms(int port, File folder, File log) throws Exception {
        // The java launcher runs the stub straight from its source file, and the stub's standard
        // output and error both go to the log file.
        Process process = new ProcessBuilder("java", new File(PROJECT, "stubs/wms/WmsStub.java").getPath(),
                "http://127.0.0.1:" + port, "DEV1", "secret", folder.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // The stub counts as ready once a TCP connect to its port succeeds; the 60-second budget
        // leaves time for the source file to compile.
        waitUntil("the WMS stand-in", 60, () -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return process;
    }

    /** Puts the camera stand-in and a Debian font where the program looks for FFmpeg. */
    public static void linkCameraStandIn() throws IOException {
        File directory = new File(WORK, "ffmpeg");
        Files.createDirectories(directory.toPath());
        link(new File(directory, "ffmpeg.exe"), new File(PROJECT, "stubs/ffmpeg/ffmpeg.exe"));
        link(new File(directory, "AlibabaPuHuiTi-2-55-Regular.ttf"),
                new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
    }

    private static void link(File link, File target) throws IOException {
        // createSymbolicLink fails if the link path already exists, so an old link is deleted
        // first. The target is made absolute because a relative target would resolve against the
        // link's own directory.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), target.getAbsoluteFile().toPath());
    }
}
