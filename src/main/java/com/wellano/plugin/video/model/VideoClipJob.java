/*
 * Persists a clip job as a properties manifest and rebuilds it after a restart. create flattens a
 * VideoSegment into string keys: its window as a start plus a duration, its identifiers, its
 * session parts, the recording config under a "config." prefix, and one indexed group of keys per
 * capture source. persist writes these keys to job.properties in the job directory. load reads
 * them back, checks each path against the configured storage directory, and rebuilds the segment.
 * Captures are merged into a caller-supplied map, so jobs that share a capture directory share one
 * Capture. published and relocate edit the manifest and restore the old values if writing it
 * fails.
 */
package com.wellano.plugin.video.model;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Durable manifest used for fail-closed clip recovery after restart. */
public final class VideoClipJob {
    public final VideoSegment segment;
    public final File directory;
    /**
     * Only relocate changes this after construction, and only once the new path has been persisted
     * or the job is already published.
     */
    public volatile File target;
    public final long queuedAt;
    public volatile boolean processing;
    public volatile boolean failed;
    private final Properties data;

    private VideoClipJob(VideoSegment segment, File directory, File target, long queuedAt,
                         Properties data) {
        this.segment = segment;
        this.directory = directory;
        this.target = target;
        this.queuedAt = queuedAt;
        this.data = data;
    }

    /**
     * Builds the manifest in memory only; persist must be called to write it to disk.
     */
    public static VideoClipJob create(VideoSegment segment, File directory, File target) {
        Properties values = new Properties();
        values.setProperty("trackingNo", segment.trackingNo());
        values.setProperty("watermark", segment.watermark());
        values.setProperty("wave", segment.wave());
        values.setProperty("startedAt", segment.startedAt().toString());
        values.setProperty("timelineStart", Long.toString(segment.startedNanos()));
        // The duration is stored rather than the end, so load recomputes the end from the stored
        // start: a start of 1_000 and an end of 4_000 store 3_000, and load closes the segment at
        // 1_000 + 3_000.
        values.setProperty("durationNanos",
                Long.toString(segment.endedNanos() - segment.startedNanos()));
        values.setProperty("orderType", Integer.toString(segment.orderType()));
        values.setProperty("target", target.getAbsolutePath());
        values.setProperty("state", "READY");
        List<VideoSegment.SessionPart> parts = segment.sessions();
        values.setProperty("sessionCount", Integer.toString(parts.size()));
        for (int i = 0; i < parts.size(); i++) {
            VideoSegment.SessionPart part = parts.get(i);
            values.setProperty("session." + i + ".dir", part.directory.getAbsolutePath());
            values.setProperty("session." + i + ".file", part.fileName);
            values.setProperty("session." + i + ".firstMillis", Long.toString(part.firstMillis));
        }
        // The same timestamp is kept in the field and in the manifest, so a reloaded job keeps its
        // original queue time.
        long queuedAt = System.currentTimeMillis();
        values.setProperty("queuedAt", Long.toString(queuedAt));
        // Freeze the recording parameters in the manifest so a recovered clip is
        // rebuilt with the settings it was recorded with.
        segment.config().recordingProperties().forEach((name, value) ->
                values.setProperty("config." + name, value.toString()));
        List<VideoSegment.Capture> captures = segment.sources();
        values.setProperty("sourceCount", Integer.toString(captures.size()));
        for (int i = 0; i < captures.size(); i++) {
            VideoSegment.Capture capture = captures.get(i);
            values.setProperty("source." + i, capture.directory.getAbsolutePath());
            // Stored relative to the segment start. For a segment starting at 5_000 and a capture
            // starting at 2_000 this is 3_000, and load recovers 5_000 - 3_000 = 2_000.
            values.setProperty("offsetNanos." + i,
                    Long.toString(segment.startedNanos() - capture.startedNanos));
            values.setProperty("endNanos." + i,
                    Long.toString(capture.closed ? capture.endedNanos : segment.endedNanos()));
            values.setProperty("clockReady." + i, Boolean.toString(capture.clockReady));
        }
        return new VideoClipJob(segment, directory, target, queuedAt, values);
    }

