package com.fenralor.notify;

import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldChange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WeComNotifier {
    /**
     * Applied to the whole built message. When cut, the appended notice pushes the result past
     * 3800 chars. The length is counted in UTF-16 chars, not bytes.
     */
    private static final int MAX_LENGTH = 3800;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client is shared by all sends. Each blocking call gives up after 10 s to connect or 10 s
     * waiting to read.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** 发送企业微信通知，返回成功发送的条数。 */
    public int sendAll(String webhookUrl, List<ClassChangeReport> reports, String modifier, String modifyTime) {
        // Null or empty input returns 0 and makes no network call.
        if (reports == null || reports.isEmpty()) {
            System.out.println("无类变更，不发送到企业微信");
            return 0;
        }

        int sent = 0;
        // Each report goes out as its own message. A failed post does not stop the loop, so the
        // result can be lower than reports.size().
        for (ClassChangeReport report : reports) {
            String markdown = buildMarkdown(report, modifier, modifyTime);
            if (postMarkdown(webhookUrl, markdown)) {
                sent++;
                System.out.println("已发送类变更通知: " + report.getClassName());
            }
        }
        if (sent > 0) {
            System.out.println("总共发送 " + sent + " 条类变更通知到企业微信");
        }
        return sent;
    }

    /** 企业微信通知关闭时，在日志中输出变更结果。 */
    public void logAll(List<ClassChangeReport> reports, String modifier, String modifyTime) {
        if (reports == null || reports.isEmpty()) {
            System.out.println("无类变更，无日志输出");
            return;
        }
        // Prints the same markdown that would be sent, truncation included.
        System.out.println("企业微信通知已关闭（wecom.enabled=false），以下结果仅输出到日志：");
        for (int i = 0; i < reports.size(); i++) {
            ClassChangeReport report = reports.get(i);
            System.out.println("========== 类变更 [" + (i + 1) + "/" + reports.size()
                    + "]: " + report.getClassName() + " ==========");
            System.out.println(buildMarkdown(report, modifier, modifyTime));
            System.out.println("========== 结束 ==========");
        }
        System.out.println("共 " + reports.size() + " 条类变更结果（未发送到企业微信）");
    }

    public String buildMarkdown(ClassChangeReport report, String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 【类变更通知】").append("\n\n");

        appendHeader(sb, report, modifier, modifyTime);
        sb.append("\n## 【对象变更细节】").append("\n\n");
        appendChangeDetails(sb, report);
        sb.append("\n## 【影响范围】").append("\n\n");
        appendImpactSections(sb, report);

        return truncate(sb.toString());
    }

    private String formatChangeTarget(ClassChangeReport report) {
        StringBuilder line = new StringBuilder(colorInfo(safe(report.getClassName())));
        String description = report.getClassDescription();
        if (description != null && !description.isBlank()) {
            line.append("（").append(colorComment(description)).append("）");
        }
        for (String role : report.getObjectRoleLabels()) {
            line.append("（").append(colorComment(role)).append("）");
        }
        return line.toString();
    }

    private void appendHeader(StringBuilder sb, ClassChangeReport report, String modifier, String modifyTime) {
        sb.append(quoteKvBold("变更对象", formatChangeTarget(report))).append("\n");
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append("\n");
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append("\n");
        sb.append(quoteKvBold("路径", colorComment(report.getSourceFile()))).append("\n");
    }

    private void appendChangeDetails(StringBuilder sb, ClassChangeReport report) {
        // A deleted class shows only this line. Rename and field details are skipped.
        if (report.isDeleted()) {
            sb.append(quoteLine(colorWarning("[已删除]") + "  " + colorComment("该类文件已被移除"))).append("\n");
            return;
        }

        if (report.isRenamed()) {
            sb.append(quoteLine(colorWarning("[类名变更]") + "  " + colorComment(safe(report.getOldClassName()))
                    + " → " + colorInfo(safe(report.getClassName())))).append("\n");
        }
        // Rename-only reports stop after the rename line, so no field list is printed.
        if (report.isRenameOnly()) {
            sb.append(quoteLine(colorComment("字段无变化"))).append("\n");
            return;
        }

        if (!report.getFieldChanges().isEmpty()) {
            int count = report.getFieldChanges().size();
            sb.append(quoteLine("**共 " + colorWarning(String.valueOf(count)) + " 项变更**")).append("\n\n");
            for (int i = 0; i < report.getFieldChanges().size(); i++) {
                // Entries are separated by single newlines. The newline after the loop ends the
                // last entry.
                if (i > 0) {
                    sb.append("\n");
                }
                sb.append(formatFieldChange(report.getFieldChanges().get(i)));
            }
            sb.append("\n");
        }
    }

    private void appendImpactSections(StringBuilder sb, ClassChangeReport report) {
        appendImpactByType(sb, report);
    }

    private void appendImpactByType(StringBuilder sb, ClassChangeReport report) {
        // ENTITY and MODEL show only the conversion section. Every other type shows request,
        // response and conversion.
        switch (report.getClassType()) {
            case DTO, VO -> appendSectionIfNeeded(sb, report, true, true, true);
            case ENTITY, MODEL -> appendSectionIfNeeded(sb, report, false, false, true);
            default -> appendSectionIfNeeded(sb, report, true, true, true);
        }
    }

    private void appendSectionIfNeeded(StringBuilder sb, ClassChangeReport report,
            boolean showRequest, boolean showResponse, boolean showConversion) {
        if (showRequest) {
            sb.append("### 影响 request 接口").append("\n");
            appendEndpointList(sb, report.getInputImpactEndpoints());
            sb.append("\n");
        }
        if (showResponse) {
            sb.append("### 影响 response 接口").append("\n");
            appendEndpointList(sb, report.getFrontendImpactEndpoints());
            sb.append("\n");
        }
        // The conversion section also needs the report's own flag. Without it the section is
        // omitted even when requested.
        if (showConversion && report.isConversionCheckEnabled()) {
            sb.append("### 类转换影响").append("\n");
            appendConversionList(sb, report);
        }
    }

    private void appendConversionList(StringBuilder sb, ClassChangeReport report) {
        if (report.getConversionEntities().isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
            return;
        }
        for (String entity : report.getConversionEntities()) {
            sb.append(quoteKv("Entity", colorInfo(safe(entity)))).append("\n");
        }
    }

    private void appendEndpointList(StringBuilder sb, List<ApiEndpoint> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append("\n");
            return;
        }
        for (ApiEndpoint endpoint : endpoints) {
            sb.append(formatEndpointLine(endpoint)).append("\n");
        }
    }

    private String formatEndpointLine(ApiEndpoint endpoint) {
        String line = endpoint.displayLine();
        // Splits at the first space, e.g. "GET /api/x" gives method "GET" and path "/api/x". A
        // line with no space, or one starting with a space, is shown whole as inline code.
        int space = line.indexOf(' ');
        if (space > 0) {
            String method = line.substring(0, space).trim();
            String path = line.substring(space).trim();
            return quoteLine(colorInfo(method) + " " + inlineCode(path));
        }
        return quoteLine(inlineCode(safe(line)));
    }

    private String formatFieldChange(FieldChange change) {
        String fieldName = inlineCode(safe(change.getFieldName()));
        String desc = change.getDescription() == null ? "" : change.getDescription();
        String descPart = desc.isBlank() ? colorComment("（无说明）") : colorComment(desc);

        return switch (change.getKind()) {
            case ADDED -> {
                StringBuilder line = new StringBuilder();
                line.append(tagAdded()).append("  ").append(fieldName).append("  说明:  ").append(descPart);
                appendFieldType(line, change);
                yield quoteLine(line.toString());
            }
            case REMOVED -> {
                StringBuilder line = new StringBuilder();
                line.append(tagRemoved()).append("  ").append(fieldName).append("  说明:  ").append(descPart);
                appendFieldType(line, change);
                yield quoteLine(line.toString());
            }
            case RENAMED -> {
                StringBuilder renameLine = new StringBuilder();
                renameLine.append(tagRenamed()).append("  ")
                        .append(colorComment(safe(change.getOldFieldName()))).append(" → ")
                        .append(colorInfo(safe(change.getFieldName()))).append("  说明:  ").append(descPart);
                appendFieldType(renameLine, change);
                yield quoteLine(renameLine.toString());
            }
            default -> {
                StringBuilder line = new StringBuilder();
                line.append(tagModified()).append("  ").append(fieldName).append("  说明:  ").append(descPart);
                appendFieldType(line, change);
                yield quoteLine(line.toString());
            }
        };
    }

    private void appendFieldType(StringBuilder line, FieldChange change) {
        // RENAMED and MODIFIED with a non-blank detail show that detail as an old → new pair.
        // Otherwise they fall through to the single-type form below.
        if (change.getKind() == FieldChange.ChangeKind.RENAMED || change.getKind() == FieldChange.ChangeKind.MODIFIED) {
            String typeDetail = change.getDetail();
            if (typeDetail != null && !typeDetail.isBlank()) {
                line.append("  类型:  ").append(formatTypeChange(typeDetail));
                return;
            }
        }
        // A removed field only has a meaningful old type. All other kinds show the new type.
        String singleType = change.getKind() == FieldChange.ChangeKind.REMOVED
                ? change.getOldType()
                : change.getNewType();
        if (singleType != null && !singleType.isBlank()) {
            line.append("  类型:  ");
            if (change.getKind() == FieldChange.ChangeKind.REMOVED) {
                line.append(colorWarning(singleType));
            } else {
                line.append(colorInfo(singleType));
            }
        }
    }

    private String formatTypeChange(String detail) {
        // The separator is space, arrow, space, which is 3 chars, hence arrow + 3. "String → Long"
        // gives "String" and "Long". Without the separator, the whole detail is shown as a
        // warning.
        int arrow = detail.indexOf(" → ");
        if (arrow < 0) {
            return colorWarning(detail);
        }
        String oldType = detail.substring(0, arrow).trim();
        String newType = detail.substring(arrow + 3).trim();
        return colorWarning(oldType) + " → " + colorInfo(newType);
    }

    private String tagAdded() {
        return colorInfo("[新增]");
    }

    private String tagRemoved() {
        return colorWarning("[删除]");
    }

    private String tagModified() {
        return colorWarning("[修改]");
    }

    private String tagRenamed() {
        return colorWarning("[重命名]");
    }

    private String quoteKv(String key, String value) {
        return "> " + key + ":  " + value;
    }

    private String quoteKvBold(String key, String value) {
        return "> **" + key + ":  " + value + "**";
    }

    private String quoteLine(String content) {
        return "> " + content;
    }

    private String inlineCode(String text) {
        // Backticks become apostrophes so the text cannot close the inline code span early.
        return "`" + text.replace("`", "'") + "`";
    }

    private String colorInfo(String text) {
        return "<font color=\"info\">" + text + "</font>";
    }

    private String colorComment(String text) {
        // Escapes its own input, so callers pass raw text. colorInfo and colorWarning do not
        // escape, so their callers call safe().
        return "<font color=\"comment\">" + safe(text) + "</font>";
    }

    private String colorWarning(String text) {
        return "<font color=\"warning\">" + text + "</font>";
    }

    /**
     * Null becomes an empty string. '&' is replaced first so the entities added next are not
     * escaped again.
     */
    private String safe(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private boolean postMarkdown(String webhookUrl, String content) {
        // Empty, blank or still-placeholder URLs count as unconfigured. A preview of at most 1000
        // chars is printed, and the report counts as not sent.
        if (webhookUrl == null || webhookUrl.isBlank() || webhookUrl.contains("YOUR_WECOM")) {
            System.out.println("[警告] 未配置有效的企业微信 Webhook URL");
            System.out.println("--- 通知预览 ---");
            System.out.println(content.length() > 1000 ? content.substring(0, 1000) : content);
            return false;
        }

        // The JSON is built by hand, so content must go through jsonEscape to stay inside the
        // string literal.
        String payload = "{\"msgtype\":\"markdown\",\"markdown\":{\"content\":" + jsonEscape(content) + "}}";
        Request request = new Request.Builder()
                .url(webhookUrl)
                .post(RequestBody.create(payload, JSON))
                .build();

        // Try-with-resources closes the response and releases the connection on every path.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // HTTP success alone is not enough; the reply body must report errcode 0. The
                // plain substring match expects compact JSON with no space after the colon.
                return body.contains("\"errcode\":0");
            }
            System.out.println("[错误] 企微返回异常: " + response.code()
                    + (response.body() != null ? " " + response.body().string() : ""));
            return false;
        } catch (IOException e) {
            System.out.println("[错误] 发送企微消息失败: " + e.getMessage());
            return false;
        }
    }

    private String truncate(String text) {
        if (text.length() <= MAX_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_LENGTH) + "\n\n... 消息过长，已截断";
    }

    private String jsonEscape(String text) {
        // Backslashes must be doubled first, or the backslashes added for quotes and newlines
        // would be doubled too. Carriage returns are dropped rather than escaped.
        String escaped = text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "");
        return "\"" + escaped + "\"";
    }
}
