/*
 * Compares the old and new field lists of one class and returns an ordered list of FieldChange
 * entries. diff first looks at names found on both sides: a differing type string gives a MODIFIED
 * entry, and the fields left over become added and removed candidates. pairRenames then pairs
 * candidates by description and type, and removes each matched pair from both candidate lists in
 * place. mergeInOrder walks the new-side declaration order to place RENAMED, MODIFIED and ADDED
 * entries, then appends the unmatched removals. For example, old [a:String "id", b:int "count"]
 * and new [a:Long "id", c:int "count"] give [MODIFIED a, RENAMED b→c].
 */
package com.fenralor.analyzer;

import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字段对比算法：输出"有序的字段变化清单"。
 *
 * <p>报告顺序规则：以新端字段的声明顺序为主轴。
 * - 旧端字段在新端移除、且未被重命名配对 → REMOVED
 * - 描述 + 类型启发式匹配 → RENAMED（按新名放在其位置）
 * - 字段在两端都存在但类型变化 → MODIFIED
 * - 新端新增字段 → ADDED
 */
public class FieldDiffEngine {

    /**
     * 计算新旧字段列表的差异。返回的列表已按报告顺序排好：
     *  - 新端字段流：每个新端字段若与旧端同名 → 跳过（除非 MODIFIED，由对应条目表达）；
     *    若为新增 → ADDED 节点；若被重命名配对 → RENAMED 节点。
     *  - 旧端被移除、且未被 rename 消化 → 追加到末尾（按旧端声明顺序）。
     */
    public List<FieldChange> diff(List<FieldInfo> oldFields, List<FieldInfo> newFields) {
        // These are name-keyed lookups. If a list repeats a name, the later field wins in the map,
        // but the loops below still visit every list entry.
        Map<String, FieldInfo> oldMap = toMap(oldFields);
        Map<String, FieldInfo> newMap = toMap(newFields);

        List<FieldChange> modified = new ArrayList<>();

        List<FieldInfo> removedCandidates = new ArrayList<>();
        List<FieldInfo> addedCandidates = new ArrayList<>();

        // 1) MODIFIED 仍在两端同名 + 类型变化，先收集
        for (FieldInfo newField : newFields) {
            // Same-named fields with equal type strings produce no entry at all. Only a name
            // missing from the old side makes the new field an ADDED candidate.
            FieldInfo oldField = oldMap.get(newField.getName());
            if (oldField == null) {
                addedCandidates.add(newField);
                continue;
            }
            if (!oldField.getType().equals(newField.getType())) {
                modified.add(FieldChange.modified(oldField, newField, buildTypeDetail(oldField, newField)));
            }
        }

        // 2) 旧端未被新端同名收养的字段 → 候选被移除者
        for (FieldInfo oldField : oldFields) {
            // The check uses newMap, so an old field whose name survives on the new side is never
            // treated as removed, even if its type changed.
            if (!newMap.containsKey(oldField.getName())) {
                removedCandidates.add(oldField);
            }
        }

        // 3) 用启发式（描述匹配，先类型相同、再类型不同）配对重命名，命中则同时从两边剥离
        List<FieldChange> renamed = pairRenames(removedCandidates, addedCandidates);

        // 4) 按"新端最终字段顺序"整理 ADDED 与 RENAMED 位置
        return mergeInOrder(newFields, renamed, modified, addedCandidates, removedCandidates);
    }

    private List<FieldChange> pairRenames(List<FieldInfo> removed, List<FieldInfo> added) {
        List<FieldChange> renames = new ArrayList<>();
        Set<FieldInfo> usedAdded = new LinkedHashSet<>();
        Set<FieldInfo> usedRemoved = new LinkedHashSet<>();
        // Matching is greedy in old declaration order. Each removed field takes the first unused
        // added field in the same-type tier and falls back to the different-type tier only when
        // that finds nothing, so an earlier removed field can claim a candidate that a later one
        // would also have matched.
        for (FieldInfo removedF : removed) {
            FieldInfo match = findRenamePair(removedF, added, usedAdded, true);
            if (match == null) {
                match = findRenamePair(removedF, added, usedAdded, false);
            }
            if (match != null) {
                renames.add(FieldChange.renamed(removedF, match));
                usedAdded.add(match);
                usedRemoved.add(removedF);
            }
        }
        // Removal happens after the loop so that iterating over removed is not disturbed. This
        // mutates the caller's candidate lists, and what remains becomes the leftovers that
        // mergeInOrder reports as REMOVED and ADDED.
        removed.removeIf(usedRemoved::contains);
        added.removeIf(usedAdded::contains);
        return renames;
    }

