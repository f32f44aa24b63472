/*
 * Unit tests of FieldDiffEngine.diff. describe turns each result list into a compact string of
 * kind, optional old name, name and detail, so that the order and pairing of changes are checked
 * in one assertion.
 */
package com.fenralor.analyzer;

import com.fenralor.model.FieldChange;
import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FieldDiffEngineTest {

    private final FieldDiffEngine engine = new FieldDiffEngine();

    /**
     * The "old->" prefix appears only for changes that carry an old field name, such as renames,
     * and the detail only when present.
     */
    private static String describe(List<FieldChange> changes) {
        StringBuilder sb = new StringBuilder();
        for (FieldChange c : changes) {
            sb.append(c.getKind()).append(' ')
                    .append(c.getOldFieldName() == null ? "" : c.getOldFieldName() + "->")
                    .append(c.getFieldName()).append(c.getDetail() == null ? "" : " " + c.getDetail()).append("; ");
        }
        return sb.toString();
    }

    @Test
    void sameTypeRenameIsPairedBeforeADifferentTypeOne() {
        List<FieldInfo> oldFields = List.of(new FieldInfo("phone", "String", "电话"));
        List<FieldInfo> newFields = List.of(
                new FieldInfo("phoneNo", "Long", "电话"),
                new FieldInfo("mobile", "String", "电话"));

        // Both new fields share the description 电话, but mobile keeps phone's String type and wins
        // the pairing, leaving phoneNo as an addition.
        assertEquals("ADDED phoneNo; RENAMED phone->mobile; ", describe(engine.diff(oldFields, newFields)));
    }

    @Test
    void differentTypeRenameNeedsTheSameDescription() {
        List<FieldInfo> oldFields = List.of(new FieldInfo("count", "Integer", "数量"), new FieldInfo("memo", "String", "备注"));
        List<FieldInfo> newFields = List.of(new FieldInfo("total", "Long", "数量"), new FieldInfo("note", "String", "说明"));

        // count and total share 数量, so they pair despite the type change, which is shown as the
        // detail. memo and note have different descriptions, so they stay a removal and an
        // addition.
        assertEquals("RENAMED count->total Integer → Long; ADDED note; REMOVED memo; ",
                describe(engine.diff(oldFields, newFields)));
    }

    @Test
    void changesFollowTheNewDeclarationOrderWithRemovalsLast() {
        List<FieldInfo> oldFields = List.of(
                new FieldInfo("a", "String", "甲"),
                new FieldInfo("gone1", "String", "旧一"),
                new FieldInfo("b", "Integer", "乙"),
                new FieldInfo("gone2", "String", "旧二"),
                new FieldInfo("c", "String", "丙"));
        List<FieldInfo> newFields = List.of(
                new FieldInfo("added", "String", "新"),
                new FieldInfo("b", "Long", "乙"),
                new FieldInfo("a", "String", "甲"),
                new FieldInfo("cc", "String", "丙"));

        // Changes follow newFields order: added, then b, then a (unchanged, so omitted), then cc.
        // Removals come last in old declaration order.
        assertEquals("ADDED added; MODIFIED b Integer → Long; RENAMED c->cc; REMOVED gone1; REMOVED gone2; ",
                describe(engine.diff(oldFields, newFields)));
    }
}
