/*
 * Keeps the video recording settings in one Properties map, built from the video.properties
 * resource on the classpath and then overridden key by key by a file of the same name in the
 * working directory. load() builds the map, fills in the font and storage paths, and swaps in a
 * writable folder when the configured drive is gone; it writes the file back only when the file
 * could be read. Getters trim, parse and clamp at read time and use fixed defaults for blank or
 * bad values. Setters only change memory until store() or storeChecked() runs. snapshot(), apply()
 * and recordingSnapshot() copy the map.
 */
package com.wellano.plugin.video.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录像配置。
 *
 * 配置文件放在 user.dir，以 JAR 内置的 video.properties 为默认值。
 */
public class VideoConfig {
    private static final Logger logger = LoggerFactory.getLogger(VideoConfig.class);
    private static final String FILE_NAME = "video.properties";
    /**
     * Index 0 is the first camera and index 1 the second; any other index passed to localDevice
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] LOCAL_DEVICE_KEYS = {"video.local.device", "video.local.device2"};
    private final Properties properties = new Properties();
    /**
     * Lives only in memory and never reaches the file; snapshot() carries it over, but apply() and
     * recordingSnapshot() do not.
     */
    private boolean reducedCapture;
    /**
     * Fixed at construction; store() writes here and queueFile() is placed next to it.
     */
    private final File file;

    private VideoConfig(File file) {
        this.file = file;
    }

