/*
 * Turns each endpoint change report into one WeCom markdown message, then either posts it through
 * the shared sender or only logs a preview. sendAll loops over the reports and calls
 * buildMarkdown, which picks one of three builders by change kind: path (which also covers new and
 * removed endpoints), HTTP method, or parameters. The parameter builder splits changes into body
 * fields, grouped by parent DTO, and regular parameters. Every parameter line is rendered by
 * formatParameterLine, which gets its type suffix from resolveTypePart. The builders only assemble
 * strings; the sender is the only state the methods share.
 */
package com.fenralor.api.notify;

import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.common.WeComMarkdownSender;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.fenralor.common.MarkdownStyles.colorComment;
import static com.fenralor.common.MarkdownStyles.colorInfo;
import static com.fenralor.common.MarkdownStyles.colorWarning;
import static com.fenralor.common.MarkdownStyles.formatSingleType;
import static com.fenralor.common.MarkdownStyles.formatTypeChange;
import static com.fenralor.common.MarkdownStyles.inlineCode;
import static com.fenralor.common.MarkdownStyles.quoteKvBold;
import static com.fenralor.common.MarkdownStyles.quoteLine;
import static com.fenralor.common.MarkdownStyles.safe;

/**
 * API 精细化变更企业微信通知器。
 * <p>每个接口变更独立发送一条消息，无变更不播报。
 * <ul>
 *   <li>请求方式变更 → {@code # 【API请求方式变更通知】}</li>
 *   <li>路径变更     → {@code # 【API路径变更通知】}</li>
 *   <li>参数变更     → {@code # 【API参数变更通知】}</li>
 * </ul>
 */
public class ApiChangeNotifier {

    /**
     * Blocks are separated by a doubled NL so that each line becomes its own markdown paragraph.
     */
    private static final String NL = "\n";

    /**
     * A single sender instance per notifier serves both real sends and previews, across every
     * sendAll call.
     */
    private final WeComMarkdownSender sender = new WeComMarkdownSender();

    /**
     * 按变更粒度逐条发送通知，返回实际发送条数。
     *
     * @param webhookUrl   企业微信机器人 Webhook（enabled=true 时必须）
     * @param reports      变更报告列表
     * @param modifier     修改人
     * @param modifyTime   修改时间
     * @param wecomEnabled false 时仅打印预览，不发送 HTTP 请求
     */
    public int sendAll(String webhookUrl,
                       List<EndpointChangeReport> reports,
                       String modifier,
                       String modifyTime,
                       boolean wecomEnabled) {
        // A null or empty list returns 0 before any markdown is built, so nothing is sent or
        // previewed.
        if (reports == null || reports.isEmpty()) {
            System.out.println("无 API 变更，不发送通知");
            return 0;
        }

        // In send mode, sent counts only the sends that returned true. In preview mode, every
        // report counts. For example, three reports with one failed send give 2.
        int sent = 0;
        for (EndpointChangeReport report : reports) {
            // The markdown is built even when sending is disabled, so the preview shows the exact
            // text that would be posted.
            String markdown = buildMarkdown(report, modifier, modifyTime);
            if (wecomEnabled) {
                // A failed send is not counted and does not stop the loop; the next report is
                // still processed.
                if (sender.send(webhookUrl, markdown)) {
                    sent++;
                    System.out.println("已发送 API 变更通知: " + report.getChangeKind()
                            + " " + report.getHttpMethod() + " " + report.getUri());
                }
            } else {
                sender.logPreview("API 变更 [" + report.getChangeKind() + "]", markdown);
                sent++;
            }
        }
        // The summary line is printed only when at least one message was counted.
        if (sent > 0) {
            System.out.println("总共发送 " + sent + " 条 API 变更通知");
        }
        return sent;
    }

    /**
     * 根据变更类型构建对应的 Markdown 文本（按变更粒度拆分，无变更不调用）。
     * <p>渲染规则：
     * <ul>
     *   <li>PATH_CHANGED / NEW_ENDPOINT / REMOVED_ENDPOINT（路径/新增/删除）→ {@code # 【API路径变更通知】}</li>
     *   <li>METHOD_CHANGED（请求方式变更）→ {@code # 【API请求方式变更通知】}</li>
     *   <li>其他（参数变更）→ {@code # 【API参数变更通知】}</li>
     * </ul>
     * <p>类对象变更（含嵌套对象字段）按 parentDto 分组，每组以{@code **类名**} 为标题，
     * 属性按标准渲染格式逐条展示，并附带总计行。
     * 普通参数变更行：[修改] [字段名] 说明: 描述
     */
    public String buildMarkdown(EndpointChangeReport report, String modifier, String modifyTime) {
        // Any kind other than these four, including a null kind, falls through to the parameter
        // builder.
        ApiChangeKind kind = report.getChangeKind();
        if (kind == ApiChangeKind.PATH_CHANGED || kind == ApiChangeKind.NEW_ENDPOINT
                || kind == ApiChangeKind.REMOVED_ENDPOINT) {
            return buildPathMarkdown(report, modifier, modifyTime);
        }
        if (kind == ApiChangeKind.METHOD_CHANGED) {
            return buildMethodMarkdown(report, modifier, modifyTime);
        }
        return buildParamMarkdown(report, modifier, modifyTime);
    }

