/*
 * Keeps a disk-backed map from absolute video file paths to JSON task records and delivers each
 * file to a remote WMS service over signed HTTP on a single background thread. Public callers
 * enqueue, protect, re-key or delete files under this object's monitor. retryLoop repeatedly calls
 * drain, which checks each record with the service, uploads it as JSON or multipart, and moves its
 * stage among UPLOAD, VERIFY, PAUSED and FAILED. Most changes to the map go through
 * persistOrRestore, which rewrites the queue file by a temp-file replace and rolls the memory back
 * if the write fails. No upload happens until start is called; enqueue and release wake the worker
 * early.
 */
package com.wellano.plugin.video.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent upload queue: records survive restarts and are retried until WMS
 * confirms them, they are paused on authentication failures, or marked failed.
 */
public class VideoUploadQueue {

    private static final Logger logger = LoggerFactory.getLogger(VideoUploadQueue.class);

    /**
     * Content type of every JSON request, including the streamed Base64 upload built by videoBody.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final VideoConfig config;
    /**
     * Properties file on disk that mirrors queue; store rewrites it whole after each change.
     */
    private final File queueFile;
    /**
     * Maps an absolute file path to a JSON task holding id, trackingNo, orderType, stage and
     * queuedAt, plus acceptedAt, reason, resumeStage and fingerprint once those stages are
     * reached.
     */
    private final Properties queue = new Properties();
    /**
     * Paths held by another component; drain skips them and deleteIfRecyclable refuses them until
     * release removes them.
     */
    private final Set<String> protectedFiles = new HashSet<>();
    /**
     * A single worker thread, so two drain passes never run at the same time.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("video-upload"));
    /**
     * Cleared by shutdown; read by retryLoop and again before each record in drain.
     */
    private volatile boolean running;
    /**
     * Epoch millis of the last confirm; zero means nothing has been delivered since construction.
     */
    private volatile long lastDeliveryTime;
    /**
     * Set to false when the queue file exists but cannot be loaded. After that store always
     * throws, drain does nothing and deleteIfRecyclable refuses every file, so the unread file is
     * never overwritten by a partial map.
     */
    private boolean readable = true;
    /**
     * Guards wakePending and is the monitor the worker sleeps on between passes.
     */
    private final Object wakeLock = new Object();
    /**
     * Records a wake that arrived while the worker was busy, so the next awaitNext skips its sleep
     * instead of losing it.
     */
    private boolean wakePending;

    /**
     * Loads any existing queue file at once; nothing is sent until start runs the worker.
     */
    public VideoUploadQueue(VideoConfig config) {
        this.config = config;
        this.queueFile = config.queueFile();
        load();
    }

    public synchronized void start() {
        // The guard keeps a second call from submitting a second retryLoop to the executor.
        if (!running) {
            running = true;
            executor.execute(this::retryLoop);
        }
    }

    public void shutdown() {
        // Clearing the flag first lets retryLoop and drain stop at their next check even if the
        // interrupt lands outside a wait.
        running = false;
        // Interrupts the worker so it does not wait out the retry interval.
        executor.shutdownNow();
    }

    public synchronized void enqueue(File file, String trackingNo, int orderType) {
        // A path already queued in any stage is left as it is, so enqueueing again does not reset
        // a FAILED or PAUSED record or its queuedAt.
        if (queue.containsKey(file.getAbsolutePath())) {
            return;
        }
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", UUID.randomUUID().toString());
        task.put("trackingNo", trackingNo);
        task.put("orderType", orderType);
        task.put("stage", "UPLOAD");
        task.put("queuedAt", System.currentTimeMillis());
        queue.setProperty(file.getAbsolutePath(), JSONUtil.objectToJson(task));
        // If the write fails the new key is removed again and IllegalStateException is thrown, so
        // the caller sees the failure and the worker is not woken.
        persistOrRestore(file.getAbsolutePath(), null);
        logger.info("加入上传队列, trackingNo={}, file={}", trackingNo, file.getName());
        wakeUploader();
    }

