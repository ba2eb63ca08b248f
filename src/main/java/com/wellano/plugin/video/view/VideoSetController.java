/*
 * Builds a settings form for the video config whose rows are generated in code: each text, number,
 * check or choice helper adds a labelled control to the grid and registers a loader that fills the
 * control from a config and a storer that writes it back. load runs every loader against a config,
 * either a snapshot of the running one or the defaults. draft applies every storer to a fresh
 * snapshot and turns a bad number into a message and a null result. Save, connection test and
 * preview all start from that draft, while camera listing, probing and preview work run on their
 * own threads.
 */
package com.wellano.plugin.video.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.FfmpegRunner;
import com.wellano.plugin.video.ffmpeg.LocalCameraFinder;
import com.wellano.plugin.video.service.VideoRecordService;
import com.wellano.plugin.video.service.VideoService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * 视频设置：编辑运行中配置的草稿，摄像头选择、恢复默认、保存、连通性检测与实时预览。
 */
public class VideoSetController extends BaseController implements Initializable {
    /**
     * Frame size in pixels requested for the preview, both from a running capture and from the
     * dialog's own runner.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 360;
    private final VideoService service = VideoService.get();
    /**
     * Loaders and storers are filled in the same order as the controls; each loader sets one
     * control from a config, and each storer copies one control into a config.
     */
    private final List<Consumer<VideoConfig>> loaders = new ArrayList<>();
    private final List<Consumer<VideoConfig>> storers = new ArrayList<>();
    /**
     * Refreshes the source-size and audio line every second; it is played and stopped together
     * with the preview.
     */
    private final Timeline previewInfoTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> showPreviewInfo()));
    /**
     * Defaults to a no-op so a connection test works before a logger is set; it is called on the
     * check thread, not the FX thread.
     */
    private Consumer<String> connectionLogger = key -> { };
    private Stage stage;
    /**
     * Changed only on the FX thread; showFrame checks it there to drop frames that arrive after a
     * stop.
     */
    private boolean previewing;
    /** The dialog's own preview, when no capture could serve it. */
    private volatile FfmpegRunner previewRunner;

    @FXML
    private ComboBox<String> camera1; // 摄像头1
    @FXML
    private ComboBox<String> camera2; // 摄像头2
    @FXML
    private GridPane settings; // 其余设置
    @FXML
    private ImageView preview; // 预览画面
    @FXML
    private Button previewButton; // 预览开关
    @FXML
    private Label previewInfo; // 源画面尺寸与音频
    @FXML
    private Label message; // 提示

    public void setConnectionLogger(Consumer<String> connectionLogger) {
        this.connectionLogger = connectionLogger;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Hiding the window by any means, not only through close, stops the preview so no camera
        // stays open.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> stopPreview());
    }

    /** Keeps the dialog within the visible area of the screen. */
    public void fitLayout(Parent root) {
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        Region region = (Region) root;
        // Resetting to computed size first lets prefWidth and prefHeight report the content's
        // natural size rather than a cap from an earlier call; for example, content 1500 wide on a
        // visual area 1366 wide is capped at 1326.
        region.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
        // The margins leave room for the window decoration.
        region.setPrefSize(Math.min(region.prefWidth(-1), screen.getWidth() - 40),
                Math.min(region.prefHeight(-1), screen.getHeight() - 60));
        if (stage != null && stage.isShowing()) {
            stage.sizeToScene();
            // Keeps the right and bottom edges on screen without moving past the minimum edge; a
            // window wider than the screen is placed at the left edge.
            stage.setX(Math.max(screen.getMinX(), Math.min(stage.getX(), screen.getMaxX() - stage.getWidth())));
            stage.setY(Math.max(screen.getMinY(), Math.min(stage.getY(), screen.getMaxY() - stage.getHeight())));
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        previewInfoTimer.setCycleCount(Animation.INDEFINITE);
        // The two camera boxes are injected controls, so their loaders and storers are added here,
        // ahead of the generated rows.
        loaders.add(config -> camera1.setValue(config.localDevice(0)));
        loaders.add(config -> camera2.setValue(config.localDevice(1)));
        storers.add(config -> config.localDevice(0, camera1.getValue()));
        storers.add(config -> config.localDevice(1, camera2.getValue()));
        // Each section call adds a bold title, and the helpers after it append their rows below
        // that title in call order.
        section("capture");
        check("multiCamera", VideoConfig::multiCamera, VideoConfig::multiCamera);
        text("audioDevice", VideoConfig::audioDevice, VideoConfig::audioDevice);
        choice("captureMode", VideoConfig::captureMode, VideoConfig::captureMode, "stream", "slice");
        number("previewFps", VideoConfig::previewFps, VideoConfig::previewFps);
        number("cameraStallSeconds", VideoConfig::cameraStallSeconds, VideoConfig::cameraStallSeconds);
        number("ffmpegRestartMillis", VideoConfig::ffmpegRestartMillis, VideoConfig::ffmpegRestartMillis);
        number("sliceSeconds", VideoConfig::sliceSeconds, VideoConfig::sliceSeconds);
        number("cacheMinutes", VideoConfig::cacheMinutes, VideoConfig::cacheMinutes);
        section("record");
        check("autoRecord", VideoConfig::autoRecord, VideoConfig::autoRecord);
        number("prerollSeconds", VideoConfig::prerollSeconds, VideoConfig::prerollSeconds);
        number("minRecordSeconds", VideoConfig::minRecordSeconds, VideoConfig::minRecordSeconds);
        number("maxRecordSeconds", VideoConfig::maxRecordSeconds, VideoConfig::maxRecordSeconds);
        // This setting is a decimal, so it uses the text helper with its own parser; a bad value
        // still becomes an invalid-field message because text wraps NumberFormatException.
        text("minSegmentSeconds", VideoConfig::minSegmentSeconds,
                (config, value) -> config.minSegmentSeconds(Double.parseDouble(value)));
        text("watermarkSample", VideoConfig::watermarkSample, VideoConfig::watermarkSample);
        section("clip");
        number("outputWidth", VideoConfig::outputWidth, VideoConfig::outputWidth);
        number("outputHeight", VideoConfig::outputHeight, VideoConfig::outputHeight);
        choice("composeMode", VideoConfig::composeMode, VideoConfig::composeMode, "Grid", "PiP");
        number("composeWidth", VideoConfig::composeWidth, VideoConfig::composeWidth);
        number("composeHeight", VideoConfig::composeHeight, VideoConfig::composeHeight);
        number("pipWidth", VideoConfig::pipWidth, VideoConfig::pipWidth);
        number("pipHeight", VideoConfig::pipHeight, VideoConfig::pipHeight);
        number("composeTimeoutSeconds", VideoConfig::composeTimeoutSeconds, VideoConfig::composeTimeoutSeconds);
        check("hardwareEncode", VideoConfig::hardwareEncode, VideoConfig::hardwareEncode);
        text("encodePreset", VideoConfig::encodePreset, VideoConfig::encodePreset);
        check("compress", VideoConfig::compress, VideoConfig::compress);
        number("bitrateKbps", VideoConfig::bitrateKbps, VideoConfig::bitrateKbps);
        number("minBitrateKbps", VideoConfig::minBitrateKbps, VideoConfig::minBitrateKbps);
        number("maxBitrateKbps", VideoConfig::maxBitrateKbps, VideoConfig::maxBitrateKbps);
        section("storage");
        text("storagePath", VideoConfig::storagePath, VideoConfig::storagePath);
        number("maxStorageDays", VideoConfig::maxStorageDays, VideoConfig::maxStorageDays);
        number("diskThresholdGb", VideoConfig::diskThresholdGb, VideoConfig::diskThresholdGb);
        number("diskCheckMinutes", VideoConfig::diskCheckMinutes, VideoConfig::diskCheckMinutes);
        section("upload");
        text("uploadDomain", VideoConfig::uploadDomain, VideoConfig::uploadDomain);
        text("deviceCode", VideoConfig::deviceCode, VideoConfig::deviceCode);
        text("deviceToken", VideoConfig::deviceToken, VideoConfig::deviceToken);
        check("autoUpload", VideoConfig::autoUpload, VideoConfig::autoUpload);
        check("deleteAfterUpload", VideoConfig::deleteAfterUpload, VideoConfig::deleteAfterUpload);
        check("multipartUpload", VideoConfig::multipartUpload, VideoConfig::multipartUpload);
        text("multipartPath", VideoConfig::multipartPath, VideoConfig::multipartPath);
        number("multipartThresholdMb", VideoConfig::multipartThresholdMb, VideoConfig::multipartThresholdMb);
        number("uploadTimeoutSeconds", VideoConfig::uploadTimeoutSeconds, VideoConfig::uploadTimeoutSeconds);
        number("retrySeconds", VideoConfig::retrySeconds, VideoConfig::retrySeconds);
        number("uploadMaxAgeHours", VideoConfig::uploadMaxAgeHours, VideoConfig::uploadMaxAgeHours);
        // Fills the form from the running config, then lists the cameras; the camera boxes keep
        // this selection when the list arrives.
        load(service.config().snapshot());
        refreshCameras(null);
    }

    @FXML
    public void refreshCameras(ActionEvent actionEvent) {
        String ffmpegPath = service.config().ffmpegPath();
        new Thread(() -> {
            // Can take up to the finder's ten-second timeout, hence the separate thread.
            List<String> cameras = LocalCameraFinder.list(ffmpegPath);
            Platform.runLater(() -> {
                // Each box keeps its current choice across the refresh and gets an empty entry at
                // the top of the list.
                for (ComboBox<String> camera : List.of(camera1, camera2)) {
                    String selected = camera.getValue();
                    camera.getItems().setAll(cameras);
                    camera.getItems().add(0, "");
                    camera.setValue(selected);
                }
            });
        }, "video-set-cameras").start();
    }

    @FXML
    public void restoreDefaults(ActionEvent actionEvent) {
        // Only fills the controls; nothing is applied until save.
        load(VideoConfig.loadDefaults());
    }

    @FXML
    public void save(ActionEvent actionEvent) {
        VideoConfig draft = draft();
        if (draft == null) {
            return;
        }
        draft.localSelectionSaved(true);
        try {
            service.recordService().saveConfig(draft);
            show(I18n.text("video.set.saved"));
        } catch (IOException e) {
            logger.error("保存视频设置失败", e);
            // An I18nException cause already carries user-facing text; any other failure shows the
            // generic operation error.
            show(e.getCause() instanceof I18nException ? e.getCause().getMessage() : I18n.text("error.operation"));
        }
    }

    @FXML
    public void testConnection(ActionEvent actionEvent) {
        VideoConfig draft = draft();
        if (draft == null) {
            return;
        }
        new Thread(() -> {
            // Probes with the unsaved draft, so settings can be checked before they are saved.
            String result = service.uploadQueue().probe(draft);
            connectionLogger.accept(result == null ? "video.check.ok" : "video.check." + result);
        }, "video-set-check").start();
    }

    @FXML
    public void togglePreview(ActionEvent actionEvent) {
        if (previewing) {
            stopPreview();
            return;
        }
        VideoConfig draft = draft();
        if (draft == null) {
            return;
        }
        // The state and button change at once on the FX thread, before the preview thread picks
        // its source.
        previewing = true;
        previewButton.textProperty().bind(I18n.binding("video.set.previewStop"));
        previewInfoTimer.play();
        VideoRecordService records = service.recordService();
        new Thread(() -> {
            // A running capture with these settings serves the preview; otherwise the dialog opens
            // the cameras itself and gives them up when a recording is requested.
            if (records.reservePreview(draft)) {
                records.previewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
                records.frameListener(this::showFrame);
                return;
            }
            FfmpegRunner runner = new FfmpegRunner(draft);
            // Published before the process starts so that stopPreview and the info timer can find
            // it.
            previewRunner = runner;
            // When a recording needs the cameras, this callback stops the dialog's runner and
            // resets the dialog state on the FX thread.
            records.idlePreviewStopper(() -> {
                runner.stopPreview();
                Platform.runLater(this::previewStopped);
            });
            Process process = runner.startPreview(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            if (process != null) {
                // Frames from the runner's process go to showFrame, the same sink a reserved
                // capture uses.
                VideoRecordService.readFrames(process, this::showFrame);
            }
        }, "video-set-preview").start();
    }

    @FXML
    public void close(ActionEvent actionEvent) {
        stage.close();
    }

    private void stopPreview() {
        // Returns early when no preview runs, so the WINDOW_HIDDEN handler does nothing after a
        // manual stop.
        if (!previewing) {
            return;
        }
        // Read before previewStopped clears the field; stopping the runner and releasing the
        // reservation then happen off the FX thread, and the release runs on either preview path.
        FfmpegRunner runner = previewRunner;
        new Thread(() -> {
            if (runner != null) {
                runner.stopPreview();
            }
            service.recordService().releasePreview();
        }, "video-set-preview-stop").start();
        // The UI resets at once, without waiting for the process to end.
        previewStopped();
    }

    private void previewStopped() {
        previewing = false;
        previewRunner = null;
        previewInfoTimer.stop();
        preview.setImage(null);
        previewButton.textProperty().bind(I18n.binding("video.set.previewStart"));
    }

    private void showFrame(byte[] bytes) {
        // Decoding happens on the thread that delivers the frame; only the display step moves to
        // the FX thread.
        Image image = new Image(new ByteArrayInputStream(bytes));
        Platform.runLater(() -> {
            // Frames still in flight when the preview stops are dropped here.
            if (previewing) {
                preview.setImage(image);
            }
        });
    }

    private void showPreviewInfo() {
        FfmpegRunner runner = previewRunner;
        VideoRecordService records = service.recordService();
        // Size and audio come from the dialog's own runner when one exists, otherwise from the
        // record service's capture.
        int[] size = runner != null ? runner.sourceSize() : records.previewSourceSize();
        boolean audio = runner != null ? runner.audioAvailable() : records.audioAvailable();
        previewInfo.setText(I18n.text("video.set.previewInfo", String.valueOf(size[0]), String.valueOf(size[1]),
                I18n.text(audio ? "video.set.audioOn" : "video.set.audioOff")));
    }

    private void load(VideoConfig config) {
        loaders.forEach(loader -> loader.accept(config));
        // Clears any earlier message, such as an invalid-field notice.
        message.setText("");
    }

    /** The running config with the dialog's values, or null when a number is not valid. */
    private VideoConfig draft() {
        // Rebuilt from the running config on every call, so settings that have no control keep
        // their running values.
        VideoConfig draft = service.config().snapshot();
        try {
            storers.forEach(storer -> storer.accept(draft));
        } catch (IllegalArgumentException e) {
            // Storers stop at the first bad field, and the exception message is that field's name;
            // a bad sliceSeconds, for example, fills video.set.invalid with the text of
            // video.set.sliceSeconds.
            show(I18n.text("video.set.invalid", I18n.text("video.set." + e.getMessage())));
            return null;
        }
        return draft;
    }

    private void show(String text) {
        message.setText(text);
    }

    private void section(String name) {
        Label title = new Label();
        title.textProperty().bind(I18n.binding("video.set.section." + name));
        title.setStyle("-fx-font-weight: bold");
        // getRowCount gives the next free row, so titles and rows stack in call order; the title
        // spans both columns.
        settings.add(title, 0, settings.getRowCount(), 2, 1);
    }

    private void row(String name, Control control) {
        Label label = new Label();
        label.textProperty().bind(I18n.binding("video.set." + name));
        // The control id is the setting name, the same name used in its label key.
        control.setId(name);
        settings.addRow(settings.getRowCount(), label, control);
    }

    private void text(String name, Function<VideoConfig, ?> getter, BiConsumer<VideoConfig, String> setter) {
        TextField field = new TextField();
        row(name, field);
        loaders.add(config -> field.setText(String.valueOf(getter.apply(config))));
        storers.add(config -> {
            try {
                // Input is trimmed before it is parsed or stored, so surrounding spaces never
                // reach the config.
                setter.accept(config, field.getText().trim());
            } catch (NumberFormatException e) {
                // The setting name becomes the exception message, which draft turns into the
                // invalid-field text.
                throw new IllegalArgumentException(name, e);
            }
        });
    }

    private void number(String name, Function<VideoConfig, ?> getter, ObjIntConsumer<VideoConfig> setter) {
        // Parsed as an int, so "12.5" or an empty field is rejected as invalid, while " 30 "
        // becomes 30 after trimming.
        text(name, getter, (config, value) -> setter.accept(config, Integer.parseInt(value)));
    }

    private void check(String name, Predicate<VideoConfig> getter, BiConsumer<VideoConfig, Boolean> setter) {
        CheckBox box = new CheckBox();
        row(name, box);
        loaders.add(config -> box.setSelected(getter.test(config)));
        storers.add(config -> setter.accept(config, box.isSelected()));
    }

    private void choice(String name, Function<VideoConfig, String> getter, BiConsumer<VideoConfig, String> setter,
                        String... options) {
        ChoiceBox<String> box = new ChoiceBox<>();
        box.getItems().setAll(options);
        row(name, box);
        loaders.add(config -> box.setValue(getter.apply(config)));
        // Stores the selected option string unchanged.
        storers.add(config -> setter.accept(config, box.getValue()));
    }
}
