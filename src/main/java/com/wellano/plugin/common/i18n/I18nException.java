package com.wellano.plugin.common.i18n;

/**
 * 带消息键的受检异常，消息按当前界面语言显示。
 */
public class I18nException extends Exception {
    private final String key;

    public I18nException(String key) {
        // The key goes to the superclass too; getMessage translates it again on every call.
        super(key);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getMessage() {
        return I18n.text(key);
    }

    /** As a log argument the exception reads as its message in the current language. */
    @Override
    public String toString() {
        return getMessage();
    }
}
