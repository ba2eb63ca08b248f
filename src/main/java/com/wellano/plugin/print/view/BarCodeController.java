/*
 * Controller for the scanner window. The scanner types into the text field, and its Enter fires
 * scan, which shows the trimmed code and clears the field for the next scan. setStage must be
 * called before close is used.
 */
package com.wellano.plugin.print.view;

import com.wellano.plugin.common.view.BaseController;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * 扫码枪窗口：扫码枪按键盘输入，回车后显示扫到的条码。
 */
public class BarCodeController extends BaseController {
    private Stage stage;

    @FXML
    private TextField code; // 扫码输入
    @FXML
    private Label result; // 扫到的条码

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    public void scan(ActionEvent actionEvent) {
        result.setText(code.getText().trim());
        code.clear();
    }

    @FXML
    public void close(ActionEvent actionEvent) {
        stage.close();
    }
}
