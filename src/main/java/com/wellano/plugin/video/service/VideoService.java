/*
 * Lazily builds one video config, one upload queue and one record service, and exposes recording
 * control through an HTTP server bound to loopback. startWithCheck creates the server only once,
 * then starts the queue, the record service and a periodic storage sweep, and runs the upload
 * probe on every call; shutdown stops the same pieces. Each request path maps to a record-service
 * call, and that call's JSON answer is relayed with its own code as the HTTP status. The sweep
 * deletes clips first by age, then by free disk space, and each deletion goes through the queue.
 * UI messages pass through a static, replaceable logger hook.
 */
package com.wellano.plugin.video.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.print.service.Request;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频服务：录像配置、上传队列、录像服务各一份，本机 HTTP 接口与录像目录清理。
 */
public class VideoService {
    private static final Logger logger = LoggerFactory.getLogger(VideoService.class);
    /**
     * Bytes per gibibyte, used to convert diskThresholdGb and free space.
     */
    private static final long GB = 1024L * 1024L * 1024L;
    /**
     * Volatile so a logger set on one thread is seen by the HTTP and cleaner threads that call
     * uiLog.
     */
    private static volatile UiLogger uiLogger;
    private static VideoService instance;
    private final VideoConfig config;
    private final VideoUploadQueue uploadQueue;
    private final VideoRecordService recordService;
    private HttpServer server;
    private ScheduledExecutorService cleaner;

    /**
     * Order matters: the queue needs the loaded config, and the record service needs both.
     */
    private VideoService() {
        config = VideoConfig.load();
        uploadQueue = new VideoUploadQueue(config);
        recordService = new VideoRecordService(config, uploadQueue);
    }

    public static synchronized VideoService get() {
        if (instance == null) {
            instance = new VideoService();
        }
        return instance;
    }

    public static void setUiLogger(UiLogger logger) {
        uiLogger = logger;
    }

    /**
     * Reads the field once into a local, so a concurrent setUiLogger cannot change it between the
     * check and the call; with no logger set the message is dropped.
     */
    public static void uiLog(String key, Object... arguments) {
        UiLogger logger = uiLogger;
        if (logger != null) {
            logger.log(key, arguments);
        }
    }