    /** 构建路径变更 Markdown */
    private String buildPathMarkdown(EndpointChangeReport report, String modifier, String modifyTime) {
        // These label strings are compared literally in appendPathUriLines, so changing the text
        // here changes which URI branch is taken. The default branch serves PATH_CHANGED, the only
        // other kind that buildMarkdown routes here.
        String changeLabel;
        switch (report.getChangeKind()) {
            case NEW_ENDPOINT -> changeLabel = "新增接口";
            case REMOVED_ENDPOINT -> changeLabel = "删除接口";
            default -> changeLabel = "修改路径";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# 【API路径变更通知】").append(NL).append(NL);
        sb.append(quoteKvBold("变更类型", colorWarning(changeLabel))).append(NL);
        // The "路径" line shows the report's source file, not the endpoint URI. safe is applied to
        // the file before coloring.
        sb.append(quoteKvBold("路径", colorInfo(safe(report.getSourceFile())))).append(NL);
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append(NL);
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append(NL);

        sb.append(NL).append("## 【URI变更详情】").append(NL).append(NL);
        // The endpoint description falls back to "（无说明）" when it is null or blank.
        sb.append(quoteKvBold("接口说明", formatEndpointDescription(report))).append(NL);
        appendPathUriLines(sb, report, changeLabel);
        return sb.toString();
    }

    /** URI 变更分支输出（按修改/新增/删除 + 带 HTTP 方法） */
    private void appendPathUriLines(StringBuilder sb, EndpointChangeReport report, String changeLabel) {
        // New endpoints show a dash as the old path, and removed ones show a literal "已删除" as the
        // new path. Every other label shows getOldUri against getUri.
        if ("新增接口".equals(changeLabel)) {
            sb.append(quoteKvBold("原路径", "`-`")).append(NL);
            sb.append(quoteKvBold("新路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), true)
                            + "  " + colorInfo("[新增]"))).append(NL);
        } else if ("删除接口".equals(changeLabel)) {
            sb.append(quoteKvBold("原路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), false)
                            + "  " + colorWarning("[已删除]"))).append(NL);
            sb.append(quoteKvBold("新路径", "`已删除`")).append(NL);
        } else {
            // Both lines use the report's current HTTP method. Only the isNew flag differs, which
            // colors the old line as a warning and the new line as info.
            sb.append(quoteKvBold("原路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getOldUri(), false)
                            + "  " + colorWarning("[旧路径]"))).append(NL);
            sb.append(quoteKvBold("新路径",
                    formatUriWithMethod(report.getHttpMethod(), report.getUri(), true)
                            + "  " + colorInfo("[新路径]"))).append(NL);
        }
    }

    /** 构建请求方式变更 Markdown */
    private String buildMethodMarkdown(EndpointChangeReport report, String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 【API请求方式变更通知】").append(NL).append(NL);
        sb.append(quoteKvBold("变更类型", colorWarning("修改请求方式"))).append(NL);
        sb.append(quoteKvBold("路径", colorInfo(safe(report.getSourceFile())))).append(NL);
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append(NL);
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append(NL);

        sb.append(NL).append("## 【请求方式变更详情】").append(NL).append(NL);
        sb.append(quoteKvBold("接口说明", formatEndpointDescription(report))).append(NL);
        // Unlike the path builder, the URI here has no method prefix, because the methods are
        // listed on the next two lines.
        sb.append(quoteKvBold("URI", colorInfo(report.getUri()))).append(NL);
        sb.append(quoteKvBold("原请求方式", colorWarning(report.getOldHttpMethod()))).append(NL);
        sb.append(quoteKvBold("新请求方式",
                colorInfo(report.getHttpMethod()) + "  " + colorInfo("[请求方式已变更]"))).append(NL);
        return sb.toString();
    }

    /** 构建参数变更 Markdown */
    private String buildParamMarkdown(EndpointChangeReport report, String modifier, String modifyTime) {
        StringBuilder sb = new StringBuilder();
        sb.append("# 【API参数变更通知】").append(NL).append(NL);
        sb.append(quoteKvBold("修改人", colorComment(modifier))).append(NL);
        sb.append(quoteKvBold("时间", colorComment(modifyTime))).append(NL);
        // The method and URI share one line, for example "POST `/a`". Unlike the other two
        // builders, this header has no change-type line.
        sb.append(quoteKvBold("URI", colorInfo(report.getHttpMethod()) + " " + inlineCode(report.getUri()))).append(NL);
        sb.append(quoteKvBold("路径", colorInfo(safe(report.getSourceFile())))).append(NL);

        sb.append(NL).append("## 【接口参数变动详情】").append(NL).append(NL);
        appendParameterDetails(sb, report);
        return sb.toString();
    }

    /**
     * 渲染接口参数变动详情。
     * <ol>
     *   <li>先渲染 body 字段变更，按 {@link ParameterChange#getParentDto()} 分组为类对象组：
     *   标题为 {@code **类名**}，下方为总计行与属性列表；</li>
     *   <li>再渲染普通参数变更（非 body 字段）。</li>
     * </ol>
     */
    private void appendParameterDetails(StringBuilder sb, EndpointChangeReport report) {
        // The partition keeps the report's original order within each list, and that order is the
        // order in which lines are rendered.
        List<ParameterChange> bodyChanges = new ArrayList<>();
        List<ParameterChange> regularChanges = new ArrayList<>();

        for (ParameterChange change : report.getParameterChanges()) {
            if (change.isBodyField()) {
                bodyChanges.add(change);
            } else {
                regularChanges.add(change);
            }
        }

        // Body changes are always rendered before regular parameters. Each section appears only
        // when it has entries.
        if (!bodyChanges.isEmpty()) {
            sb.append("**类对象变更（含嵌套对象字段）**").append(NL).append(NL);
            appendBodyGroups(sb, bodyChanges);
            sb.append(NL);
        }

        if (!regularChanges.isEmpty()) {
            sb.append("**普通参数变更**").append(NL).append(NL);
            // The count in this header is the number of regular changes.
            sb.append(quoteLine("**共 " + colorWarning(String.valueOf(regularChanges.size())) + " 项变更**"))
                    .append(NL).append(NL);
            for (ParameterChange change : regularChanges) {
                sb.append(formatParameterLine(change)).append(NL).append(NL);
            }
        }

        // With no parameter changes at all, the details section holds a single "无" quote line, so
        // it is never empty.
        if (bodyChanges.isEmpty() && regularChanges.isEmpty()) {
            sb.append(quoteLine(colorComment("无"))).append(NL);
        }
    }

    /**
     * 渲染类对象参数变更组。
     * <p>输出格式：
     *   <ul>
     *     <li>总计行：{@code **共 N 个类对象 · M 项变更**}</li>
     *     <li>每组：{@code **类名**} 后空行 + 属性列表</li>
     *   </ul>
     * </p>
     * <p>属性行沿用 {@link #formatParameterLine} 标准渲染，即：
     * {@code > [修改] `类名.字段` 说明: ... 类型: ...}，
     * 与《API 参数变更通知》规则一致。</p>
     */
    private void appendBodyGroups(StringBuilder sb,
                                  List<ParameterChange> bodyChanges) {
        // LinkedHashMap 保持首次出现顺序
        Map<String, List<ParameterChange>> groups = new LinkedHashMap<>();
        for (ParameterChange change : bodyChanges) {
            // The group key is parentDto when it is non-blank, otherwise bodyParamName, otherwise
            // "body". For example, parentDto values "User", "" and "User", where the second has
            // bodyParamName "req", give the groups User (2 changes) and req (1 change), in
            // first-seen order.
            String key = change.getParentDto() != null && !change.getParentDto().isBlank()
                    ? change.getParentDto() : (change.getBodyParamName() == null ? "body" : change.getBodyParamName());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(change);
        }

        // total counts all body changes, while groups.size counts distinct keys. The example above
        // renders "共 2 个类对象 · 3 项变更".
        int total = bodyChanges.size();
        sb.append(quoteLine("**共 " + colorWarning(String.valueOf(groups.size())) + " 个类对象 · "
                + colorWarning(String.valueOf(total)) + " 项变更**")).append(NL).append(NL);

        for (List<ParameterChange> group : groups.values()) {
            // A group is created only by adding to it, so it is never empty. Its title comes from
            // its first change. When both names are blank, only the blank lines are written, and
            // the fallback key "body" itself is never printed.
            ParameterChange first = group.get(0);
            // 组标题：优先用 parentDto（类名），否则用 body 容器名
            if (first.getParentDto() != null && !first.getParentDto().isBlank()) {
                sb.append("**").append(inlineCode(first.getParentDto())).append("**");
            } else if (first.getBodyParamName() != null && !first.getBodyParamName().isBlank()) {
                sb.append("**").append(inlineCode(first.getBodyParamName())).append("**");
            }
            sb.append(NL).append(NL);
            for (ParameterChange change : group) {
                sb.append(formatParameterLine(change)).append(NL).append(NL);
            }
        }
    }

    /**
     * 格式化单个参数变更行。
     * [修改] [字段名] 说明: 描述  类型: 新类型
     */
    private String formatParameterLine(ParameterChange change) {
        // Any change type not listed here gets the generic "[修改]" tag, shown as a warning.
        String tag = switch (change.getChangeType()) {
            case ADDED -> colorInfo("[新增]");
            case REMOVED -> colorWarning("[删除]");
            case RENAMED -> colorWarning("[重命名]");
            case MODIFIED -> colorWarning("[类型变更]");
            default -> colorWarning("[修改]");
        };
        
        // name is used only in the non-rename branch; a rename shows oldName → paramName instead.
        String name = inlineCode(safe(change.displayName()));
        String desc = (change.getDescription() != null && !change.getDescription().isBlank())
                ? colorComment(change.getDescription())
                : colorComment("（无说明）");

        StringBuilder line = new StringBuilder();

        // 根据变更类型构建不同格式
        if (change.getChangeType() == ParameterChange.ChangeType.RENAMED) {
            line.append(tag).append("  ")
                .append(colorComment(safe(change.getOldName()))).append(" → ")
                .append(colorInfo(safe(change.getParamName()))).append("  ")
                .append("说明:  ").append(desc);
        } else {
            line.append(tag).append("  ")
                .append(name).append("  ")
                .append("说明:  ").append(desc);
        }

        // The type goes after the description and is left out entirely when resolveTypePart
        // returns an empty string.
        appendParameterType(line, change);

        // The whole line, tag included, becomes one quoted line.
        return quoteLine(line.toString());
    }

    /**
     * 追加类型字段到参数变更行。
     */
    private void appendParameterType(StringBuilder line, ParameterChange change) {
        String typePart = resolveTypePart(change);
        if (!typePart.isBlank()) {
            line.append("  ")
                .append("类型:  ").append(typePart);
        }
    }

    /**
     * 格式化 URI（带 HTTP 方法前缀）。
     * 输出格式：{@code GET  `/api/taobao/echo`}
     */
    private String formatUriWithMethod(String httpMethod, String uri, boolean isNew) {
        // A null or blank method returns only the code-formatted path. Otherwise the method is
        // upper-cased and colored by isNew; for example, "get", "/a", true gives info("GET")
        // followed by two spaces and `/a`.
        String path = inlineCode(safe(uri));
        if (httpMethod == null || httpMethod.isBlank()) {
            return path;
        }
        String methodPart = isNew
                ? colorInfo(httpMethod.toUpperCase())
                : colorWarning(httpMethod.toUpperCase());
        return methodPart + "  " + path;
    }

    /** 格式化接口描述（空时显示「（无说明）」） */
    private String formatEndpointDescription(EndpointChangeReport report) {
        // The description goes through safe only when it is present; the placeholder text is
        // colored directly.
        String desc = report.getEndpointDescription();
        return (desc != null && !desc.isBlank())
                ? colorComment(safe(desc))
                : colorComment("（无说明）");
    }

    /**
     * 提取类型部分字符串（不含前缀），用于内联拼接。
     * <ul>
     *   <li>MODIFIED 且有 detail：detail 经 formatTypeChange 格式化后返回</li>
     *   <li>其他情况：有 paramType 时返回其单侧类型格式，否则返回空串</li>
     * </ul>
     */
    private String resolveTypePart(ParameterChange change) {
        // A MODIFIED change without detail falls through to the single-type branch. There, ADDED
        // and RENAMED pass true to formatSingleType, and all other types pass false.
        if (change.getChangeType() == ParameterChange.ChangeType.MODIFIED
                && change.getDetail() != null && !change.getDetail().isBlank()) {
            return formatTypeChange(change.getDetail());
        }
        if (change.getParamType() != null && !change.getParamType().isBlank()) {
            boolean isAdd = change.getChangeType() == ParameterChange.ChangeType.ADDED
                    || change.getChangeType() == ParameterChange.ChangeType.RENAMED;
            return formatSingleType(change.getParamType(), isAdd);
        }
        // An empty result tells appendParameterType to omit the type part.
        return "";
    }

}
