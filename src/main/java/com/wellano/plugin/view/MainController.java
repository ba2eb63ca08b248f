/*
 * JavaFX controller for the main window. It shows the print settings from config.properties in
 * labels, opens the print, video and barcode dialogs, switches the interface language and starts
 * the background services. FXML injects the fields, then initialize wires tooltips and the
 * language chooser and fills the labels through initData. The print dialog calls initData again
 * after a save. The log area txtLogging is shared: this controller, the video dialog, VideoService
 * and the service threads all append to it. setPrimaryStage should run before any dialog opens, so
 * each dialog gets that stage as its owner.
 */
package com.wellano.plugin.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.service.PrintServer;
import com.wellano.plugin.print.service.ServerThread;
import com.wellano.plugin.print.view.BarCodeController;
import com.wellano.plugin.print.view.PrintSetController;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.service.VideoService;
import com.wellano.plugin.video.view.VideoSetController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

public class MainController extends BaseController implements Initializable {
    private Stage primaryStage;
    /**
     * Built on the first videoSet call and reused afterwards, so the video dialog and its
     * controller keep their state between openings.
     */
    private Stage videoSetStage;
    /**
     * Set only while changeLanguage puts the choice box back after a failure, so the value
     * listener that fires from that reset returns at once.
     */
    private boolean changingLanguage;

    @FXML
    private ChoiceBox<String> languageChoice; //界面语言
    @FXML
    private Label languageIcon; // 界面语言图标
    @FXML
    private Node logUploadTarget; // 日志上传入口

    @FXML
    private Button setButton;// 打印设置按钮
    @FXML
    private Button videoSetButton;// 视频设置按钮
    @FXML
    private Button openBarCodeButton;// 扫码枪打开按钮

    @FXML
    private TextArea txtLogging;
    @FXML
    private Label printer; // 打印机
    @FXML
    private Label width; // 打印宽
    @FXML
    private Label height; // 打印高
    @FXML
    private Label left; // 左边距
    @FXML
    private Label right; // 右边距
    @FXML
    private Label top; // 上边距
    @FXML
    private Label bottom; // 下边距

