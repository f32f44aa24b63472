/*
 * Unit tests of DtoNestIndex on a fixed five-class graph. They check how far ancestor expansion
 * reaches under a depth limit, and which request-body classes a changed class leads back to.
 */
package com.fenralor.analyzer;

import com.fenralor.model.FieldInfo;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DtoNestIndexTest {

    /** OrderDto → List<ItemDto> → SkuDto → PriceDto, and PriceDto also held by QuoteVo. */
    private static Map<String, List<FieldInfo>> classes() {
        Map<String, List<FieldInfo>> classes = new LinkedHashMap<>();
        // Field types appear in generic, package-qualified and array forms, so the index has to
        // reduce them to simple names to find the links.
        classes.put("OrderDto", List.of(new FieldInfo("items", "List<ItemDto>", ""), new FieldInfo("id", "Long", "")));
        classes.put("ItemDto", List.of(new FieldInfo("sku", "com.acme.SkuDto", "")));
        // variants makes SkuDto contain itself, a cycle the traversal must not loop on.
        classes.put("SkuDto", List.of(new FieldInfo("price", "PriceDto", ""), new FieldInfo("variants", "SkuDto[]", "")));
        classes.put("PriceDto", List.of(new FieldInfo("amount", "BigDecimal", "")));
        classes.put("QuoteVo", List.of(new FieldInfo("prices", "Map<String, PriceDto>", "")));
        return classes;
    }

    @Test
    void ancestorsStopAtTheDepthLimit() {
        // With depth 2, PriceDto reaches SkuDto and QuoteVo in one step and ItemDto in two, but
        // not OrderDto, which is three steps up.
        DtoNestIndex shallow = new DtoNestIndex(classes(), Set.of(), 2);
        assertEquals(Set.of("SkuDto", "QuoteVo", "ItemDto"), shallow.expandImpactNames("PriceDto"));

        DtoNestIndex deep = new DtoNestIndex(classes(), Set.of(), 5);
        assertEquals(Set.of("SkuDto", "QuoteVo", "ItemDto", "OrderDto"), deep.expandImpactNames("PriceDto"));
        assertTrue(deep.hasAncestors("SkuDto"));
        assertFalse(deep.hasAncestors("OrderDto"));
    }

    @Test
    void requestBodyRootsAreTheNameOrItsAncestorsUsedAsABody() {
        DtoNestIndex index = new DtoNestIndex(classes(), Set.of("OrderDto", "SkuDto"), 3);

        // At depth 3, PriceDto reaches both SkuDto and OrderDto, and both are bodies. QuoteVo is
        // not a body and has no ancestors, so it gives an empty set.
        assertEquals(Set.of("SkuDto", "OrderDto"), index.findRequestBodyRoots("PriceDto"));
        assertEquals(Set.of("SkuDto", "OrderDto"), index.findRequestBodyRoots("SkuDto"));
        assertEquals(Set.of(), index.findRequestBodyRoots("QuoteVo"));
        // At depth 1 only SkuDto, one step above PriceDto, is reached.
        assertEquals(Set.of("SkuDto"), new DtoNestIndex(classes(), Set.of("OrderDto", "SkuDto"), 1)
                .findRequestBodyRoots("PriceDto"));
    }
}
