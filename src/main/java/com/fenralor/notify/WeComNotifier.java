/*
 * Builds one markdown message per class-change report, then either posts each message to a webhook
 * through a shared sender or prints it as a log preview. Both sendAll and logAll go through
 * buildMarkdown. buildMarkdown writes a header, then field-change details, then impact sections in
 * that order, and cuts the result to a fixed length. Field lines come from formatFieldChange and
 * appendFieldType, and endpoint lines from formatEndpointLine. The only state is the one sender
 * instance, which is reused for every message.
 */
package com.fenralor.notify;

import com.fenralor.common.WeComMarkdownSender;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldChange;

import java.util.List;

import static com.fenralor.common.MarkdownStyles.colorComment;
import static com.fenralor.common.MarkdownStyles.colorInfo;
import static com.fenralor.common.MarkdownStyles.colorWarning;
import static com.fenralor.common.MarkdownStyles.formatTypeChange;
import static com.fenralor.common.MarkdownStyles.inlineCode;
import static com.fenralor.common.MarkdownStyles.quoteKv;
import static com.fenralor.common.MarkdownStyles.quoteKvBold;
import static com.fenralor.common.MarkdownStyles.quoteLine;
import static com.fenralor.common.MarkdownStyles.safe;

public class WeComNotifier {
    /**
     * Length cap measured with String.length, so it counts UTF-16 units. The truncation suffix is
     * added after the cut, so a truncated message ends up longer than this by the suffix length.
     */
    private static final int MAX_LENGTH = 3800;

    /**
     * A single sender shared by sendAll and logAll, created once per notifier.
     */
    private final WeComMarkdownSender sender = new WeComMarkdownSender();

    /** 发送企业微信通知，返回成功发送的条数。 */
    public int sendAll(String webhookUrl, List<ClassChangeReport> reports, String modifier, String modifyTime) {
        // A null or empty list returns 0 without calling the sender.
        if (reports == null || reports.isEmpty()) {
            System.out.println("无类变更，不发送到企业微信");
            return 0;
        }

        int sent = 0;
        for (ClassChangeReport report : reports) {
            String markdown = buildMarkdown(report, modifier, modifyTime);
            // Each report is sent as its own message. A send that returns false is not retried and
            // does not stop the loop, so only successes are counted. For example, with 3 reports
            // and the second failing, the method returns 2.
            if (sender.send(webhookUrl, markdown)) {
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
        System.out.println("企业微信通知已关闭（wecom.enabled=false），以下结果仅输出到日志：");
        // The position is shown 1-based with the total, e.g. "[2/3]" for the second of three
        // reports.
        for (int i = 0; i < reports.size(); i++) {
            ClassChangeReport report = reports.get(i);
            sender.logPreview("类变更 [" + (i + 1) + "/" + reports.size() + "]: " + report.getClassName(),
                    buildMarkdown(report, modifier, modifyTime));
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

        // Truncation applies to the whole assembled text. For a report with many field changes,
        // the impact sections at the end are the first part to be cut.
        return truncate(sb.toString());
    }

    private String formatChangeTarget(ClassChangeReport report) {
        StringBuilder line = new StringBuilder(colorInfo(safe(report.getClassName())));
        String description = report.getClassDescription();
        // A null or blank description is skipped. Each role label is then appended in its own
        // parentheses after the description.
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
        // A deleted class shows only the removal marker, with no rename or field lines.
        // buildMarkdown still appends the impact sections after this.
        if (report.isDeleted()) {
            sb.append(quoteLine(colorWarning("[已删除]") + "  " + colorComment("该类文件已被移除"))).append("\n");
            return;
        }

        if (report.isRenamed()) {
            sb.append(quoteLine(colorWarning("[类名变更]") + "  " + colorComment(safe(report.getOldClassName()))
                    + " → " + colorInfo(safe(report.getClassName())))).append("\n");
        }
        // In the rename-only case, the rename line above is followed by a "no field changes" note
        // and nothing more. This check is separate from isRenamed, so the note is shown whatever
        // isRenamed returned.
        if (report.isRenameOnly()) {
            sb.append(quoteLine(colorComment("字段无变化"))).append("\n");
            return;
        }

        // If the report is neither deleted nor rename-only and has no field changes, this section
        // stays empty under its heading.
        if (!report.getFieldChanges().isEmpty()) {
            int count = report.getFieldChanges().size();
            sb.append(quoteLine("**共 " + colorWarning(String.valueOf(count)) + " 项变更**")).append("\n\n");
            for (int i = 0; i < report.getFieldChanges().size(); i++) {
                // A blank line goes between field lines but not before the first one.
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
        // DTO, VO and every other type list request endpoints, response endpoints and conversions.
        // ENTITY and MODEL list only conversions.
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
        // Conversions also need the report's own flag. When the flag is off, the heading is left
        // out entirely, unlike empty endpoint lists, which still print a "无" placeholder.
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
        // A null or empty list prints one "无" placeholder line, so the heading is never left bare.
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
        // The display line is split at the first space, e.g. "GET /api/users" gives a coloured
        // "GET" and "/api/users" as inline code. A missing space or one at index 0 fails the
        // check, and the whole line goes through safe as code instead.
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

        // Each kind yields one quoted line. RENAMED shows old → new names in place of the single
        // field name, and any kind other than the three listed gets the modified tag.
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
        // For RENAMED and MODIFIED, a non-blank detail string is rendered as a type change and
        // ends the method. Otherwise the code falls through to the single-type branch below.
        if (change.getKind() == FieldChange.ChangeKind.RENAMED || change.getKind() == FieldChange.ChangeKind.MODIFIED) {
            String typeDetail = change.getDetail();
            if (typeDetail != null && !typeDetail.isBlank()) {
                line.append("  类型:  ").append(formatTypeChange(typeDetail));
                return;
            }
        }
        // REMOVED reports the old type in warning colour, and all other kinds report the new type
        // in info colour. For example, a MODIFIED change with a blank detail and new type "Long"
        // gets "类型:" followed by an info-coloured "Long". If the chosen type is null or blank,
        // nothing is added.
        String singleType = change.getKind() == FieldChange.ChangeKind.REMOVED
                ? change.getOldType()
                : change.getNewType();
        if (singleType != null && !singleType.isBlank()) {
            line.append("  类型:  ");
            if (change.getKind() == FieldChange.ChangeKind.REMOVED) {
                line.append(colorWarning(safe(singleType)));
            } else {
                line.append(colorInfo(safe(singleType)));
            }
        }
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

    /**
     * Text of 3800 units or fewer is returned unchanged. A 4000-unit text keeps its first 3800
     * units, followed by the truncation notice.
     */
    private String truncate(String text) {
        if (text.length() <= MAX_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_LENGTH) + "\n\n... 消息过长，已截断";
    }
}