    // 主界面
    public void setPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
    }

    @FXML
    public void appendText(String key, Object... arguments) {
        // Adds a localized line under the "app" category; key is a message key and arguments fill
        // its placeholders.
        UiLogUtils.append(txtLogging, "app", key, arguments);
    }

    // 打开打印配置窗口
    @FXML
    public void printSet(ActionEvent actionEvent) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getClassLoader().getResource("fxml/printSet.fxml"));
            Parent root = UiI18n.load(fxmlLoader);
            PrintSetController printSetController = fxmlLoader.getController();
            // After the dialog saves, the labels are read again from config.properties so they
            // show the new values.
            printSetController.setOnSaved(this::initData);
            // Application-modal and fixed size; showAndWait blocks this handler until the dialog
            // closes.
            Stage stage = createDialog("print.title", root, false);

            printSetController.setStage(stage);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("打开打印设置失败", e);
            appendText("error.operation");
        }
    }
    // 打开视频设置窗口，首次打开时初始化
    @FXML
    public void videoSet(ActionEvent actionEvent) {
        try {
            if (videoSetStage == null) {
                FXMLLoader fxmlLoader = new FXMLLoader();
                fxmlLoader.setLocation(getClass().getClassLoader().getResource("fxml/videoSet.fxml"));
                Parent root = UiI18n.load(fxmlLoader);
                VideoSetController videoSetController = fxmlLoader.getController();
                // Connection messages from the video dialog go into the main log under the "video"
                // category.
                videoSetController.setConnectionLogger(key -> UiLogUtils.append(txtLogging, "video", key));
                // Window-modal blocks only the owner stage, and unlike the other dialogs this one
                // is resizable.
                Stage stage = createDialog("video.title", root, true, Modality.WINDOW_MODAL);

                videoSetController.setStage(stage);
                videoSetController.fitLayout(root);
                stage.setOnShown(event -> {
                    videoSetController.fitLayout(root);
                    // The minimum size is the content's minimum plus the window frame, measured as
                    // stage size minus scene size. With a content minimum of 600, a stage width of
                    // 616 and a scene width of 600, the minimum width is 616.
                    stage.setMinWidth(root.minWidth(-1) + stage.getWidth() - stage.getScene().getWidth());
                    stage.setMinHeight(root.minHeight(-1) + stage.getHeight() - stage.getScene().getHeight());
                });
                videoSetStage = stage;
            }
            videoSetStage.showAndWait();
        } catch (IOException e) {
            logger.error("打开视频设置失败", e);
            appendText("error.operation");
        }
    }


    // 打开扫码枪绑定窗口
    @FXML
    public void openBarCode(ActionEvent actionEvent) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader();
            fxmlLoader.setLocation(getClass().getClassLoader().getResource("fxml/barCode.fxml"));
            Parent root = UiI18n.load(fxmlLoader);
            BarCodeController barCodeController = fxmlLoader.getController();
            Stage stage = createDialog("barcode.title", root, false);

            barCodeController.setStage(stage);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("打开设备绑定窗口失败", e);
            appendText("error.operation");
        }
    }
    // 初始化
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Lets VideoService write messages with arguments into the same log area under "video".
        VideoService.setUiLogger((key, arguments) -> UiLogUtils.append(txtLogging, "video", key, arguments));
        languageChoice.getItems().setAll(I18n.LANGUAGES);
        languageChoice.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String language) {
                return language == null ? "" : I18n.nativeName(language);
            }

            @Override
            public String fromString(String value) {
                // Maps a displayed native name back to its language code, and falls back to
                // "zh-CN" when no name matches.
                return I18n.LANGUAGES.stream()
                        .filter(language -> I18n.nativeName(language).equals(value))
                        .findFirst()
                        .orElse("zh-CN");
            }
        });
        // Set before the listener is added, so the initial selection never calls changeLanguage.
        languageChoice.setValue(I18n.language());
        languageChoice.setTooltip(UiI18n.tooltip("hint.app.language"));
        languageIcon.setTooltip(UiI18n.tooltip("hint.app.language"));
        Tooltip.install(logUploadTarget, UiI18n.tooltip("hint.app.log.upload"));
        languageIcon.setLabelFor(languageChoice);
        languageIcon.setOnMouseClicked(event -> languageChoice.show());
        languageChoice.valueProperty().addListener((observable, before, after) -> changeLanguage(after));

        Tooltip printerName = UiI18n.tooltip("hint.print.printer");
        // The tooltip text follows the label text, so it always shows the printer name currently
        // displayed.
        printerName.textProperty().bind(printer.textProperty());
        printer.setTooltip(printerName);
        width.setTooltip(UiI18n.tooltip("hint.common.width"));
        height.setTooltip(UiI18n.tooltip("hint.common.height"));
        left.setTooltip(UiI18n.tooltip("hint.print.left"));
        right.setTooltip(UiI18n.tooltip("hint.print.right"));
        top.setTooltip(UiI18n.tooltip("hint.print.top"));
        bottom.setTooltip(UiI18n.tooltip("hint.print.bottom"));

        initData();
    }
    // 初始化，获取config.properties的配置数据
    public void initData() {
        Properties config = readPropertiesByFileName("config.properties");
        String printerName = config.getProperty("print.n");      // 打印机
        // The literal text "null" in the config selects the system's default printer instead.
        if ("null".equals(printerName)) {
            printerName = new PrintServer().getDefaultPrintServices();      // 系统默认的打印机
            logger.info("使用系统默认打印机: {}", printerName);
        }
        // A bound text property throws on setText, so any earlier binding to the "none" text is
        // removed first.
        printer.textProperty().unbind();
        if (printerName == null || printerName.isEmpty()) {
            // With no printer name, the label is bound to the localized "none" text, which keeps
            // it current when the language changes.
            printer.textProperty().bind(I18n.binding("common.none"));
        } else {
            printer.setText(printerName);
        }
        // A key missing from the config gives a null value, which leaves the label empty.
        width.setText(config.getProperty("print.w"));
        height.setText(config.getProperty("print.h"));
        left.setText(config.getProperty("print.l"));
        right.setText(config.getProperty("print.r"));
        top.setText(config.getProperty("print.t"));
        bottom.setText(config.getProperty("print.b"));
    }

    // 启动服务：打印服务、打印环境日志、视频监控（已配置时异步启动）
    public void startServices() {
        // Each service runs on its own named thread, so startServices returns without waiting for
        // any of them.
        new Thread(new ServerThread(txtLogging), "print-server").start();
        new Thread(() -> new PrintServer().logPrintEnvironment(), "print-env-log").start();
        new Thread(() -> {
            // Video monitoring starts only if a video configuration exists on disk; otherwise the
            // thread ends quietly.
            if (!VideoConfig.configuredOnDisk()) {
                return;
            }
            VideoService service = VideoService.get();
            UiLogUtils.append(txtLogging, "video", "video.start.checking");
            // startWithCheck returns null on success, or a message key that describes the failure.
            String failureKey = service.startWithCheck();
            if (failureKey == null) {
                // Replaces the earlier "checking" line with the result, so the log keeps one line
                // per start attempt.
                UiLogUtils.replaceLast(txtLogging, "video", "video.start.checking",
                        "video.start.ok");
            } else {
                UiLogUtils.replaceLast(txtLogging, "video", "video.start.checking",
                        "video.start.failed", new I18nException(failureKey));
            }
        }, "video-start").start();
        // Runs on the calling thread right after the threads start, so it may come before their
        // log lines.
        appendText("app.log.path", logFile().getAbsolutePath());
    }

    private File logFile() {
        // Resolved against the working directory, so the path printed depends on where the program
        // was started.
        return new File(System.getProperty("user.dir"), "logs/print.log");
    }

    private Stage createDialog(String titleKey, Parent root, boolean resizable) {
        return createDialog(titleKey, root, resizable, Modality.APPLICATION_MODAL);
    }

    private Stage createDialog(String titleKey, Parent root, boolean resizable,
            Modality modality) {
        Stage stage = new Stage();
        stage.titleProperty().bind(I18n.binding(titleKey));
        stage.setResizable(resizable);
        // Owning the dialog by the primary stage keeps it above that window and lets modality
        // block it.
        stage.initOwner(primaryStage);
        stage.initModality(modality);
        stage.getIcons().add(new Image(getClass().getClassLoader().getResource("image/jf_logo_1024.png").toExternalForm()));
        stage.setScene(new Scene(root));
        return stage;
    }

    private void changeLanguage(String language) {
        // Ignores null, the language already in use, and the listener call caused by a revert.
        if (changingLanguage || language == null || language.equals(I18n.language())) {
            return;
        }
        try {
            // An IOException here means the choice could not be saved; the catch puts the choice
            // box back on the current language with the guard raised, then reports the error in
            // the log.
            I18n.select(language);
        } catch (IOException e) {
            logger.error("保存界面语言失败", e);
            changingLanguage = true;
            languageChoice.setValue(I18n.language());
            changingLanguage = false;
            appendText("app.language.error");
        }
    }
}
