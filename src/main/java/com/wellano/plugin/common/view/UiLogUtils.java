/*
 * Writes timestamped, translated log lines to a TextArea on the FX thread and to the SLF4J log.
 * Each area keeps, in its property map, a list of key and line pairs that matches its text in
 * order. replaceLast walks that list backwards to find the text range of an earlier line. The
 * area's text must change only through these methods, or the computed offsets no longer match.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.i18n.I18n;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 界面日志：每行为 时间 [类别] 文本，文本取当前界面语言；同时写入日志文件。
 */
public final class UiLogUtils {
    private static final Logger logger = LoggerFactory.getLogger(UiLogUtils.class);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Key under which the list of key and line pairs is stored in each area's property map.
     */
    private static final String LINES = "ui.log.lines";

    private UiLogUtils() {
    }

    public static void append(TextArea area, String category, String key, Object... arguments) {
        // The line is built before the null check, so the file log receives it even when there is
        // no area.
        String line = line(category, key, arguments);
        if (area == null) {
            return;
        }
        // The list and the area text change together inside one runLater, which keeps them
        // aligned.
        Platform.runLater(() -> {
            lines(area).add(new String[]{key, line});
            area.appendText(line);
        });
    }

    /** Replaces the newest line written with oldKey; without one the new line is appended. */
    public static void replaceLast(TextArea area, String category, String oldKey, String newKey,
                                   Object... arguments) {
        String line = line(category, newKey, arguments);
        if (area == null) {
            return;
        }
        Platform.runLater(() -> {
            List<String[]> lines = lines(area);
            // The walk starts at the total length and subtracts each line's length, ending at that
            // line's first character. Example: lines "a\n" (2) and "bb\n" (3) give length 5; the
            // last line starts at 2, then the first at 0.
            int start = area.getLength();
            for (int i = lines.size() - 1; i >= 0; i--) {
                start -= lines.get(i)[1].length();
                if (lines.get(i)[0].equals(oldKey)) {
                    area.replaceText(start, start + lines.get(i)[1].length(), line);
                    lines.set(i, new String[]{newKey, line});
                    return;
                }
            }
            // No line with oldKey was found, so the new line is appended exactly as append() would
            // do it.
            lines.add(new String[]{newKey, line});
            area.appendText(line);
        });
    }

    private static String line(String category, String key, Object... arguments) {
        String text = I18n.text(key, arguments);
        logger.info("[{}] {}", category, text);
        // The result looks like "14:03:07 [print] text\n", using the local time of day.
        return LocalTime.now().format(TIME) + " [" + category + "] " + text + "\n";
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> lines(TextArea area) {
        // The list is created on first use for each area and is only touched on the FX thread.
        return (List<String[]>) area.getProperties().computeIfAbsent(LINES, name -> new ArrayList<String[]>());
    }
}