    public static VideoConfig load() {
        File file = new File(userDir(), FILE_NAME);
        VideoConfig config = new VideoConfig(file);
        // Defaults go in first so that Properties.load below only overrides the keys the file
        // actually contains; every other key keeps its bundled value.
        config.properties.putAll(defaults());
        // 首次运行：补齐字体和录像目录后直接写出配置文件。
        if (!file.exists()) {
            config.resolveInstallPaths();
            config.store();
            return config;
        }
        boolean readable = true;
        // Read as UTF-8, so Chinese device names and paths survive.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            config.properties.load(reader);
        } catch (Exception e) {
            // A broken or unreadable file is never rewritten; the repairs below apply to this run
            // only.
            readable = false;
            logger.error("读取录像配置失败，使用默认值: {}", file.getAbsolutePath(), e);
        }
        // 已有配置只补字体和录像目录这类安装路径。
        if (config.resolveInstallPaths() && readable) {
            config.store();
        }
        // 录像目录所在盘不存在时改用默认可写目录。
        if (config.storageRootMissing()) {
            logger.warn("录像目录所在磁盘不存在，改用默认目录: from={}, to={}", config.storagePath(), defaultStoragePath());
            config.properties.setProperty("video.storage.path", defaultStoragePath());
            if (readable) {
                config.store();
            }
        }
        return config;
    }

    /**
     * True only when the path is non-empty, has a root, and that root is absent from
     * File.listRoots(). Example: "E:\Recordings" on a machine with only C: and D: gives root E:\,
     * no match, so true. The path is made absolute first, so a relative path takes the working
     * directory's drive. Roots are compared case-insensitively, so "d:\x" matches D:\.
     */
    private boolean storageRootMissing() {
        String configured = text("video.storage.path");
        if (configured.isEmpty()) {
            return false;
        }
        File[] roots = File.listRoots();
        // When no roots can be listed, the drive is treated as present and the configured path is
        // kept.
        if (roots == null || roots.length == 0) {
            return false;
        }
        File storage = new File(configured).getAbsoluteFile();
        File root = storage.toPath().getRoot() == null ? null : storage.toPath().getRoot().toFile();
        if (root == null) {
            return false;
        }
        for (File candidate : roots) {
            if (candidate.getAbsolutePath().equalsIgnoreCase(root.getAbsolutePath())) {
                return false;
            }
        }
        return true;
    }

    /** 只读判断是否已配置，不写回配置文件 */
    public static boolean configuredOnDisk() {
        // Layers the same two sources as load() but never resolves paths or stores, so the file on
        // disk stays untouched. isFile() also skips a directory with this name.
        File file = new File(userDir(), FILE_NAME);
        VideoConfig config = new VideoConfig(file);
        config.properties.putAll(defaults());
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                config.properties.load(reader);
            } catch (Exception e) {
                // A read failure is only logged at debug level; the answer then comes from
                // whatever is in the map.
                logger.debug("读取录像配置失败: {}", file.getAbsolutePath());
            }
        }
        // 上传配置完整(域名/设备编码/token)才视为「已配置」。
        return config.uploadConfigured();
    }

    /**
     * Returns true if it changed anything, and the caller decides whether to save. The font entry
     * is replaced whenever it does not name an existing file, including when it is empty. The
     * storage path is filled only when blank; a path on a missing drive is left to
     * storageRootMissing().
     */
    private boolean resolveInstallPaths() {
        boolean changed = false;
        File font = new File(ffmpegDirectory(), "AlibabaPuHuiTi-2-55-Regular.ttf");
        if (!new File(text("video.font.path")).isFile()) {
            properties.setProperty("video.font.path", font.getAbsolutePath());
            changed = true;
        }
        // 录像目录为空时补默认可写目录。
        if (text("video.storage.path").isEmpty()) {
            properties.setProperty("video.storage.path", defaultStoragePath());
            changed = true;
        }
        return changed;
    }

    /** 优先 D:\Recordings，不可用回退 C:\Recordings。 */
    private static String defaultStoragePath() {
        // Tried in order, so D: wins whenever both pass the write probe.
        String[] roots = {"D:\\Recordings", "C:\\Recordings"};
        for (String root : roots) {
            if (writableStoragePath(root)) {
                return root;
            }
        }
        // D/C 都不可用时，退到用户目录。
        return new File(new File(System.getProperty("user.home", ".")).getAbsoluteFile(), "Recordings")
                .getAbsolutePath();
    }

    /**
     * Probes the drive root, not the target folder, so the folder itself need not exist yet.
     * Returns true only when the root is listed and a probe folder can be both created and removed
     * there.
     */
    private static boolean writableStoragePath(String path) {
        File directory = new File(path).getAbsoluteFile();
        Path root = directory.toPath().getRoot();
        if (root == null) {
            return false;
        }
        boolean rootExists = false;
        for (File candidate : File.listRoots()) {
            if (candidate.getAbsolutePath().equalsIgnoreCase(root.toString())) {
                rootExists = true;
                break;
            }
        }
        if (!rootExists) {
            return false;
        }
        // The nanoTime suffix keeps the probe name from matching an existing entry, which would
        // make mkdir return false.
        File probe = new File(root.toFile(), ".jfprinter-write-probe-" + System.nanoTime());
        try {
            return probe.mkdir() && probe.delete();
        } catch (Exception e) {
            return false;
        } finally {
            // Removes the probe if mkdir succeeded but delete failed or threw, so no folder is
            // left on the drive.
            if (probe.exists()) {
                probe.delete();
            }
        }
    }

    /**
     * Logs and swallows failures; callers that must know whether the save worked use
     * storeChecked().
     */
    public void store() {
        try {
            storeChecked();
        } catch (Exception e) {
            logger.error("保存录像配置失败: {}", file.getAbsolutePath(), e);
        }
    }

    public String localDevice(int index) {
        return text(LOCAL_DEVICE_KEYS[index]);
    }

    public void localDevice(int index, String value) {
        properties.setProperty(LOCAL_DEVICE_KEYS[index], value == null ? "" : value.trim());
    }

    public String localDevice() {
        return localDevice(0);
    }

    public void localDevice(String value) {
        localDevice(0, value);
    }

    public boolean autoRecord() {
        return bool("video.auto.record", true);
    }

    public void autoRecord(boolean value) {
        properties.setProperty("video.auto.record", String.valueOf(value));
    }

    public String ffmpegPath() {
        // Always derived from ffmpegDirectory(); there is no key for it.
        return new File(ffmpegDirectory(), "ffmpeg.exe").getAbsolutePath();
    }

    public String storagePath() {
        String configured = text("video.storage.path");
        // Never returns empty, because a blank value falls back to defaultStoragePath(), which
        // probes the drives on every call.
        return configured.isEmpty() ? defaultStoragePath() : configured;
    }

    public void storagePath(String value) {
        properties.setProperty("video.storage.path", value == null ? "" : value.trim());
    }

    /** 固定为 8283，不读配置。 */
    public int httpPort() {
        return 8283;
    }

    public int maxStorageDays() {
        return integer("video.max.storage.days", 30);
    }

    public void maxStorageDays(int value) {
        properties.setProperty("video.max.storage.days", String.valueOf(value));
    }

    public int maxRecordSeconds() {
        return integer("video.max.record.seconds", 10 * 60);
    }

    public void maxRecordSeconds(int value) {
        properties.setProperty("video.max.record.seconds", String.valueOf(value));
    }

    /** 最短录像保留时长(秒)，不小于 0，默认 5。 */
    public int minRecordSeconds() {
        return Math.max(0, integer("video.min.record.seconds", 5));
    }

    public void minRecordSeconds(int value) {
        // Clamped on write as well as on read, so the file never holds a negative value from this
        // setter.
        properties.setProperty("video.min.record.seconds", String.valueOf(Math.max(0, value)));
    }

    public int outputWidth() {
        return integer("video.output.width", 1280);
    }

    public void outputWidth(int value) {
        properties.setProperty("video.output.width", String.valueOf(value));
    }

    public int outputHeight() {
        return integer("video.output.height", 720);
    }

    public void outputHeight(int value) {
        properties.setProperty("video.output.height", String.valueOf(value));
    }

    /** 音频采集设备名，未配置时为空。 */
    public String audioDevice() {
        return text("video.audio.device");
    }

    public void audioDevice(String value) {
        properties.setProperty("video.audio.device", value == null ? "" : value.trim());
    }

    /** 水印样例文本，未配置时用 TR0123456789 */
    public String watermarkSample() {
        String value = text("video.watermark.sample");
        return value.isEmpty() ? "TR0123456789" : value;
    }

    public void watermarkSample(String value) {
        properties.setProperty("video.watermark.sample", value == null ? "" : value.trim());
    }

    /** 实时预览帧率，限定在 5 到 30 之间 */
    public int previewFps() {
        // Example: 60 gives 30, 2 gives 5, and a missing or non-numeric value gives 30.
        return Math.max(5, Math.min(30, integer("video.preview.fps", 30)));
    }

    public void previewFps(int value) {
        properties.setProperty("video.preview.fps", String.valueOf(Math.max(5, Math.min(30, value))));
    }

    public int ffmpegRestartMillis() {
        return integer("video.ffmpeg.restart.millis", 1000);
    }

    public void ffmpegRestartMillis(int value) {
        properties.setProperty("video.ffmpeg.restart.millis", String.valueOf(value));
    }

    /** 多摄像头总开关，默认关闭。 */
    public boolean multiCamera() {
        return bool("video.multi.camera", false);
    }

    public void multiCamera(boolean value) {
        properties.setProperty("video.multi.camera", String.valueOf(value));
    }

    /** 多摄像头合成模式，默认 Grid。 */
    public String composeMode() {
        String mode = text("video.compose.mode");
        return mode.isEmpty() ? "Grid" : mode;
    }

    public void composeMode(String value) {
        // Unlike the other text setters, a blank value is stored as "Grid" rather than as an empty
        // string.
        properties.setProperty("video.compose.mode", value == null || value.trim().isEmpty() ? "Grid" : value.trim());
    }

    public int composeWidth() {
        return integer("video.compose.width", 1920);
    }

    public void composeWidth(int value) {
        properties.setProperty("video.compose.width", String.valueOf(value));
    }

    public int composeHeight() {
        return integer("video.compose.height", 1080);
    }

    public void composeHeight(int value) {
        properties.setProperty("video.compose.height", String.valueOf(value));
    }

    public int pipWidth() {
        return integer("video.pip.width", 960);
    }

    public void pipWidth(int value) {
        properties.setProperty("video.pip.width", String.valueOf(value));
    }

    public int pipHeight() {
        return integer("video.pip.height", 540);
    }

    public void pipHeight(int value) {
        properties.setProperty("video.pip.height", String.valueOf(value));
    }

    public int composeTimeoutSeconds() {
        return integer("video.compose.timeout.seconds", 300);
    }

    public void composeTimeoutSeconds(int value) {
        properties.setProperty("video.compose.timeout.seconds", String.valueOf(value));
    }

    public boolean hardwareEncode() {
        return bool("video.hardware.encode", true);
    }

    public void hardwareEncode(boolean value) {
        properties.setProperty("video.hardware.encode", String.valueOf(value));
    }

    public String uploadDomain() {
        return text("video.upload.domain");
    }

    public void uploadDomain(String value) {
        properties.setProperty("video.upload.domain", value == null ? "" : value.trim());
    }

    /** 上传路径和检查路径固定在程序内，不读配置。 */
    public String uploadPath() {
        return "/wms/api/package/video/upload";
    }

    /** 是否分片上传，默认关闭。 */
    public boolean multipartUpload() {
        return bool("video.upload.multipart", false);
    }

    public void multipartUpload(boolean value) {
        properties.setProperty("video.upload.multipart", String.valueOf(value));
    }

    /** 分片上传路径可配置；默认 /wms/api/videoUpload。 */
    public String multipartPath() {
        String path = text("video.upload.multipart.path");
        return path.isEmpty() ? "/wms/api/videoUpload" : path;
    }

    public void multipartPath(String value) {
        properties.setProperty("video.upload.multipart.path", value == null ? "" : value.trim());
    }

    /** multipart 表单上传的文件大小阈值(MB)，默认 0。 */
    public int multipartThresholdMb() {
        return integer("video.upload.multipart.threshold.mb", 0);
    }

    public void multipartThresholdMb(int value) {
        properties.setProperty("video.upload.multipart.threshold.mb", String.valueOf(value));
    }

    public String checkPath() {
        return "/wms/api/package/video/get";
    }

    public String deviceCode() {
        return text("video.device.code");
    }

    public void deviceCode(String value) {
        properties.setProperty("video.device.code", value == null ? "" : value.trim());
    }

    public String deviceToken() {
        return text("video.device.token");
    }

    public void deviceToken(String value) {
        properties.setProperty("video.device.token", value == null ? "" : value.trim());
    }

    public boolean uploadConfigured() {
        // All three must be non-blank after trimming; configuredOnDisk() returns exactly this
        // test.
        return !text("video.upload.domain").isEmpty()
                && !text("video.device.code").isEmpty()
                && !text("video.device.token").isEmpty();
    }

    public boolean autoUpload() {
        return bool("video.auto.upload", true);
    }

    public void autoUpload(boolean value) {
        properties.setProperty("video.auto.upload", String.valueOf(value));
    }

    public boolean deleteAfterUpload() {
        return bool("video.delete.after.upload", true);
    }

    public void deleteAfterUpload(boolean value) {
        properties.setProperty("video.delete.after.upload", String.valueOf(value));
    }

    public int uploadTimeoutSeconds() {
        return integer("video.upload.timeout.seconds", 300);
    }

    public void uploadTimeoutSeconds(int value) {
        properties.setProperty("video.upload.timeout.seconds", String.valueOf(value));
    }

    public int retrySeconds() {
        return integer("video.retry.seconds", 30);
    }

    public void retrySeconds(int value) {
        properties.setProperty("video.retry.seconds", String.valueOf(value));
    }

    /** 每段切片秒数，不小于 1，默认 2 */
    public int sliceSeconds() {
        return Math.max(1, integer("video.slice.seconds", 2));
    }

    public void sliceSeconds(int value) {
        properties.setProperty("video.slice.seconds", String.valueOf(Math.max(1, value)));
    }

    public int prerollSeconds() {
        // Negative values read from the file become 0; an unparsable value gives 1.
        return Math.max(0, integer("video.preroll.seconds", 1));
    }

    public void prerollSeconds(int value) {
        properties.setProperty("video.preroll.seconds", String.valueOf(Math.max(0, value)));
    }

    /** 采集模式，默认 stream。 */
    public String captureMode() {
        String value = text("video.capture.mode");
        return value.isEmpty() ? "stream" : value;
    }

    public void captureMode(String value) {
        // Stored without trimming, and null becomes "stream"; the getter trims through text() and
        // also maps blank to "stream".
        properties.setProperty("video.capture.mode", value == null ? "stream" : value);
    }

    /**
     * 短录像文件的最短时长门槛(秒)。
     * 未配置或无法解析时默认 0.5 秒。
     */
    public double minSegmentSeconds() {
        try {
            // Parsed as a double without clamping; an empty or non-numeric value gives 0.5. The
            // setter stores max(0, value), so -1.0 is written as 0.0.
            return Double.parseDouble(text("video.min.segment.seconds"));
        } catch (NumberFormatException e) {
            return 0.5D;
        }
    }

    public void minSegmentSeconds(double value) {
        properties.setProperty("video.min.segment.seconds", String.valueOf(Math.max(0D, value)));
    }

    public String encodePreset() {
        String preset = text("video.encode.preset");
        return preset.isEmpty() ? "veryfast" : preset;
    }

    public void encodePreset(String value) {
        properties.setProperty("video.encode.preset", value == null ? "" : value.trim());
    }

    /** 本地缓存保留分钟数，不小于 1，默认 5。 */
    public int cacheMinutes() {
        return Math.max(1, integer("video.cache.minutes", 5));
    }

    public void cacheMinutes(int value) {
        properties.setProperty("video.cache.minutes", String.valueOf(Math.max(1, value)));
    }

    public int cameraStallSeconds() {
        // Floor of 2, so a value of 1 is read as 2.
        return Math.max(2, integer("video.camera.stall.seconds", 5));
    }

    public void cameraStallSeconds(int value) {
        properties.setProperty("video.camera.stall.seconds", String.valueOf(Math.max(2, value)));
    }
    /** 预览链路打开时限（秒），不小于 10，默认 45 */
    public int previewOpenTimeoutSeconds() {
        return Math.max(10, integer("video.preview.open.timeout.seconds", 45));
    }

    /** 预览停滞判定（秒），不小于 3，默认 15 */
    public int previewStallSeconds() {
        return Math.max(3, integer("video.preview.stall.seconds", 15));
    }

    public int uploadMaxAgeHours() {
        return Math.max(1, integer("video.upload.max.age.hours", 72));
    }

    public void uploadMaxAgeHours(int value) {
        properties.setProperty("video.upload.max.age.hours", String.valueOf(Math.max(1, value)));
    }

    /**
     * 是否压缩录像。
     * 未配置时默认开启。
     */
    public boolean compress() {
        return bool("video.compress", true);
    }

    public void compress(boolean value) {
        properties.setProperty("video.compress", String.valueOf(value));
    }

    /** 期望成片码率(kbps)，默认 1000。 */
    public int bitrateKbps() {
        return integer("video.bitrate.kbps", 1000);
    }

    public void bitrateKbps(int value) {
        properties.setProperty("video.bitrate.kbps", String.valueOf(value));
    }

    /** 最低码率(kbps)，默认 500 */
    public int minBitrateKbps() {
        return integer("video.bitrate.min.kbps", 500);
    }

    public void minBitrateKbps(int value) {
        properties.setProperty("video.bitrate.min.kbps", String.valueOf(value));
    }

    /** 最高码率(kbps)，默认 3000 */
    public int maxBitrateKbps() {
        return integer("video.bitrate.max.kbps", 3000);
    }

    public void maxBitrateKbps(int value) {
        properties.setProperty("video.bitrate.max.kbps", String.valueOf(value));
    }

    /** 录像目录盘剩余空间阈值(GB)，默认 10GB。 */
    public int diskThresholdGb() {
        return integer("video.disk.threshold.gb", 10);
    }
    public void diskThresholdGb(int value) {
        properties.setProperty("video.disk.threshold.gb", String.valueOf(value));
    }

    /** 磁盘空间巡检间隔(分钟)，默认 60。 */
    public int diskCheckMinutes() {
        return integer("video.disk.check.minutes", 60);
    }
    public void diskCheckMinutes(int value) {
        properties.setProperty("video.disk.check.minutes", String.valueOf(value));
    }
    public String fontPath() {
        String configured = text("video.font.path");
        // The configured font is used only if it names an existing file. Otherwise the bundled
        // font path is returned whether or not that file exists.
        if (!configured.isEmpty() && new File(configured).isFile()) {
            return configured;
        }
        File ali = new File(ffmpegDirectory(), "AlibabaPuHuiTi-2-55-Regular.ttf");
        return ali.getAbsolutePath();
    }

    /**
     * 读 JAR 内置默认配置作为底座。
     */
    private static Properties defaults() {
        // Stays empty when the resource is missing or unreadable; every getter then uses its own
        // hardcoded default.
        Properties properties = new Properties();
        try (InputStream input = VideoConfig.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (input != null) {
                properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("读取默认录像配置失败", e);
        }
        return properties;
    }

    private static File userDir() {
        String dir = System.getProperty("user.dir");
        // A missing or blank user.dir falls back to the current directory ".".
        return dir == null || dir.trim().isEmpty() ? new File(".") : new File(dir);
    }

    private String text(String key) {
        String value = properties.getProperty(key);
        // Every getter goes through here, so surrounding spaces are ignored and a missing key
        // reads the same as an empty one.
        return value == null ? "" : value.trim();
    }

    private int integer(String key, int defaultValue) {
        try {
            // An empty value, "10.5" or an out-of-range "2147483648" all throw
            // NumberFormatException and yield the default.
            return Integer.parseInt(text(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private boolean bool(String key, boolean defaultValue) {
        String value = text(key);
        if (value.isEmpty()) return defaultValue;
        // Only "true", "yes" (any case) and "1" count as true. Any other non-empty value, such as
        // "on", is false rather than the default.
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }

    /** 只用内置默认值并补齐安装路径，不读取用户目录里的配置文件。 */
    public static VideoConfig loadDefaults() {
        // Points at the same file as load(), so calling store() on this instance overwrites the
        // user's file.
        VideoConfig config = new VideoConfig(new File(userDir(), FILE_NAME));
        config.properties.putAll(defaults());
        config.resolveInstallPaths();
        return config;
    }

    public VideoConfig snapshot() {
        // Copies the entries while holding the lock on the source map, so writers that also lock
        // it cannot change it mid-copy; the copy is independent of the original.
        VideoConfig copy = new VideoConfig(file);
        copy.reducedCapture = reducedCapture;
        synchronized (properties) {
            copy.properties.putAll(properties);
        }
        return copy;
    }

    public void apply(VideoConfig other) {
        // Takes the other side's snapshot first under its own lock, then clears and refills this
        // map under this map's lock, so the two locks are never held at once. Keys missing from
        // the other config are removed here; reducedCapture is left unchanged.
        Properties values = other.snapshot().properties;
        synchronized (properties) {
            properties.clear();
            properties.putAll(values);
        }
    }

    public File queueFile() {
        // The upload queue file always sits in the same directory as the config file.
        return new File(file.getAbsoluteFile().getParentFile(), "video-upload.properties");
    }

    public void storeChecked() throws IOException {
        // Writes to a temp file in the target directory and then moves it over the target. Keeping
        // both in one directory lets the move be a rename, so a reader sees either the old file or
        // the new one.
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        File temporary = File.createTempFile("video-config-", ".tmp", parent);
        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                // Writes from a snapshot, so setters running at the same time cannot change the
                // map while it is being written.
                snapshot().properties.store(writer, "jf printer video");
            }
            try {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // When an atomic move is not supported, a plain replace is used instead; the file
                // may then briefly be missing or partial.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file is gone and this does nothing; after a failure
            // it removes the leftover temp file.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    public boolean sameCapture(VideoConfig other) {
        // Compares trimmed raw strings, not parsed values: " 30 " equals "30" and a blank key
        // equals a missing one, but "true" and "1" count as different. Upload, device-code and
        // timing keys are left out, so changing them keeps this true.
        String[] keys = {"video.local.device", "video.local.device2", "video.audio.device",
            "video.storage.path", "video.auto.record", "video.preview.fps", "video.output.width",
            "video.output.height", "video.watermark.sample", "video.multi.camera", "video.compose.mode",
            "video.compose.width", "video.compose.height", "video.pip.width", "video.pip.height",
            "video.hardware.encode", "video.compress", "video.bitrate.kbps", "video.bitrate.min.kbps",
            "video.bitrate.max.kbps"};
        for (String key : keys) {
            if (!text(key).equals(other.text(key))) {
                return false;
            }
        }
        return true;
    }

    public List<String> inputs() {
        List<String> inputs = new ArrayList<String>();
        // Looks at both camera slots only when multi-camera is on, and skips blank and repeated
        // names. Example: multi on, both slots "cam A", gives ["cam A"].
        for (int i = 0; i < (multiCamera() ? 2 : 1); i++) {
            String value = localDevice(i);
            if (!value.isEmpty() && !inputs.contains(value)) {
                inputs.add(value);
            }
        }
        return inputs;
    }

    public boolean localSelectionSaved() {
        return bool("video.local.selection.saved", false);
    }

    public void localSelectionSaved(boolean value) {
        properties.setProperty("video.local.selection.saved", String.valueOf(value));
    }

    public boolean reducedCapture() {
        return reducedCapture;
    }

    public void reducedCapture(boolean value) {
        reducedCapture = value;
    }

    /** 录制用的配置快照，去掉上传和设备相关的配置项。 */
    public Properties recordingProperties() {
        Properties values = snapshot().properties;
        // Matching is by prefix, so video.local.device and video.local.device2 are kept, since
        // they do not start with "video.device.".
        values.keySet().removeIf(key -> key.toString().startsWith("video.upload.")
                || key.toString().startsWith("video.device."));
        return values;
    }

    public VideoConfig recordingSnapshot(Properties values) {
        // Uses only the given entries, with no bundled defaults merged and reducedCapture false;
        // missing keys fall back to each getter's hardcoded default.
        VideoConfig copy = new VideoConfig(file);
        copy.properties.putAll(values);
        return copy;
    }

    private static File ffmpegDirectory() {
        File cache = new File(userDir(), ".cache/ffmpeg");
        // The .cache/ffmpeg folder is chosen only when jpackage.app-path is unset or empty and
        // that folder holds ffmpeg.exe. Otherwise the result is userDir/ffmpeg, whether or not it
        // exists.
        return System.getProperty("jpackage.app-path", "").isEmpty()
                && new File(cache, "ffmpeg.exe").isFile() ? cache : new File(userDir(), "ffmpeg");
    }
}
