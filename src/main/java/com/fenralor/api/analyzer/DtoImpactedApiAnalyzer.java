/*
 * Produces follow-up endpoint reports for controllers whose files were not among the scanned
 * changes but whose request-body DTOs changed. It reads inputImpactEndpoints from the reports of
 * DTO or VO classes that have field changes, and maps each controller source file to the
 * request-body root classes of the changed class. Those files are parsed again at both commits and
 * compared with the same engines ApiChangeAnalyzer uses. Only parameter-change reports whose body
 * parameter belongs to one of the mapped roots are kept, so the class reports must already hold
 * their input impact endpoints.
 */
package com.fenralor.api.analyzer;

import com.fenralor.analyzer.DtoNestIndex;
import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller 文件未变更，但 DTO/VO 存在字段变更时，收集受影响的接口入参。
 * 从已有 ClassChangeReport 的 inputImpactEndpoints 获取接口列表，补充 endpoint 级分层结构。
 */
public class DtoImpactedApiAnalyzer {

    private final GitChangeScanner gitScanner;

    public DtoImpactedApiAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
    }

    /**
     * 从类变更报告中收集受影响的 Controller 端点。
     *
     * @param repoRoot          仓库根路径
     * @param config            AppConfig 配置
     * @param oldSha            旧提交 SHA
     * @param newSha            新提交 SHA
     * @param classReports      已完成的类变更报告
     * @param alreadyScannedFiles 已被 ApiChangeAnalyzer 扫描过的 Controller 文件路径集合
     * @param nestIndex         嵌套索引，用于查找请求体根 DTO
     * @return DTO 间接影响的 endpoint 级变更报告列表
     */
    public List<EndpointChangeReport> analyze(Path repoRoot, AppConfig config,
                                              String oldSha, String newSha,
                                              List<ClassChangeReport> classReports,
                                              Set<String> alreadyScannedFiles,
                                              DtoNestIndex nestIndex) throws IOException {
        // 1. 收集受影响的 Controller 文件 → 相关请求体根 DTO 类名集合
        Map<String, Set<String>> controllerToDtos = collectImpactedControllers(
                classReports, alreadyScannedFiles, nestIndex);
        // When no DTO-linked controller is left to examine, no git reads or parsing happen at all.
        if (controllerToDtos.isEmpty()) {
            return List.of();
        }

        // 2. 解析受影响的 Controller 文件，比对参数变更
        EndpointSnapshotParser parser = new EndpointSnapshotParser(
                config.isApiExcludeFrameworkParams());
        // The engine is built on each call because it is tied to these commits, search directories
        // and nesting depth.
        ParameterDiffEngine paramDiffEngine = new ParameterDiffEngine(
                repoRoot, buildSearchDirs(config), gitScanner, oldSha, newSha,
                config.getNestMaxDepth());
        EndpointDiffEngine endpointDiffEngine = new EndpointDiffEngine(paramDiffEngine);

        List<EndpointSnapshot> oldSnapshots = new ArrayList<>();
        List<EndpointSnapshot> newSnapshots = new ArrayList<>();

        // Files are read in the order in which a DTO first mapped them, and all their snapshots
        // are compared together.
        for (String controllerPath : controllerToDtos.keySet()) {
            boolean isFeign = isFeignPath(controllerPath, config);
            String oldSource = gitScanner.readFileAtCommit(oldSha, controllerPath);
            String newSource = gitScanner.readFileAtCommit(newSha, controllerPath);
            oldSnapshots.addAll(parser.parseSource(oldSource, controllerPath, isFeign));
            newSnapshots.addAll(parser.parseSource(newSource, controllerPath, isFeign));
        }

        List<EndpointChangeReport> reports = new ArrayList<>();
        for (EndpointChangeReport report : endpointDiffEngine.diff(oldSnapshots, newSnapshots)) {
            // Only PARAM_CHANGED reports with at least one parameter change are considered. New,
            // removed, path-only and method-only reports are dropped here.
            if (report.getChangeKind() == ApiChangeKind.PARAM_CHANGED && report.hasParameterChanges()) {
                String causedBy = findRelatedDto(report, controllerToDtos);
                // A report is kept only when one of its body changes comes from a mapped root DTO.
                // Otherwise it is discarded even though its parameters changed.
                if (causedBy != null) {
                    reports.add(EndpointChangeReport.dtoFollowUp(report, causedBy));
                }
            }
        }
        return reports;
    }

    /**
     * 从类变更报告中收集受影响的 Controller 文件 → 请求体根 DTO 类名集合的映射。
     * 通过嵌套索引把变更的 DTO/VO 映射到其所在的请求体根 DTO，跳过已扫描过的文件。
     */
    private Map<String, Set<String>> collectImpactedControllers(
            List<ClassChangeReport> classReports, Set<String> alreadyScannedFiles,
            DtoNestIndex nestIndex) {
        Map<String, Set<String>> controllerToDtos = new LinkedHashMap<>();

        for (ClassChangeReport report : classReports) {
            // Classes without field changes, and classes other than DTO or VO, contribute nothing.
            if (report.getFieldChanges().isEmpty()) continue;
            if (report.getClassType() != ClassType.DTO && report.getClassType() != ClassType.VO) continue;

            Set<String> bodyRootClasses = resolveBodyRoots(report, nestIndex);
            // With no body root, the change cannot be tied to a request body, so its endpoints are
            // not examined.
            if (bodyRootClasses.isEmpty()) continue;

            for (ApiEndpoint endpoint : report.getInputImpactEndpoints()) {
                String sourceFile = endpoint.getSourceFile();
                // Files already covered by ApiChangeAnalyzer are skipped, which keeps the same
                // endpoint from being reported by both analyzers.
                if (alreadyScannedFiles.contains(sourceFile)) {
                    continue;
                }
                // Several changed DTOs can point at the same controller; their root names
                // accumulate in one set for that file.
                controllerToDtos.computeIfAbsent(sourceFile, k -> new LinkedHashSet<>())
                        .addAll(bodyRootClasses);
            }
        }
        return controllerToDtos;
    }

    /** 解析嵌套 DTO 对应的请求体顶层根类名 */
    private Set<String> resolveBodyRoots(ClassChangeReport report, DtoNestIndex nestIndex) {
        // Without a nesting index, the class counts as its own root only when its name ends with
        // "Dto". For example, "OrderDto" yields {"OrderDto"}, while "OrderVo" yields an empty set
        // and is then skipped.
        if (nestIndex == null) {
            Set<String> names = new LinkedHashSet<>();
            if (report.getClassName().endsWith("Dto")) {
                names.add(report.getClassName());
            }
            return names;
        }
        Set<String> bodyRootClasses = new LinkedHashSet<>(nestIndex.findRequestBodyRoots(report.getClassName()));
        // The old class name is looked up too, so roots found under the name from before a rename
        // are still included.
        if (report.getOldClassName() != null && !report.getOldClassName().isBlank()) {
            bodyRootClasses.addAll(nestIndex.findRequestBodyRoots(report.getOldClassName()));
        }
        return bodyRootClasses;
    }

    /** 找到变更字段匹配的 body 入参 DTO 类名 */
    private String findRelatedDto(EndpointChangeReport report, Map<String, Set<String>> controllerToDtos) {
        // A source file that is not in the map yields an empty set, so no change can match and
        // null is returned.
        Set<String> relatedDtos = controllerToDtos.getOrDefault(report.getSourceFile(), Set.of());
        for (ParameterChange change : report.getParameterChanges()) {
            // Only changes whose source is "body" are considered. The first one whose parent DTO
            // is among the mapped roots decides the result.
            if ("body".equals(change.getSource())) {
                String parent = change.getParentDto();
                if (parent != null && relatedDtos.contains(parent)) {
                    return parent;
                }
            }
        }
        return null;
    }

    private List<String> buildSearchDirs(AppConfig config) {
        List<String> dirs = new ArrayList<>();
        dirs.addAll(config.getModelDirs());
        dirs.addAll(config.getAllApiScanDirs());
        return dirs;
    }

    private boolean isFeignPath(String filePath, AppConfig config) {
        String normalized = filePath.replace('\\', '/');
        for (String feignDir : config.getApiFeignScanDirs()) {
            String normalizedDir = feignDir.replace('\\', '/');
            // Uses the same trailing-slash rule as ApiChangeAnalyzer: "api/feign" matches
            // "api/feign/X.java" but not "api/feignx/X.java".
            if (!normalizedDir.endsWith("/")) normalizedDir += "/";
            if (normalized.startsWith(normalizedDir)) return true;
        }
        return false;
    }
}
