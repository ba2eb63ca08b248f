/*
 * Opens the print settings dialog over a config with printer null and a 100 by 150 size, then
 * checks the printer list and the width field. A blank width must leave the file untouched. A
 * complete form must save its values, call the saved callback once and close the window. The
 * AtomicInteger counts callback calls made on the FX thread, and fx waits for each batch of
 * changes so the checks after it see their effect.
 */
package com.wellano.plugin.print.view;

import static com.wellano.plugin.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.TestSupport;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.UiI18n;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.PrintServiceLookup;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PrintSetControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void savesPrinterAndSizesAndRefusesBlankSize() throws Exception {
        // No margin keys exist beforehand, so print.b=2 in the stored file can only come from the
        // save.
        TestSupport.write("config.properties", "print.n=null\nprint.w=100\nprint.h=150\n");
        File config = new File(TestSupport.WORK, "config.properties");
        TestSupport.startFx();
        AtomicInteger saved = new AtomicInteger();
        FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/printSet.fxml"));
        Parent root = fx(() -> {
            Parent view = UiI18n.load(loader);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            PrintSetController controller = loader.getController();
            controller.setStage(stage);
            controller.setOnSaved(saved::incrementAndGet);
            stage.show();
            return view;
        });
        ChoiceBox<String> printer = (ChoiceBox<String>) root.lookup("#printer");
        String pdfPrinter = PrintServiceLookup.lookupDefaultPrintService().getName();
        // The stored printer name null is the first choice, ahead of the installed printers.
        assertEquals("null", printer.getItems().get(0));
        assertTrue(printer.getItems().contains(pdfPrinter));
        assertEquals("100", ((TextField) root.lookup("#width")).getText());

        // The file is read before the refused save so its exact text can be compared afterwards.
        String before = Files.readString(config.toPath());
        fx(() -> {
            ((TextField) root.lookup("#width")).setText(" ");
            ((Button) root.lookup("#saveButton")).fire();
            return null;
        });
        assertFalse(((Label) root.lookup("#message")).getText().isEmpty());
        assertEquals(before, Files.readString(config.toPath()));
        assertEquals(0, saved.get());

        fx(() -> {
            printer.setValue(pdfPrinter);
            ((TextField) root.lookup("#width")).setText("60");
            ((TextField) root.lookup("#height")).setText("40");
            for (String margin : new String[]{"#left", "#right", "#top", "#bottom"}) {
                ((TextField) root.lookup(margin)).setText("2");
            }
            ((Button) root.lookup("#saveButton")).fire();
            return null;
        });
        // The callback ran once in total, for the valid save only.
        assertEquals(1, saved.get());
        assertFalse(root.getScene().getWindow().isShowing());
        // All four margins were set to 2, and print.b is checked as one of them.
        Properties stored = PropertiesUtils.readPropertiesByFileName("config.properties");
        assertEquals(pdfPrinter, stored.getProperty("print.n"));
        assertEquals("60", stored.getProperty("print.w"));
        assertEquals("40", stored.getProperty("print.h"));
        assertEquals("2", stored.getProperty("print.b"));
    }
}
