/*
 * Checks three static helpers of FfmpegRunner on files in a JUnit temporary directory. They read
 * the newest complete progress block, read the first frame time from a timecode file, and delete
 * audio segments by their end time.
 */
package com.wellano.plugin.video.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files of a capture that the record service reads through FfmpegRunner. */
class FfmpegRunnerTest {
    @TempDir
    Path directory;

    @Test
    void progressIsTheLatestCompleteBlock() throws Exception {
        File progress = directory.resolve("progress.txt").toFile();
        // Each block ends with a progress= line. The third block is cut off mid-value, so the
        // expected result is the second block, with frame 20. A missing file gives an empty list
        // instead of an exception.
        Files.writeString(progress.toPath(), "frame=10\nout_time_us=400000\nprogress=continue\n"
                + "frame=20\nout_time_us=800000\nprogress=continue\nframe=30\nout_time_us=12");
        assertEquals(List.of("frame=20", "out_time_us=800000", "progress=continue"), FfmpegRunner.readProgress(progress));
        assertTrue(FfmpegRunner.readProgress(directory.resolve("missing.txt").toFile()).isEmpty());
    }

    @Test
    void firstMediaSecondsSkipsTheHeaderAndIsNaNWhenUnknown() throws Exception {
        File frames = directory.resolve("capture-frames.txt").toFile();
        // The header line starting with # is skipped, and 1240 divided by 1000 gives 1.24 seconds.
        Files.writeString(frames.toPath(), "# timecode format v2\n1240\n1280\n");
        assertEquals(1.24, FfmpegRunner.firstMediaSeconds(frames), 1e-9);
        // A file with only the header yields NaN.
        Files.writeString(frames.toPath(), "# timecode format v2\n");
        assertTrue(Double.isNaN(FfmpegRunner.firstMediaSeconds(frames)));
    }

    @Test
    void pruneAudioDeletesOnlySegmentsEndingBeforeTheKeptTime() throws Exception {
        // Each row gives a file name, a start time and an end time in seconds. With 4.01 kept, the
        // segments ending at 2.005 and 4.010 are deleted and the one ending at 6.015 stays.
        Files.writeString(directory.resolve("audio.csv"), "audio_00000000.mka,0.000000,2.005000\n"
                + "audio_00000001.mka,2.005000,4.010000\naudio_00000002.mka,4.010000,6.015000\n");
        for (int i = 0; i < 3; i++) {
            // Each listed segment gets a one-byte file, so its deletion shows through
            // Files.exists.
            Files.write(directory.resolve("audio_0000000" + i + ".mka"), new byte[]{1});
        }
        FfmpegRunner.pruneAudio(directory.toFile(), 4.01);
        assertFalse(Files.exists(directory.resolve("audio_00000000.mka")));
        assertFalse(Files.exists(directory.resolve("audio_00000001.mka")));
        assertTrue(Files.exists(directory.resolve("audio_00000002.mka")));
    }
}
