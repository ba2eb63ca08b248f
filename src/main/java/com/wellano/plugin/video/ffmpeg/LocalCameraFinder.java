/*
 * Runs FFmpeg's DirectShow device listing against a dummy input, waits up to ten seconds for it to
 * exit, and collects every quoted name tagged "(video)" from the merged output. A timeout, an I/O
 * failure or an interrupt each return the list built so far, which is then empty.
 */
package com.wellano.plugin.video.ffmpeg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 枚举本机 DirectShow 摄像头。
 */
public final class LocalCameraFinder {
    private static final Logger logger = LoggerFactory.getLogger(LocalCameraFinder.class);
    /**
     * Captures the text between the quotes on a line such as "Cam A" (video); devices with any
     * other tag do not match.
     */
    private static final Pattern VIDEO_DEVICE = Pattern.compile("\"(.+)\" \\(video\\)");

    private LocalCameraFinder() {
    }

    /** Names of the video devices that FFmpeg lists; empty when listing fails. */
    public static List<String> list(String ffmpegPath) {
        List<String> names = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(ffmpegPath, "-hide_banner", "-list_devices", "true",
                    "-f", "dshow", "-i", "dummy").redirectErrorStream(true).start();
            // The listing is short, so it fits the pipe until the process has ended.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("枚举摄像头超时");
                return names;
            }
            // Error output was merged into this stream, and FFmpeg prints the device listing
            // there.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = VIDEO_DEVICE.matcher(output);
            while (matcher.find()) {
                names.add(matcher.group(1));
            }
        } catch (IOException e) {
            logger.debug("枚举摄像头失败: {}", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        return names;
    }
}
