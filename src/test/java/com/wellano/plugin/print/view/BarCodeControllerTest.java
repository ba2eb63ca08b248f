/*
 * Loads the scan dialog from its FXML through UiI18n and shows it in its own stage. The test
 * checks that pressing Enter in the code field copies the code to the result label and clears the
 * field, and that the button closes the window. All loading and node changes run on the FX thread
 * through fx.
 */
package com.wellano.plugin.print.view;

import static com.wellano.plugin.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.wellano.plugin.TestSupport;
import com.wellano.plugin.common.view.UiI18n;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class BarCodeControllerTest {

    @Test
    void enterShowsScannedCodeAndCloseClosesWindow() throws Exception {
        TestSupport.startFx();
        // The loader is kept outside the lambda so its controller can be reached after load has
        // run.
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/barCode.fxml"));
        Parent root = fx(() -> {
            Parent view = UiI18n.load(loader);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            ((BarCodeController) loader.getController()).setStage(stage);
            stage.show();
            return view;
        });
        TextField code = (TextField) root.lookup("#code");
        fx(() -> {
            code.setText("TR0123456789");
            // A TextField fires an ActionEvent when Enter is pressed, so firing one here acts like
            // a scanner ending its input with Enter.
            code.fireEvent(new ActionEvent());
            return null;
        });
        assertEquals("TR0123456789", ((Label) root.lookup("#result")).getText());
        assertEquals("", code.getText());
        fx(() -> {
            ((Button) root.lookup(".button")).fire();
            return null;
        });
        assertFalse(root.getScene().getWindow().isShowing());
    }
}
