package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.TestSupport;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Recording through FFmpeg with the camera stand-in. */
class VideoRecordServiceTest {
    /**
     * Loaded once in configure and shared by every test; a test that needs other settings changes
     * a snapshot() of it, never this instance.
     */
    private static VideoConfig config;

    @BeforeAll
    static void configure() throws Exception {
        TestSupport.linkCameraStandIn();
        // Written before VideoConfig.load so the loaded config carries these devices and switches.
        TestSupport.write("video.properties", "video.local.device=Stub Camera 1\nvideo.local.device2=Stub Camera 2\n"
                + "video.audio.device=Stub Microphone\nvideo.hardware.encode=false\nvideo.auto.upload=false\n");
        // Drops any video-upload.properties left in the work folder by an earlier run, so each run
        // loads from the same files.
        Files.deleteIfExists(new File(TestSupport.WORK, "video-upload.properties").toPath());
        config = VideoConfig.load();
    }

    @Test
    void recordsOneClipPerOrderAndMovesThemToTheWave() throws Exception {
        File storage = storage("single");
        VideoRecordService records = started(config, storage);
        assertTrue(records.startRecord("").contains("\"code\":\"200\""));
        Thread.sleep(8000);
        assertTrue(records.stopRecord("T1", null).contains("\"code\":\"200\""));
        Thread.sleep(6000);
        // No startRecord comes between the two stops, yet a T2_ clip is expected below, so the
        // test relies on the T1 stop opening the next order's span.
        assertTrue(records.stopRecord("T2", "W-T2", 3).contains("\"code\":\"200\""));
        // Clips land in a folder named after today's ISO date, for example 2024-05-31 style
        // yyyy-MM-dd, under the storage folder.
        File day = new File(storage, LocalDate.now().toString());
        File first = clip(day, "T1_");
        // 8 s of order plus the 1 s preroll
        assertEquals(9.0, duration(first, "v"), 1.5);
        // Video and audio of the same clip must end within 0.2 s of each other, so neither stream
        // is cut short.
        assertEquals(duration(first, "v"), duration(first, "a"), 0.2);
        clip(day, "T2_");
        // stopEnd gathers the day's clips into Wave_W1/<date>; the check that the first file is
        // gone shows they are moved, not copied.
        assertTrue(records.stopEnd("W1").contains("\"code\":\"200\""));
        File wave = new File(storage, "Wave_W1/" + LocalDate.now());
        clip(wave, "T1_");
        clip(wave, "T2_");
        assertTrue(!first.exists());
        records.shutdown();
    }

    @Test
    void unknownCameraAnswersNoFrames() throws Exception {
        VideoConfig unknown = config.snapshot();
        unknown.localDevice("No Such Camera");
        // Built without started(), so start() is never called and startRecord alone must report
        // that the unknown camera yields no frames, as a 400 with the localized
        // status.noLocalFrames text.
        VideoRecordService records = new VideoRecordService(unknown, new VideoUploadQueue(unknown));
        String answer = records.startRecord("");
        assertTrue(answer.contains("\"code\":\"400\""));
        assertTrue(answer.contains(I18n.text("status.noLocalFrames")));
    }

    @Test
    void twoCamerasAreComposedSideBySide() throws Exception {
        VideoConfig two = config.snapshot();
        two.multiCamera(true);
        File storage = storage("two");
        VideoRecordService records = started(two, storage);
        // The capture runs a few slices before the order, so the clip starts past its first slice.
        TestSupport.waitUntil("the preroll capture", 30, () -> ffmpegRunning().findAny().isPresent());
        Thread.sleep(6000);
        assertTrue(records.startRecord("").contains("\"code\":\"200\""));
        Thread.sleep(7000);
        assertTrue(records.stopRecord("T3", null).contains("\"code\":\"200\""));
        File clip = clip(new File(storage, LocalDate.now().toString()), "T3_");
        // 7 s of order plus the 1 s preroll, over several slices, moving and with sound throughout
        assertEquals(8.0, duration(clip, "v"), 1.5);
        // Two cameras are composed, so the audio tolerance is wider here: 0.5 s against 0.2 s for
        // one camera.
        assertEquals(duration(clip, "v"), duration(clip, "a"), 0.5);
        // freezedetect with d=1 logs freeze_start when the picture stays still for 1 s or more;
        // stderr is merged into the stream read below, so any such line fails the test.
        Process freezes = new ProcessBuilder("ffmpeg", "-i", clip.getPath(), "-vf", "freezedetect=d=1", "-map", "0:v",
                "-f", "null", "-").redirectErrorStream(true).start();
        assertTrue(!new String(freezes.getInputStream().readAllBytes()).contains("freeze_start"));
        // One 8-bit gray frame taken 2 s into the clip, read as raw bytes, one byte per pixel.
        byte[] frame = grayFrame(clip);
        // Two 4:3 pictures side by side in 16:9 leave black bands above and below them.
        assertTrue(luma(frame, 320, 360) > 30 && luma(frame, 960, 360) > 30);
        assertTrue(luma(frame, 320, 20) < 20 && luma(frame, 960, 700) < 20);
        records.shutdown();
    }