    public static VideoClipJob load(File directory, VideoConfig current,
                                    Map<File, VideoSegment.Capture> captures)
            throws IOException {
        Properties values = new Properties();
        // Any failure to open or read the file propagates as IOException before validation starts.
        try (FileInputStream in = new FileInputStream(new File(directory, "job.properties"))) {
            values.load(in);
        }
        try {
            Properties frozen = new Properties();
            // Strips the "config." prefix, the reverse of create, so recordingSnapshot receives
            // the bare recording property names.
            values.forEach((name, value) -> {
                if (name.toString().startsWith("config.")) {
                    frozen.setProperty(name.toString().substring("config.".length()), value.toString());
                }
            });
            VideoConfig config = current.recordingSnapshot(frozen);
            String state = required(values, "state");
            if (!"READY".equals(state) && !"PUBLISHED".equals(state)) {
                throw new IOException("成片任务状态无效");
            }
            long timelineStart = Long.parseLong(required(values, "timelineStart"));
            long durationNanos = Long.parseLong(required(values, "durationNanos"));
            // A manifest with no config.* keys at all is rejected, as is an empty or negative
            // window.
            if (durationNanos <= 0L || frozen.isEmpty()) {
                throw new IOException("成片任务的时间窗或录制参数无效");
            }
            VideoSegment segment = new VideoSegment(config, timelineStart,
                    LocalDateTime.parse(required(values, "startedAt")));
            segment.close(timelineStart + durationNanos, required(values, "trackingNo"),
                    required(values, "watermark"), Integer.parseInt(required(values, "orderType")));
            segment.wave(required(values, "wave"));
            // A manifest without sessionCount loads with no session parts, whereas sourceCount is
            // required.
            int sessionCount = values.getProperty("sessionCount") == null ? 0
                    : Integer.parseInt(required(values, "sessionCount"));
            for (int i = 0; i < sessionCount; i++) {
                // The canonical path must be a direct child of storagePath/.video-slices.
                // Comparing the parent with equals rejects deeper nesting as well as ".." escapes.
                File dir = new File(required(values, "session." + i + ".dir")).getCanonicalFile();
                if (!new File(config.storagePath(), ".video-slices").getCanonicalFile()
                        .equals(dir.getParentFile())) {
                    throw new IOException("会话路径超出采集目录");
                }
                segment.addSession(dir, required(values, "session." + i + ".file"),
                        Long.parseLong(required(values, "session." + i + ".firstMillis")));
            }
            File target = new File(required(values, "target")).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling directory whose name
            // merely begins with the storage directory name does not pass.
            if (!target.toPath().startsWith(new File(config.storagePath()).getCanonicalFile().toPath())
                    || !target.getName().endsWith(".mp4")) {
                throw new IOException("成片路径超出录像目录");
            }
            int count = Integer.parseInt(required(values, "sourceCount"));
            if (count < 1) throw new IOException("成片任务没有源片目录");
            for (int i = 0; i < count; i++) {
                File source = new File(required(values, "source." + i)).getCanonicalFile();
                if (!new File(config.storagePath(), ".video-slices").getCanonicalFile()
                        .equals(source.getParentFile())) {
                    throw new IOException("源片路径超出采集目录");
                }
                long sourceStarted = timelineStart - Long.parseLong(required(values, "offsetNanos." + i));
                // When the clock was not ready at queue time, a clock-nanos.txt marker in the
                // source directory replaces the derived start with its ASCII number. Without a
                // marker, the derived start is kept only if segments.csv is missing or empty.
                if (!Boolean.parseBoolean(required(values, "clockReady." + i))) {
                    File marker = new File(source, "clock-nanos.txt");
                    if (marker.isFile()) {
                        sourceStarted = Long.parseLong(new String(
                                Files.readAllBytes(marker.toPath()), StandardCharsets.US_ASCII).trim());
                    } else if (new File(source, "segments.csv").length() > 0L) {
                        // Media already written without a recorded clock origin cannot be
                        // aligned safely.
                        throw new IOException("源片媒体时间尚未完成校准");
                    }
                }
                long sourceEnded = Long.parseLong(required(values, "endNanos." + i));
                // The map is keyed by canonical directory. The first job to reference a directory
                // creates a closed, recovered Capture, and every later job must agree on its
                // start.
                VideoSegment.Capture capture = captures.get(source);
                if (capture == null) {
                    capture = new VideoSegment.Capture(source, config, sourceStarted);
                    capture.clockReady = Boolean.parseBoolean(required(values, "clockReady." + i))
                            || new File(source, "clock-nanos.txt").isFile();
                    capture.closed = true;
                    capture.recovered = true;
                    captures.put(source, capture);
                } else if (capture.startedNanos != sourceStarted) {
                    // Overlapping recoverable jobs must describe one physical clock origin.
                    throw new IOException("同一采集目录的媒体时间基准不一致");
                }
                // Across jobs sharing a capture, the end is widened to the latest end any of them
                // recorded.
                capture.endedNanos = Math.max(capture.endedNanos, sourceEnded);
                segment.attach(capture);
            }
            return new VideoClipJob(segment, directory, target,
                    Long.parseLong(required(values, "queuedAt")), values);
        } catch (RuntimeException exception) {
            throw new IOException("成片任务清单无效: " + directory.getName(), exception);
        }
    }

    public synchronized void persist() throws IOException {
        Files.createDirectories(directory.toPath());
        // Created in the job directory itself so the move below stays within one file system.
        File temp = File.createTempFile("job-", ".tmp", directory);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                data.store(out, "video clip job");
                // Forces the bytes to disk before the rename, so job.properties is replaced only
                // by fully written content.
                out.getFD().sync();
            }
            File stable = new File(directory, "job.properties");
            try {
                Files.move(temp.toPath(), stable.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                // Where an atomic move is unsupported, a plain replacing move is used instead.
                Files.move(temp.toPath(), stable.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the partial file.
            Files.deleteIfExists(temp.toPath());
        }
    }

    public synchronized void published() throws IOException {
        data.setProperty("state", "PUBLISHED");
        try {
            persist();
        } catch (IOException exception) {
            // Reverts the in-memory state so it matches the manifest that is still on disk.
            data.setProperty("state", "READY");
            throw exception;
        }
    }

    public boolean isPublished() {
        return "PUBLISHED".equals(data.getProperty("state"));
    }

    private static String required(Properties values, String key) throws IOException {
        String value = values.getProperty(key);
        if (value == null) throw new IOException("成片任务缺少字段: " + key);
        return value;
    }

    /** Persists the new target and wave before applying them; rolls back on failure. */
    public synchronized void relocate(File destination, String destinationWave) throws IOException {
        String previousTarget = data.getProperty("target");
        String previousWave = data.getProperty("wave");
        data.setProperty("target", destination.getAbsolutePath());
        data.setProperty("wave", destinationWave);
        try {
            // For a published job the manifest is not rewritten, but the in-memory keys keep the
            // new values.
            if (!isPublished()) persist();
        } catch (IOException exception) {
            data.setProperty("target", previousTarget);
            data.setProperty("wave", previousWave);
            throw exception;
        }
        // Reached only after the manifest step succeeded, so the public field and the segment
        // never run ahead of the stored data.
        target = destination;
        segment.wave(destinationWave);
    }
}
