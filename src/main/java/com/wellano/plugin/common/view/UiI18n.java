package com.wellano.plugin.common.view;

import com.wellano.plugin.common.i18n.I18n;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;

/**
 * FXML 中的 %key 文本绑定到当前界面语言，切换语言时随之更新。
 */
public final class UiI18n {
    private static final String MARK = "\u0000i18n:";

    /** Answers every %key of a view with a marked key, which load() then binds. */
    private static final ResourceBundle KEYS = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return MARK + key;
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    private UiI18n() {
    }

    public static Parent load(FXMLLoader loader) throws IOException {
        loader.setResources(KEYS);
        Parent root = loader.load();
        bind(root);
        return root;
    }

    public static Tooltip tooltip(String key) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(I18n.binding(key));
        return tooltip;
    }

    private static void bind(Node node) {
        if (node == null) {
            return;
        }
        if (node instanceof Labeled) {
            bind(((Labeled) node).textProperty());
        }
        if (node instanceof TextInputControl) {
            bind(((TextInputControl) node).promptTextProperty());
        }
        if (node instanceof Control && ((Control) node).getTooltip() != null) {
            bind(((Control) node).getTooltip().textProperty());
        }
        // Controls without a skin have no children yet, so their content is walked directly.
        if (node instanceof TitledPane) {
            bind(((TitledPane) node).getContent());
        } else if (node instanceof ScrollPane) {
            bind(((ScrollPane) node).getContent());
        } else if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                bind(tab.textProperty());
                bind(tab.getContent());
            }
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                bind(child);
            }
        }
    }

    private static void bind(StringProperty text) {
        String value = text.get();
        if (value != null && value.startsWith(MARK)) {
            text.bind(I18n.binding(value.substring(MARK.length())));
        }
    }
}