    /**
     * 启发式重命名匹配两档（描述匹配指两端描述相同，或两端都为空）：
     * 1) 描述匹配 + 类型相同（requireSameType=true）
     * 2) 描述匹配 + 类型不同（requireSameType=false）
     */
    private FieldInfo findRenamePair(FieldInfo removed, List<FieldInfo> added,
                                     Set<FieldInfo> usedAdded, boolean requireSameType) {
        for (FieldInfo candidate : added) {
            if (usedAdded.contains(candidate)) {
                continue;
            }
            if (!descriptionsMatch(removed, candidate)) {
                continue;
            }
            if (requireSameType && !removed.getType().equals(candidate.getType())) {
                continue;
            }
            if (!requireSameType && removed.getType().equals(candidate.getType())) {
                // 第二档是"描述匹配 + 类型不同"，类型相同的情况已被第一档处理
                continue;
            }
            return candidate;
        }
        return null;
    }

    private boolean descriptionsMatch(FieldInfo oldField, FieldInfo newField) {
        String oldDesc = normalizeDescription(oldField.getDescription());
        String newDesc = normalizeDescription(newField.getDescription());
        // Two fields with no description (null or only whitespace) count as matching, so
        // undocumented fields can be paired as a rename. One empty and one non-empty description
        // never match.
        if (oldDesc.isEmpty() && newDesc.isEmpty()) {
            return true;
        }
        if (oldDesc.isEmpty() || newDesc.isEmpty()) {
            return false;
        }
        return oldDesc.equals(newDesc);
    }

    private String normalizeDescription(String description) {
        return description == null ? "" : description.trim();
    }

    /**
     * 按新端字段顺序拼装最终输出；未被任何新端字段承载的「旧端独有字段」（REMOVED）放在末尾。
     * RENAMED、MODIFIED 与 ADDED 都放在新端字段所在的位置。
     */
    private List<FieldChange> mergeInOrder(List<FieldInfo> newFields,
                                           List<FieldChange> renamed,
                                           List<FieldChange> modified,
                                           List<FieldInfo> leftoverAdded,
                                           List<FieldInfo> leftoverRemoved) {
        // The map is keyed by getFieldName() and is looked up below by each new-side field name
        // while newFields is walked. A rename hit is checked before MODIFIED and ADDED.
        Map<String, FieldChange> renamedByNewName = new LinkedHashMap<>();
        for (FieldChange rc : renamed) {
            renamedByNewName.put(rc.getFieldName(), rc);
        }
        Map<String, FieldChange> modifiedByName = new LinkedHashMap<>();
        for (FieldChange mc : modified) {
            modifiedByName.put(mc.getFieldName(), mc);
        }

        Set<String> visited = new LinkedHashSet<>();
        List<FieldChange> out = new ArrayList<>();
        for (FieldInfo f : newFields) {
            String name = f.getName();
            if (renamedByNewName.containsKey(name)) {
                out.add(renamedByNewName.get(name));
                visited.add(name);
            } else if (modifiedByName.containsKey(name)) {
                out.add(modifiedByName.get(name));
                visited.add(name);
            } else if (leftoverAdded.stream().anyMatch(a -> a.getName().equals(name))) {
                out.add(FieldChange.added(f));
                visited.add(name);
            }
        }
        // Removed fields go last, in old declaration order, because they have no position in the
        // new-side layout.
        for (FieldInfo removed : leftoverRemoved) {
            out.add(FieldChange.removed(removed));
        }
        return out;
    }

    private Map<String, FieldInfo> toMap(List<FieldInfo> fields) {
        Map<String, FieldInfo> map = new LinkedHashMap<>();
        for (FieldInfo f : fields) {
            map.put(f.getName(), f);
        }
        return map;
    }

    private String buildTypeDetail(FieldInfo oldField, FieldInfo newField) {
        // Returns "" for equal types. diff calls this only after finding that the types differ, so
        // in practice it yields a string such as "String → Long".
        if (oldField.getType().equals(newField.getType())) {
            return "";
        }
        return oldField.getType() + " → " + newField.getType();
    }
}
