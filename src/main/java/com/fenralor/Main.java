/*
 * Compares two commits of one git repository and reports the class changes and endpoint changes
 * between them. Steps 1 and 2 read the API and model files as they stand at the new commit. From
 * them they build an endpoint index, a set of request body type names and a DtoNestIndex. Steps 3
 * and 4 pass these to the class and endpoint analyzers, and the class reports also feed the
 * DTO-impacted endpoint analysis. The combined reports are filtered by the configured overlap
 * mode, then sent to the WeCom webhook or only logged.
 */
package com.fenralor;

import com.fenralor.analyzer.ClassChangeAnalyzer;
import com.fenralor.analyzer.DtoNestIndex;
import com.fenralor.api.analyzer.ApiChangeAnalyzer;
import com.fenralor.api.analyzer.DtoImpactedApiAnalyzer;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.notify.ApiChangeNotifier;
import com.fenralor.api.parser.EndpointSnapshotParser;
import com.fenralor.api.scanner.ApiFileChangeScanner;
import com.fenralor.config.AppConfig;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.FieldInfo;
import com.fenralor.notify.OverlapNotificationFilter;
import com.fenralor.notify.WeComNotifier;
import com.fenralor.parser.ClassDeclParser;
import com.fenralor.parser.ClassFieldParser;
import com.fenralor.parser.TypeNameUtils;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 入口：对比仓库的两个提交，发送（或预览）类变更通知与 API 变更通知。
 * <p>用法：{@code java -jar <jar> <repoDir> <oldSha> <newSha> <config.properties>}
 */
public class Main {

    public static void main(String[] args) throws IOException {
        // Exactly four arguments are required; any other count prints the usage line and exits
        // with status 1 before anything is read.
        if (args.length != 4) {
            System.err.println("用法: java -jar <jar> <repoDir> <oldSha> <newSha> <config.properties>");
            System.exit(1);
        }
        // The default level, JAVA_11, rejects the records, text blocks and switch expressions of
        // today's repositories.
        StaticJavaParser.getParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17);

        Path repoRoot = Path.of(args[0]);
        String oldSha = args[1];
        String newSha = args[2];
        AppConfig config = AppConfig.load(Path.of(args[3]));
        // One scanner is passed to every analyzer below, so all of them read from the same
        // repository root.
        GitChangeScanner gitScanner = new GitChangeScanner(repoRoot);

        // 1. 新提交下的接口索引，以及各接口的请求体类型
        EndpointSnapshotParser parser = new EndpointSnapshotParser(config.isApiExcludeFrameworkParams());
        Map<String, ApiEndpoint> endpointIndex = new LinkedHashMap<>();
        Set<String> requestBodyTypes = new LinkedHashSet<>();
        // Kept so that step 2, which indexes the API files' classes too, does not read them again.
        Map<String, String> apiSources = new HashMap<>();
        // Controllers are walked first (false) and Feign files second (true), so the putIfAbsent
        // below keeps the controller entry when both declare the same endpoint key.
        for (boolean isFeign : new boolean[] {false, true}) {
            List<String> dirs = isFeign ? config.getApiFeignScanDirs() : config.getApiScanDirs();
            for (String path : gitScanner.listJavaFiles(newSha, dirs)) {
                String source = gitScanner.readFileAtCommit(newSha, path);
                // The source is stored before parsing, so step 2 reuses it even for a file the
                // endpoint parser rejects.
                apiSources.put(path, source);
                List<EndpointSnapshot> snapshots;
                try {
                    snapshots = parser.parseSource(source, path, isFeign);
                } catch (ParseProblemException e) {
                    // A file the parser cannot read is left out of the index instead of stopping the run.
                    continue;
                }
                for (EndpointSnapshot snapshot : snapshots) {
                    // Collects the simple type names of every parameter from all four sources
                    // (path, query, header, body), for the endpoint's parameter types.
                    Set<String> paramTypes = new LinkedHashSet<>();
                    snapshot.getParameters().values().forEach(params -> params.forEach(
                            param -> paramTypes.addAll(TypeNameUtils.simpleNames(param.getType()))));
                    // The parser always fills all four source keys, so get("body") is never null
                    // here; only body parameter types join requestBodyTypes.
                    snapshot.getParameters().get("body").forEach(
                            param -> requestBodyTypes.addAll(TypeNameUtils.simpleNames(param.getType())));
                    ApiEndpoint endpoint = new ApiEndpoint(snapshot.getHttpMethod(), snapshot.getUri(), path,
                            paramTypes, TypeNameUtils.simpleNames(snapshot.getReturnType()));
                    // A Feign method mirroring a controller endpoint keeps the controller's entry.
                    endpointIndex.putIfAbsent(endpoint.endpointKey(), endpoint);
                }
            }
        }

