package com.fenralor.analyzer;

import com.fenralor.model.FieldInfo;
import com.fenralor.parser.TypeNameUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DTO 嵌套索引：某个已索引类的字段类型（含泛型参数）中出现另一个已索引类时，前者即为后者的父类。
 * 用于把嵌套 DTO/VO 的变更展开到持有它的祖先类，以及找出其所在的请求体根 DTO。
 */
public class DtoNestIndex {

    private final Map<String, Set<String>> parentsByClass = new LinkedHashMap<>();
    private final Set<String> requestBodyTypes;
    private final int maxDepth;

    /**
     * @param fieldsByClass    类名 → 字段列表
     * @param requestBodyTypes 各接口 @RequestBody 参数类型中的类名
     * @param maxDepth         向上展开的最大层数
     */
    public DtoNestIndex(Map<String, List<FieldInfo>> fieldsByClass, Set<String> requestBodyTypes, int maxDepth) {
        this.requestBodyTypes = new LinkedHashSet<>(requestBodyTypes);
        this.maxDepth = maxDepth;
        for (Map.Entry<String, List<FieldInfo>> entry : fieldsByClass.entrySet()) {
            for (FieldInfo field : entry.getValue()) {
                for (String typeName : TypeNameUtils.simpleNames(field.getType())) {
                    // A self-reference such as a tree node's children is not a parent link.
                    if (fieldsByClass.containsKey(typeName) && !typeName.equals(entry.getKey())) {
                        parentsByClass.computeIfAbsent(typeName, k -> new LinkedHashSet<>()).add(entry.getKey());
                    }
                }
            }
        }
    }

    /** 祖先类名（不含自身），最多向上 maxDepth 层，近的在前 */
    public Set<String> expandImpactNames(String className) {
        Set<String> ancestors = new LinkedHashSet<>();
        List<String> level = List.of(className);
        for (int depth = 0; depth < maxDepth && !level.isEmpty(); depth++) {
            List<String> next = new ArrayList<>();
            for (String name : level) {
                for (String parent : parentsByClass.getOrDefault(name, Set.of())) {
                    // Cycles stop here: a class already reached, or the start class, is not walked again.
                    if (!parent.equals(className) && ancestors.add(parent)) {
                        next.add(parent);
                    }
                }
            }
            level = next;
        }
        return ancestors;
    }

    public boolean hasAncestors(String className) {
        return parentsByClass.containsKey(className);
    }

    /** 自身及 maxDepth 层内的祖先中，被某个接口用作请求体类型的类名 */
    public Set<String> findRequestBodyRoots(String className) {
        Set<String> candidates = new LinkedHashSet<>();
        candidates.add(className);
        candidates.addAll(expandImpactNames(className));
        candidates.retainAll(requestBodyTypes);
        return candidates;
    }
}
