package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FFmpeg 调用：摄像头采集（Matroska 流、切片、进度）、运单成片（裁剪、合成、水印、编码）与实时预览。
 *
 * 每个进程的工作目录就是它的输出目录，输出文件都用相对名称，路径无需按 FFmpeg 规则转义。
 */
public class FfmpegRunner {
    private static final Logger logger = LoggerFactory.getLogger(FfmpegRunner.class);
    private static final String HARDWARE_ENCODER = "h264_qsv";
    /**
     * E.g. "Stream #0:0: Video: h264, yuv420p, 1280x720" gives 1280 and 720; the lazy match takes
     * the first WxH of two to five digits each.
     */
    private static final Pattern VIDEO_SIZE = Pattern.compile("Stream #0:0.*Video: .*?, (\\d{2,5})x(\\d{2,5})");
    private static final Pattern AUDIO_STREAM = Pattern.compile("Stream #\\d+:\\d+.*: Audio: ");
    private final VideoConfig config;
    private File captureDirectory;
    private PreviewPacketPipe pipe;
    private volatile Process preview;
    private File previewDirectory;
    private long previewFrames;
    private long previewFrameNanos;

    public FfmpegRunner(VideoConfig config) {
        this.config = config;
    }

    /**
     * Captures the cameras into the slice pattern's directory: their video as Matroska on stdout
     * for the packet pipe, progress.txt, capture-frames.txt with camera 1's frame times, audio
     * segments when a microphone is set, and in slice mode the slices with segments.csv.
     */
    public Process startRecord(List<String> inputs, File slicePattern, boolean streamMode) {
        // This directory is the process's working directory, so every output name below is
        // relative to it.
        File directory = slicePattern.getAbsoluteFile().getParentFile();
        List<String> command = command("-progress", "progress.txt", "-stats_period", "0.25");
        int audioIndex = addInputs(command, inputs);
        for (int i = 0; i < inputs.size(); i++) {
            // One video map per camera, in input order, so camera i becomes video stream i of the
            // stream.
            command.addAll(Arrays.asList("-map", i + ":v"));
        }
        addEncoder(command, config.hardwareEncode(), false);
        // The stream feeds the live preview and session files, so the encoder must not hold frames.
        if (!config.hardwareEncode()) {
            command.addAll(Arrays.asList("-tune", "zerolatency"));
        }
        // A tee shares one encode between the stream and the slices; Matroska then needs the
        // codec header up front.
        command.addAll(Arrays.asList("-force_key_frames", "expr:gte(t,n_forced*1)", "-bf", "0",
                "-flags:v", "+global_header"));
        // Matroska clusters end after at most 200 ms, so the pipe receives packets promptly; the
        // colon of pipe:1 is escaped for the tee syntax.
        String stream = "[f=matroska:cluster_time_limit=200]pipe\\:1";
        // Stream mode writes only the stream; otherwise sliceSeconds slices go beside it, listed
        // in segments.csv, each with timestamps starting at 0.
        command.addAll(Arrays.asList("-f", "tee", streamMode ? stream : stream + "|[f=segment:segment_time="
                + config.sliceSeconds() + ":segment_format=matroska:segment_list=segments.csv:segment_list_type=csv"
                + ":reset_timestamps=1]" + slicePattern.getName()));
        // The microphone goes into its own segments of the same length, listed in audio.csv for
        // audioInput and pruneAudio.
        if (audioIndex >= 0) {
            command.addAll(Arrays.asList("-map", audioIndex + ":a", "-c:a", "aac", "-b:a", "96k",
                    "-f", "segment", "-segment_time", String.valueOf(config.sliceSeconds()),
                    "-segment_list", "audio.csv", "-segment_list_type", "csv", "-reset_timestamps", "1",
                    "audio_%08d.mka"));
        }
        // Camera 1's packets are copied into a timestamp file, flushed per packet, so
        // firstMediaSeconds can read the first frame time early.
        command.addAll(Arrays.asList("-map", "0:v", "-c:v", "copy", "-f", "mkvtimestamp_v2",
                "-flush_packets", "1", "capture-frames.txt"));
        try {
            // stderr is appended to ffmpeg.log, which sourceSize and audioAvailable parse.
            Process process = new ProcessBuilder(command).directory(directory)
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File(directory, "ffmpeg.log"))).start();
            // In stream mode the ring reaches back over preroll and the minimum clip length, plus
            // a few seconds for the keyframe before them.
            int retentionMillis = (config.prerollSeconds() + config.minRecordSeconds() + 4) * 1000;
            // Only with two or more cameras is a keyframe index file given.
            File keyIndex = inputs.size() > 1 ? new File(directory, "secondary-keyframes.txt") : null;
            PreviewPacketPipe packets = streamMode
                    ? new PreviewPacketPipe(inputs.size(), keyIndex, retentionMillis, 96 << 20)
                    : new PreviewPacketPipe(inputs.size(), keyIndex);
            // stdout is read at once; an unread stdout pipe fills up and stalls FFmpeg.
            packets.start(process.getInputStream());
            // Published under the monitor that startPreview, stopPreview and log hold.
            synchronized (this) {
                captureDirectory = directory;
                pipe = packets;
            }
            return process;
        } catch (IOException e) {
            logger.error("启动采集进程失败: {}", config.ffmpegPath(), e);
            // null when FFmpeg cannot be started; the log names the configured path.
            return null;
        }
    }

    /** The capture clock is set from progress.txt, so no start time is known here. */
    public long captureStartedNanos() {
        return 0;
    }

    public boolean captureClockPending() {
        return false;
    }

    public long attachSession(File file, long startMillis) throws IOException {
        PreviewPacketPipe packets = pipe;
        // Throws until startRecord has set up the pipe.
        if (packets == null) {
            throw new IOException("采集尚未启动");
        }
        return packets.attachSession(file, startMillis);
    }

    public void detachSession() {
        PreviewPacketPipe packets = pipe;
        if (packets != null) {
            packets.detachSession();
        }
    }

    public void close() {
        // The preview goes first, since it is subscribed to the pipe being closed.
        stopPreview();
        PreviewPacketPipe packets = pipe;
        if (packets != null) {
            packets.close();
        }
    }

    /**
     * MJPEG frames of the cameras on stdout at previewFps with the watermark sample: from the
     * running capture when there is one, else straight from the cameras.
     */
    public synchronized Process startPreview(int width, int height) {
        // A running preview is stopped and its directory removed before a new one starts.
        stopPreview();
        List<String> inputs = config.inputs();
        // With neither a capture nor cameras there is nothing to show.
        if (pipe == null && inputs.isEmpty()) {
            return null;
        }
        try {
            // A fresh temporary directory per preview holds text.txt, progress.txt and ffmpeg.log.
            previewDirectory = Files.createTempDirectory("video-preview").toFile();
            writeText(new File(previewDirectory, "text.txt"), config.watermarkSample(), "%{localtime}");
            List<String> command = command("-progress", "progress.txt", "-stats_period", "0.5");
            List<String> labels = new ArrayList<>();
            int audioIndex = -1;
            if (pipe != null) {
                // A running capture's stream is fed on stdin, so every camera is a video stream of
                // input 0: 0:v:0, 0:v:1.
                command.addAll(Arrays.asList("-f", "matroska", "-i", "pipe:0"));
                for (int i = 0; i < inputs.size(); i++) {
                    labels.add("0:v:" + i);
                }
            } else {
                // Otherwise each camera is its own input: 0:v, 1:v.
                audioIndex = addInputs(command, inputs);
                for (int i = 0; i < inputs.size(); i++) {
                    labels.add(i + ":v");
                }
            }
            command.addAll(Arrays.asList("-filter_complex", compose(labels) + "[c]fps=" + config.previewFps() + ","
                    + fit(width, height) + "," + drawText(height) + "[v]",
                    "-map", "[v]", "-c:v", "mjpeg", "-q:v", "5", "-f", "mjpeg", "pipe:1"));
            // The microphone is opened too, so the dialog can tell whether it delivers.
            if (audioIndex >= 0) {
                // Audio is decoded and discarded by the null muxer.
                command.addAll(Arrays.asList("-map", audioIndex + ":a", "-f", "null", "-"));
            }
            Process process = new ProcessBuilder(command).directory(previewDirectory)
                    .redirectError(new File(previewDirectory, "ffmpeg.log")).start();
            // -1 makes any first frame count, even 0, count as progress; the stall clock starts
            // now.
            previewFrames = -1;
            previewFrameNanos = System.nanoTime();
            preview = process;
            if (pipe != null) {
                // Subscribed only once the process exists, since the pipe writes to its stdin.
                pipe.subscribe(process.getOutputStream());
            }
            return process;
        } catch (IOException e) {
            logger.error("启动预览失败", e);
            return null;
        }
    }

    public synchronized void stopPreview() {
        Process process = preview;
        preview = null;
        if (pipe != null) {
            // Unsubscribed before destroy, so the pipe stops writing to a stdin that is closing.
            pipe.unsubscribe();
        }
        if (process != null) {
            // destroy first, then forcibly after 3 s; the wait is at most about 6 s.
            process.destroy();
            try {
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly().waitFor(3, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        File[] files = previewDirectory == null ? null : previewDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                // File.delete removes only empty directories, so the files go first; failures are
                // ignored.
                file.delete();
            }
            previewDirectory.delete();
        }
    }

    /** Alive, not overflowed, and a new frame within previewStallSeconds. */
    public synchronized boolean previewHealthy() {
        Process process = preview;
        // An overflowed pipe counts as unhealthy even while the process runs.
        if (process == null || !process.isAlive() || pipe != null && pipe.overflowed()) {
            return false;
        }
        for (String line : readProgress(new File(previewDirectory, "progress.txt"))) {
            // Only a frame count higher than the last one resets the stall clock.
            long frames = line.startsWith("frame=") ? Long.parseLong(line.substring(6).trim()) : -1;
            if (frames > previewFrames) {
                previewFrames = frames;
                previewFrameNanos = System.nanoTime();
            }
        }
        // E.g. previewStallSeconds 5: unhealthy once 5 s pass without a higher frame count.
        return System.nanoTime() - previewFrameNanos < TimeUnit.SECONDS.toNanos(config.previewStallSeconds());
    }

    /** Width and height of camera 1 as FFmpeg opened it; zeros while unknown. */
    public int[] sourceSize() {
        Matcher matcher = VIDEO_SIZE.matcher(log());
        return matcher.find() ? new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))}
                : new int[]{0, 0};
    }

    public boolean audioAvailable() {
        // Needs a configured device and an Audio stream line in the current log.
        return !config.audioDevice().isEmpty() && AUDIO_STREAM.matcher(log()).find();
    }

    public boolean finishClip(List<String> slices, File concatList, File output, String watermark,
                              double offsetSeconds, double durationSeconds, boolean multiCamera,
                              double firstSeconds, boolean sourceClosed) {
        // The capture's clock.txt holds its start in epoch milliseconds; without it the clip is
        // taken to end now.
        double epochSeconds = System.currentTimeMillis() / 1000.0 - offsetSeconds - durationSeconds;
        try {
            // clock.txt lies beside the first slice.
            File clock = new File(new File(slices.get(0)).getParentFile(), "clock.txt");
            // E.g. clock 5000 ms and firstSeconds 2 give 7.0; a missing, unreadable or non-numeric
            // file keeps the fallback.
            epochSeconds = Long.parseLong(new String(Files.readAllBytes(clock.toPath()),
                    StandardCharsets.US_ASCII).trim()) / 1000.0 + firstSeconds;
        } catch (IOException | RuntimeException ignored) {
        }
        return finishClip(slices, concatList, output, watermark, offsetSeconds, durationSeconds, multiCamera,
                firstSeconds, sourceClosed, epochSeconds);
    }

    /**
     * Cuts durationSeconds from offsetSeconds of the listed sources (whose first media time is
     * firstSeconds and wall clock epochSeconds), composes two cameras, scales, draws the watermark
     * and clock, encodes to MP4 with the capture's audio when there is any. A hardware encode that
     * fails is repeated in software. True only for exit 0 and a non-empty file.
     */
    public boolean finishClip(List<String> slices, File concatList, File output, String watermark,
                              double offsetSeconds, double durationSeconds, boolean multiCamera,
                              double firstSeconds, boolean sourceClosed, double epochSeconds) {
        // The output's directory is the working directory, and the output is named relatively.
        File work = output.getAbsoluteFile().getParentFile();
        try {
            writeText(new File(work, "text.txt"), watermark.replace("\\", "\\\\").replace("%", "\\%"),
                    String.format(Locale.ROOT, "%%{pts:localtime:%.3f}", epochSeconds + offsetSeconds));
            // The audio window is in capture media time: firstSeconds plus offsetSeconds.
            List<String> audio = audioInput(new File(slices.get(0)).getParentFile(), work,
                    firstSeconds + offsetSeconds, durationSeconds);
            // Both cameras are streams of the one concat input.
            List<String> labels = multiCamera ? Arrays.asList("0:v:0", "0:v:1") : Collections.singletonList("0:v:0");
            // With hardware encoding h264_qsv is tried first, then libx264; otherwise only
            // libx264.
            for (boolean hardware : config.hardwareEncode() ? new boolean[]{true, false} : new boolean[]{false}) {
                List<String> command = command("-nostdin", "-y");
                // Placed before -i, so both apply to the concat input.
                command.addAll(Arrays.asList("-ss", seconds(offsetSeconds), "-t", seconds(durationSeconds)));
                // Slices of a stopped capture may end in a cut frame.
                if (sourceClosed) {
                    command.addAll(Arrays.asList("-err_detect", "ignore_err"));
                }
                // -safe 0 lets the list hold absolute paths.
                command.addAll(Arrays.asList("-f", "concat", "-safe", "0", "-i", concatList.getAbsolutePath()));
                // Audio, when present, is input 1, hence 1:a below.
                command.addAll(audio);
                command.addAll(Arrays.asList("-filter_complex", compose(labels) + "[c]"
                        + fit(config.outputWidth(), config.outputHeight()) + "," + drawText(config.outputHeight())
                        + "[v]", "-map", "[v]"));
                if (!audio.isEmpty()) {
                    command.addAll(Arrays.asList("-map", "1:a", "-c:a", "aac", "-b:a", "96k"));
                }
                addEncoder(command, hardware, config.compress());
                command.addAll(Arrays.asList("-movflags", "+faststart", "-f", "mp4", output.getName()));
                // An empty output counts as a failure even on exit 0.
                if (run(command, work) && output.length() > 0) {
                    return true;
                }
                logger.warn("成片编码失败, hardware={}, output={}", hardware, output.getName());
            }
        } catch (IOException e) {
            logger.error("成片处理失败: {}", output.getAbsolutePath(), e);
        }
        return false;
    }

    /** Joins the listed parts by stream copy. */
    public boolean concat(List<String> parts, File list, File output) {
        // Stream copy, so the parts must share codecs and parameters.
        List<String> command = command("-nostdin", "-y", "-f", "concat", "-safe", "0", "-i", list.getAbsolutePath(),
                "-c", "copy", "-movflags", "+faststart", output.getName());
        logger.info("合并录像片段, parts={}", parts.size());
        return run(command, output.getAbsoluteFile().getParentFile()) && output.length() > 0;
    }

    /** Asks FFmpeg to finish with "q", then ends it. */
    public static void stop(Process process) {
        if (process == null) {
            return;
        }
        try (OutputStream input = process.getOutputStream()) {
            // q on stdin makes FFmpeg finish its outputs; a closed stdin is ignored.
            input.write('q');
            input.flush();
        } catch (IOException ignored) {
        }
        try {
            // Up to 5 s to finish, then destroy, then 3 s more before a forcible kill.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (InterruptedException e) {
            // When interrupted the process is killed at once and the interrupt flag restored.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /** Lines of the latest complete block of an FFmpeg progress file; empty while there is none. */
    public static List<String> readProgress(File file) {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) {
            return lines;
        }
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // Blocks are a few hundred bytes, so the tail always holds the latest one whole.
            long from = Math.max(0, input.length() - 8192);
            // At most 8192 bytes, so the cast to int fits.
            byte[] tail = new byte[(int) (input.length() - from)];
            input.seek(from);
            input.readFully(tail);
            // The first line of the tail may be cut mid-way.
            lines.addAll(Arrays.asList(new String(tail, StandardCharsets.UTF_8).split("\n")));
        } catch (IOException e) {
            return new ArrayList<>();
        }
        // E.g. frame=10, progress=continue, frame=12, progress=continue, frame=13 gives frame=12,
        // progress=continue; a half-written last block is skipped.
        int end = lines.size() - 1;
        while (end >= 0 && !lines.get(end).startsWith("progress=")) {
            end--;
        }
        int start = end - 1;
        while (start >= 0 && !lines.get(start).startsWith("progress=")) {
            start--;
        }
        return end < 0 ? new ArrayList<>() : new ArrayList<>(lines.subList(start + 1, end + 1));
    }

    /** Time of the first frame in capture-frames.txt, in seconds; NaN when unknown. */
    public static double firstMediaSeconds(File frames) {
        try (BufferedReader reader = new BufferedReader(new FileReader(frames, StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # are the header; times are in ms, e.g. 2500 gives 2.5.
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    return Long.parseLong(line.trim()) / 1000.0;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        // NaN also while the file is missing or holds no frame yet.
        return Double.NaN;
    }

    /** Deletes the audio segments of a capture that end at or before keepFrom seconds. */
    public static void pruneAudio(File directory, double keepFrom) {
        for (Part part : parts(new File(directory, "audio.csv"))) {
            // E.g. keepFrom 30 deletes a 20–30 segment but keeps 25–35; a file still open stays
            // until a later call.
            if (part.end <= keepFrom && part.file.exists() && !part.file.delete()) {
                logger.debug("音频切片暂未释放: {}", part.file.getName());
            }
        }
    }

    private List<String> command(String... options) {
        // Progress is read from -progress files, not from stats on stderr.
        List<String> command = new ArrayList<>(Arrays.asList(config.ffmpegPath(), "-hide_banner", "-nostats"));
        command.addAll(Arrays.asList(options));
        return command;
    }

    /** DirectShow inputs of the cameras, then the microphone; returns the microphone's index or -1. */
    private int addInputs(List<String> command, List<String> cameras) {
        for (String camera : cameras) {
            // Each camera gets a 256 MB real-time buffer for frames not yet consumed.
            command.addAll(Arrays.asList("-f", "dshow", "-rtbufsize", "256M"));
            if (config.reducedCapture()) {
                // Reduced capture asks the camera for 15 fps.
                command.addAll(Arrays.asList("-framerate", "15"));
            }
            command.addAll(Arrays.asList("-i", "video=" + camera));
        }
        if (config.audioDevice().isEmpty()) {
            return -1;
        }
        command.addAll(Arrays.asList("-f", "dshow", "-i", "audio=" + config.audioDevice()));
        // Cameras are inputs 0 to n-1, so the microphone is input n, e.g. 2 with two cameras.
        return cameras.size();
    }

    private void addEncoder(List<String> command, boolean hardware, boolean limitBitrate) {
        if (hardware) {
            command.addAll(Arrays.asList("-c:v", HARDWARE_ENCODER));
        } else {
            command.addAll(Arrays.asList("-c:v", "libx264", "-preset", config.encodePreset(), "-pix_fmt", "yuv420p"));
        }
        if (limitBitrate) {
            // E.g. min 500, max 4000, configured 6000 give 4000k and a bufsize of 8000k; if min
            // exceeds max, min wins.
            int kbps = Math.max(config.minBitrateKbps(), Math.min(config.maxBitrateKbps(), config.bitrateKbps()));
            command.addAll(Arrays.asList("-b:v", kbps + "k", "-maxrate", kbps + "k", "-bufsize", 2 * kbps + "k"));
        }
    }

    /** Filters that leave the cameras' picture, composed when there are two, as [c]. */
    private String compose(List<String> labels) {
        if (labels.size() < 2) {
            // With one camera, null passes it through unchanged as [c].
            return "[" + labels.get(0) + "]null[c];";
        }
        int width = config.composeWidth();
        int height = config.composeHeight();
        // PiP puts camera 2, scaled to pipWidth x pipHeight, in the bottom-right corner of camera
        // 1.
        if ("PiP".equalsIgnoreCase(config.composeMode())) {
            return "[" + labels.get(0) + "]" + fit(width, height) + "[m];[" + labels.get(1) + "]"
                    + fit(config.pipWidth(), config.pipHeight()) + "[p];[m][p]overlay=W-w:H-h[c];";
        }
        // Side by side at half width each, e.g. composeWidth 1920 gives two 960-wide halves.
        return "[" + labels.get(0) + "]" + fit(width / 2, height) + "[m];[" + labels.get(1) + "]"
                + fit(width / 2, height) + "[p];[m][p]hstack[c];";
    }

    /** Scales into width x height keeping the picture's shape, padded with black. */
    private static String fit(int width, int height) {
        // E.g. 1280x720 into 640x640 scales to 640x360 with 140 rows of black above and below;
        // setsar=1 keeps pixels square.
        return "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease,pad=" + width + ":" + height
                + ":(ow-iw)/2:(oh-ih)/2,setsar=1";
    }

    /** The two lines of text.txt in the process's directory, drawn top left. */
    private String drawText(int height) {
        File font = new File(config.fontPath());
        // Font size is height/20 but at least 12: 720 gives 36 and 200 gives 12. Without the font
        // file the fontfile option is left out.
        return "drawtext=" + (font.isFile() ? "fontfile=" + escape(font.getAbsolutePath()) + ":" : "")
                + "textfile=text.txt:fontcolor=white:fontsize=" + Math.max(12, height / 20)
                + ":box=1:boxcolor=black@0.5:boxborderw=6:line_spacing=6:x=16:y=16";
    }

    /** Escapes a filter option value, then the value within the filter graph. */
    private static String escape(String value) {
        // E.g. C:\f.ttf becomes C:/f.ttf, then C\:/f.ttf for the option, then C\\:/f.ttf for the
        // graph.
        String option = value.replace('\\', '/').replaceAll("([':])", "\\\\$1");
        return option.replaceAll("([\\\\'\\[\\],;])", "\\\\$1");
    }

    private static void writeText(File file, String first, String second) throws IOException {
        Files.write(file.toPath(), (first + "\n" + second).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The capture's audio segments that cover from..from+duration, as an input cut to that
     * window; empty when the capture has no audio there.
     */
    private List<String> audioInput(File captureDirectory, File work, double from, double duration)
            throws IOException {
        List<String> files = new ArrayList<>();
        double first = -1;
        // A running capture lists the segment that holds the window's end up to a slice later.
        File csv = new File(captureDirectory, "audio.csv");
        List<Part> parts = parts(csv);
        // Waits at most sliceSeconds + 1, e.g. 11 s for 10 s slices, checking every 100 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.sliceSeconds() + 1);
        // An empty list is not waited for; a capture without audio yields no audio input.
        while (!parts.isEmpty() && parts.get(parts.size() - 1).end < from + duration && System.nanoTime() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            parts = parts(csv);
        }
        for (Part part : parts) {
            // Segments overlapping the window, e.g. 12–22 with 10 s segments takes 10–20 and
            // 20–30.
            if (part.end > from && part.start < from + duration && part.file.isFile()) {
                first = first < 0 ? part.start : first;
                // Paths are quoted for the concat list, and a ' inside is written as '\''.
                files.add("file '" + part.file.getAbsolutePath().replace("\\", "/").replace("'", "'\\''") + "'\n");
            }
        }
        if (files.isEmpty()) {
            return Collections.emptyList();
        }
        File list = new File(work, "audio.txt");
        Files.write(list.toPath(), String.join("", files).getBytes(StandardCharsets.UTF_8));
        // The seek is relative to the first taken segment: from 12 and first 10 give -ss 2.000.
        return Arrays.asList("-ss", seconds(Math.max(0, from - first)), "-t", seconds(duration),
                "-f", "concat", "-safe", "0", "-i", list.getAbsolutePath());
    }

    private static String seconds(double value) {
        // Locale.ROOT keeps a dot as decimal separator, e.g. 2.500, whatever the system locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private boolean run(List<String> command, File directory) {
        try {
            // All output goes to ffmpeg.log, so no unread pipe can block the process.
            Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(directory, "ffmpeg.log"))).start();
            // At least 1 s, even when composeTimeoutSeconds is 0 or negative.
            if (!process.waitFor(Math.max(1, config.composeTimeoutSeconds()), TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("FFmpeg 处理超时: {}", directory.getAbsolutePath());
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            logger.error("FFmpeg 启动失败: {}", config.ffmpegPath(), e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** The capture's log while it captures, else the preview's. */
    private synchronized String log() {
        File directory = captureDirectory != null ? captureDirectory : previewDirectory;
        try {
            return directory == null ? "" : new String(Files.readAllBytes(new File(directory, "ffmpeg.log").toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** Entries of an FFmpeg segment list: name,start,end. */
    private static List<Part> parts(File csv) {
        List<Part> parts = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split(",");
                // Only name,start,end lines are taken; a number that fails to parse ends reading
                // with the entries collected so far.
                if (fields.length == 3) {
                    parts.add(new Part(new File(csv.getParentFile(), fields[0]), Double.parseDouble(fields[1]),
                            Double.parseDouble(fields[2])));
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return parts;
    }

    private static final class Part {
        final File file;
        final double start;
        final double end;

        Part(File file, double start, double end) {
            this.file = file;
            this.start = start;
            this.end = end;
        }
    }
}
