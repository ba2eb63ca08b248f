/*
 * Holds the current UI language and its resource bundle in an observable property. Bindings made
 * by binding() recompute whenever select() swaps the bundle. At class load, the language stored in
 * config.properties is used if it is listed in LANGUAGES, otherwise the first entry is used.
 * text() formats the bundle pattern with MessageFormat and falls back to the key itself.
 */
package com.wellano.plugin.common.i18n;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * 界面语言：简体中文为默认，选择保存在 config.properties，下次启动沿用。
 */
public final class I18n {
    /**
     * The first entry is the default language and is served by the base bundle, looked up with
     * Locale.ROOT in use().
     */
    public static final List<String> LANGUAGES = List.of("zh-CN", "en");
    private static final String CONFIG = "config.properties";
    private static final String LANGUAGE_KEY = "app.language";
    private static final ObjectProperty<ResourceBundle> BUNDLE = new SimpleObjectProperty<>();
    private static volatile String language;

    static {
        String stored = PropertiesUtils.readPropertiesByFileName(CONFIG).getProperty(LANGUAGE_KEY);
        // For example, a stored value of "fr" is not in the list, so "zh-CN" is used instead.
        use(stored != null && LANGUAGES.contains(stored) ? stored : LANGUAGES.get(0));
    }

    private I18n() {
    }

    public static String nativeName(String language) {
        // Any value other than "en", including null, shows the Chinese name.
        return "en".equals(language) ? "English" : "简体中文";
    }

    public static String language() {
        return language;
    }

    /** Stores the choice first, so a failed save leaves the language in effect unchanged. */
    public static void select(String language) throws IOException {
        PropertiesUtils.writePropertiesByFileName(CONFIG, Map.of(LANGUAGE_KEY, language));
        use(language);
    }

    public static StringBinding binding(String key) {
        // BUNDLE is the only dependency, so every binding reads its key again after use() sets a
        // new bundle.
        return Bindings.createStringBinding(() -> text(key), BUNDLE);
    }

    public static String text(String key, Object... arguments) {
        String pattern;
        try {
            pattern = BUNDLE.get().getString(key);
        } catch (MissingResourceException e) {
            // A missing key is shown as the key text itself, for example "app.title", so a view
            // does not fail.
            return key;
        }
        // MessageFormat treats a single quote as an escape, so an apostrophe in a bundle pattern
        // must be doubled to appear.
        return MessageFormat.format(pattern, arguments);
    }

    private static void use(String selected) {
        // The base bundle holds the default language; no fallback to the system locale, so an
        // English system still starts in the stored or default language.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/messages",
                LANGUAGES.get(0).equals(selected) ? Locale.ROOT : Locale.forLanguageTag(selected),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        // language is assigned before the bundle property fires, so listeners that read language()
        // see the new value.
        language = selected;
        BUNDLE.set(bundle);
    }
}
