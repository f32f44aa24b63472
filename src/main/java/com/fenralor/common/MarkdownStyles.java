/*
 * Builds WeCom markdown fragments by plain string concatenation: quote lines, backtick code spans
 * and font-colour wrappers. Of the colour helpers, only colorComment escapes its text through
 * safe. The others take text as given, so formatTypeChange and formatSingleType run safe before
 * wrapping.
 */
package com.fenralor.common;

/** 企业微信 markdown 的引用行、行内代码与字体颜色写法，类变更通知与 API 变更通知共用。 */
public final class MarkdownStyles {
    private MarkdownStyles() {}

    public static String quoteKv(String key, String value) {
        return "> " + key + ":  " + value;
    }

    public static String quoteKvBold(String key, String value) {
        return "> **" + key + ":  " + value + "**";
    }

    public static String quoteLine(String content) {
        return "> " + content;
    }

    public static String inlineCode(String text) {
        // Backticks become single quotes so the text cannot close the code span early; "a`b" gives
        // `a'b`.
        return "`" + text.replace("`", "'") + "`";
    }

    public static String colorInfo(String text) {
        return "<font color=\"info\">" + text + "</font>";
    }

    public static String colorComment(String text) {
        return "<font color=\"comment\">" + safe(text) + "</font>";
    }

    public static String colorWarning(String text) {
        return "<font color=\"warning\">" + text + "</font>";
    }

    public static String safe(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first so that the entities added for "<" and ">" are not escaped a
        // second time.
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    public static String formatTypeChange(String detail) {
        int arrow = detail.indexOf(" → ");
        if (arrow < 0) {
            return colorWarning(safe(detail));
        }
        String oldType = detail.substring(0, arrow).trim();
        // arrow + 3 skips the space, arrow and space; "int → long" gives a warning-coloured "int",
        // the arrow, then an info-coloured "long".
        String newType = detail.substring(arrow + 3).trim();
        return colorWarning(safe(oldType)) + " → " + colorInfo(safe(newType));
    }

    /** 单侧类型：新类型用 info 色，旧类型用 warning 色 */
    public static String formatSingleType(String type, boolean isNew) {
        return isNew ? colorInfo(safe(type)) : colorWarning(safe(type));
    }
}
