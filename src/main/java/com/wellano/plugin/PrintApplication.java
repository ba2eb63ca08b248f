/*
 * Loads the main view through the language-aware loader and hands the stage to its controller. It
 * binds the window title to the current language, shows the window, and only then has the
 * controller start its services. Hiding the window shuts down the video service and exits the JVM.
 */
package com.wellano.plugin;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.view.UiI18n;
import com.wellano.plugin.video.service.VideoService;
import com.wellano.plugin.view.MainController;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * 程序入口：打开主窗口并启动打印与视频服务；关闭主窗口即退出程序。
 */
public class PrintApplication extends Application {

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Both main.fxml and the icon are looked up from the class path root. A missing icon
        // resource gives null at the line below, and start then throws.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/main.fxml"));
        Parent root = UiI18n.load(fxmlLoader);
        MainController mainController = fxmlLoader.getController();
        mainController.setPrimaryStage(primaryStage);
        primaryStage.titleProperty().bind(I18n.binding("app.title"));
        primaryStage.getIcons().add(new Image(getClass().getClassLoader().getResource("image/jf_logo_1024.png").toExternalForm()));
        primaryStage.setScene(new Scene(root));
        // The print server thread waits on its port, so closing the window ends the program here.
        primaryStage.setOnHidden(event -> {
            VideoService.shutdown();
            System.exit(0);
        });
        primaryStage.show();
        // Called after show(), once the controller already holds the stage set above.
        mainController.startServices();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
