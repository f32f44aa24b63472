/*
 * Checks the length cap of WeComNotifier.buildMarkdown on class notices.
 */
package com.fenralor.notify;

import com.fenralor.model.ClassChangeKind;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;
import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeComNotifierTest {

    /**
     * Builds a fields-only DTO report with count added String fields and no endpoint impacts.
     */
    private static ClassChangeReport reportWithFields(int count) {
        ClassChangeReport report = new ClassChangeReport("UserDto", null, ClassType.DTO,
                ClassChangeKind.FIELDS_ONLY, "UserDto.java", false, "");
        for (int i = 0; i < count; i++) {
            report.addFieldChange(FieldChange.added(new FieldInfo("field" + i, "String", "说明" + i)));
        }
        return report;
    }

    @Test
    void longMessagesAreCutAtMaxLength() {
        WeComNotifier notifier = new WeComNotifier();
        String cut = notifier.buildMarkdown(reportWithFields(100), "王五", "2026-01-01 00:00:00");
        String suffix = "\n\n... 消息过长，已截断";
        // A hundred fields overflow the cap, so the text is cut to 3800 characters and the suffix
        // is added after them, giving 3800 plus the suffix length.
        assertEquals(3800 + suffix.length(), cut.length());
        assertTrue(cut.endsWith(suffix));

        String whole = notifier.buildMarkdown(reportWithFields(1), "王五", "2026-01-01 00:00:00");
        assertFalse(whole.contains("已截断"));
        // One field fits uncut, and with no impacts added, the response-impact section ends the
        // text with a 无 placeholder.
        assertTrue(whole.endsWith("### 影响 response 接口\n> <font color=\"comment\">无</font>\n\n"), whole);
    }
}