    @Test
    void shutdownLeavesNoCaptureRunningWhenTheWatcherWaitsForTheLock() throws Exception {
        VideoRecordService records = started(config, storage("shutdown"));
        TestSupport.waitUntil("the preroll capture", 30, () -> ffmpegRunning().findAny().isPresent());
        // past the 5 s between standby launches
        Thread.sleep(6000);
        // The watcher is found by its thread-name prefix; orElseThrow fails the test if no such
        // thread is running.
        Thread watcher = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("video-watch")).findFirst().orElseThrow();
        boolean done = false;
        while (!done) {
            // Holding the service's monitor for 300 ms lets a watcher that needs the same lock
            // reach BLOCKED. The test therefore assumes the watcher synchronizes on the service
            // object itself.
            synchronized (records) {
                Thread.sleep(300);
                StackTraceElement[] stack = watcher.getStackTrace();
                // The watcher passed its running check and waits for the lock inside its loop.
                if (watcher.getState() == Thread.State.BLOCKED && stack[0].getMethodName().equals("watch")) {
                    // shutdown runs while this thread still holds the lock, so the blocked watcher
                    // only resumes after shutdown has returned, which is the race under test.
                    records.shutdown();
                    done = true;
                }
            }
        }
        // The extra 2 s and the second check catch a capture the resumed watcher might launch
        // after the first wait saw none.
        TestSupport.waitUntil("no capture left", 10, () -> ffmpegRunning().findAny().isEmpty());
        Thread.sleep(2000);
        assertTrue(ffmpegRunning().findAny().isEmpty());
    }

    private static Stream<ProcessHandle> ffmpegRunning() {
        // Counts only live descendants of this JVM; where the platform hides a command line it
        // becomes "" and that process is not counted.
        return ProcessHandle.current().descendants().filter(process -> process.isAlive()
                && process.info().commandLine().orElse("").contains("ffmpeg"));
    }

    private static File storage(String name) throws IOException {
        // The millisecond suffix gives each run and test a fresh, empty folder.
        File storage = new File(TestSupport.WORK, "recordings-" + name + "-" + System.currentTimeMillis());
        Files.createDirectories(storage.toPath());
        return storage;
    }

    private static VideoRecordService started(VideoConfig base, File storage) {
        VideoConfig recording = base.snapshot();
        recording.storagePath(storage.getAbsolutePath());
        VideoRecordService records = new VideoRecordService(recording, new VideoUploadQueue(recording));
        records.start();
        return records;
    }

    /** Waits for the clip whose name starts with prefix in directory. */
    private static File clip(File directory, String prefix) throws Exception {
        // A one-slot array lets the lambda hand back the found file, since a lambda can only
        // capture effectively final locals.
        File[] found = new File[1];
        TestSupport.waitUntil("a clip " + prefix + " in " + directory, 90, () -> {
            try (Stream<Path> files = Files.list(directory.toPath())) {
                Optional<Path> match = files.filter(file -> file.getFileName().toString().startsWith(prefix)
                        && file.toString().endsWith(".mp4")).findFirst();
                match.ifPresent(file -> found[0] = file.toFile());
                return match.isPresent();
            } catch (IOException e) {
                return false;
            }
        });
        return found[0];
    }

    private static double duration(File clip, String stream) throws Exception {
        // stream is "v" or "a"; nw=1:nk=1 drops the section wrapper and the key, so the output is
        // just the duration number, for example 9.04.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream,
                "-show_entries", "stream=duration",
                "-of", "default=nw=1:nk=1", clip.getPath()).start();
        return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    }

    private static byte[] grayFrame(File clip) throws Exception {
        // -ss before -i seeks the input to 2 s, skipping the opening of the clip before the frame
        // is taken.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "2", "-i", clip.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        return ffmpeg.getInputStream().readAllBytes();
    }

    private static int luma(byte[] frame, int x, int y) {
        // Rows are assumed 1280 bytes wide; & 0xff turns the signed byte into 0..255.
        return frame[y * 1280 + x] & 0xff;
    }
}