        // 2. 新提交下的 DTO 嵌套索引
        List<String> classDirs = new ArrayList<>(config.getModelDirs());
        classDirs.addAll(config.getAllApiScanDirs());
        ClassFieldParser fieldParser = new ClassFieldParser();
        Map<String, List<FieldInfo>> fieldsByClass = new LinkedHashMap<>();
        for (String path : gitScanner.listJavaFiles(newSha, classDirs)) {
            // The class name is taken from the file path, so each file contributes at most one
            // entry, keyed by its file name.
            String className = ClassDeclParser.classNameFromPath(path);
            String source = apiSources.containsKey(path) ? apiSources.get(path) : gitScanner.readFileAtCommit(newSha, path);
            try {
                fieldsByClass.put(className, fieldParser.parseFields(source, className));
            } catch (ParseProblemException e) {
                // Left out of the nest index, as in step 1.
            }
        }
        // Built once and shared by the class analyzer, the DTO-impacted endpoint analyzer and the
        // overlap filter below.
        DtoNestIndex nestIndex = new DtoNestIndex(fieldsByClass, requestBodyTypes, config.getNestMaxDepth());

        // 3. 类变更报告
        List<ClassChangeReport> classReports = new ClassChangeAnalyzer(gitScanner)
                .analyze(repoRoot, config, oldSha, newSha, endpointIndex, nestIndex);

        // 4. 接口变更报告：变更的接口文件，加上未变更、但请求体 DTO 字段变了的接口
        List<EndpointChangeReport> apiReports = new ArrayList<>(
                new ApiChangeAnalyzer(gitScanner).analyze(repoRoot, config, oldSha, newSha));
        // The set of changed API files is handed, with the class reports, to the DTO-impacted
        // analysis.
        Set<String> changedApiFiles = new LinkedHashSet<>(new ApiFileChangeScanner(gitScanner)
                .scanChangedFiles(repoRoot, config.getAllApiScanDirs(), oldSha, newSha));
        apiReports.addAll(new DtoImpactedApiAnalyzer(gitScanner).analyze(repoRoot, config, oldSha, newSha,
                classReports, changedApiFiles, nestIndex));

        // 5. 按重叠模式过滤
        OverlapNotificationFilter.FilterResult filtered = OverlapNotificationFilter.apply(
                classReports, apiReports, config.getDtoOverlapMode(), nestIndex);

        // 6. 发送或预览
        String modifier = gitScanner.getAuthorName(newSha);
        String modifyTime = gitScanner.getCommitTime(newSha);
        String webhookUrl = config.getWecomWebhookUrl();
        WeComNotifier notifier = new WeComNotifier();
        // The enabled flag chooses between sending and only logging the class reports; the API
        // notifier receives the same flag and decides for itself.
        if (config.isWecomEnabled()) {
            notifier.sendAll(webhookUrl, filtered.classReports(), modifier, modifyTime);
        } else {
            notifier.logAll(filtered.classReports(), modifier, modifyTime);
        }
        new ApiChangeNotifier().sendAll(webhookUrl, filtered.apiReports(), modifier, modifyTime,
                config.isWecomEnabled());
    }
}
