/*
 * Checks two shared helpers. The first is replaceLast on the UI log, which must rewrite only the
 * newest line with a given tag and key. The second is the fallback of I18n for an unknown key and
 * of JSONUtil for cut-off JSON.
 */
package com.wellano.plugin.common;

import static com.wellano.plugin.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellano.plugin.TestSupport;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.common.view.UiLogUtils;

import java.util.Map;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

class CommonTest {

    @Test
    void replaceLastReplacesOnlyTheNewestLineOfTheKey() throws Exception {
        TestSupport.startFx();
        TextArea area = fx(TextArea::new);
        UiLogUtils.append(area, "video", "video.start.checking");
        UiLogUtils.append(area, "print", "print.success");
        UiLogUtils.append(area, "video", "video.start.checking");
        // Two video lines share the same key, and only the third, newest line may change. The
        // exception's key is translated and passed as the argument of the failure text.
        UiLogUtils.replaceLast(area, "video", "video.start.checking", "video.start.failed",
                new I18nException("video.check.token"));
        String[] lines = fx(area::getText).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith("[video] " + I18n.text("video.start.checking")));
        assertTrue(lines[1].endsWith("[print] " + I18n.text("print.success")));
        assertTrue(lines[2].endsWith("[video] " + I18n.text("video.start.failed", I18n.text("video.check.token"))));
    }

    @Test
    void missingKeyShowsTheKeyAndInvalidJsonGivesNull() {
        // An unknown key comes back unchanged instead of failing, and JSON cut off mid-object
        // yields null instead of an exception.
        assertEquals("no.such.key", I18n.text("no.such.key"));
        assertNull(JSONUtil.jsonToObject("{\"stage\":", new TypeReference<Map<String, Object>>() {}));
    }
}
