/*
 * Finds API contract changes between two commits. analyze asks ApiFileChangeScanner for the
 * changed files under the combined API scan directories and reads each file at both commits
 * through the shared GitChangeScanner. It parses endpoint snapshots, flagged as Feign or not by
 * their directory, and pools all old and all new snapshots. EndpointDiffEngine then compares the
 * pools, using ParameterDiffEngine for parameter-level differences.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.api.scanner.ApiFileChangeScanner;
import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 接口变动分析器。
 * 职责：扫描变更的 Controller + FeignInterface 源文件，对比端点契约，输出 EndpointChangeReport 列表。
 * 通过构造函数注入 GitChangeScanner。
 */
public class ApiChangeAnalyzer {

    private final GitChangeScanner gitScanner;
    private final ApiFileChangeScanner fileScanner;

    public ApiChangeAnalyzer(GitChangeScanner gitScanner) {
        this.gitScanner = gitScanner;
        // The file scanner is given this same GitChangeScanner, so both read from the same
        // repository access.
        this.fileScanner = new ApiFileChangeScanner(gitScanner);
    }

    /**
     * 完整接口变动分析入口。
     * 1. 扫描 apiScanDirs + apiFeignScanDirs 中的文件变更
     * 2. 解析旧版本/新版本端点快照
     * 3. 对比输出变更报告
     *
     * @param repoRoot 仓库根路径
     * @param config   AppConfig 配置
     * @param oldSha   旧提交 SHA
     * @param newSha   新提交 SHA
     * @return 接口变动报告列表，无变更时返回空列表
     */
    public List<EndpointChangeReport> analyze(Path repoRoot, AppConfig config,
                                              String oldSha, String newSha) throws IOException {
        // 1. 扫描变更的 Controller + FeignInterface 文件
        List<String> changedFiles = fileScanner.scanChangedFiles(
                repoRoot, config.getAllApiScanDirs(), oldSha, newSha);
        // Returns before any parser or engine is built when no file changed.
        if (changedFiles.isEmpty()) {
            return List.of();
        }

        // 2. 创建分析引擎并逐文件解析快照
        EndpointSnapshotParser parser = new EndpointSnapshotParser(
                config.isApiExcludeFrameworkParams());
        // The engine is built on each call because it is bound to this repoRoot, commit pair, set
        // of search directories and the configured nesting depth.
        ParameterDiffEngine paramDiffEngine = new ParameterDiffEngine(
                repoRoot, buildSearchDirs(config), gitScanner, oldSha, newSha,
                config.getNestMaxDepth());
        EndpointDiffEngine endpointDiffEngine = new EndpointDiffEngine(paramDiffEngine);

        List<EndpointSnapshot> oldSnapshots = new ArrayList<>();
        List<EndpointSnapshot> newSnapshots = new ArrayList<>();

        // Snapshots from all files are pooled and compared together, so matching by fingerprint is
        // not limited to a single file.
        for (String filePath : changedFiles) {
            boolean isFeign = isFeignPath(filePath, config);
            String oldSource = gitScanner.readFileAtCommit(oldSha, filePath);
            String newSource = gitScanner.readFileAtCommit(newSha, filePath);
            oldSnapshots.addAll(parser.parseSource(oldSource, filePath, isFeign));
            newSnapshots.addAll(parser.parseSource(newSource, filePath, isFeign));
        }

        // 3. 对比输出报告
        return endpointDiffEngine.diff(oldSnapshots, newSnapshots);
    }

    /**
     * 构建参数对比引擎所需的搜索目录列表。
     * 合并 modelDirs + apiScanDirs，用于在这些目录中查找 DTO 源文件。
     */
    private List<String> buildSearchDirs(AppConfig config) {
        List<String> dirs = new ArrayList<>();
        // Model directories come first, then the API scan directories, forming the search list
        // passed to ParameterDiffEngine.
        dirs.addAll(config.getModelDirs());
        dirs.addAll(config.getAllApiScanDirs());
        return dirs;
    }

    /**
     * 判断给定文件路径是否位于配置中的 FeignInterface 扫描目录下。
     * 结果作为 Feign 标记传给快照解析器。
     */
    private boolean isFeignPath(String filePath, AppConfig config) {
        // Backslashes become forward slashes on both the path and the configured directory, so
        // both separator styles compare the same.
        String normalized = filePath.replace('\\', '/');
        for (String feignDir : config.getApiFeignScanDirs()) {
            String normalizedDir = feignDir.replace('\\', '/');
            // A trailing slash is added so that a directory "api/feign" matches "api/feign/X.java"
            // but not "api/feignx/X.java".
            if (!normalizedDir.endsWith("/")) {
                normalizedDir += "/";
            }
            if (normalized.startsWith(normalizedDir)) {
                return true;
            }
        }
        return false;
    }

}
