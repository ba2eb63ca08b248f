/*
 * Runs a local camera capture through an FFmpeg process and turns recording requests into
 * per-tracking-number MP4 clips. A background watcher thread polls the capture's progress file,
 * restarts stalled or dead processes, keeps a standby capture alive for preroll, caps over-long
 * sessions and starts the live preview. startRecord opens a VideoSegment on the current capture;
 * stopRecord closes it with a tracking number, persists a VideoClipJob and hands it to a single
 * clip thread, which cuts the segment's slices or session file, applies the watermark and
 * publishes the result into a dated, optionally wave-named directory and the upload queue. Capture
 * directories are shared between segments through each Capture's users and pruned as segments
 * complete. Most state is guarded by this object's monitor; the volatile fields are read without
 * it by the status and preview paths.
 */
package com.wellano.plugin.video.service;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.FfmpegRunner;
import com.wellano.plugin.video.ffmpeg.LocalCameraFinder;
import com.wellano.plugin.video.model.VideoClipJob;
import com.wellano.plugin.video.model.VideoSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRecordService {
    private static final Logger logger = LoggerFactory.getLogger(VideoRecordService.class);
    /**
     * Formats lastApiStart for statusJson with second precision and no zone offset.
     */
    private static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Hard cap on one recording session, measured by rotateIfTooLong from apiStartedNanos rather
     * than from the current segment's start.
     */
    private static final long MAX_SESSION_NANOS = TimeUnit.HOURS.toNanos(4);
    /**
     * Sentinel tracking number used when a stop request carries none or a session is closed by
     * finishSession; such clips are never enqueued for upload, and submit and finishSession may
     * discard them outright.
     */
    public static final String EMPTY_TRACKING_NO = "tracking_no_empty";
    private final VideoConfig config;
    private final VideoUploadQueue uploadQueue;
    /**
     * A single thread, so clips are composed one at a time in submission order; shutdown waits up
     * to 20 seconds for it to drain.
     */
    private final ExecutorService clipExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-clip"));
    /**
     * Runs preview start-up outside the service lock; previewOpening keeps at most one such task
     * pending.
     */
    private final ExecutorService previewExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("video-live-preview"));
    /**
     * True from the moment ensurePreview queues a preview start until that task finishes.
     */
    private final AtomicBoolean previewOpening = new AtomicBoolean();
    /**
     * Set by start and cleared by shutdown; the watcher loop and the relaunch branch both check
     * it.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Capture directories still open or still referenced by a segment; cleanIdleCaptureDirs will
     * not delete a directory listed here while it is open or has users.
     */
    private final List<VideoSegment.Capture> captures = new ArrayList<VideoSegment.Capture>();
    /**
     * Outstanding clip jobs by segment in insertion order; complete removes an entry, and failed
     * jobs stay so statusJson can count them.
     */
    private final Map<VideoSegment, VideoClipJob> clipJobs = new LinkedHashMap<VideoSegment, VideoClipJob>();
    /**
     * Cleared when the job root cannot be listed or a job fails to load; while false, prune and
     * cleanIdleCaptureDirs delete nothing, so no source a job may still need is removed.
     */
    private boolean jobsReadable = true;
    /**
     * recordProcess, activeRunner and capture are assigned together by launch and cleared together
     * by stopProcess.
     */
    private volatile Process recordProcess;
    private volatile FfmpegRunner activeRunner;
    private volatile VideoSegment.Capture capture;
    /**
     * Online flag per selected input from the last device enumeration; a concurrent map because
     * statusJson iterates it without the lock.
     */
    private final Map<String, Boolean> cameraStates = new ConcurrentHashMap<String, Boolean>();
    private volatile long nextCacheCleanNanos;
    private volatile FrameListener frameListener;
    /**
     * Bumped when the listener is removed or the preview size changes; preview tasks and frame
     * callbacks compare it with the value they captured and drop stale work.
     */
    private volatile long previewVersion;
    private int previewWidth = 960;
    private int previewHeight = 540;
    /**
     * Earliest time ensurePreview may try again; reset to zero to allow an immediate attempt.
     */
    private long nextPreviewNanos;
    private long nextMetricsNanos;
    private volatile boolean cameraConnected;
    private volatile boolean sessionActive;
    /**
     * Set when a preview took the camera for itself; the watcher then skips all capture handling,
     * and startRecord needs a registered idlePreviewStopper to take the camera back.
     */
    private boolean previewReserved;
    private Runnable idlePreviewStopper;
    /**
     * True when preroll is configured, meaning an idle service keeps a capture running so later
     * recordings can start in the past.
     */
    private boolean standbyWanted;
    private long nextStandbyPruneNanos;
    private boolean multiCameraFallbackLogged;
    /**
     * Set when the watcher sees a stall and cleared on the next progress, so the reconnecting and
     * online UI messages appear once per outage.
     */
    private boolean captureLinkDown;
    /**
     * These two flags shape every later launch; they are set after a failed first open or a stall
     * and cleared only when saveConfig changes capture settings.
     */
    private boolean softwareFallback;
    private boolean reducedCapture;
    private VideoSegment segment;
    /**
     * Set once the current segment reaches maxRecordSeconds; attachSession refuses to open session
     * files until newSegment clears it.
     */
    private volatile boolean sessionCapped;
    private volatile String watermark = "";
    private volatile String outputFile = "";
    /**
     * Jobs created since the last startRecord; stopEnd moves their clips into the wave directory.
     */
    private final List<VideoClipJob> sessionJobs = new ArrayList<VideoClipJob>();
    private String lastTrackingNo = "";
    private volatile LocalDateTime lastApiStart;
    /**
     * Monotonic counterpart of lastApiStart, used for the four-hour cap.
     */
    private long apiStartedNanos;
    /**
     * lastProgressNanos is when out_time_us last advanced and lastProgressValue the value it
     * advanced to; -1 lets the first positive reading count.
     */
    private volatile long lastProgressNanos;
    private long lastProgressValue = -1;
    /**
     * Earliest time the watcher may launch a capture; zero means at once.
     */
    private long nextLaunchNanos;
    /**
     * Throttles the idle camera probe to one every 10 seconds.
     */
    private long nextProbeNanos;
    /**
     * Throttles device enumeration in refreshCameraStates to one every 10 seconds.
     */
    private long nextCameraStateNanos;
    private Thread watcher;
    /**
     * Each log-once flag is cleared when its condition goes away, so a recurrence is logged again.
     */
    private boolean missingInputLogged;
    private boolean missingProgramLogged;

    public VideoRecordService(VideoConfig config, VideoUploadQueue uploadQueue) {
        this.config = config;
        this.uploadQueue = uploadQueue;
    }

    /**
     * A null listener ends the preview: bumping previewVersion makes any in-flight start task and
     * frame callback discard their output, and the running preview process is stopped. A new
     * listener clears the throttle so a preview can open at once if the capture already has a
     * clock.
     */
    public synchronized void frameListener(FrameListener listener) {
        frameListener = listener;
        if (listener == null) {
            previewVersion++;
            if (activeRunner != null) {
                activeRunner.stopPreview();
            }
        } else {
            nextPreviewNanos = 0;
            ensurePreview();
        }
    }

    public synchronized String lastTrackingNo() {
        return lastTrackingNo;
    }

    public synchronized void start() {
        // The compare-and-set makes repeated calls no-ops. Jobs are recovered before the watcher
        // starts, so recovered captures are already listed in captures when the first cleanup pass
        // runs.
        if (running.compareAndSet(false, true)) {
            recoverJobs();
            // Provisional until a launch or probe reports otherwise.
            cameraConnected = !config.inputs().isEmpty();
            nextCameraStateNanos = 0;
            standbyWanted = prerollEnabled();
            nextLaunchNanos = 0;
            watcher = new NamedThreadFactory("video-watch").newThread(this::watch);
            watcher.start();
        }
    }

    /**
     * Clears running and interrupts the watcher first so it launches no new capture, then closes
     * the open segment under the lock, then gives the clip thread up to 20 seconds; jobs still
     * unfinished keep their persisted manifests for recoverJobs on the next start.
     */
    public void shutdown() {
        running.set(false);
        if (watcher != null) {
            watcher.interrupt();
        }
        synchronized (this) {
            finishSession();
            previewExecutor.shutdownNow();
        }
        clipExecutor.shutdown();
        try {
            if (!clipExecutor.awaitTermination(20, TimeUnit.SECONDS)) {
                clipExecutor.shutdownNow();
                logger.warn("录像处理尚未完成，已保留源片及任务清单");
            }
        } catch (InterruptedException exception) {
            clipExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public synchronized String startRecord() {
        return startRecord("");
    }

    /**
     * Returns a JSON body with code 200 or 400 instead of throwing. A preview holding the camera
     * must be released through its stopper first; with no stopper registered the request is
     * refused.
     */
    public synchronized String startRecord(String wave) {
        if (sessionActive) {
            return response("400", I18n.text("record.alreadyActive"));
        }
        if (config.inputs().isEmpty()) {
            return response("400", I18n.text("record.selectLocal"));
        }
        if (previewReserved) {
            Runnable stopper = idlePreviewStopper;
            if (stopper == null) {
                return response("400", I18n.text("record.closePreview"));
            }
            previewReserved = false;
            idlePreviewStopper = null;
            stopper.run();
        }
        sessionActive = true;
        lastApiStart = LocalDateTime.now();
        apiStartedNanos = System.nanoTime();
        // With preroll on and a standby capture whose clock is ready, the segment starts
        // prerollSeconds before now; for example 5 seconds of preroll puts the start 5 seconds
        // before this call. Without a clock there is no earlier media, so no preroll.
        long boundary = System.nanoTime();
        long prerollNanos = prerollEnabled() && capture != null && capture.clockReady
                ? TimeUnit.SECONDS.toNanos(config.prerollSeconds()) : 0;
        segment = newSegment(boundary - prerollNanos);
        segment.wave(wave);
        sessionJobs.clear();
        // With no live process, launch and wait for the first frame; one retry follows with
        // software encoding and reduced capture, and the flags remain set for later launches.
        if (recordProcess == null || !recordProcess.isAlive()) {
            boolean opened = launch() && awaitFirstFrame();
            // 首次启动未出画面时，改用软件编码及较轻的采集模式重试一次
            if (!opened && !reducedCapture) {
                stopProcess();
                softwareFallback = true;
                reducedCapture = true;
                logger.warn("本次启动未收到画面，改用软件编码及较轻的采集模式重试: cameras={}",
                        String.join(", ", config.inputs()));
                opened = launch() && awaitFirstFrame();
            }
            // On failure the segment is completed at once to drop its hold on the capture, and the
            // process is stopped so the watcher starts fresh.
            if (!opened) {
                sessionActive = false;
                complete(segment);
                segment = null;
                stopProcess();
                cameraConnected = false;
                logger.warn("录制作业启动失败，未收到画面: cameras={}", String.join(", ", config.inputs()));
                return response("400", I18n.text("status.noLocalFrames"));
            }
        } else if (capture != null && !capture.clockReady && !awaitFirstFrame()) {
            sessionActive = false;
            complete(segment);
            segment = null;
            logger.warn("录制作业启动失败，常驻采集未出画面: cameras={}", String.join(", ", config.inputs()));
            return response("400", I18n.text("status.noLocalFrames"));
        }
        // Opens the streaming session file now that the capture is known to produce frames.
        openSession(segment);
        logger.info("开始录制作业, cameras={}, prerollSeconds={}",
                String.join(", ", config.inputs()), TimeUnit.NANOSECONDS.toSeconds(prerollNanos));
        return response("200", I18n.text("record.started"));
    }

    public synchronized String stopRecord(String trackingNo, String requestWatermark) {
        return stopRecord(trackingNo, requestWatermark, null);
    }

    public synchronized boolean sessionActive() {
        return sessionActive;
    }

    /**
     * A blank tracking number becomes EMPTY_TRACKING_NO, and a blank watermark falls back to the
     * tracking number.
     */
    public synchronized String stopRecord(String trackingNo, String requestWatermark, Integer orderType) {
        if (!sessionActive || segment == null || segment.closed()) {
            return response("400", I18n.text("record.none"));
        }
        String no = trackingNo == null || trackingNo.trim().isEmpty() ? EMPTY_TRACKING_NO : trackingNo.trim();
        String mark = requestWatermark == null || requestWatermark.trim().isEmpty() ? no : requestWatermark.trim();
        long boundary = System.nanoTime();
        VideoSegment closing = segment;
        // The clip end is clamped to maxRecordSeconds after the segment start; with a 300-second
        // maximum and a stop 420 seconds in, the end lands at start plus 300.
        long maxNanos = TimeUnit.SECONDS.toNanos(closing.config().maxRecordSeconds());
        long clipEnd = maxNanos > 0 && boundary - closing.startedNanos() > maxNanos
                ? closing.startedNanos() + maxNanos : boundary;
        // A segment shorter than minRecordSeconds is stretched backward by passing clipEnd minus
        // the minimum to extendStart; with a 3-second minimum and a 1-second segment, that point
        // lies 2 seconds before the original start.
        long minNanos = TimeUnit.SECONDS.toNanos(closing.config().minRecordSeconds());
        if (minNanos > 0 && clipEnd - closing.startedNanos() < minNanos) {
            closing.extendStart(clipEnd - minNanos);
        }
        closing.close(clipEnd, no, mark, orderType);
        watermark = mark;
        lastTrackingNo = no;
        // Submission happens before the next segment opens; its result only decides the response
        // code.
        boolean accepted = submit(closing);
        // In auto-record mode the next segment starts at the same boundary, so consecutive orders
        // are contiguous, and in stream mode its session file starts minRecordSeconds earlier,
        // matching the head that stopRecord may later add.
        if (config.autoRecord()) {
            segment = newSegment(boundary);
            segment.wave(closing.wave());
            if (streamMode() && capture != null) {
                long headNanos = TimeUnit.SECONDS.toNanos(segment.config().minRecordSeconds());
                attachSession(segment, capture,
                        (long) (capture.mediaTime(boundary - headNanos) * 1000.0));
            }
        } else {
            // Otherwise the session ends and the capture either goes back to standby or stops.
            segment = null;
            sessionActive = false;
            closeSession();
            enterStandby();
        }
        // A failed submission is reported only after the next segment has already been set up, so
        // recording carries on.
        if (!accepted) {
            return response("400", I18n.text("error.operation"));
        }
        logger.info("结束运单录制, trackingNo={}, mediaSeconds={}", no,
                String.format("%.2f", (closing.endedNanos() - closing.startedNanos()) / 1_000_000_000.0));
        return response("200", I18n.text("record.accepted"));
    }

    /**
     * Archiving runs even when finishing failed; either failure turns the response into 400.
     */
    public synchronized String stopEnd(String wave) {
        boolean accepted = finishSession();
        if (!archiveWaveFiles(wave)) {
            accepted = false;
        }
        logger.info("录制作业已结束, wave={}", wave);
        return response(accepted ? "200" : "400", I18n.text(accepted ? "record.ended" : "error.operation"));
    }

    /**
     * Fields read before the lock are volatile or concurrent; the clip counts are taken under the
     * lock because clipJobs is a plain LinkedHashMap changed from the clip thread.
     */
    public String statusJson() {
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("cameraConnected", cameraConnected);
        status.put("state", sessionActive ? "AlwaysRecording" : "Idle");
        status.put("watermark", watermark);
        LocalDateTime started = lastApiStart;
        status.put("lastApiStart", started == null ? "0001-01-01T00:00:00" : started.format(API_TIME));
        status.put("outputFile", outputFile);
        List<Map<String, Object>> cameras = new ArrayList<Map<String, Object>>();
        cameraStates.forEach((name, connected) -> {
            Map<String, Object> camera = new LinkedHashMap<String, Object>();
            camera.put("name", name);
            camera.put("connected", connected);
            cameras.add(camera);
        });
        status.put("cameras", cameras);
        status.putAll(uploadQueue.stats());
        synchronized (this) {
            status.put("pendingClips", clipJobs.values().stream()
                    .filter(job -> !job.processing && !job.failed).count());
            status.put("processingClips", clipJobs.values().stream().filter(job -> job.processing).count());
            status.put("failedClips", clipJobs.values().stream().filter(job -> job.failed).count());
            // With no jobs the oldest time defaults to now, so oldestClipSeconds reports 0.
            long oldest = clipJobs.values().stream().mapToLong(job -> job.queuedAt).min()
                    .orElse(System.currentTimeMillis());
            status.put("oldestClipSeconds", Math.max(0, (System.currentTimeMillis() - oldest) / 1000));
        }

        return JSONUtil.objectToJson(status);
    }

    /**
     * A capture change while recording is refused. draft.storeChecked runs before apply, so if it
     * throws the running config stays unchanged.
     */
    public synchronized void saveConfig(VideoConfig draft) throws IOException {
        boolean captureChanged = !config.sameCapture(draft);
        // 录制中不允许修改采集相关配置
        if (sessionActive && captureChanged) {
            throw new IOException(new I18nException("error.activeSave"));
        }
        draft.storeChecked();
        // The old process stops before the new settings apply; the watcher relaunches with them.
        if (captureChanged) {
            stopProcess();
        }
        config.apply(draft);
        standbyWanted = prerollEnabled();
        // With standby wanted the watcher may relaunch at once; without it an idle capture is
        // stopped, while an active session keeps its process.
        if (standbyWanted) {
            nextLaunchNanos = 0;
        } else if (!sessionActive) {
            stopProcess();
        }
        // New capture settings drop the fallback flags, reset the probe and relaunch throttles and
        // forget states of previously selected inputs.
        if (captureChanged) {
            softwareFallback = false;
            reducedCapture = false;
            nextProbeNanos = 0;
            nextCameraStateNanos = 0;
            nextLaunchNanos = 0;
            cameraStates.clear();
        }
    }

    /**
     * Returns true when the preview can share the current capture, either during a session or when
     * a live standby process uses the same capture settings; otherwise it reserves the camera,
     * stops the capture and returns false so the caller opens its own.
     */
    public synchronized boolean reservePreview(VideoConfig draft) {
        if (sessionActive) {
            return true;
        }
        if (standbyWanted && recordProcess != null && recordProcess.isAlive()
                && config.sameCapture(draft)) {
            return true;
        }
        previewReserved = true;
        stopProcess();
        return false;
    }

    /**
     * Clears the listener and reservation and lets the watcher relaunch the capture straight away.
     */
    public synchronized void releasePreview() {
        frameListener(null);
        previewReserved = false;
        idlePreviewStopper = null;
        nextLaunchNanos = 0;
    }

    public synchronized void idlePreviewStopper(Runnable stopper) {
        idlePreviewStopper = stopper;
    }

    /**
     * Clearing sessionCapped here gives each new segment its own maximum-length check; the capture
     * attached may be null, and launch attaches the next one.
     */
    private VideoSegment newSegment(long boundary) {
        sessionCapped = false;
        VideoSegment result = new VideoSegment(config, boundary);
        result.attach(capture);
        return result;
    }

    /**
     * Moves each clip of this session into the wave directory under its start date. Locking the
     * job excludes publishClip for that job, so a clip is either moved after publishing or
     * published straight to the new place. A blank wave leaves everything where it is.
     */
    private boolean archiveWaveFiles(String wave) {
        if (wave == null || wave.trim().isEmpty()) {
            return true;
        }
        boolean archived = true;
        // 按任务逐个归档本场录像，并与成片发布互斥
        for (VideoClipJob job : sessionJobs) {
            synchronized (job) {
                File file = job.target;
                boolean published = job.isPublished();
                // A published clip whose file is gone has nothing to move.
                if (published && !file.isFile()) {
                    continue;
                }
                String previousWave = job.segment.wave();
                boolean relocated = false;
                try {
                    File destDir = clipDirectory(job.segment.config(), wave.trim(),
                            job.segment.startedAt().toLocalDate().toString());
                    File dest = new File(destDir, file.getName());
                    if (dest.equals(file)) {
                        continue;
                    }
                    // The target is protected in the upload queue before the job is relocated;
                    // relocate records the new target and wave on the job, so an unpublished clip
                    // is later published straight to dest.
                    uploadQueue.protect(file);
                    job.relocate(dest, wave.trim());
                    relocated = true;
                    // Holding the queue's monitor across the move and rekey means code
                    // synchronizing on the queue never sees the file moved but not yet rekeyed. An
                    // unpublished job has no file yet, so only the key changes.
                    synchronized (uploadQueue) {
                        if (file.isFile()) {
                            Files.createDirectories(destDir.toPath());
                            Files.move(file.toPath(), dest.toPath());
                        }
                        uploadQueue.rekey(file.getAbsolutePath(), dest);
                        // A published clip was released before archiving and is released again
                        // under its new path; an unpublished one stays protected until publishClip
                        // releases it.
                        if (published) {
                            uploadQueue.release(dest);
                        }
                    }
                    // Keeps the status outputFile pointing at the moved clip.
                    if (file.getAbsolutePath().equals(outputFile)) {
                        outputFile = dest.getAbsolutePath();
                    }
                    logger.info("录像任务归入波次目录: {}", dest.getAbsolutePath());
                } catch (Exception e) {
                    archived = false;
                    // The job's recorded target and wave are restored on failure, with any restore
                    // error attached to the original one.
                    if (relocated) {
                        try {
                            job.relocate(file, previousWave);
                        } catch (IOException restoreFailure) {
                            e.addSuppressed(restoreFailure);
                        }
                    }
                    if (published) {
                        uploadQueue.release(file);
                    }
                    logger.warn("归档波次目录失败，保留原录像及任务: {}", file.getAbsolutePath(), e);
                }
            }
        }
        return archived;
    }

    /**
     * Closes the open segment with the sentinel tracking number and returns the capture to standby
     * or stops it. Untracked segments longer than maxRecordSeconds, or 600 seconds when that is 0,
     * are released without composing; otherwise the result of submit is returned.
     */
    private boolean finishSession() {
        long boundary = System.nanoTime();
        VideoSegment closing = segment;
        segment = null;
        sessionActive = false;
        if (closing != null && !closing.closed()) {
            closing.close(boundary, EMPTY_TRACKING_NO, EMPTY_TRACKING_NO, null);
        }
        closeSession();
        enterStandby();
        if (closing != null && closing.closed()) {
            int maxSeconds = closing.config().maxRecordSeconds();
            long limitNanos = TimeUnit.SECONDS.toNanos(maxSeconds > 0 ? maxSeconds : 600);
            if (EMPTY_TRACKING_NO.equals(closing.trackingNo()) && closing.endedNanos() - closing.startedNanos() > limitNanos) {
                logger.info("空片段超过上限，直接释放源片: seconds={}",
                        String.format("%.2f", (closing.endedNanos() - closing.startedNanos()) / 1_000_000_000.0));
                complete(closing);
                return true;
            }
            return submit(closing);
        }
        return true;
    }

    /**
     * With preroll on and the service running the process stays up and pruning may run at once;
     * otherwise the capture is stopped.
     */
    private void enterStandby() {
        standbyWanted = prerollEnabled();
        if (standbyWanted && running.get()) {
            nextStandbyPruneNanos = 0;
            return;
        }
        stopProcess();
    }

    private boolean prerollEnabled() {
        return config.prerollSeconds() > 0 && !config.inputs().isEmpty();
    }

    // 会话流式写入只支持单路采集；多路仍沿用切片+后台合成
    private boolean streamMode() {
        if (config.inputs().size() > 1) {
            if (!multiCameraFallbackLogged) {
                logger.info("多摄像头沿用 2 秒切片采集模式");
                multiCameraFallbackLogged = true;
            }
            return false;
        }
        return "stream".equalsIgnoreCase(config.captureMode());
    }

    /**
     * The session file starts minRecordSeconds before the segment start, in milliseconds of
     * capture media time, so stopRecord can stretch a short segment backward without running past
     * the file's start.
     */
    private void openSession(VideoSegment target) {
        if (!streamMode() || target == null || activeRunner == null || capture == null) {
            return;
        }
        long headNanos = TimeUnit.SECONDS.toNanos(target.config().minRecordSeconds());
        attachSession(target, capture,
                (long) (capture.mediaTime(target.startedNanos() - headNanos) * 1000.0));
    }

    /**
     * Adds at most one session file per capture directory to a segment and none once the segment
     * is capped. If creation fails the segment simply lacks a file for that capture, and
     * closeStreamSegment skips that source.
     */
    private void attachSession(VideoSegment target, VideoSegment.Capture source, long startMillis) {
        if (!streamMode() || target == null || source == null || activeRunner == null
                || sessionCapped) {
            return;
        }
        for (VideoSegment.SessionPart part : target.sessions()) {
            if (part.directory.equals(source.directory)) {
                return;
            }
        }
        // A random name keeps session files of different segments apart within one shared capture
        // directory.
        File file = new File(source.directory,
                "session-" + UUID.randomUUID().toString().replace("-", "") + ".mkv");
        try {
            long first = activeRunner.attachSession(file, startMillis);
            target.addSession(source.directory, file.getName(), first);
        } catch (Exception e) {
            logger.error("会话文件创建失败，本段画面将不可用, trackingNo={}", target.trackingNo(), e);
        }
    }

    private void closeSession() {
        if (activeRunner != null) {
            activeRunner.detachSession();
        }
    }

    // 采集会话起始时刻的 epoch 毫秒（优先读取 clock.txt，回退以单调时钟换算）
    private long captureEpochMillis(VideoSegment.Capture source) {
        // Any read or parse failure falls through to the monotonic estimate.
        try {
            File clock = new File(source.directory, "clock.txt");
            if (clock.isFile()) {
                return Long.parseLong(new String(Files.readAllBytes(clock.toPath()),
                        StandardCharsets.US_ASCII).trim());
            }
        } catch (Exception ignored) {
        }
        // For a capture that started 90 seconds ago by nanoTime, this gives the current epoch time
        // minus 90000 ms.
        return System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(
                System.nanoTime() - source.startedNanos);
    }

    /**
     * Starts a capture process from a snapshot of the config, so later config changes cannot alter
     * a running capture. Each launch writes to a fresh UUID directory under .video-slices and
     * records FFmpeg slices named slice_%08d.mkv, or a session stream in stream mode.
     */
    private boolean launch() {
        VideoConfig captureConfig = config.snapshot();
        captureConfig.reducedCapture(reducedCapture);
        if (softwareFallback) {
            captureConfig.hardwareEncode(false);
        }
        List<String> inputs = captureConfig.inputs();
        if (inputs.isEmpty()) {
            if (!missingInputLogged) {
                logger.warn("未选择摄像头，请在视频设置中刷新并选择设备");
                missingInputLogged = true;
            }
            cameraConnected = false;
            return false;
        }
        // Input and program checks reset their log-once flags when they pass, so the next
        // occurrence is logged again.
        missingInputLogged = false;
        if (!new File(captureConfig.ffmpegPath()).isFile()) {
            if (!missingProgramLogged) {
                logger.error("视频程序不存在，请检查 FFmpeg 路径: {}", captureConfig.ffmpegPath());
                missingProgramLogged = true;
            }
            cameraConnected = false;
            return false;
        }
        missingProgramLogged = false;
        File directory = new File(captureConfig.storagePath(), ".video-slices/" + UUID.randomUUID());
        try {
            Files.createDirectories(directory.toPath());
            VideoSegment.Capture source = new VideoSegment.Capture(directory, captureConfig, System.nanoTime());
            FfmpegRunner runner = newRunner(captureConfig);
            Process process = runner.startRecord(inputs, new File(directory, "slice_%08d.mkv"), streamMode());
            if (process == null) {
                return false;
            }
            // A start time observed by the runner replaces the time taken when the Capture was
            // built.
            if (runner.captureStartedNanos() != 0) {
                source.startedNanos = runner.captureStartedNanos();
            }
            capture = source;
            captures.add(source);
            recordProcess = process;
            activeRunner = runner;
            // Stays false until updateProgress sees media time advance.
            cameraConnected = false;
            lastProgressNanos = System.nanoTime();
            lastProgressValue = -1;
            // An open segment takes on the new capture as an extra source; after a reconnect each
            // source becomes its own part and the parts are concatenated.
            if (segment != null) {
                segment.attach(source);
            }
            nextPreviewNanos = 0;
            ensurePreview();
            logger.info("开始采集摄像头, 路数={}, cameras={}", inputs.size(), String.join(", ", inputs));
            return true;
        } catch (Exception e) {
            cameraConnected = false;
            logger.error("启动录像采集失败, cameras={}", String.join(", ", inputs), e);
            return false;
        }
    }

    /**
     * Progress is read once more after the process stops, so the final media time counts, before
     * the runner is closed and the fields are cleared. The capture is marked closed with its end
     * time, which lets composers stop waiting on it and clamps clip ends to it; prune then deletes
     * it if no segment uses it.
     */
    private void stopProcess() {
        Process process = recordProcess;
        VideoSegment.Capture source = capture;
        FfmpegRunner.stop(process);
        updateProgress();
        if (activeRunner != null) {
            activeRunner.close();
        }
        recordProcess = null;
        activeRunner = null;
        capture = null;
        if (source != null) {
            source.endedNanos = System.nanoTime();
            source.closed = true;
            prune(source);
        }
    }

    /**
     * Polls progress every 20 ms until the capture clock is ready, the process dies, or
     * previewOpenTimeoutSeconds pass. An interrupt returns false with the interrupt flag restored.
     */
    private boolean awaitFirstFrame() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.previewOpenTimeoutSeconds());
        while (recordProcess != null && recordProcess.isAlive() && capture != null && !capture.clockReady && System.nanoTime() < deadline) {
            updateProgress();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return recordProcess != null && recordProcess.isAlive() && capture != null && capture.clockReady;
    }

    /**
     * Reads progress.txt, keeping the last out_time_us value, and treats only a positive increase
     * as new progress. While the runner still waits for its capture clock nothing is read. Read or
     * parse errors are swallowed and the next poll tries again.
     */
    private void updateProgress() {
        VideoSegment.Capture source = capture;
        if (source == null) {
            return;
        }
        if (activeRunner != null && activeRunner.captureClockPending()) {
            return;
        }
        try {
            List<String> lines = FfmpegRunner.readProgress(new File(source.directory, "progress.txt"));
            long mediaMicros = -1;
            for (String line : lines) {
                if (line.startsWith("out_time_us=")) {
                    // Twelve is the length of the out_time_us= prefix.
                    mediaMicros = Long.parseLong(line.substring(12));
                }
            }
            if (mediaMicros > lastProgressValue && mediaMicros > 0) {
                long now = System.nanoTime();
                boolean firstClock = !source.clockReady;
                long observedStart = activeRunner == null ? 0 : activeRunner.captureStartedNanos();
                // The clock comes from the runner's observed start if it has one, otherwise from
                // Capture.observeClock fed with media time.
                if (observedStart != 0) {
                    if (firstClock) {
                        source.startedNanos = observedStart;
                    }
                    source.clockReady = true;
                } else {
                    source.observeClock(mediaMicros);
                }
                // clock.txt written here is what captureEpochMillis later reads; it is written
                // only when the runner gave no observed start.
                if (firstClock && observedStart == 0) {
                    // 记录采集起点的 epoch 毫秒与单调时钟值
                    long epochMillis = System.currentTimeMillis()
                            - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - source.startedNanos);
                    Files.write(new File(source.directory, "clock.txt").toPath(),
                            Long.toString(epochMillis).getBytes(StandardCharsets.US_ASCII));
                    Files.write(new File(source.directory, "clock-nanos.txt").toPath(),
                            Long.toString(source.startedNanos).getBytes(StandardCharsets.US_ASCII));
                }
                if (firstClock && sessionActive && segment != null) {
                    // 首帧到达时为进行中的分段补开会话文件
                    attachSession(segment, source,
                            Math.max(0, (long) (source.mediaTime(segment.startedNanos()) * 1000.0)));
                }
                if (captureLinkDown) {
                    captureLinkDown = false;
                    String cameras = String.join(", ", config.inputs());
                    VideoService.uiLog("video.camera.online", cameras);
                    logger.info("采集已恢复: cameras={}, silentMs={}", cameras,
                            TimeUnit.NANOSECONDS.toMillis(now - lastProgressNanos));
                }
                lastProgressValue = mediaMicros;
                lastProgressNanos = now;
                cameraConnected = true;
                // Metrics are logged at most every 10 seconds.
                if (now >= nextMetricsNanos) {
                    nextMetricsNanos = now + TimeUnit.SECONDS.toNanos(10);
                    logger.debug("采集输出进度, mediaMicros={}, metrics={}（输出指标不等于摄像头实测帧率）",
                            mediaMicros,
                            lines.stream()
                                    .filter(line -> line.matches("(?:frame|fps|dup_frames|drop_frames|speed)=.*")
                                    ).collect(Collectors.joining(",")));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Without inputs or the FFmpeg program, false. When enumeration knows none of the selected
     * inputs the last cameraConnected value is used; otherwise every selected input must be
     * online.
     */
    protected boolean cameraAvailable(VideoConfig cfg) {
        if (cfg.inputs().isEmpty() || !new File(cfg.ffmpegPath()).isFile()) {
            return false;
        }
        refreshCameraStates();
        if (cfg.inputs().stream().noneMatch(cameraStates::containsKey)) {
            return cameraConnected;
        }
        return cfg.inputs().stream().allMatch(input -> Boolean.TRUE.equals(cameraStates.get(input)));
    }

    /**
     * Enumeration runs only while no capture process is alive and at most every 10 seconds. It
     * runs outside the lock, and its result is dropped if capture settings changed meanwhile.
     */
    private void refreshCameraStates() {
        if (recordProcess != null && recordProcess.isAlive()) {
            return;
        }
        if (System.nanoTime() < nextCameraStateNanos) {
            return;
        }
        nextCameraStateNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        VideoConfig cfg = config.snapshot();
        if (cfg.inputs().isEmpty() || !new File(cfg.ffmpegPath()).isFile()) {
            cameraStates.clear();
            return;
        }
        List<String> localDevices = LocalCameraFinder.list(cfg.ffmpegPath());
        synchronized (this) {
            if (!config.sameCapture(cfg)) {
                return;
            }
            // 枚举结果为空时保留上一次状态
            if (localDevices.isEmpty()) {
                logger.debug("本机摄像头枚举结果为空，保留上次在线状态");
                return;
            }
            // 只保留当前所选设备的状态条目
            cameraStates.keySet().retainAll(cfg.inputs());
            for (String input : cfg.inputs()) {
                boolean online = localDevices.contains(input);
                Boolean previous = cameraStates.put(input, online);
                // Only transitions are logged and pushed to the UI; the first reading for an input
                // is stored silently.
                if (previous != null && previous != online) {
                    logger.info("摄像头在线状态变化: {}, online={}", input, online);
                    VideoService.uiLog(online ? "video.camera.online" : "video.camera.offline", input);
                }
            }
        }
    }

    /**
     * At most once a minute, deletes capture directories under .video-slices whose modification
     * time is older than cacheMinutes; with 30 minutes, anything last changed more than 30 minutes
     * ago. Symbolic links, the active capture and any listed capture that is open or in use are
     * skipped.
     */
    private synchronized void cleanIdleCaptureDirs() {
        if (!jobsReadable || System.nanoTime() < nextCacheCleanNanos) {
            return;
        }
        nextCacheCleanNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        File root = new File(config.storagePath(), ".video-slices");
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        VideoSegment.Capture active = capture;
        long deadline = System.currentTimeMillis() - config.cacheMinutes() * 60_000L;
        for (File child : children) {
            if (!child.isDirectory() || Files.isSymbolicLink(child.toPath())
                    || (active != null && child.equals(active.directory))
                    || captures.stream().anyMatch(source -> child.equals(source.directory)
                            && (!source.closed || !source.users.isEmpty()))
                    || child.lastModified() >= deadline) {
                continue;
            }
            try {
                deleteWorkFiles(child);
                captures.removeIf(source -> child.equals(source.directory)
                        && source.closed && source.users.isEmpty());
                logger.info("清理超时切片目录: {}", child.getName());
            } catch (Exception e) {
                logger.warn("清理切片目录失败: {}", child.getName());
            }
        }
    }

    /**
     * Runs every 200 ms until shutdown. Under the lock it reads progress, detects stalls,
     * relaunches, schedules probes, caps long sessions, prunes standby slices and keeps the
     * preview going; all of it is skipped while a preview holds the camera. Probing, enumeration
     * and cleanup follow outside that block.
     */
    private void watch() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            VideoConfig probe = null;
            synchronized (this) {
                if (!previewReserved) {
                    updateProgress();
                    // 首帧尚未到达前改用预览打开超时判定断流
                    int stallSeconds = capture != null && !capture.clockReady
                            ? config.previewOpenTimeoutSeconds() : config.cameraStallSeconds();
                    // A dead process, or no progress for stallSeconds, counts as a stall: the
                    // outage is logged once, the process is stopped and a relaunch is scheduled at
                    // least 1 second later.
                    if (recordProcess != null && (!recordProcess.isAlive()
                            || System.nanoTime() - lastProgressNanos > TimeUnit.SECONDS.toNanos(stallSeconds))) {
                        long silentMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastProgressNanos);
                        boolean alive = recordProcess.isAlive();
                        if (!captureLinkDown) {
                            captureLinkDown = true;
                            String cameras = String.join(", ", config.inputs());
                            VideoService.uiLog("video.camera.reconnecting", cameras);
                            logger.warn("采集断流，等待重连: cameras={}, lastFrameMsAgo={}, processAlive={}, retryMs={}",
                                    cameras, silentMs, alive, Math.max(1000, config.ffmpegRestartMillis()));
                        }
                        // Switches to software encoding only when hardware encoding was
                        // configured, and always narrows the capture.
                        softwareFallback = config.hardwareEncode();
                        reducedCapture = true;
                        stopProcess();
                        nextLaunchNanos = System.nanoTime()
                                + TimeUnit.MILLISECONDS.toNanos(Math.max(1000, config.ffmpegRestartMillis()));
                    }
                    // Relaunch waits at least 1 s while recording and at least 5 s in standby
                    // between attempts.
                    // A shutdown that took the lock after the loop's running check launches nothing.
                    if (recordProcess == null && (sessionActive || standbyWanted) && running.get()
                            && System.nanoTime() >= nextLaunchNanos) {
                        launch();
                        long delay = sessionActive
                                ? Math.max(1000, config.ffmpegRestartMillis())
                                : Math.max(5000, config.ffmpegRestartMillis());
                        nextLaunchNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delay);
                    }
                    // An idle service with no process probes the camera at most every 10 seconds.
                    if (recordProcess == null && !sessionActive && System.nanoTime() >= nextProbeNanos) {
                        probe = config.snapshot();
                        nextProbeNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                    }
                    rotateIfTooLong();
                    pruneStandby();
                    ensurePreview();
                }
            }
            // The probe runs outside the lock and is applied only if the service is still idle,
            // unreserved and on the same capture settings.
            if (probe != null) {
                boolean available = cameraAvailable(probe);
                synchronized (this) {
                    if (recordProcess == null && !sessionActive && !previewReserved
                            && config.sameCapture(probe)) {
                        cameraConnected = available;
                    }
                }
            }
            refreshCameraStates();
            cleanIdleCaptureDirs();
            try {
                // An interrupt leaves the flag set, and the loop condition then ends the thread.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * While idle in standby and no segment uses the capture, runs at most once a second. The
     * directory is rotated after 30 minutes; otherwise slices ending before prerollSeconds plus
     * two slice lengths ago are deleted, for example the last 9 seconds of media are kept with 5
     * seconds of preroll and 2-second slices.
     */
    private void pruneStandby() {
        if (sessionActive || !standbyWanted) {
            return;
        }
        VideoSegment.Capture source = capture;
        if (source == null || source.closed || !source.users.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextStandbyPruneNanos) {
            return;
        }
        nextStandbyPruneNanos = now + TimeUnit.SECONDS.toNanos(1);
        try {
            if (recordProcess != null && now - source.startedNanos > TimeUnit.MINUTES.toNanos(30)) {
                logger.info("常驻采集目录轮换");
                // Stopping here makes the watcher relaunch into a new directory on its next pass.
                stopProcess();
                nextLaunchNanos = 0;
                return;
            }
            double keepFrom = source.mediaTime(now - TimeUnit.SECONDS.toNanos(config.prerollSeconds() + 2L * config.sliceSeconds()));
            for (Slice slice : readSlices(source)) {
                if (slice.end <= keepFrom && slice.file.exists() && !slice.file.delete()) {
                    logger.debug("常驻切片暂未释放: {}", slice.file.getName());
                }
            }
            FfmpegRunner.pruneAudio(source.directory, keepFrom);
        } catch (Exception e) {
            logger.warn("清理常驻切片失败: {}", source.directory.getName(), e);
        }
    }

    /**
     * Ends the whole session after MAX_SESSION_NANOS. Separately, the first time the current
     * segment reaches maxRecordSeconds it is marked capped: in stream mode its session file is
     * detached so writing stops, otherwise the clip is trimmed by the end clamp in stopRecord.
     */
    private void rotateIfTooLong() {
        if (!sessionActive || segment == null) {
            return;
        }
        long now = System.nanoTime();
        if (now - apiStartedNanos > MAX_SESSION_NANOS) {
            finishSession();
            logger.warn("录制作业超过 {} 小时，已强制收口", TimeUnit.NANOSECONDS.toHours(MAX_SESSION_NANOS));
            return;
        }
        int maxSeconds = segment.config().maxRecordSeconds();
        if (maxSeconds > 0 && !sessionCapped && now - segment.startedNanos() >= TimeUnit.SECONDS.toNanos(maxSeconds)) {
            sessionCapped = true;
            if (streamMode() && capture != null) {
                closeSession();
                logger.info("单量录像达到最长时长，已停止写入本单会话文件: maxSeconds={}", maxSeconds);
            } else {
                logger.info("单量录像达到最长时长，成片将按上限截断: maxSeconds={}", maxSeconds);
            }
        }
    }

    /**
     * Segments shorter than minSegmentSeconds are discarded and count as success. So are untracked
     * segments shorter than one preview frame interval, which at 25 fps is 40 ms by integer
     * division.
     */
    private boolean submit(VideoSegment closing) {
        double segmentSeconds = (closing.endedNanos() - closing.startedNanos()) / 1_000_000_000.0;
        if (segmentSeconds < closing.config().minSegmentSeconds()) {
            logger.warn("片段过短（{} 秒），已丢弃: trackingNo={}", String.format("%.2f", segmentSeconds),
                    closing.trackingNo());
            complete(closing);
            return true;
        }
        if (EMPTY_TRACKING_NO.equals(closing.trackingNo())
                && closing.endedNanos() - closing.startedNanos()
                < TimeUnit.SECONDS.toNanos(1) / closing.config().previewFps()) {
            complete(closing);
            return true;
        }
        try {
            VideoClipJob job = prepareJob(closing);
            enqueueClip(job);
            return true;
        } catch (Exception e) {
            VideoClipJob job = clipJobs.get(closing);
            if (job != null) {
                job.failed = true;
            }
            logger.error("录像任务未能提交，保留源片，请检查目录权限和磁盘空间, trackingNo={}",
                    closing.trackingNo(), e);
            return false;
        }
    }

    /**
     * Runs on the clip thread. complete is called under the service lock because it changes
     * clipJobs and captures. A failed job stays listed, with its sources and manifest kept.
     */
    private void enqueueClip(VideoClipJob job) {
        clipExecutor.execute(() -> {
            VideoSegment closing = job.segment;
            job.processing = true;
            logger.debug("开始处理录像, trackingNo={}, queuedSeconds={}", closing.trackingNo(),
                    Math.max(0, (System.currentTimeMillis() - job.queuedAt) / 1000));
            try {
                closeSegment(closing);
                synchronized (this) {
                    complete(closing);
                }
            } catch (Exception e) {
                job.failed = true;
                logger.error("录像收口失败，保留源片及任务清单, trackingNo={}", closing.trackingNo(), e);
            } finally {
                job.processing = false;
            }
        });
    }

    /**
     * Rebuilds one clip. prepareJob returns the existing job or re-creates its manifest. If the
     * clip was already published or its target exists, only publishing and cleanup are redone, so
     * a recovered job does not compose twice. Segments with session files take the streaming path;
     * otherwise each source is trimmed from its slices into a part and the parts are joined.
     */
    private void closeSegment(VideoSegment closing) throws Exception {
        VideoConfig cfg = closing.config();
        VideoClipJob job = prepareJob(closing);
        File work = job.directory;
        if (job.isPublished() || job.target.isFile()) {
            publishClip(job, null);
            return;
        }
        if (!closing.sessions().isEmpty()) {
            closeStreamSegment(closing, job, work);
            return;
        }
        List<VideoSegment.Capture> sources = closing.sources();
        FfmpegRunner runner = newRunner(cfg);
        List<String> parts = new ArrayList<String>();
        for (VideoSegment.Capture source : sources) {
            // 等待采集时钟就绪，超时即放弃本次收口
            long clockDeadline = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(Math.max(5, cfg.composeTimeoutSeconds()));
            // Waits for the source clock, since mediaTime needs it; a closed source is not waited
            // on.
            while (!source.clockReady && !source.closed) {
                if (System.nanoTime() >= clockDeadline) {
                    throw new IOException("采集尚未收到首帧");
                }
                Thread.sleep(50);
            }
            // Segment bounds are mapped from monotonic nanos into this source's media seconds,
            // with the end clamped to the source's own end when it is closed.
            double start = source.mediaTime(closing.startedNanos());
            double end = source.mediaTime(Math.min(closing.endedNanos(),
                    source.closed ? source.endedNanos : closing.endedNanos()));
            if (end <= start) {
                continue;
            }
            // Waits until the slices cover the end point, then backs the selection start up to a
            // usable key frame for multi-camera captures.
            List<Slice> slices = awaitSlices(source, end, cfg.composeTimeoutSeconds());
            double decodeStart = prerollStart(source, start);
            // 只保留落在运单时间窗内的切片
            List<String> selected = new ArrayList<>();
            double first = -1;
            double availableEnd = 0;
            double tolerance = Math.max(0.05, 1.0 / cfg.previewFps());
            for (Slice slice : slices) {
                if (slice.end <= decodeStart || slice.start >= end || !slice.file.isFile()) {
                    continue;
                }
                if (source.recovered && slice.start > Math.max(start, availableEnd) + tolerance) {
                    throw new IOException("恢复源片缺少运单时间窗内的切片，保留清单及源片: "
                            + source.directory);
                }
                if (first < 0) {
                    first = slice.start;
                }
                selected.add(slice.file.getAbsolutePath());
                availableEnd = slice.end;
            }
            // An empty selection is skipped only for a closed source that never wrote slices and,
            // if recovered, never got a clock; otherwise the job fails and keeps its sources.
            if (selected.isEmpty()) {
                if (source.closed && slices.isEmpty()
                        && (!source.recovered || !source.clockReady)) {
                    logger.warn("跳过未收到画面的失败采集连接, trackingNo={}, source={}",
                            closing.trackingNo(), source.directory.getName());
                    continue;
                }
                throw new IOException("运单时间窗内没有完整切片: " + source.directory);
            }
            if (source.recovered && availableEnd + tolerance < end) {
                throw new IOException("恢复源片尚未覆盖运单停止点，保留清单及未封口源片: "
                        + source.directory);
            }
            File list = new File(work, "source-" + parts.size() + ".txt");
            File part = new File(work, "part-" + parts.size() + ".mp4");
            writeConcatList(list, selected);
            // Offsets are relative to the first selected slice. With the first slice at 10.0 s,
            // the segment from 11.5 s to 20.0 s and slices available to 22.0 s, the trim skips 1.5
            // s and keeps 8.5 s.
            double from = Math.max(start, first);
            boolean multiCameraClip = cfg.inputs().size() > 1;
            if (!runner.finishClip(selected, list, part, closing.watermark(), from - first,
                    Math.min(end, availableEnd) - from, multiCameraClip, first, source.closed)) {
                throw new IOException("裁剪或水印处理失败");
            }
            parts.add(part.getAbsolutePath());
        }
        if (parts.isEmpty()) {
            throw new IOException("没有可用录像源");
        }
        File ready = new File(work, "ready.mp4");
        Files.deleteIfExists(ready.toPath());
        // A single part is moved into place; several parts, such as those from a reconnect, are
        // concatenated.
        if (parts.size() == 1) {
            Files.move(new File(parts.get(0)).toPath(), ready.toPath());
        } else {
            File list = new File(work, "parts.txt");
            writeConcatList(list, parts);
            if (!runner.concat(parts, list, ready)) {
                throw new IOException("重连片段合并失败");
            }
        }
        publishClip(job, ready);
    }

    /**
     * One session file per source, trimmed from its first recorded media time. Sources without a
     * session file in this segment are skipped, and a missing file is tolerated only for a closed
     * source that never got a clock.
     */
    private void closeStreamSegment(VideoSegment closing, VideoClipJob job, File work) throws Exception {
        List<VideoSegment.SessionPart> sessions = closing.sessions();
        if (sessions.isEmpty()) {
            throw new IOException("会话缺少采集文件");
        }
        FfmpegRunner runner = newRunner(closing.config());
        List<String> parts = new ArrayList<String>();
        for (VideoSegment.Capture source : closing.sources()) {
            VideoSegment.SessionPart session = null;
            for (VideoSegment.SessionPart part : sessions) {
                if (part.directory.equals(source.directory)) {
                    session = part;
                    break;
                }
            }
            if (session == null) {
                continue;
            }
            File file = new File(session.directory, session.fileName);
            if (!file.isFile()) {
                if (source.closed && !source.clockReady) {
                    logger.warn("跳过未收到画面的失败采集连接, trackingNo={}, source={}",
                            closing.trackingNo(), source.directory.getName());
                    continue;
                }
                throw new IOException("会话文件不存在: " + file.getAbsolutePath());
            }
            // With a file starting at 3.0 s and a segment from 5.0 s to 12.0 s, the trim skips 2.0
            // s and keeps 7.0 s.
            double first = session.firstMillis / 1000.0;
            double start = source.mediaTime(closing.startedNanos());
            double end = source.mediaTime(Math.min(closing.endedNanos(),
                    source.closed ? source.endedNanos : closing.endedNanos()));
            double from = Math.max(start, first);
            if (end <= from) {
                continue;
            }
            List<String> selected = Collections.singletonList(file.getAbsolutePath());
            File list = new File(work, "source-" + parts.size() + ".txt");
            writeConcatList(list, selected);
            File part = new File(work, "part-" + parts.size() + ".mp4");
            // The wall-clock epoch of the file's first frame, from clock.txt or the monotonic
            // estimate.
            double epochSeconds = captureEpochMillis(source) / 1000.0 + first;
            if (!runner.finishClip(selected, list, part, closing.watermark(), from - first,
                    end - from, false, first, false, epochSeconds)) {
                throw new IOException("会话文件裁剪失败");
            }
            parts.add(part.getAbsolutePath());
        }
        if (parts.isEmpty()) {
            throw new IOException("没有可用录像源");
        }
        File ready = new File(work, "ready.mp4");
        Files.deleteIfExists(ready.toPath());
        if (parts.size() == 1) {
            Files.move(new File(parts.get(0)).toPath(), ready.toPath());
        } else {
            File list = new File(work, "parts.txt");
            writeConcatList(list, parts);
            if (!runner.concat(parts, list, ready)) {
                throw new IOException("重连片段合并失败");
            }
        }
        publishClip(job, ready);
    }

    /**
     * Polls every 100 ms until the last listed slice reaches the end point or the source is
     * closed; the deadline is at least 5 seconds.
     */
    private List<Slice> awaitSlices(VideoSegment.Capture source, double end, int timeoutSeconds)
            throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(5, timeoutSeconds));
        while (true) {
            List<Slice> slices = readSlices(source);
            if (source.closed || !slices.isEmpty() && slices.get(slices.size() - 1).end >= end) {
                return slices;
            }
            if (System.nanoTime() >= deadline) {
                throw new IOException("等待切片封口超时");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Parses segments.csv as name, start and end, splitting on the last two commas so names that
     * contain commas still parse. Quoted names are unquoted with doubled quotes collapsed, and
     * relative names resolve against the capture directory.
     */
    private List<Slice> readSlices(VideoSegment.Capture source) throws IOException {
        File csv = new File(source.directory, "segments.csv");
        List<Slice> slices = new ArrayList<Slice>();
        if (!csv.isFile()) {
            return slices;
        }
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            int last = line.lastIndexOf(',');
            int previous = last < 0 ? -1 : line.lastIndexOf(',', last - 1);
            if (previous < 0) {
                continue;
            }
            try {
                String name = line.substring(0, previous);
                if (name.startsWith("\"") && name.endsWith("\"")) {
                    name = name.substring(1, name.length() - 1).replace("\"\"", "\"");
                }
                File file = new File(name);
                if (!file.isAbsolute()) {
                    file = new File(source.directory, name);
                }
                // A listed file must sit directly in the capture directory after canonicalization;
                // otherwise the whole read throws, since only NumberFormatException is caught per
                // line.
                if (!file.getCanonicalFile().getParentFile().equals(source.directory.getCanonicalFile())) {
                    throw new IOException("切片超出采集目录");
                }
                double start = Double.parseDouble(line.substring(previous + 1, last));
                // 清单把起点记为 0 时，改用首包实测时间戳
                if (start == 0.0) {
                    double packetStart = FfmpegRunner.firstMediaSeconds(
                            new File(source.directory, "capture-frames.txt"));
                    if (Double.isFinite(packetStart)) {
                        start = packetStart;
                    }
                }
                slices.add(new Slice(file, start,
                        Double.parseDouble(line.substring(last + 1))));
            } catch (NumberFormatException ignored) {
            }
        }
        return slices;
    }

    /**
     * Drops the job entry, deletes the segment's session files and removes the segment from each
     * source's users, so prune can free what no one needs.
     */
    private void complete(VideoSegment finished) {
        clipJobs.remove(finished);
        for (VideoSegment.SessionPart session : finished.sessions()) {
            File file = new File(session.directory, session.fileName);
            if (file.isFile() && !file.delete()) {
                logger.debug("会话文件暂未释放: {}", file.getName());
            }
        }
        for (VideoSegment.Capture source : finished.sources()) {
            source.users.remove(finished);
            prune(source);
        }
    }

    /**
     * A closed capture with no users is deleted entirely and unlisted. Otherwise slices ending
     * before the earliest user's start minus its minRecordSeconds head are deleted, after backing
     * up to a key frame, so a later backward stretch still has media. Nothing is deleted while
     * jobs are unreadable.
     */
    private void prune(VideoSegment.Capture source) {
        if (!jobsReadable) {
            return;
        }
        try {
            if (source.users.isEmpty()) {
                if (source.closed) {
                    deleteWorkFiles(source.directory);
                    captures.remove(source);
                }
                return;
            }
            double earliest = Double.MAX_VALUE;
            for (VideoSegment user : source.users) {
                long head = TimeUnit.SECONDS.toNanos(user.config().minRecordSeconds());
                earliest = Math.min(earliest, source.mediaTime(user.startedNanos() - head));
            }
            earliest = prerollStart(source, earliest);
            for (Slice slice : readSlices(source)) {
                if (slice.end <= earliest && slice.file.exists() && !slice.file.delete()) {
                    logger.debug("切片暂未释放: {}", slice.file.getName());
                }
            }
            FfmpegRunner.pruneAudio(source.directory, earliest);
        } catch (Exception e) {
            logger.warn("释放源片失败，继续保留: {}", source.directory.getAbsolutePath());
        }
    }

    /**
     * Only regular files directly inside are removed, and symbolic links are left alone; the final
     * directory delete throws if anything else remains.
     */
    private void deleteWorkFiles(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // 跳过符号链接，不经由链接删除其指向的文件；job.properties 最后删除
                if (file.isFile() && !"job.properties".equals(file.getName())
                        && !Files.isSymbolicLink(file.toPath())) {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }
        Files.deleteIfExists(new File(directory, "job.properties").toPath());
        Files.deleteIfExists(directory.toPath());
    }

    /**
     * Writes an FFmpeg concat list with one quoted file line per path; backslashes become forward
     * slashes and a single quote is written as '\'' so a name like it's becomes 'it'\''s'.
     */
    private void writeConcatList(File file, List<String> slices) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String slice : slices) {
                writer.write("file '" + slice.replace("\\", "/").replace("'", "'\\''") + "'\n");
            }
        }
    }

    /**
     * Replaces slashes, colon, wildcards, quotes, angle brackets, pipe and whitespace with
     * underscores and keeps at most 80 characters; A B/1 becomes A_B_1.
     */
    private String safeFileName(String no) {
        String value = no.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        return value.length() > 80 ? value.substring(0, 80) : value;
    }

    private String response(String code, String message) {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("code", code);
        body.put("message", message);
        return JSONUtil.objectToJson(body);
    }

    /**
     * Splits an MJPEG stream on start marker FFD8 and end marker FFD9, carrying the previous byte
     * across reads so a marker split between buffers is still found. Each complete frame goes to a
     * mailbox that keeps only the newest; frames beyond 32 MiB are dropped, and the mailbox is
     * closed when the stream ends.
     */
    public static void readFrames(Process process, FrameListener listener) {
        FrameMailbox mailbox = new FrameMailbox(listener);
        new NamedThreadFactory("video-frames").newThread(() -> {
            try (InputStream input = process.getInputStream();
                 ByteArrayOutputStream frame = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[65536];
                boolean inside = false;
                int previous = -1;
                int length;
                // 按 JPEG 起止标记（FFD8/FFD9）切出单帧
                while ((length = input.read(buffer)) >= 0) {
                    // Index in this buffer where bytes of the current frame begin; 0 when a frame
                    // carries over from the last read.
                    int start = inside ? 0 : -1;
                    for (int i = 0; i < length; i++) {
                        int current = buffer[i] & 0xff;
                        if (!inside && previous == 0xff && current == 0xd8) {
                            frame.reset();
                            // The marker bytes are written explicitly because the 0xFF may have
                            // arrived in the previous buffer.
                            frame.write(0xff);
                            frame.write(0xd8);
                            inside = true;
                            start = i + 1;
                        } else if (inside) {
                            if (previous == 0xff && current == 0xd9) {
                                frame.write(buffer, start, i - start + 1);
                                inside = false;
                                mailbox.offer(frame.toByteArray());
                                start = -1;
                            } else if (frame.size() + i - start > 32 * 1024 * 1024) {
                                inside = false;
                                frame.reset();
                            }
                        }
                        previous = current;
                    }
                    // Bytes of a frame still open at the buffer's end are appended before the next
                    // read.
                    if (inside && start >= 0) {
                        frame.write(buffer, start, length - start);
                    }
                }
            } catch (Exception e) {
                logger.debug("视频帧读取结束: {}", e.getClass().getSimpleName());
            } finally {
                mailbox.close();
            }
        }).start();
    }

    /**
     * Overridable so another runner can be supplied.
     */
    protected FfmpegRunner newRunner(VideoConfig taskConfig) {
        return new FfmpegRunner(taskConfig);
    }

    public int[] previewSourceSize() {
        FfmpegRunner runner = activeRunner;
        // Reports 0 by 0 when no capture is running.
        return runner == null ? new int[]{0, 0} : runner.sourceSize();
    }

    public boolean audioAvailable() {
        FfmpegRunner runner = activeRunner;
        return runner != null && runner.audioAvailable();
    }

    /**
     * An unchanged size is a no-op. Otherwise the version bump invalidates the running preview and
     * any start in flight, and a new one starts at the new size.
     */
    public synchronized void previewSize(int width, int height) {
        if (previewWidth == width && previewHeight == height) {
            return;
        }
        previewWidth = width;
        previewHeight = height;
        previewVersion++;
        if (activeRunner != null) {
            activeRunner.stopPreview();
        }
        nextPreviewNanos = 0;
        ensurePreview();
    }

    /**
     * Starts a preview only when the capture has a clock, a listener exists, the current preview
     * is not healthy and the 3-second throttle has passed. Size and version are captured now; the
     * task checks them under the lock before and after starting, and the callback checks them on
     * every frame, so a preview for a replaced runner, a removed listener or an old size is
     * stopped or ignored.
     */
    private void ensurePreview() {
        FfmpegRunner runner = activeRunner;
        if (runner == null || capture == null || !capture.clockReady
                || frameListener == null || runner.previewHealthy()
                || System.nanoTime() < nextPreviewNanos) {
            return;
        }
        // 同一时刻只允许一个预览启动任务
        if (!previewOpening.compareAndSet(false, true)) {
            return;
        }
        nextPreviewNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        int width = previewWidth;
        int height = previewHeight;
        long version = previewVersion;
        previewExecutor.execute(() -> {
            try {
                synchronized (this) {
                    if (activeRunner != runner || frameListener == null || version != previewVersion) {
                        return;
                    }
                }
                Process preview = runner.startPreview(width, height);
                synchronized (this) {
                    if (activeRunner != runner || frameListener == null || version != previewVersion) {
                        runner.stopPreview();
                        return;
                    }
                    if (preview != null) {
                        readFrames(preview, bytes -> {
                            FrameListener listener = frameListener;
                            if (activeRunner == runner && listener != null && version == previewVersion) {
                                listener.onFrame(bytes);
                            }
                        });
                    }
                }
            } finally {
                previewOpening.set(false);
            }
        });
    }

    /**
     * A one-slot handoff from the stream reader to a dedicated thread that calls the listener. A
     * newer frame replaces an unconsumed one and counts as skipped, so a slow listener always sees
     * the latest frame. After close the thread still delivers a pending frame and then exits.
     */
    private static final class FrameMailbox {
        private byte[] latest;
        private long latestNanos;
        private long received;
        private long skipped;
        private long nextMetricsNanos;
        private boolean closed;

        FrameMailbox(FrameListener listener) {
            new NamedThreadFactory("video-preview-decode").newThread(() -> {
                while (true) {
                    byte[] next;
                    long queuedAt;
                    synchronized (this) {
                        try {
                            while (latest == null && !closed) {
                                wait();
                            }
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // Closed with no pending frame: the thread ends.
                        if (latest == null) {
                            return;
                        }
                        next = latest;
                        latest = null;
                        queuedAt = latestNanos;
                    }
                    try {
                        listener.onFrame(next);
                    } catch (RuntimeException exception) {
                        logger.debug("预览回调失败: {}", exception.getClass().getSimpleName());
                    }
                    if (System.nanoTime() >= nextMetricsNanos) {
                        nextMetricsNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                        synchronized (this) {
                            logger.debug("预览消费, received={}, skipped={}, decodeAndQueueMs={}（仅本地取帧至回调，不代表传感器延迟）",
                                    received, skipped, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queuedAt));
                        }
                    }
                }
            }).start();
        }

        synchronized void offer(byte[] bytes) {
            received++;
            if (latest != null) {
                skipped++;
            }
            latest = bytes;
            latestNanos = System.nanoTime();
            notifyAll();
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    public interface FrameListener {
        void onFrame(byte[] bytes);
    }

    /**
     * One slice from segments.csv, with start and end in capture media seconds.
     */
    private static class Slice {
        final File file;
        final double start;
        final double end;

        Slice(File file, double start, double end) {
            this.file = file;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * For multi-camera captures without the secondary-intra marker, returns the latest secondary
     * key frame at or before start, in seconds, minus 2 ms; with key frames at 0, 4000 and 8000 ms
     * and a start of 6.5 s that is 3.998. Single-camera captures return start unchanged, and an
     * unreadable index returns 0, which keeps everything.
     */
    private double prerollStart(VideoSegment.Capture source, double start) throws IOException {
        if (source.config.inputs().size() < 2 || new File(source.directory, "secondary-intra").isFile()) {
            return start;
        }
        File index = new File(source.directory, "secondary-keyframes.txt");
        double key = 0;
        if (index.isFile()) {
            List<String> keyFrames;
            try {
                keyFrames = Files.readAllLines(index.toPath(), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                // 索引暂不可读时从头保留源片
                logger.debug("关键帧索引暂不可读，使用已保留的更早源片");
                return 0;
            }
            for (String line : keyFrames) {
                try {
                    double time = Long.parseLong(line.trim()) / 1000.0;
                    if (time <= start) {
                        key = Math.max(key, time);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return Math.max(0, key - 0.002);
    }

    /**
     * Synchronized because the request path and the clip thread both call it. Creates the job once
     * per segment: a UUID work directory beside the queue file, and a target named from the
     * sanitized tracking number, the start time and the first 8 characters of the UUID. The
     * segment's sources are listed in captures so cleanup keeps them, and the target is protected
     * in the upload queue until publishing.
     */
    private synchronized VideoClipJob prepareJob(VideoSegment closing) throws IOException {
        VideoClipJob job = clipJobs.get(closing);
        if (job == null) {
            String id = UUID.randomUUID().toString();
            File work = new File(config.queueFile().getParentFile(), ".video-jobs/" + id);
            File dayDir = clipDirectory(closing.config(), closing.wave(),
                    closing.startedAt().toLocalDate().toString());
            String name = safeFileName(closing.trackingNo()) + "_"
                    + closing.startedAt().format(VideoSegment.FILE_TIME) + "_" + id.substring(0, 8)
                    + ".mp4";
            job = VideoClipJob.create(closing, work, new File(dayDir, name));
            clipJobs.put(closing, job);
            sessionJobs.add(job);
            for (VideoSegment.Capture source : closing.sources()) {
                if (!captures.contains(source)) {
                    captures.add(source);
                }
            }
            uploadQueue.protect(job.target);
        }
        // 任务清单缺失时补写
        if (!new File(job.directory, "job.properties").isFile()) {
            job.persist();
        }
        return job;
    }

    /**
     * Reloads unfinished jobs from the job directories, oldest modified first, and queues them by
     * their queue time. An existing root that cannot be listed, or any job that fails to load,
     * turns off automatic deletion of sources. Empty job directories are removed, and the captures
     * collected while loading are added to captures.
     */
    private void recoverJobs() {
        File root = new File(config.queueFile().getParentFile(), ".video-jobs");
        File[] directories = root.listFiles();
        if (directories == null) {
            if (root.exists()) {
                jobsReadable = false;
                logger.error("无法读取录像任务目录，暂停源片自动清理，请检查目录权限: {}",
                        root.getAbsolutePath());
            }
            return;
        }
        Map<File, VideoSegment.Capture> recovered = new LinkedHashMap<File, VideoSegment.Capture>();
        List<VideoClipJob> jobs = new ArrayList<VideoClipJob>();
        Arrays.sort(directories, Comparator.comparingLong(File::lastModified));
        for (File directory : directories) {
            if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
                continue;
            }
            try {
                File[] remaining = directory.listFiles();
                // A null listing is not treated as empty, so an unreadable directory goes on to
                // load and fails there.
                if (remaining != null && remaining.length == 0) {
                    Files.deleteIfExists(directory.toPath());
                    continue;
                }
                VideoClipJob job = VideoClipJob.load(directory, config, recovered);
                clipJobs.put(job.segment, job);
                uploadQueue.protect(job.target);
                jobs.add(job);
            } catch (Exception e) {
                jobsReadable = false;
                logger.error("恢复录像任务失败，已保留清单和源片并暂停源片自动清理: {}",
                        directory.getAbsolutePath(), e);
            }
        }
        captures.addAll(recovered.values());
        jobs.sort(Comparator.comparingLong(job -> job.queuedAt));
        for (VideoClipJob job : jobs) {
            enqueueClip(job);
        }
        if (!jobs.isEmpty()) {
            logger.info("恢复未完成的录像任务, count={}", jobs.size());
        }
    }

    /**
     * Moves ready into a hidden staging name beside the target, then renames it into place
     * atomically where supported, so the target never appears half-written. Tracked clips are
     * enqueued for upload when autoUpload is on. Protection is then released and the work
     * directory removed; ready is not read when the clip was already published or the target
     * already exists.
     */
    private void publishClip(VideoClipJob job, File ready) throws IOException {
        synchronized (job) {
            if (!job.isPublished()) {
                if (!job.target.isFile()) {
                    Files.createDirectories(job.target.getParentFile().toPath());
                    File staging = new File(job.target.getParentFile(),
                            "." + job.target.getName() + ".publishing");
                    // REPLACE_EXISTING overwrites a staging file left by an earlier attempt.
                    Files.move(ready.toPath(), staging.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    try {
                        Files.move(staging.toPath(), job.target.toPath(),
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException unsupported) {
                        Files.move(staging.toPath(), job.target.toPath());
                    }
                }
                if (!EMPTY_TRACKING_NO.equals(job.segment.trackingNo())
                        && job.segment.config().autoUpload()) {
                    uploadQueue.enqueue(job.target, job.segment.trackingNo(), job.segment.orderType());
                }
                job.published();
                outputFile = job.target.getAbsolutePath();
                logger.info("录像处理完成, trackingNo={}, file={}", job.segment.trackingNo(), job.target.getName());
            }
            uploadQueue.release(job.target);
            try {
                deleteWorkFiles(job.directory);
            } catch (IOException e) {
                logger.warn("成片已发布，保留完成清单待下次清理: {}", job.directory.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Builds root, optionally Wave_ plus the sanitized wave, then the day, all canonicalized, and
     * throws if the result does not stay under the storage root.
     */
    private File clipDirectory(VideoConfig cfg, String wave, String day) throws IOException {
        File root = new File(cfg.storagePath()).getCanonicalFile();
        File parent = wave.isEmpty()
                ? root
                : new File(root, "Wave_" + safeFileName(wave));
        File directory = new File(parent, day).getCanonicalFile();
        if (!directory.toPath().startsWith(root.toPath())) {
            throw new IOException("波次目录超出录像存储目录");
        }
        return directory;
    }
}
