/*
 * Edits print settings. initialize fills the printer choice with the "null" default, the printers
 * listed by PrintServer, and any stored printer, then loads six size fields from
 * config.properties. save checks that each size parses as a number, merges the values into the
 * working-directory file, runs onSaved and closes the window. setStage must be called before save
 * or cancel.
 */
package com.wellano.plugin.print.view;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.common.view.BaseController;
import com.wellano.plugin.print.service.PrintServer;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * 打印设置：打印机、纸张宽高与边距（毫米），保存到工作目录的 config.properties。
 */
public class PrintSetController extends BaseController implements Initializable {
    /** 系统默认打印机，按字面 null 保存 */
    private static final String DEFAULT_PRINTER = "null";
    /**
     * This is the same file in which I18n stores the language; writes merge keys, so saving here
     * keeps app.language.
     */
    private static final String CONFIG = "config.properties";
    /**
     * Maps each config key to its field. Insertion order sets the checking order in save, so the
     * first invalid field among width, height, left, right, top and bottom gets focus.
     */
    private final Map<String, TextField> sizes = new LinkedHashMap<>();
    private Stage stage;
    private Runnable onSaved;

    @FXML
    private ChoiceBox<String> printer; // 打印机
    @FXML
    private TextField width; // 打印宽
    @FXML
    private TextField height; // 打印高
    @FXML
    private TextField left; // 左边距
    @FXML
    private TextField right; // 右边距
    @FXML
    private TextField top; // 上边距
    @FXML
    private TextField bottom; // 下边距
    @FXML
    private Label message; // 提示

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Properties config = readPropertiesByFileName(CONFIG);
        // The converter only changes what the box displays; the value stays the literal name, so
        // "null" is what gets saved for the default.
        printer.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String name) {
                // The translation is taken at display time, using the language in effect then.
                return DEFAULT_PRINTER.equals(name) ? I18n.text("print.set.default") : name;
            }

            @Override
            public String fromString(String text) {
                return text;
            }
        });
        printer.getItems().add(DEFAULT_PRINTER);
        printer.getItems().addAll(new PrintServer().getPrintServices());
        // A stored printer that is gone stays selectable, so saving other values keeps it.
        String name = config.getProperty("print.n", DEFAULT_PRINTER);
        // For example, a stored "Office" printer that is not listed is added at the end and
        // selected.
        if (!printer.getItems().contains(name)) {
            printer.getItems().add(name);
        }
        printer.setValue(name);
        sizes.put("print.w", width);
        sizes.put("print.h", height);
        sizes.put("print.l", left);
        sizes.put("print.r", right);
        sizes.put("print.t", top);
        sizes.put("print.b", bottom);
        // Missing keys show as empty fields, and an empty field fails the number check in save.
        sizes.forEach((key, field) -> field.setText(config.getProperty(key, "")));
    }

    @FXML
    public void save(ActionEvent actionEvent) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("print.n", printer.getValue());
        for (Map.Entry<String, TextField> size : sizes.entrySet()) {
            String value = size.getValue().getText().trim();
            try {
                // Accepts any text that Double.parseDouble takes, such as "12.5" or "-3"; the
                // trimmed text is stored exactly as typed.
                Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // Binding keeps the message in the current language if the language changes while
                // the window is open.
                message.textProperty().bind(I18n.binding("print.set.invalid"));
                size.getValue().requestFocus();
                return;
            }
            values.put(size.getKey(), value);
        }
        try {
            // Nothing is written unless all six fields pass, so values are never saved partially.
            PropertiesUtils.writePropertiesByFileName(CONFIG, values);
        } catch (IOException e) {
            logger.error("保存打印设置失败", e);
            message.textProperty().bind(I18n.binding("error.operation"));
            return;
        }
        logger.info("保存打印设置: {}", values);
        // onSaved runs only after a successful write, and before the window closes.
        if (onSaved != null) {
            onSaved.run();
        }
        stage.close();
    }

    @FXML
    public void cancel(ActionEvent actionEvent) {
        stage.close();
    }
}