    /**
     * Starts the HTTP API, the upload queue, the record service and the storage cleanup, then
     * checks the WMS. Returns null when all is well, else the message key of the first failure;
     * a taken port starts nothing, a failed check leaves the services running.
     */
    public synchronized String startWithCheck() {
        // A non-null server marks the services as started, so repeated calls skip straight to the
        // probe.
        if (server == null) {
            try {
                // Loopback only, so the API is reachable from this machine alone; a backlog of 0
                // makes the server use the system default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.httpPort()), 0);
            } catch (IOException e) {
                logger.error("视频接口端口被占用: {}", config.httpPort(), e);
                return "video.start.portBusy";
            }
            server.setExecutor(Executors.newCachedThreadPool(new NamedThreadFactory("video-http")));
            server.createContext("/", this::handle);
            server.start();
            uploadQueue.start();
            recordService.start();
            cleaner = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("video-storage"));
            // Initial delay 0 sweeps at once; the period is clamped to at least one minute because
            // a zero or negative delay would be rejected.
            cleaner.scheduleWithFixedDelay(this::cleanStorage, 0, Math.max(1, config.diskCheckMinutes()),
                    TimeUnit.MINUTES);
            logger.info("视频接口已启动, port={}", config.httpPort());
        }
        String result = uploadQueue.probe(config);
        // The probe returns null on success, otherwise a short reason; for example a result "x"
        // becomes the key video.check.x.
        return result == null ? null : "video.check." + result;
    }

    /** 程序退出时停止接口、清理、上传和录像。 */
    public static synchronized void shutdown() {
        if (instance == null) {
            return;
        }
        // cleaner is created together with server, so a non-null server means cleaner exists as
        // well.
        if (instance.server != null) {
            instance.server.stop(0);
            instance.cleaner.shutdownNow();
        }
        // Queue and record service are stopped even when the HTTP server never started.
        instance.uploadQueue.shutdown();
        instance.recordService.shutdown();
    }

    public VideoConfig config() {
        return config;
    }

    public VideoUploadQueue uploadQueue() {
        return uploadQueue;
    }

    public VideoRecordService recordService() {
        return recordService;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Missing query parameters arrive as null and are passed on as null.
        Map<String, String> params = Request.parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/startRecord":
                body = recordService.startRecord(params.get("wave"));
                break;
            case "/stopRecord": {
                String orderType = params.get("orderType");
                // orderType is optional: when it is absent null is passed, otherwise it is parsed
                // as an integer.
                body = recordService.stopRecord(params.get("trackingNo"), params.get("watermark"),
                        orderType == null ? null : Integer.valueOf(orderType));
                break;
            }
            case "/stopEnd":
                body = recordService.stopEnd(params.get("wave"));
                break;
            case "/status":
                body = recordService.statusJson();
                break;
            default:
                body = null;
        }
        // The HTTP status follows the code of the record service's answer.
        Map<String, Object> answer = body == null ? null
                : JSONUtil.jsonToObject(body, new TypeReference<Map<String, Object>>() {});
        // A body without a code field gives 200; for example {"code":"500",...} gives HTTP 500
        // while the body is still sent unchanged.
        int status = body == null ? 404 : Integer.parseInt(String.valueOf(answer.getOrDefault("code", "200")));
        byte[] bytes = (body == null ? "{\"code\":\"404\"}" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        // The byte length, not the character count, is sent as the length, because UTF-8 may use
        // several bytes per character.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Deletes clips older than maxStorageDays, then the oldest clips while the drive's free space
     * is under diskThresholdGb; each only through the upload queue, which keeps pending uploads.
     */
    void cleanStorage() {
        File root = new File(config.storagePath());
        if (!root.isDirectory()) {
            return;
        }
        List<File> clips;
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            // Collects every .mp4 file below the root, sorted oldest modification first, so the
            // space pass frees the oldest clips first.
            clips = paths.map(Path::toFile)
                    .filter(file -> file.isFile() && file.getName().endsWith(".mp4"))
                    .sorted(Comparator.comparingLong(File::lastModified))
                    .collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            logger.warn("扫描录像目录失败: {}", root.getAbsolutePath(), e);
            return;
        }
        // For example, maxStorageDays 7 puts the cutoff 604,800,000 ms before now.
        long expired = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.maxStorageDays());
        for (Iterator<File> it = clips.iterator(); it.hasNext(); ) {
            File clip = it.next();
            if (clip.lastModified() < expired) {
                // Expired clips leave the list whether or not they were deleted, so the space pass
                // does not try them again.
                it.remove();
                if (uploadQueue.deleteIfRecyclable(clip)) {
                    logger.info("删除过期录像: {}", clip.getAbsolutePath());
                }
            }
        }
        long threshold = config.diskThresholdGb() * GB;
        // Free space is re-read before each deletion, so the loop stops as soon as the threshold
        // is met; clips the queue refuses to delete are skipped.
        for (Iterator<File> it = clips.iterator(); root.getUsableSpace() < threshold && it.hasNext(); ) {
            File clip = it.next();
            if (uploadQueue.deleteIfRecyclable(clip)) {
                logger.info("磁盘空间不足，删除最早的录像: {}", clip.getAbsolutePath());
            }
        }
        if (root.getUsableSpace() < threshold) {
            // Free space is reported in whole GB, rounded down, so 2.7 GB free shows as 2.
            uiLog("video.disk.low", root.getUsableSpace() / GB, config.diskThresholdGb());
        }
    }

    /**
     * Receives a message key and its arguments so they can be shown in the UI.
     */
    @FunctionalInterface
    public interface UiLogger {
        void log(String key, Object... arguments);
    }
}