    /**
     * Reads the map without the monitor. FAILED and VERIFY have their own counters; UPLOAD, PAUSED
     * and records whose JSON cannot be parsed all count as pending uploads.
     */
    public Map<String, Object> stats() {
        int uploads = 0;
        int verifications = 0;
        int failures = 0;
        for (String key : queue.stringPropertyNames()) {
            Map<String, Object> task = entry(queue.getProperty(key));
            String stage = task == null ? "" : String.valueOf(task.get("stage"));
            if ("FAILED".equals(stage)) {
                failures++;
            } else if ("VERIFY".equals(stage)) {
                verifications++;
            } else {
                uploads++;
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("pendingUploads", uploads);
        stats.put("pendingVerifies", verifications);
        stats.put("failedDeliveries", failures);
        // Null until the first confirm; otherwise the time in the system zone, formatted to whole
        // seconds.
        stats.put("lastDeliveryTime", lastDeliveryTime == 0 ? null
                : LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDeliveryTime), ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        return stats;
    }

    /**
     * False for an unknown path, an unparsable record or any stage other than FAILED.
     */
    public synchronized boolean failed(String path) {
        Map<String, Object> task = entry(queue.getProperty(path));
        return task != null && "FAILED".equals(String.valueOf(task.get("stage")));
    }

    /**
     * Drops the record and persists; on a failed write the record is put back and
     * IllegalStateException is thrown.
     */
    public synchronized void forget(String path) {
        remove(path);
    }

    /**
     * Moves protection and the record to the new path with the same JSON, so the task id is kept
     * and currentPath can still find the record when drain holds only the old key. A failed store
     * is only logged, and the new key stays in memory.
     */
    public synchronized void rekey(String from, File to) {
        if (protectedFiles.remove(from)) {
            protectedFiles.add(to.getAbsolutePath());
        }
        String value = queue.getProperty(from);
        if (value == null) {
            return;
        }
        queue.remove(from);
        queue.setProperty(to.getAbsolutePath(), value);
        try {
            store();
        } catch (Exception e) {
            logger.warn("更新上传队列路径失败: {}", to.getAbsolutePath());
        }
    }

    public synchronized void protect(File file) {
        protectedFiles.add(file.getAbsolutePath());
    }

    public synchronized void release(File file) {
        protectedFiles.remove(file.getAbsolutePath());
        // Wakes the worker because drain skipped this file while it was protected.
        wakeUploader();
    }

    /**
     * Atomically checks local state under the same lock used during enqueue.
     */
    public synchronized boolean deleteIfRecyclable(File file) {
        // An unreadable queue may hold a record for this file that is not in memory, so nothing is
        // deleted then; protected files are refused as well.
        String key = file.getAbsolutePath();
        if (!readable || protectedFiles.contains(key)) {
            return false;
        }
        // A queued file may be deleted only once its record is FAILED. Its record is removed
        // first; a failed store is logged and deletion still goes ahead.
        if (queue.containsKey(key)) {
            if (!"FAILED".equals(String.valueOf(entry(queue.getProperty(key)) == null
                    ? "" : entry(queue.getProperty(key)).get("stage")))) {
                return false;
            }
            queue.remove(key);
            try {
                store();
            } catch (Exception e) {
                logger.warn("移除失败任务记录出错: {}", file.getName());
            }
        }
        // Returns File.delete's result, so false also when the file was already gone.
        return file.delete();
    }

    private synchronized void load() {
        // A missing file means an empty queue, and readable stays true so the first store creates
        // the file.
        if (!queueFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(queueFile)) {
            queue.load(in);
        } catch (Exception e) {
            // An unreadable queue must not be replaced by a fresh file later.
            readable = false;
            logger.error("读取上传队列失败，暂停上传和录像清理: {}", queueFile.getAbsolutePath(), e);
        }
    }

    private void store() throws IOException {
        if (!readable) {
            throw new IOException("上传队列读取失败，请保留队列文件并检查权限");
        }
        // The temp file is created in the target's own directory so the move stays within one file
        // system.
        File directory = queueFile.getAbsoluteFile().getParentFile();
        Files.createDirectories(directory.toPath());
        // Writing the full map to a temp file before moving it over the queue file means a crash
        // mid-write leaves the previous file intact.
        File temporary = File.createTempFile("video-upload-", ".tmp", directory);
        try {
            try (OutputStream out = new FileOutputStream(temporary)) {
                queue.store(out, "video upload queue");
            }
            try {
                // Prefers an atomic replace; where the file system does not support one, a plain
                // replacing move is used instead.
                Files.move(temporary.toPath(), queueFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary.toPath(), queueFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes the
            // leftover of a failed write or move.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * One pass over the queue, started by retryLoop. Exceptions of one record are caught and
     * logged at the bottom of the loop, so a bad record cannot stop the others.
     */
    private void drain() {
        VideoConfig cfg = config.snapshot();
        if (!cfg.autoUpload() || !readable
                || cfg.uploadDomain().isEmpty() || cfg.deviceCode().isEmpty() || cfg.deviceToken().isEmpty()) {
            return;
        }
        // stringPropertyNames returns a copy of the keys, so records added, removed or re-keyed
        // during the pass do not break the iteration.
        for (String path : queue.stringPropertyNames()) {
            if (!running || !config.autoUpload()) {
                return;
            }
            // The configuration is read again for each record, so clearing the domain, device code
            // or token, or turning autoUpload off, ends the pass before the next record.
            cfg = config.snapshot();
            if (cfg.uploadDomain().isEmpty() || cfg.deviceCode().isEmpty()
                    || cfg.deviceToken().isEmpty()) {
                return;
            }
            try {
                Map<String, Object> task;
                // Only the lookup holds the monitor; the HTTP calls below run without it so
                // enqueue and other callers are not blocked during an upload.
                synchronized (this) {
                    if (protectedFiles.contains(path) || !queue.containsKey(path)) {
                        continue;
                    }
                    task = entry(queue.getProperty(path));
                }
                // A record whose JSON cannot be parsed is kept and skipped on every pass.
                if (task == null) {
                    logger.error("上传任务格式错误，保留文件: {}", new File(path).getName());
                    continue;
                }

                File file = new File(path);
                // A missing file keeps its record and is tried again each pass; the age check
                // below is never reached for it.
                if (!file.isFile()) {
                    logger.warn("待上传录像不存在，保留任务记录: {}", file.getName());
                    continue;
                }
                String stage = String.valueOf(task.get("stage"));
                if ("FAILED".equals(stage)) {
                    continue;
                }
                // Records without queuedAt fall back to the file's modification time.
                long queuedAt = task.containsKey("queuedAt")
                        ? Long.parseLong(String.valueOf(task.get("queuedAt"))) : file.lastModified();
                // The age limit covers UPLOAD, VERIFY and PAUSED records alike. With
                // uploadMaxAgeHours 24 the limit is 24 × 3,600,000 = 86,400,000 ms after queuedAt.
                if (System.currentTimeMillis() - queuedAt > config.uploadMaxAgeHours() * 3_600_000L) {
                    task.put("stage", "FAILED");
                    task.put("reason", "超过最长重试时间");
                    update(path, task);
                    logger.error("录像超过 {} 小时仍未上传成功，标记失败并保留文件待清理: {}",
                            config.uploadMaxAgeHours(), file.getName());
                    continue;
                }
                // A PAUSED record stays paused while the fingerprint of the current configuration
                // equals the one stored by pause. Any change restores resumeStage and the record
                // is handled in this same pass.
                String fingerprint = fingerprint(cfg);
                if ("PAUSED".equals(stage)) {
                    if (fingerprint.equals(task.get("fingerprint"))) {
                        continue;
                    }
                    stage = String.valueOf(task.get("resumeStage"));
                    task.put("stage", stage);
                    update(path, task);
                }

                Map<String, Object> query = new LinkedHashMap<>();
                query.put("trackingNo", task.get("trackingNo"));
                query.put("orderType", task.get("orderType"));
                String originalName = file.getName();
                // The service is asked by name without extension, e.g. "A123.mp4" is queried as
                // "A123".
                query.put("fileName", originalName.substring(0, originalName.lastIndexOf('.')));
                // The check runs for every stage before any upload, so a file the service already
                // holds is confirmed without being sent again.
                Reply check = post(cfg, cfg.checkPath(), query);

                if (check.success) {
                    confirm(path, task, cfg.deleteAfterUpload());
                    continue;
                }
                // resumeStage is the stage the record had before this check, so a paused VERIFY
                // record later resumes as VERIFY.
                if (check.rejected) {
                    pause(path, task, stage, fingerprint);
                    continue;
                }

                // An accepted upload stays in VERIFY until a check succeeds. Only when the service
                // reports the file missing after verifyTimeout does it go back to UPLOAD with a
                // fresh queuedAt. With uploadTimeoutSeconds 60 the timeout is max(300, 120) = 300
                // s; with 200 it is 400 s.
                if ("VERIFY".equals(stage)) {
                    long acceptedAt = task.containsKey("acceptedAt")
                            ? Long.parseLong(String.valueOf(task.get("acceptedAt"))) : System.currentTimeMillis();
                    long verifyTimeout = Math.max(300L, cfg.uploadTimeoutSeconds() * 2L) * 1000L;
                    if (check.missing && System.currentTimeMillis() - acceptedAt >= verifyTimeout) {
                        task.put("stage", "UPLOAD");
                        task.put("queuedAt", System.currentTimeMillis());
                        update(path, task);
                        logger.warn("WMS 长时间未收到录像，下一轮重新提交: {}", originalName);
                    } else if (!task.containsKey("acceptedAt")) {
                        task.put("acceptedAt", acceptedAt);
                        update(path, task);
                    }
                    continue;
                }

                // An upload is tried only after a 2xx check reply carrying a status field, so an
                // unreachable or unparsable service causes no upload.
                if (!check.responded || !config.autoUpload()) {
                    continue;
                }

                long fileSize;
                // The path is resolved again by task id because rekey may have moved the file
                // while the check ran; a record removed meanwhile is skipped.
                synchronized (this) {
                    String currentPath = currentPath(path, task);
                    if (currentPath == null) {
                        continue;
                    }
                    file = new File(currentPath);
                    fileSize = file.length();
                }
                String trackingNo = String.valueOf(task.get("trackingNo"));
                // Rounds up to whole MiB for the log: 1 byte gives 1, 1,048,577 bytes give 2.
                long sizeMb = (fileSize + 1024L * 1024L - 1) / (1024L * 1024L);
                // Empty files and files over 104,857,600 bytes are marked FAILED without any
                // request, since no retry can change them.
                if (fileSize == 0 || fileSize > 100L * 1024L * 1024L) {
                    task.put("stage", "FAILED");
                    task.put("reason", "录像为空或超过 100MB");
                    update(path, task);
                    logger.error("录像为空或超过 100MB，保留文件及任务: {}, trackingNo={}, size={}MB",
                            originalName, trackingNo, sizeMb);
                    VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.fileTooLarge"));
                    continue;
                }

                Reply upload = null;

                // uploadTarget only labels the log line of a 413 failure.
                String uploadTarget = cfg.uploadPath();
                // Multipart is used when enabled and the file reaches the threshold, e.g. a
                // threshold of 10 means 10,485,760 bytes or more.
                boolean tryMultipart = cfg.multipartUpload()
                        && fileSize >= cfg.multipartThresholdMb() * 1024L * 1024L;
                if (tryMultipart) {
                    upload = postMultipart(cfg, trackingNo, task.get("orderType"), file);
                    // These statuses mean the multipart endpoint is absent or refuses the form, so
                    // the same file is sent as JSON in this pass. Any other result, including a
                    // transport failure with status 0, stands for this pass.
                    if (upload.httpStatus == 404 || upload.httpStatus == 405
                            || upload.httpStatus == 413 || upload.httpStatus == 415) {
                        logger.warn("multipart 接口不可用或超过大小限制，回退为 JSON 上传: httpStatus={}", upload.httpStatus);
                        upload = null;
                    } else {
                        uploadTarget = cfg.multipartPath();
                    }
                }
                if (upload == null) {
                    upload = post(cfg, cfg.uploadPath(), videoBody(file, task));
                }
                // A rejected upload pauses the record with the stage it had, as a rejected check
                // does.
                if (upload.rejected) {
                    pause(path, task, stage, fingerprint);
                    logger.warn("上传被拒绝，修改配置后恢复: {}, trackingNo={}, httpStatus={}, response={}",
                            originalName, trackingNo, upload.httpStatus, upload.text);
                    VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.rejected"));
                    continue;
                }
                // repeated is tested before success, so a duplicate is confirmed at once, while a
                // plain success only moves the record to VERIFY until a later check confirms it.
                if (upload.repeated) {
                    confirm(path, task, cfg.deleteAfterUpload());
                    logger.info("WMS 已有相同录像，按上传成功处理: {}", originalName);
                    VideoService.uiLog("video.upload.done", trackingNo);
                } else if (upload.success) {
                    task.put("stage", "VERIFY");
                    task.put("acceptedAt", System.currentTimeMillis());
                    update(path, task);
                    logger.info("视频已受理，等待 WMS 确认: {}", originalName);
                    VideoService.uiLog("video.upload.done", trackingNo);
                } else if (upload.httpStatus == 413) {
                    // 413 is a deterministic request-size rejection, not a transport problem.
                    task.put("stage", "FAILED");
                    task.put("reason", "请求体超过服务端限制(413)");
                    update(path, task);
                    logger.error("上传返回 413，请求体超过服务端限制，标记失败并保留文件: {}, trackingNo={}, size={}MB, path={}, response={}",
                            originalName, trackingNo, sizeMb, uploadTarget, upload.text);
                    VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.tooLarge"));
                } else {
                    logger.warn("上传未成功，稍后重试: {}, trackingNo={}, httpStatus={}, response={}",
                            originalName, trackingNo, upload.httpStatus, upload.text);
                }
            } catch (Exception e) {
                logger.error("上传任务处理失败，保留文件: {}", new File(path).getName(), e);
            }
        }
    }

    /**
     * Checks whether the configured domain, device code and token work;
     * returns null on success or a failure key otherwise.
     */
    public String probe(VideoConfig cfg) {
        // "missing" is returned before any network call when the upload settings are incomplete.
        if (!cfg.uploadConfigured()) {
            return "missing";
        }
        // Only a bare scheme and host are accepted.
        HttpUrl domain = HttpUrl.parse(cfg.uploadDomain());
        if (domain == null
                || !domain.username().isEmpty()
                || !domain.password().isEmpty()
                || domain.query() != null
                || domain.fragment() != null
                || !"/".equals(domain.encodedPath())) {
            logger.warn("连通性检测地址无效, domain={}, code={}",
                    cfg.uploadDomain(), cfg.deviceCode());
            return "domain";
        }
        // A placeholder check request; the JSON string is also passed to post so the request and
        // response are logged in full.
        Map<String, Object> probe = new LinkedHashMap<>();
        probe.put("trackingNo", "__probe__");
        probe.put("fileName", "__probe__");
        probe.put("orderType", 0);
        String json = JSONUtil.objectToJson(probe);
        Reply reply = post(cfg, cfg.checkPath(), RequestBody.create(json, JSON), json);
        // Bodies without a status field but with a known authentication code get the specific key
        // first.
        String failure = codeFailure(reply);
        if (failure != null) {
            return failure;
        }
        // An application rejection is reachability but not a valid key set.
        // A 2xx reply without the WMS status envelope is not proof that
        // enrolment is usable.
        return reply.rejected ? "invalid"
                : (reply.missing || reply.success ? null : reply.responded ? "failed"
                : reply.httpStatus == 0 ? "unreachable" : "failed");
    }

    /**
     * Fills reply from the status and body. text is cut to 300 characters for logs, but matching
     * uses the full body. rejected is first set from 401, 403 or listed phrases found anywhere,
     * even in a non-JSON body.
     */
    private void parse(Reply reply, int httpStatus, String text) {
        reply.httpStatus = httpStatus;
        reply.text = text.length() > 300 ? text.substring(0, 300) : text;
        String lower = text.toLowerCase(Locale.ROOT);
        reply.rejected = httpStatus == 401 || httpStatus == 403
                || text.contains("设备标识错误") || text.contains("设备状态已关闭")
                || lower.contains("device status is closed") || text.contains("签名错误")
                || text.contains("签名校验失败") || lower.contains("common.device.token.error")
                || lower.contains("common.device.status.close") || lower.contains("common.can.not.find")
                || lower.contains("unable to find valid data") || text.contains("查询不到有效数据");
        // A body that does not start with "{" leaves responded, success, repeated and missing
        // false and code at 0.
        if (!text.trim().startsWith("{")) {
            return;
        }
        Map<String, Object> body = JSONUtil.jsonToObject(text, new TypeReference<Map<String, Object>>() {});
        String status = body != null && body.get("status") != null
                ? String.valueOf(body.get("status")) : "";
        String appCode = body != null && body.get("code") != null
                ? String.valueOf(body.get("code")) : "";
        // statusField tells the status envelope apart from bodies that carry only code; code is
        // used for rejection only in the latter case.
        reply.statusField = body != null && body.containsKey("status");
        try {
            // A missing or non-numeric code becomes 0, which codeFailure ignores.
            reply.code = appCode.isEmpty() ? 0 : Integer.parseInt(appCode);
        } catch (NumberFormatException ignored) {
            reply.code = 0;
        }
        reply.message = body != null && body.get("message") != null
                ? String.valueOf(body.get("message")) : "";
        boolean legacyCode = body != null && !reply.statusField && body.containsKey("code");
        // Listed status values, or for bodies without status listed code values, also mark the
        // reply as rejected.
        reply.rejected = reply.rejected || Arrays.asList("10002", "10015", "10016", "10021", "10026",
                "10054", "10055").contains(status) || (legacyCode && Arrays.asList("10002",
                "10015", "10016", "10021", "10026", "10030", "10054", "10055").contains(appCode));
        // responded needs a 2xx status and a status key; success, repeated and missing all require
        // it, so an error page never counts as success.
        reply.responded = httpStatus >= 200 && httpStatus < 300
                && body != null && body.containsKey("status");
        reply.success = reply.responded && "0".equals(String.valueOf(body.get("status")));
        // "repeat" anywhere in the lowercased body, or the listed status, marks a duplicate
        // upload.
        reply.repeated = reply.responded
                && (lower.contains("repeat") || "10027".equals(status));
        reply.missing = reply.responded
                && (text.contains("文件不存在") || lower.contains("video.file.not.exist"));
    }

    /**
     * 以 multipart 表单上传录像；设备号与 Token 同时放在查询参数中。
     */
    private Reply postMultipart(VideoConfig cfg, String trackingNo, Object orderType, File mp4) {
        // On an invalid URL or any exception the Reply keeps its defaults with httpStatus 0, which
        // drain treats as a retry on a later pass.
        Reply reply = new Reply();
        try {
            HttpUrl parsed = HttpUrl.parse(
                    cfg.uploadDomain().replaceAll("/+$", "") + cfg.multipartPath());
            if (parsed == null) {
                logger.warn("multipart 上传地址无效，请检查域名");
                return reply;
            }
            HttpUrl url = parsed.newBuilder()
                    .addQueryParameter("id", cfg.deviceCode())
                    .addQueryParameter("token", cfg.deviceToken())
                    .build();
            String timestamp = String.valueOf(System.currentTimeMillis());
            // At least one second; callTimeout bounds the whole call, including sending the file.
            int timeoutSeconds = Math.max(1, cfg.uploadTimeoutSeconds());
            // retryOnConnectionFailure(false) keeps OkHttp from repeating a failed send within one
            // attempt; drain's next pass is the retry.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false).build();
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("trackingNo", trackingNo)
                    .addFormDataPart("orderType", String.valueOf(orderType))
                    .addFormDataPart("file", mp4.getName(),
                            RequestBody.create(mp4, MediaType.parse("video/mp4")))
                    .build();
            // 每次请求重新计算 timestamp 并签名
            String signedPath = cfg.multipartPath();
            // Device code and token go both in the query and in headers; the signature covers the
            // configured multipart path with method "post".
            Request request = new Request.Builder()
                    .url(url)
                    .header("code", cfg.deviceCode())
                    .header("token", cfg.deviceToken())
                    .header("timestamp", timestamp)
                    .header("sign", sign(signedPath, "post", timestamp, cfg.deviceToken(), cfg.deviceCode()))
                    .post(body).build();
            // try-with-resources closes the response and its body after reading.
            try (Response response = client.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                parse(reply, response.code(), text);
                logger.info("视频 multipart 上传响应, httpStatus={}, confirmed={}",
                        response.code(), reply.success);
            }
        } catch (Exception e) {
            logger.warn("视频 multipart 上传失败, reason={}", e.getClass().getSimpleName());
        }
        return reply;
    }

    private Reply post(VideoConfig cfg, String path, Map<String, Object> body) {
        // Serializes the map as a JSON request body.
        return post(cfg, path, RequestBody.create(JSONUtil.objectToJson(body), JSON));
    }

    private Reply post(VideoConfig cfg, String path, RequestBody body) {
        return post(cfg, path, body, null);
    }

    /**
     * A non-null connectivityLogBody marks a probe call and turns on full request and response
     * logging; the token header is removed from the logged request headers.
     */
    private Reply post(VideoConfig cfg, String path, RequestBody body, String connectivityLogBody) {
        Reply reply = new Reply();
        try {
            HttpUrl url = HttpUrl.parse(
                    cfg.uploadDomain().replaceAll("/+$", "") + path);
            if (url == null) {
                logger.warn("视频接口地址无效, domain={}, path={}", cfg.uploadDomain(), path);
                return reply;
            }
            String timestamp = String.valueOf(System.currentTimeMillis());
            int timeoutSeconds = Math.max(1, cfg.uploadTimeoutSeconds());
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false).build();
            // The signature covers the URL's encoded path, so a path on the domain is part of what
            // gets signed.
            String signature = sign(url.encodedPath(), "post", timestamp,
                    cfg.deviceToken(), cfg.deviceCode());
            Request request = new Request.Builder()
                    .url(url)
                    .header("code", cfg.deviceCode())
                    .header("token", cfg.deviceToken())
                    .header("timestamp", timestamp)
                    .header("sign", signature)
                    .post(body).build();
            if (connectivityLogBody != null) {
                logger.info("连通性检测请求, url={}, method={}, contentType={}, contentLength={}, headers={}, body={}",
                        request.url(), request.method(), body.contentType(),
                        body.contentLength(), request.headers().newBuilder().removeAll("token").build(),
                        connectivityLogBody);
            }
            try (Response response = client.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                parse(reply, response.code(), text);
                if (connectivityLogBody != null) {
                    logger.info("连通性检测响应, url={}, protocol={}, httpStatus={}, message={}, headers={}, body={}",
                            url, response.protocol(), response.code(), response.message(),
                            response.headers(), text);
                    logger.info("连通性检测解析, code={}, message={}, confirmed={}, rejected={}, missing={}",
                            reply.code, reply.message, reply.success, reply.rejected, reply.missing);
                } else if (!reply.success) {
                    logger.info("视频接口响应, url={}, httpStatus={}, code={}, message={}, confirmed={}, body={}",
                            url, response.code(), reply.code, reply.message, reply.success, reply.text);
                } else {
                    logger.info("视频接口响应, path={}, httpStatus={}, confirmed={}", path, response.code(), reply.success);
                }
            }
        } catch (Exception e) {
            // Any exception, including a timeout, leaves the Reply at its defaults with httpStatus
            // 0.
            if (connectivityLogBody != null) {
                // 连通性检测专用：保留完整异常链（类型/消息/cause），连接失败用它区分
                // “网络不可达” 与 “应用认证拒绝”，只在低频检测路径输出。
                logger.warn("连通性检测异常, domain={}, path={}, code={}",
                        cfg.uploadDomain(), path, cfg.deviceCode(), e);
            } else {
                // 仅输出异常类型与 message。
                logger.warn("视频接口调用失败, domain={}, path={}, code={}, reason={}",
                        cfg.uploadDomain(), path, cfg.deviceCode(),
                        e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }
        }
        return reply;
    }

    /**
     * Sorts the five key=value strings, joins them with "&" and returns the lowercase hex
     * HMAC-SHA256 keyed with the token. Because the prefixes differ early, the order is always
     * code, method, timestamp, token, url.
     */
    private String sign(String url, String method, String timestamp, String token, String code) throws Exception {
        String[] values = {"url=" + url, "method=" + method, "timestamp=" + timestamp,
                "token=" + token, "code=" + code};
        Arrays.sort(values);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(
                token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(
                String.join("&", values).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Any change of endpoint, device, token or request paths releases a paused
     * record; an unchanged configuration keeps it paused.
     */
    private String fingerprint(VideoConfig cfg) throws Exception {
        // The five settings are joined with newlines before hashing, so any change to one of them
        // yields a different digest.
        String material = cfg.uploadDomain() + "\n" + cfg.deviceCode()
                + "\n" + cfg.deviceToken()
                + "\n" + cfg.uploadPath() + "\n" + cfg.checkPath();
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(material.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters; masking uses the
     * unsigned value, e.g. byte -16 becomes 240 and prints "f0".
     */
    private String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Stores the stage to return to and the fingerprint of the rejected configuration; drain
     * resumes the record only once that fingerprint changes.
     */
    private void pause(String path, Map<String, Object> task, String resumeStage, String fingerprint) {
        task.put("stage", "PAUSED");
        task.put("resumeStage", resumeStage);
        task.put("fingerprint", fingerprint);
        update(path, task);
        logger.error("设备鉴权失败，修改域名、设备号或 Token 后恢复重试: {}", new File(path).getName());
    }

    /**
     * Null for a missing key, so callers can treat an absent record like an unparsable one.
     */
    private Map<String, Object> entry(String value) {
        return value == null ? null : JSONUtil.jsonToObject(
                value, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Writes to the key the task has now, following a rekey; a record removed meanwhile is not
     * recreated.
     */
    private synchronized void update(String path, Map<String, Object> task) {
        path = currentPath(path, task);
        if (path == null) {
            return;
        }
        String previous = queue.getProperty(path);
        queue.setProperty(path, JSONUtil.objectToJson(task));
        // Passing the old value lets a failed write restore it and throw instead of leaving
        // unsaved state.
        persistOrRestore(path, previous);
    }

    private synchronized void remove(String path) {
        // previous is null when the key was absent, and rolling back then removes nothing.
        String previous = (String) queue.remove(path);
        persistOrRestore(path, previous);
    }

    /**
     * A task must never be deleted locally after a failed queue write. Roll the
     * in-memory queue back, then throw so the caller stops the destructive step.
     */
    private void persistOrRestore(String path, String previous) {
        try {
            store();
        } catch (IOException e) {
            // A null previous means the key was newly added, so rollback removes it.
            if (previous == null) {
                queue.remove(path);
            } else {
                queue.setProperty(path, previous);
            }
            throw new IllegalStateException("保存上传队列失败", e);
        }
    }

    /**
     * Body of the single worker: exceptions from drain are logged and the loop goes on; an
     * interrupt during the wait ends it and keeps the interrupted flag set.
     */
    private void retryLoop() {
        while (running) {
            try {
                drain();
            } catch (Exception e) {
                logger.error("上传队列异常", e);
            }
            try {
                awaitNext();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Enqueue and release wake this sleep early; otherwise the retry interval
     * elapses before the next pass.
     */
    private void awaitNext() throws InterruptedException {
        synchronized (wakeLock) {
            // A wake recorded before the sleep skips it entirely; clearing the flag afterwards
            // lets one pass cover every wake that came before it. retrySeconds 0 or less becomes
            // one second.
            if (!wakePending) {
                wakeLock.wait(Math.max(1, config.retrySeconds()) * 1000L);
            }
            wakePending = false;
        }
    }

    private void wakeUploader() {
        synchronized (wakeLock) {
            wakePending = true;
            // notifyAll ends a sleep in progress; wakePending covers a worker that is not sleeping
            // yet.
            wakeLock.notifyAll();
        }
    }

    /**
     * Maps application authentication codes to a specific failure key so a
     * wrong token, signature, timestamp or device code can be told apart.
     */
    private String codeFailure(Reply reply) {
        // Only bodies without a status field and with a positive code are mapped; every other
        // reply yields null.
        if (reply.statusField || reply.code <= 0) {
            return null;
        }
        switch (reply.code) {
            case 10002:
            case 10015:
            case 10016:
                return "token";
            case 10021:
            case 10026:
                return "sign";
            case 10025:
            case 10028:
                return "timestamp";
            case 10030:
                return "code";
            default:
                return null;
        }
    }

    /**
     * Defaults describe a call with no HTTP reply: status 0 and every flag false.
     */
    private static class Reply {

        int httpStatus;
        boolean responded;
        boolean success;
        boolean repeated;
        boolean rejected;
        boolean missing;
        int code;
        String message = "";
        boolean statusField;
        String text = "";
    }

    /**
     * Resolves the current queue key of a task by its id, following a record
     * that was re-keyed to a new path.
     */
    private synchronized String currentPath(String path, Map<String, Object> task) {
        // Fast path when the record still sits at the given key with the same id. Two null ids
        // count as equal, so a record without id is found only at its own key.
        Map<String, Object> sameKey = entry(queue.getProperty(path));
        if (sameKey != null && Objects.equals(sameKey.get("id"), task.get("id"))) {
            return path;
        }
        Object id = task.get("id");
        if (id == null) {
            return null;
        }
        // Otherwise a linear scan finds the key the id was moved to by rekey.
        for (String candidate : queue.stringPropertyNames()) {
            Map<String, Object> current = entry(queue.getProperty(candidate));
            if (current != null && id.equals(current.get("id"))) {
                return candidate;
            }
        }
        return null;
    }

    private synchronized void confirm(String path, Map<String, Object> task,
                                      boolean deleteLocalFile) {
        path = currentPath(path, task);
        if (path == null) {
            return;
        }
        // remove throws when the queue write fails, so the local file is never deleted while its
        // record is still on disk.
        remove(path);
        if (deleteLocalFile && !new File(path).delete()) {
            logger.warn("录像已确认，删除本地文件失败: {}", new File(path).getName());
        }
        // Set only after the record was removed and saved.
        lastDeliveryTime = System.currentTimeMillis();
    }

    private RequestBody videoBody(File file, Map<String, Object> task) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("trackingNo", task.get("trackingNo"));
        fields.put("orderType", task.get("orderType"));
        fields.put("fileName", file.getName());
        String json = JSONUtil.objectToJson(fields);
        // Drops the closing brace of the serialized fields and opens the fileData string, e.g.
        // {"trackingNo":"T1",...,"fileName":"a.mp4","fileData":" so the Base64 data can be
        // streamed after it.
        byte[] head = (json.substring(0, json.length() - 1)
                + ",\"fileData\":\"").getBytes(StandardCharsets.UTF_8);
        final long rawLength;
        synchronized (this) {
            String currentPath = currentPath(file.getAbsolutePath(), task);
            if (currentPath == null) {
                throw new IOException("待上传录像已移除");
            }
            // The size is read under the monitor when the body is built, so contentLength stays
            // fixed for the request.
            rawLength = Files.size(new File(currentPath).toPath());
        }
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return JSON;
            }

            @Override
            public long contentLength() {
                // Padded Base64 needs 4 × ceil(n / 3) characters: 10 bytes give 16, 0 bytes give
                // 0; the extra 2 are the closing quote and brace.
                long encoded = 4L * ((rawLength + 2L) / 3L);
                return head.length + encoded + 2L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final InputStream input;
                // The file is reopened when OkHttp writes the body; it must still be queued and
                // have the size used for contentLength, or the write fails before anything is
                // sent.
                synchronized (VideoUploadQueue.this) {
                    String currentPath = currentPath(file.getAbsolutePath(), task);
                    if (currentPath == null
                            || Files.size(new File(currentPath).toPath()) != rawLength) {
                        throw new IOException("待上传录像已移除或大小发生变化");
                    }
                    input = Files.newInputStream(new File(currentPath).toPath());
                }
                try (InputStream ownedInput = input) {
                    sink.write(head);
                    // Streams the file through a Base64 encoder without loading it
                    // into memory; close() only flushes so the sink stays open.
                    OutputStream encoded = Base64.getEncoder().wrap(new FilterOutputStream(sink.outputStream()) {
                        @Override
                        public void write(byte[] bytes, int offset, int length) throws IOException {
                            out.write(bytes, offset, length);
                        }

                        @Override
                        public void close() throws IOException {
                            flush();
                        }
                    });
                    // 64 KiB chunks; only one chunk is in memory at a time.
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    long total = 0;
                    while ((read = ownedInput.read(buffer)) != -1) {
                        // Checked between chunks so shutdownNow can stop a long upload.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("录像上传已取消");
                        }
                        total += read;
                        // Stops as soon as more bytes arrive than were declared, before the body
                        // outgrows contentLength.
                        if (total > rawLength) {
                            throw new IOException("上传期间录像大小发生变化");
                        }
                        encoded.write(buffer, 0, read);
                    }
                    if (total != rawLength) {
                        throw new IOException("上传期间录像读取不完整");
                    }
                    // Closing the encoder writes the final Base64 padding; the wrapped stream only
                    // flushes, so the sink stays open for the closing characters.
                    encoded.close();
                    sink.writeUtf8("\"}");
                }
            }
        };
    }
}
