package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.TestSupport;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The video service against the WMS stand-in. */
class VideoServiceTest {
    private static final File STORAGE = new File(TestSupport.WORK, "service-recordings");
    private static final File WMS_FILES = new File(TestSupport.WORK, "service-wms");
    private static final File WMS_LOG = new File(TestSupport.WORK, "service-wms.log");
    /**
     * The logger is called from service threads while the tests read the list.
     */
    private static final List<String> uiKeys = new CopyOnWriteArrayList<>();
    private static Process wms;
    /**
     * null means the start check passed, as the first test asserts.
     */
    private static String startResult;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        // Clips left by an earlier run would count as already uploaded.
        File[] earlier = WMS_FILES.listFiles();
        // listFiles gives null when the folder does not exist yet.
        for (File file : earlier == null ? new File[0] : earlier) {
            Files.delete(file.toPath());
        }
        wms = TestSupport.startWms(port, WMS_FILES, WMS_LOG);
        Files.createDirectories(STORAGE.toPath());
        // A 1 s retry keeps a failed upload from stalling the wait in assertDelivered.
        TestSupport.write("video.properties", "video.upload.domain=http://127.0.0.1:" + port
                + "\nvideo.device.code=DEV1\nvideo.device.token=secret\nvideo.retry.seconds=1\n"
                + "video.storage.path=" + STORAGE.getAbsolutePath() + "\n");
        Files.deleteIfExists(new File(TestSupport.WORK, "video-upload.properties").toPath());
        // Set before startWithCheck, so that keys logged during startup are caught too.
        VideoService.setUiLogger((key, arguments) -> uiKeys.add(key));
        startResult = VideoService.get().startWithCheck();
    }

    @AfterAll
    static void stop() {
        VideoService.shutdown();
        wms.destroy();
    }

    @Test
    void startChecksWmsAndServesRecordApi() throws Exception {
        assertNull(startResult);
        HttpResponse<String> status = TestSupport.get("http://127.0.0.1:8283/status");
        assertEquals(200, status.statusCode());
        assertTrue(status.body().contains("\"state\":\"Idle\""));
        // Without a camera the record service refuses, and the HTTP status follows its code.
        HttpResponse<String> start = TestSupport.get("http://127.0.0.1:8283/startRecord?wave=W1");
        assertEquals(400, start.statusCode());
        assertTrue(start.body().contains("\"code\":\"400\""));
        assertEquals(404, TestSupport.get("http://127.0.0.1:8283/nothing").statusCode());
    }

    @Test
    void wrongTokenIsReportedAsTokenFailure() {
        VideoConfig draft = VideoService.get().config().snapshot();
        draft.deviceToken("wrong");
        assertEquals("token", VideoService.get().uploadQueue().probe(draft));
    }

    @Test
    void unreadableSettingsFileIsNotOverwritten() throws Exception {
        // The malformed unicode escape makes the file unreadable as properties.
        String broken = "video.device.token=kept\nvideo.watermark.sample=\\u00zz\n";
        File file = new File(TestSupport.WORK, "video.properties");
        String settings = Files.readString(file.toPath());
        TestSupport.write("video.properties", broken);
        try {
            VideoConfig.load();
            // load must leave an unreadable file byte for byte as it was.
            assertEquals(broken, Files.readString(file.toPath()));
        } finally {
            // Restored, because the other tests read the same settings file.
            TestSupport.write("video.properties", settings);
        }
    }

    @Test
    void queuedClipIsUploadedConfirmedAndDeleted() throws Exception {
        assertDelivered("T9_20261212100000000_a1b2c3d4.mp4", "/wms/api/package/video/upload");
    }

    @Test
    void multipartUploadSendsForm() throws Exception {
        // The config is the running service's own, so the flag is set back in finally for the
        // other tests.
        VideoService.get().config().multipartUpload(true);
        try {
            assertDelivered("T10_20261212100000000_a1b2c3d4.mp4", "/wms/api/videoUpload");
        } finally {
            VideoService.get().config().multipartUpload(false);
        }
    }

    @Test
    void cleanupDeletesExpiredThenOldestClipsButKeepsProtectedOnes() throws Exception {
        VideoService service = VideoService.get();
        File day = new File(STORAGE, "cleanup");
        Files.createDirectories(day.toPath());
        File expired = clip(day, "expired.mp4", 40);
        File kept = clip(day, "protected.mp4", 40);
        File recent = clip(day, "recent.mp4", 0);
        service.uploadQueue().protect(kept);
        service.cleanStorage();
        assertFalse(expired.exists());
        assertTrue(kept.exists());
        assertTrue(recent.exists());

        // Under the free space threshold the oldest recyclable clips go too, and the log says so.
        service.config().diskThresholdGb(Integer.MAX_VALUE);
        try {
            service.cleanStorage();
        } finally {
            service.config().diskThresholdGb(10);
        }
        assertFalse(recent.exists());
        assertTrue(kept.exists());
        assertTrue(uiKeys.contains("video.disk.low"));
    }

    private static File clip(File directory, String name, int daysOld) throws Exception {
        File file = new File(directory, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Backdates by daysOld days. For example, 40 days is 3,456,000,000 ms.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
        return file;
    }

    private static void assertDelivered(String name, String uploadPath) throws Exception {
        File day = new File(STORAGE, "2026-12-12");
        Files.createDirectories(day.toPath());
        File clip = new File(day, name);
        byte[] content = "not really a video".getBytes();
        Files.write(clip.toPath(), content);
        // The order code is the name up to the first '_'. For example, T9_... gives T9.
        VideoService.get().uploadQueue().enqueue(clip, name.substring(0, name.indexOf('_')), 0);
        // The clip is deleted only after the upload is confirmed, so its absence marks delivery.
        TestSupport.waitUntil("the clip to be confirmed and deleted", 30, () -> !clip.exists());
        assertArrayEquals(content, Files.readAllBytes(new File(WMS_FILES, name).toPath()));
        assertTrue(Files.readString(WMS_LOG.toPath()).contains("POST " + uploadPath + " -> {\"status\":0"));
    }
}
