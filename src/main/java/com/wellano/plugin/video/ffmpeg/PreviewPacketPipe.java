/*
 * Reads an EBML byte stream on a background thread, keeps every byte before the first element with
 * id 0x1F43B675 as a header, and turns each such element into a Cluster that records per-track
 * frame counts, times and keyframes. Each cluster is published under the object's monitor into a
 * window that is bounded by time and bytes, is appended to an open session file, and is queued for
 * the one current preview subscriber. Each subscriber has its own feed thread: it waits for the
 * header, writes the header and a backlog, then drains its queue. A slow subscriber is marked
 * overflowed and dropped rather than slowing the reader. All shared state is guarded by the
 * monitor, and wait/notifyAll link the threads.
 */
package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 采集侧零转码包分发器。FFmpeg 输出的 Cluster 从不阻塞等待 Web 预览；预览以有界队列消费，
 * 积压达到上限后标记溢出并结束该订阅，不反压采集和录像落盘。
 */
final class PreviewPacketPipe implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(PreviewPacketPipe.class);
    /**
     * 32 << 20 is 32 MiB: it caps one element's body and the non-ring window, and it is the
     * default ring cap.
     */
    private static final int MAX_BYTES = 32 << 20;
    /**
     * Longest media-time span a preview queue may hold, measured from the cluster being written or
     * the queue head, before the subscriber is marked overflowed.
     */
    private static final long MAX_QUEUE_MILLIS = 1500;
    private final int videoCount;
    /**
     * Retained clusters, oldest first; retainedBytes is the sum of their lengths.
     */
    private final Deque<Cluster> recent = new ArrayDeque<>();
    /**
     * Null until the first cluster arrives, then fixed; waiters loop on it.
     */
    private byte[] header;
    private int retainedBytes;
    /**
     * Incremented before each publish, so the first cluster is 1 and the values strictly increase.
     */
    private long sequence;
    private boolean ended;
    /**
     * Volatile because the reader loop checks it without holding the lock.
     */
    private volatile boolean closed;
    private InputStream input;
    private Subscriber subscriber;
    /**
     * Running totals indexed by track number minus one; firstPts stays -1 until that track's first
     * frame.
     */
    private final long[] frames;
    private final long[] firstPts;
    private final long[] lastPts;
    /**
     * Sequence of the newest cluster with a keyframe on each track; 0 until the track's first
     * keyframe, which leaves keyframe-based eviction inactive.
     */
    private final long[] lastKeySequence;
    private final File keyIndex;
    /**
     * Last 2000 ms bucket written to keyIndex; -1 lets bucket 0 be written.
     */
    private long lastKeyPeriod = -1;
    private long nextMetricsNanos;
    private final int retentionMillis;
    private final boolean ringMode;
    private final int ringMaxBytes;
    private SessionSink session;

    PreviewPacketPipe(int videoCount, File keyIndex) {
        this(videoCount, keyIndex, 4000, MAX_BYTES);
    }

    PreviewPacketPipe(int videoCount, File keyIndex, int retentionMillis, int ringMaxBytes) {
        this.keyIndex = keyIndex;
        this.videoCount = videoCount;
        this.retentionMillis = Math.max(4000, retentionMillis);
        // Both limits are floored: any smaller argument still gives 4000 ms and 4 MiB.
        this.ringMaxBytes = Math.max(4 << 20, ringMaxBytes);
        // Uses the raw argument, so 10000 gives a 10 s ring, while 4000 or less gives the fixed 4
        // s keyframe-aligned window.
        this.ringMode = retentionMillis > 4000;
        this.frames = new long[videoCount];
        this.firstPts = new long[videoCount];
        this.lastPts = new long[videoCount];
        this.lastKeySequence = new long[videoCount];
        Arrays.fill(this.firstPts, -1);
    }

    void start(InputStream input) {
        this.input = input;
        new NamedThreadFactory("video-packets").newThread(() -> {
            try (InputStream source = input; ByteArrayOutputStream prefix = new ByteArrayOutputStream()) {
                Element element;
                while (!closed && (element = readElement(source)) != null) {
                    // Only this element's head is kept and its body is not skipped, so the loop
                    // goes on to read its children as top-level elements.
                    if (element.id == 0x18538067L) {
                        prefix.write(element.head);
                        continue;
                    }
                    // An unknown size (-1) or a body over 32 MiB ends reading through the catch
                    // below.
                    if (element.size < 0 || element.size > MAX_BYTES) {
                        throw new EOFException("无效的视频包大小");
                    }
                    // The packet holds head plus body, so its bytes form a complete element on
                    // output.
                    byte[] packet = new byte[element.head.length + (int) element.size];
                    System.arraycopy(element.head, 0, packet, 0, element.head.length);
                    readFully(source, packet, element.head.length, (int) element.size);
                    if (element.id == 0x1F43B675L) {
                        synchronized (this) {
                            if (header == null) {
                                header = prefix.toByteArray();
                            }
                            publish(new Cluster(++sequence, packet, element.head.length, videoCount));
                        }
                    } else if (header == null) {
                        // Non-cluster elements before the first cluster join the header, up to 1
                        // MiB in all; after that they are read and dropped.
                        if (prefix.size() + packet.length > 1 << 20) {
                            throw new EOFException("视频头过大");
                        }
                        prefix.write(packet);
                    }
                }
            } catch (Exception e) {
                // Closing the input in close() makes the read fail, so that exception is not
                // logged.
                if (!closed) logger.debug("预览压缩包读取结束: {}", e.getClass().getSimpleName());
            } finally {
                synchronized (this) {
                    // Setting ended wakes waiters that would otherwise wait forever for a header
                    // or a cluster.
                    ended = true;
                    notifyAll();
                }
            }
        }).start();
    }

    synchronized void subscribe(OutputStream output) {
        // Clearing the field makes the previous feed thread see subscriber != current and return,
        // which closes its output.
        unsubscribe();
        Subscriber current = new Subscriber();
        subscriber = current;
        new NamedThreadFactory("video-preview-feed").newThread(() -> {
            try (OutputStream out = output) {
                final byte[] prefix;
                final List<Cluster> initial;
                synchronized (this) {
                    while (header == null && !ended && !closed && subscriber == current) wait();
                    // Returns when the stream ended with no header, or on replacement or close;
                    // try-with-resources then closes the output.
                    if (header == null || subscriber != current || closed) return;
                    prefix = header;
                    // In ring mode the backlog starts near 300 ms before the newest frame of track
                    // 1; otherwise the whole window is sent.
                    initial = ringMode ? recentFrom(lastPts[0] - 300) : new ArrayList<>(recent);
                    // Clusters published since subscriber was set are already in the snapshot, so
                    // they are cleared to avoid writing them twice.
                    current.queue.clear();
                    current.bytes = 0;
                    // While the backlog is written, publish measures queue age from the backlog's
                    // newest time.
                    current.writingTime = initial.isEmpty() ? -1 : initial.get(initial.size() - 1).time;
                }
                // Writing outside the lock keeps a slow output from blocking publish.
                out.write(prefix);
                for (Cluster cluster : initial) out.write(cluster.bytes);
                out.flush();
                synchronized (this) { current.writingTime = -1; }
                while (true) {
                    final Cluster cluster;
                    synchronized (this) {
                        while (current.queue.isEmpty() && !ended && !closed && !current.overflow && subscriber == current) wait();
                        // On ended, the queue is drained before returning; overflow returns at
                        // once.
                        if (closed || current.overflow || subscriber != current || ended && current.queue.isEmpty()) return;
                        cluster = current.queue.removeFirst();
                        current.bytes -= cluster.bytes.length;
                        current.writingTime = cluster.time;
                    }
                    out.write(cluster.bytes);
                    out.flush();
                    synchronized (this) { current.writingTime = -1; }
                }
            } catch (Exception e) {
                logger.debug("预览订阅已结束: {}", e.getClass().getSimpleName());
            }
        }).start();
    }

    synchronized void unsubscribe() { subscriber = null; notifyAll(); }
    synchronized boolean overflowed() { return subscriber != null && subscriber.overflow; }
    /**
     * Example: lastPts[0] 12000 and shownMillis 11500 give 500; a shown time ahead of the source
     * gives 0.
     */
    synchronized long lagMillis(long shownMillis) { return Math.max(0, lastPts[0] - shownMillis); }
    synchronized long liveStartMillis() { return Math.max(0, lastPts[0] - 250); }

    /** 把内存环里从 sinceMillis 前最近关键帧起的包落盘，之后持续写入新包；返回片头时间。 */
    synchronized long attachSession(File clip, long sinceMillis) throws IOException {
        // A new attach first closes any earlier file.
        closeSession();
        while (header == null && !ended && !closed) {
            // wait releases the monitor so the reader can publish; notifyAll from publish or the
            // reader's exit wakes it early.
            try { wait(1000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("等待视频头被中断");
            }
        }
        if (header == null) throw new IOException("采集尚未产生视频头");
        // 优先从 sinceMillis 之前最近的关键帧包拼起，其次取首个覆盖 sinceMillis 的包，最后退回最旧的包
        Cluster first = null;
        // Keeps the last match: with keyframe clusters at times 1000, 3000 and 5000 and
        // sinceMillis 4200, first is the 3000 cluster.
        for (Cluster cluster : recent) if (cluster.keyframes[0] && cluster.time <= sinceMillis) first = cluster;
        if (first == null) {
            for (Cluster cluster : recent) if (cluster.lastPts[0] >= sinceMillis) { first = cluster; break; }
        }
        if (first == null && !recent.isEmpty()) first = recent.peekFirst();
        if (first == null) throw new IOException("内存环没有可用视频包");
        // 片头时间取起始包首帧的时间，无帧时退回包时间
        long clipStart = first.firstPts[0] >= 0 ? first.firstPts[0] : first.time;
        // On a write failure the stream is closed and the exception rethrown, leaving session
        // null.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(clip), 256 << 10);
        try {
            out.write(header);
            SessionSink sink = new SessionSink(out);
            // One below first's sequence so first itself passes the duplicate check; later
            // publishes add only newer clusters.
            sink.lastSequence = first.sequence - 1;
            for (Cluster cluster : recent) if (cluster.sequence >= first.sequence) sink.write(cluster);
            out.flush();
            session = sink;
            return clipStart;
        } catch (IOException e) {
            try { out.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    /** 落盘会话由采集线程持续写入；detach 只负责 flush 并关闭文件。 */
    synchronized void detachSession() { closeSession(); }

    private void closeSession() {
        // The field is cleared before closing, so a failed flush or close still detaches the
        // session.
        SessionSink current = session;
        session = null;
        if (current != null) {
            try { current.out.flush(); current.out.close(); } catch (IOException e) {
                logger.debug("会话文件关闭失败: {}", e.getMessage());
            }
        }
    }

    private List<Cluster> recentFrom(long since) {
        Cluster start = null;
        // Track 1's last keyframe cluster at or before since; with none, clusters whose track 1
        // ends at or after since are used, and finally only the newest cluster.
        for (Cluster cluster : recent) if (cluster.keyframes[0] && cluster.time <= since) start = cluster;
        List<Cluster> selected = new ArrayList<>();
        if (start != null) {
            for (Cluster cluster : recent) if (cluster.sequence >= start.sequence) selected.add(cluster);
        } else {
            for (Cluster cluster : recent) if (cluster.lastPts[0] >= since) selected.add(cluster);
        }
        if (selected.isEmpty() && !recent.isEmpty()) selected.add(recent.peekLast());
        return selected;
    }

    @Override public synchronized void close() {
        closed = true; subscriber = null; recent.clear(); retainedBytes = 0;
        closeSession();
        // Closing the input unblocks the reader thread's pending read.
        notifyAll(); try { if (input != null) input.close(); } catch (Exception ignored) {}
    }

    private void publish(Cluster cluster) {
        // Appends track 2's first keyframe time at most once per 2000 ms bucket: 5300 is written
        // (bucket 2), 5900 is skipped, 6100 is written (bucket 3).
        if (keyIndex != null && cluster.keyPts.length > 1 && cluster.keyPts[1] >= 0
                && cluster.keyPts[1] / 2000 > lastKeyPeriod) {
            try {
                Files.write(keyIndex.toPath(), (cluster.keyPts[1] + "\n").getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                lastKeyPeriod = cluster.keyPts[1] / 2000;
            } catch (Exception e) { logger.warn("源轨关键帧索引写入失败，成片将保留更早的源片: {}", e.getClass().getSimpleName()); }
        }
        // Only tracks with frames in this cluster update the totals, so firstPts keeps the
        // earliest time seen.
        for (int i = 0; i < frames.length; i++) if (cluster.frames[i] > 0) {
            frames[i] += cluster.frames[i];
            if (firstPts[i] < 0) firstPts[i] = cluster.firstPts[i];
            lastPts[i] = Math.max(lastPts[i], cluster.lastPts[i]);
        }
        if (System.nanoTime() >= nextMetricsNanos) {
            nextMetricsNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            for (int i = 0; i < frames.length; i++) logger.debug("源轨交付, camera={}, frames={}, mediaFps={}（交付帧率不等于传感器帧率）, cachedBytes={}",
                    i + 1, frames[i], lastPts[i] > firstPts[i] ? (frames[i] - 1) * 1000.0 / (lastPts[i] - firstPts[i]) : 0, retainedBytes);
        }
        recent.addLast(cluster); retainedBytes += cluster.bytes.length;
        // 各轨最近关键帧中最早的序号：非环形模式不淘汰它之后的包
        long oldestKey = Long.MAX_VALUE;
        // The minimum over tracks; the window may not start after it, so every track keeps its
        // latest keyframe.
        for (int i = 0; i < lastKeySequence.length; i++) {
            if (cluster.keyframes[i]) lastKeySequence[i] = cluster.sequence;
            oldestKey = Math.min(oldestKey, lastKeySequence[i]);
        }
        if (ringMode) {
            // The ring evicts by age relative to the newest cluster and by byte total, never below
            // one cluster.
            long cutoff = cluster.time - retentionMillis;
            // 内存环按时长与字节两个上限淘汰
            while (recent.size() > 1 && (recent.peekFirst().time < cutoff || retainedBytes > ringMaxBytes)) {
                retainedBytes -= recent.removeFirst().bytes.length;
            }
        } else {
            // Evicts clusters older than the oldest latest keyframe, then by the 32 MiB cap and a
            // 4000 ms span.
            while (recent.size() > 1 && (recent.peekFirst().sequence < oldestKey || retainedBytes > MAX_BYTES || cluster.time - recent.peekFirst().time > 4000)) {
                retainedBytes -= recent.removeFirst().bytes.length;
            }
        }
        if (session != null) {
            // A failed write stops only the session; capture and preview continue.
            try {
                session.write(cluster);
            } catch (IOException e) {
                logger.warn("会话文件写入失败，停止落盘并保留已写内容: {}", e.getMessage());
                closeSession();
            }
        }
        // 预览队列按媒体时间跨度、深度和字节封顶；超限即标记溢出，不阻塞采集线程。
        if (subscriber != null && !subscriber.overflow) {
            // Age runs from the cluster being written, else the queue head, else this cluster
            // itself (age 0).
            long oldest = subscriber.writingTime >= 0 ? subscriber.writingTime
                    : subscriber.queue.isEmpty() ? cluster.time : subscriber.queue.peekFirst().time;
            long queueAge = Math.max(0, cluster.time - oldest);
            // Limits: 1500 ms span, fewer than 48 entries, and 16 MiB in all.
            if (queueAge <= MAX_QUEUE_MILLIS && subscriber.queue.size() < 48 && subscriber.bytes + cluster.bytes.length <= 16 << 20) {
                subscriber.queue.addLast(cluster);
                subscriber.bytes += cluster.bytes.length;
            } else {
                // The queue is emptied at once so its memory is freed; the feed thread returns
                // when it sees the flag.
                subscriber.overflow = true;
                subscriber.queue.clear();
                subscriber.bytes = 0;
                logger.warn("预览消费者积压，重新同步预览；录像源片继续保存, queueAgeMs={}", queueAge);
            }
        }
        // Wakes the feed thread, attachSession and any waiting subscribers.
        notifyAll();
    }

    /**
     * Element IDs keep their length-marker bits; sizes drop them: 0x81 is size 1, and 0x40 0x02 is
     * size 2.
     */
    private static Element readElement(InputStream input) throws Exception {
        int first = input.read();
        if (first < 0) return null;
        ByteArrayOutputStream head = new ByteArrayOutputStream(12);
        int length = vintLength(first); long id = first; head.write(first);
        for (int i = 1; i < length; i++) { int b = required(input); head.write(b); id = (id << 8) | b; }
        first = required(input); length = vintLength(first); head.write(first);
        long size = first & (0xFF >> length);
        for (int i = 1; i < length; i++) { int b = required(input); head.write(b); size = (size << 8) | b; }
        // An all-ones size such as 0xFF (127 after masking) means unknown and is returned as -1.
        if (size == (1L << (7 * length)) - 1) size = -1;
        return new Element(id, size, head.toByteArray());
    }
    /**
     * Length is the position of the highest set bit; a zero byte has no marker and is rejected.
     */
    private static int vintLength(int first) throws EOFException { for (int i = 1; i <= 8; i++) if ((first & (0x80 >> (i - 1))) != 0) return i; throw new EOFException("无效的 EBML 整数"); }
    private static int required(InputStream input) throws Exception { int value = input.read(); if (value < 0) throw new EOFException(); return value; }
    /**
     * Loops because a single read may return fewer bytes than asked.
     */
    private static void readFully(InputStream input, byte[] target, int offset, int count) throws Exception { while (count > 0) { int read = input.read(target, offset, count); if (read < 0) throw new EOFException(); offset += read; count -= read; } }

    private static final class Element { final long id, size; final byte[] head; Element(long id, long size, byte[] head) { this.id = id; this.size = size; this.head = head; } }
    /**
     * writingTime is -1 except while a feed thread is writing; bytes totals the queued cluster
     * lengths.
     */
    private static final class Subscriber { final Deque<Cluster> queue = new ArrayDeque<>(); long writingTime = -1; int bytes; boolean overflow; }
    private static final class SessionSink {
        final OutputStream out;
        long lastSequence;
        SessionSink(OutputStream out) { this.out = out; }
        void write(Cluster cluster) throws IOException {
            // Skips any cluster at or before the last one written, so none appears twice in the
            // file.
            if (cluster.sequence <= lastSequence) return;
            out.write(cluster.bytes); lastSequence = cluster.sequence;
        }
    }

    private static final class Cluster {
        final long sequence; final byte[] bytes; final boolean[] keyframes; final long[] frames, firstPts, lastPts, keyPts; long time;
        Cluster(long sequence, byte[] bytes, int start, int videoCount) {
            this.sequence = sequence; this.bytes = bytes; keyframes = new boolean[videoCount]; frames = new long[videoCount]; firstPts = new long[videoCount]; lastPts = new long[videoCount]; keyPts = new long[videoCount]; Arrays.fill(keyPts, -1);
            try {
                ByteArrayInputStream body = new ByteArrayInputStream(bytes, start, bytes.length - start); Element element;
                // Stops at an unknown size or a child longer than the remaining bytes, keeping
                // what was parsed so far.
                while ((element = readElement(body)) != null && element.size >= 0 && element.size <= body.available()) {
                    // The body is read as a big-endian integer; frame times use the value read so
                    // far.
                    if (element.id == 0xE7L) for (int i = 0; i < element.size; i++) time = (time << 8) | required(body);
                    else if (element.id == 0xA3L && element.size >= 4) {
                        // Track number (marker stripped), then a signed 16-bit offset: time 10000
                        // and bytes 0xFF 0xDF give 10000 - 33 = 9967.
                        int head = required(body), trackLength = vintLength(head); long track = head & (0xFF >> trackLength); for (int i = 1; i < trackLength; i++) track = (track << 8) | required(body); int relative = (short) ((required(body) << 8) | required(body)); int flags = required(body);
                        if (track > 0 && track <= videoCount) { int index = (int) track - 1; if (frames[index]++ == 0) firstPts[index] = time + relative; lastPts[index] = time + relative; if ((flags & 0x80) != 0) { keyframes[index] = true; if (keyPts[index] < 0) keyPts[index] = time + relative; } }
                        // Skips the rest of the element body after the track number, the two
                        // offset bytes and the flags byte.
                        body.skip(element.size - trackLength - 3);
                    } else body.skip(element.size);
                }
            } catch (Exception e) { logger.debug("预览包未包含完整的关键帧索引"); }
        }
    }
}
