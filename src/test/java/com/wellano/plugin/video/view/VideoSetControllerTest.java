package com.wellano.plugin.video.view;

import static com.wellano.plugin.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.TestSupport;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.video.service.VideoService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dialog on the running video service, with the camera and WMS stand-ins. */
class VideoSetControllerTest {
    /**
     * A thread-safe list, because the test thread polls it while the controller adds keys,
     * possibly from another thread.
     */
    private static final List<String> connection = new CopyOnWriteArrayList<>();
    private static Process wms;
    private static Parent root;

    @BeforeAll
    static void open() throws Exception {
        int port = TestSupport.freePort();
        wms = TestSupport.startWms(port, new File(TestSupport.WORK, "dialog-wms"), new File(TestSupport.WORK, "dialog-wms.log"));
        TestSupport.linkCameraStandIn();
        // Without preroll no capture stands by, so the dialog previews from the camera itself.
        TestSupport.write("video.properties", "video.upload.domain=http://127.0.0.1:" + port
                + "\nvideo.device.code=DEV1\nvideo.device.token=secret\nvideo.local.device=Stub Camera 1\n"
                + "video.preroll.seconds=0\nvideo.hardware.encode=false\nvideo.storage.path="
                + new File(TestSupport.WORK, "dialog-recordings").getAbsolutePath() + "\n");
        Files.deleteIfExists(new File(TestSupport.WORK, "video-upload.properties").toPath());
        // The service is started before the dialog is loaded, so the dialog works against a
        // running service.
        VideoService.get().startWithCheck();
        TestSupport.startFx();
        FXMLLoader loader = new FXMLLoader(VideoSetControllerTest.class.getClassLoader().getResource("fxml/videoSet.fxml"));
        root = fx(() -> {
            Parent view = UiI18n.load(loader);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            VideoSetController controller = loader.getController();
            // The logger receives message keys such as video.check.ok or video.check.token, which
            // the connection test waits for.
            controller.setConnectionLogger(connection::add);
            controller.setStage(stage);
            controller.fitLayout(view);
            stage.show();
            return view;
        });
    }

    @AfterAll
    static void close() {
        VideoService.shutdown();
        wms.destroy();
    }

    @Test
    @SuppressWarnings("unchecked")
    void listsCamerasAndSavesChangedSetting() throws Exception {
        ComboBox<String> camera = (ComboBox<String>) root.lookup("#camera1");
        TestSupport.waitUntil("the stand-in cameras", 20,
                () -> camera.getItems().containsAll(List.of("Stub Camera 1", "Stub Camera 2")));
        assertEquals("Stub Camera 1", camera.getValue());
        // Text change and save happen in one FX call, so the save sees 12.
        fx(() -> {
            ((TextField) root.lookup("#maxStorageDays")).setText("12");
            ((Button) root.lookup("#saveButton")).fire();
            return null;
        });
        // The change must reach both the file on disk and the live config of the running service.
        assertEquals("12", PropertiesUtils.readPropertiesByFileName("video.properties").getProperty("video.max.storage.days"));
        assertEquals(12, VideoService.get().config().maxStorageDays());
    }

    @Test
    void testConnectionReportsSuccessAndTokenFailure() throws Exception {
        TextField token = (TextField) root.lookup("#deviceToken");
        Button test = (Button) root.lookup("#testButton");
        fx(() -> {
            test.fire();
            return null;
        });
        TestSupport.waitUntil("the check", 20, () -> connection.contains("video.check.ok"));
        // The token is made wrong only around the click and put back to secret in the same call.
        // The failure is still expected, so the check must read the token when the button fires,
        // and later tests find the good token again.
        fx(() -> {
            token.setText("wrong");
            test.fire();
            token.setText("secret");
            return null;
        });
        TestSupport.waitUntil("the token failure", 20, () -> connection.contains("video.check.token"));
    }

    @Test
    void previewShowsFramesAndGivesWayToRecording() throws Exception {
        Button preview = (Button) root.lookup("#previewButton");
        ImageView picture = (ImageView) root.lookup("#preview");
        fx(() -> {
            preview.fire();
            return null;
        });
        TestSupport.waitUntil("preview frames", 30, () -> picture.getImage() != null);
        // Recording is started through the service's own HTTP endpoint on port 8283, not the
        // dialog. The preview must then clear its image, and stopEnd closes the recording again.
        assertTrue(TestSupport.get("http://127.0.0.1:8283/startRecord").body().contains("\"code\":\"200\""));
        TestSupport.waitUntil("the preview to stop", 10, () -> picture.getImage() == null);
        assertTrue(TestSupport.get("http://127.0.0.1:8283/stopEnd").body().contains("\"code\":\"200\""));
    }
}
