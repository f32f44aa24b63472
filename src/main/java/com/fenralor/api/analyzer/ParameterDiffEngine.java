/*
 * Compares the parameters of two snapshots of the same endpoint, first source by source and then
 * field by field inside the request body DTO. Each source list is diffed with FieldDiffEngine.
 * When both sides have a body parameter, the first body parameter's class is flattened into dotted
 * field paths from its source at each commit, and the two flat lists are diffed the same way. DTO
 * sources are found by file name among the Java files under searchDirs, and that listing is
 * fetched once per commit and cached. An instance is bound to one old and one new commit.
 */
package com.fenralor.api.analyzer;

import com.fenralor.analyzer.FieldDiffEngine;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.git.GitChangeScanner;
import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import com.fenralor.parser.ClassFieldParser;
import com.fenralor.parser.TypeNameUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 参数对比引擎：逐个来源对比普通参数，再对比请求体 DTO 的字段（嵌套 DTO 展开为 address.city 形式）。
 * DTO 源码在各自提交下、按 {@code <简单类名>.java} 在搜索目录中查找。
 */
public class ParameterDiffEngine {

    /**
     * Directories whose Java files are searched for DTO sources by simple class name.
     */
    private final List<String> searchDirs;
    private final GitChangeScanner gitScanner;
    private final String oldSha;
    private final String newSha;
    /**
     * Depth 0 is the body DTO itself, and a field's type is expanded only while depth < maxDepth.
     * With maxDepth 1, UserDto.address becomes address.city, but the type of city is not opened
     * further.
     */
    private final int maxDepth;
    private final FieldDiffEngine fieldDiffEngine = new FieldDiffEngine();
    private final ClassFieldParser fieldParser = new ClassFieldParser();
    /** 提交 → 搜索目录下的 .java 文件，每个提交只列一次 */
    private final Map<String, List<String>> javaFilesByCommit = new HashMap<>();

    /**
     * @param repoRoot 仓库根路径（git 命令已绑定到该仓库）
     * @param maxDepth 嵌套 DTO 向下展开的最大层数
     */
    public ParameterDiffEngine(Path repoRoot, List<String> searchDirs, GitChangeScanner gitScanner,
                               String oldSha, String newSha, int maxDepth) {
        this.searchDirs = searchDirs;
        this.gitScanner = gitScanner;
        this.oldSha = oldSha;
        this.newSha = newSha;
        this.maxDepth = maxDepth;
    }

    public List<ParameterChange> diff(EndpointSnapshot oldEp, EndpointSnapshot newEp) throws IOException {
        List<ParameterChange> changes = new ArrayList<>();
        // The keys come from the new snapshot; parser snapshots always carry the same four keys,
        // so the old list for the same key is found too.
        for (String source : newEp.getParameters().keySet()) {
            List<FieldInfo> oldParams = oldEp.getParameters().get(source);
            List<FieldInfo> newParams = newEp.getParameters().get(source);
            for (FieldChange change : fieldDiffEngine.diff(oldParams, newParams)) {
                // A body parameter itself (added, removed, retyped) is grouped under its own name.
                String bodyParamName = "body".equals(source) ? change.getFieldName() : null;
                changes.add(new ParameterChange(source, change, null, bodyParamName));
            }
        }

        List<FieldInfo> oldBody = oldEp.getParameters().get("body");
        List<FieldInfo> newBody = newEp.getParameters().get("body");
        // If either side lacks a body parameter, no field-level diff is made. Adding or removing
        // the whole body was already reported by the loop above.
        if (oldBody.isEmpty() || newBody.isEmpty()) {
            return changes;
        }
        // Only the first body parameter is flattened; the old and new DTO may be different
        // classes, and their flat field lists are still compared by path.
        String oldDto = TypeNameUtils.simpleName(oldBody.get(0).getType());
        String newDto = TypeNameUtils.simpleName(newBody.get(0).getType());
        // Each walk starts at depth 0 with an empty prefix and its own path set.
        List<FieldInfo> oldFields = flattenFields(oldSha, oldDto, "", 0, new LinkedHashSet<>());
        List<FieldInfo> newFields = flattenFields(newSha, newDto, "", 0, new LinkedHashSet<>());
        for (FieldChange change : fieldDiffEngine.diff(oldFields, newFields)) {
            // Every DTO field change is tagged with the new DTO name and the new body parameter
            // name, which ParameterChange.displayName joins to the field path.
            changes.add(new ParameterChange("body", change, newDto, newBody.get(0).getName()));
        }
        return changes;
    }

    /**
     * DTO 的字段，嵌套 DTO 的字段接在其后并加上前缀（address.city），最多向下 maxDepth 层。
     * 找不到源码的类型视为没有字段；已在当前路径上的类不再展开，避免循环引用。
     */
    private List<FieldInfo> flattenFields(String sha, String className, String prefix, int depth,
                                          Set<String> path) throws IOException {
        List<FieldInfo> flat = new ArrayList<>();
        // A type with no source under searchDirs (for example String or Long) yields null and so
        // contributes no fields.
        String source = readClassSource(sha, className);
        // path holds the classes on the current chain from the root; a class already on it is not
        // expanded again, which ends cycles.
        if (source == null || !path.add(className)) {
            return flat;
        }
        for (FieldInfo field : fieldParser.parseFields(source, className)) {
            String name = prefix + field.getName();
            // The field keeps its type and description but gets the dotted name. Example: prefix
            // "address." and field city give "address.city".
            flat.add(new FieldInfo(name, field.getType(), field.getDescription()));
            if (depth < maxDepth) {
                // Each name TypeNameUtils yields for the type is tried. A name without a source
                // adds nothing.
                for (String nested : TypeNameUtils.simpleNames(field.getType())) {
                    flat.addAll(flattenFields(sha, nested, name + ".", depth + 1, path));
                }
            }
        }
        // Removing the class after its fields are done lets the same class be expanded again in a
        // sibling branch. Example: homeAddress and workAddress, both of type Address.
        path.remove(className);
        return flat;
    }

    private String readClassSource(String sha, String className) throws IOException {
        List<String> files = javaFilesByCommit.get(sha);
        if (files == null) {
            files = gitScanner.listJavaFiles(sha, searchDirs);
            javaFilesByCommit.put(sha, files);
        }
        for (String file : files) {
            // Matches a file at the top level or at the end of any directory path; the first match
            // in list order wins when two directories hold the same file name.
            if (file.equals(className + ".java") || file.endsWith("/" + className + ".java")) {
                return gitScanner.readFileAtCommit(sha, file);
            }
        }
        return null;
    }
}
