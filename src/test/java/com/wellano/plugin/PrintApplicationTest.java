/*
 * Starts the whole application window over a config file written just before, and checks the shown
 * printer settings and the log-file line. It then switches the language choice to English and
 * checks that the labels change and that the choice is stored in config.properties. The FX toolkit
 * is started before the window is built, and every call that builds or changes nodes runs on the
 * FX thread through fx.
 */
package com.wellano.plugin;

import static com.wellano.plugin.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PrintApplicationTest {

    @Test
    @SuppressWarnings("unchecked")
    void startShowsSettingsAndLogAndSwitchesLanguage() throws Exception {
        // An empty printer name shows the "none" text.
        TestSupport.write("config.properties", "print.n=\nprint.w=60\nprint.h=40\nprint.l=2\n");
        // Each run starts with no video.properties in the working directory, whatever an earlier
        // test left there.
        Files.deleteIfExists(new File(TestSupport.WORK, "video.properties").toPath());
        TestSupport.startFx();
        Stage stage = fx(() -> {
            Stage window = new Stage();
            new PrintApplication().start(window);
            return window;
        });
        Parent root = stage.getScene().getRoot();
        Label printer = (Label) root.lookup("#printer");
        TextArea log = (TextArea) root.lookup("#txtLogging");
        assertTrue(stage.isShowing());
        assertEquals("打印插件", stage.getTitle());
        assertEquals("无", printer.getText());
        assertEquals("60", ((Label) root.lookup("#width")).getText());
        assertEquals("2", ((Label) root.lookup("#left")).getText());
        String logPath = new File(TestSupport.WORK, "logs/print.log").getAbsolutePath();
        // The log line may appear after start returns, so the text area is polled for up to 10
        // seconds instead of being checked once.
        TestSupport.waitUntil("the log file line", 10, () -> log.getText().contains("日志文件: " + logPath));

        // fx blocks until the value change has run on the FX thread, so the assertions below see
        // the relabelled nodes.
        fx(() -> {
            ((ChoiceBox<String>) root.lookup("#languageChoice")).setValue("en");
            return null;
        });
        assertEquals("Print Plug-in", stage.getTitle());
        assertEquals("None", printer.getText());
        assertEquals("Print settings", ((Button) root.lookup("#setButton")).getText());
        assertEquals("en", PropertiesUtils.readPropertiesByFileName("config.properties").getProperty("app.language"));
    }
}
