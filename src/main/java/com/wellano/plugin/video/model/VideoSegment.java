/*
 * Describes one clip window on a nanosecond timeline, together with its wall-clock start, closing
 * identifiers, attached capture sources and session files. A segment stays open until close stores
 * a non-zero end. Captures are recording directories with their own clock origin that several
 * segments can share; attach links the two in both directions. Accessors return copies of the
 * lists, so callers can iterate without holding the lock.
 */
package com.wellano.plugin.video.model;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** A clip's timeline window together with its capture sources and session parts. */
public class VideoSegment {
    /**
     * Seventeen digits down to the millisecond, such as 20240101120000123 for 12:00:00.123.
     */
    public static final DateTimeFormatter FILE_TIME = DateTimeFormatter
            .ofPattern("yyyyMMddHHmmssSSS");
    public static final int SLICE_SECONDS = 2;
    private final LocalDateTime startedAt;
    private volatile long startedNanos;
    // Private snapshot of the configuration taken at creation.
    private final VideoConfig config;
    private final List<Capture> sources = new ArrayList<>();
    private long endedNanos;
    private String trackingNo = "";
    private String watermark = "";
    private Integer orderType;

    public VideoSegment(VideoConfig config, long startedNanos) {
        this(config, startedNanos, LocalDateTime.now());
    }

    public VideoSegment(VideoConfig config, long startedNanos, LocalDateTime startedAt) {
        this.config = config.snapshot();
        this.startedNanos = startedNanos;
        this.startedAt = startedAt;
    }

    public LocalDateTime startedAt() {
        return startedAt;
    }

    public long startedNanos() {
        return startedNanos;
    }

    public long endedNanos() {
        return endedNanos;
    }

    public VideoConfig config() {
        return config;
    }

    public String trackingNo() {
        return trackingNo;
    }

    public String watermark() {
        return watermark;
    }

    public Integer orderType() {
        return orderType;
    }

    /**
     * Any end of exactly zero reads as still open.
     */
    public boolean closed() {
        return endedNanos != 0;
    }

    public void close(long endedNanos, String trackingNo, String watermark, Integer orderType) {
        this.endedNanos = endedNanos;
        this.trackingNo = trackingNo;
        this.watermark = watermark;
        // A null order type is stored as 0, so orderType() is null only before close.
        this.orderType = orderType == null ? 0 : orderType;
    }

    /** Moves the timeline origin earlier; it is never moved forward. */
    public synchronized void extendStart(long actualStartedNanos) {
        // Zero or negative values are ignored. For a start of 5_000, a call with 3_000 moves it
        // and a later call with 4_000 does not.
        if (actualStartedNanos > 0 && actualStartedNanos < startedNanos) {
            startedNanos = actualStartedNanos;
        }
    }

    public synchronized List<Capture> sources() {
        return new ArrayList<>(sources);
    }

    public synchronized void attach(Capture capture) {
        // Capture does not override equals, so the check is by identity and attaching the same
        // object twice adds it once.
        if (capture != null && !sources.contains(capture)) {
            sources.add(capture);
            capture.users.add(this);
        }
    }

    public static class Capture {
        public final File directory;
        public final VideoConfig config;
        public final List<VideoSegment> users = new ArrayList<>();
        public volatile long startedNanos;
        public volatile long endedNanos;
        public volatile boolean closed;
        public volatile boolean clockReady;
        public boolean recovered;

        public Capture(File directory, VideoConfig config, long startedNanos) {
            this.directory = directory;
            this.config = config.snapshot();
            this.startedNanos = startedNanos;
        }

        public double mediaTime(long timestampNanos) {
            // A timestamp of 3_500_000_000 with a start of 1_000_000_000 gives 2.5 seconds.
            // Timestamps before the start clamp to 0.
            return Math.max(0.0, (timestampNanos - startedNanos) / 1_000_000_000.0D);
        }

        // Derives the capture start from the first observed media timestamp;
        // only the first observation is applied.
        public synchronized void observeClock(long mediaStartMicros) {
            if (!clockReady) {
                // Microseconds times 1_000 give nanoseconds. A first media timestamp of 200_000 µs
                // places the start 0.2 s before now on the System.nanoTime scale.
                startedNanos = System.nanoTime() - mediaStartMicros * 1_000L;
                clockReady = true;
            }
        }
    }
    private volatile String wave = "";

    public String wave() {
        return wave;
    }

    public void wave(String wave) {
        // Null becomes the empty string and surrounding whitespace is removed, so wave() never
        // returns null.
        this.wave = wave == null ? "" : wave.trim();
    }

    /** A recorded session file belonging to this segment. */
    public static class SessionPart {
        public final File directory;
        public final String fileName;
        public final long firstMillis;
        public SessionPart(File directory, String fileName, long firstMillis) {
            this.directory = directory;
            this.fileName = fileName;
            this.firstMillis = firstMillis;
        }
    }

    private final List<SessionPart> sessions = new ArrayList<>();

    public synchronized void addSession(File directory, String fileName, long firstMillis) {
        // Parts keep insertion order, which load relies on to match the indices create wrote.
        sessions.add(new SessionPart(directory, fileName, firstMillis));
    }

    public synchronized List<SessionPart> sessions() {
        return new ArrayList<>(sessions);
    }
}
