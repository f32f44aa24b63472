/*
 * Returns role labels for a changed DTO or VO. The result is empty unless the nesting index
 * reports ancestors for the class. Otherwise it holds the nested-object label, followed by the
 * top-level-object label when some endpoint uses the class directly as a parameter or return type.
 */
package com.fenralor.analyzer;

import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 判断当前 DTO/VO 是否为嵌套对象，以及是否同时被接口直接用作入参或返回类型（顶层对象）。 */
public final class NestedObjectRoleResolver {
    private NestedObjectRoleResolver() {}

    public static List<String> resolve(ClassChangeReport classReport,
                                       DtoNestIndex nestIndex,
                                       Map<String, ApiEndpoint> endpointIndex) {
        if (classReport.getClassType() != ClassType.DTO && classReport.getClassType() != ClassType.VO) {
            return List.of();
        }
        if (nestIndex == null) {
            return List.of();
        }
        String className = classReport.getClassName();
        if (!nestIndex.hasAncestors(className)) {
            return List.of();
        }

        List<String> labels = new ArrayList<>();
        labels.add("嵌套对象");
        if (isDirectEndpointType(className, endpointIndex)) {
            labels.add("顶层对象");
        }
        // Returns an immutable copy. The nested label always comes before the top-level label.
        return List.copyOf(labels);
    }

    private static boolean isDirectEndpointType(String className, Map<String, ApiEndpoint> endpointIndex) {
        if (className == null || className.isBlank() || endpointIndex == null) {
            return false;
        }
        for (ApiEndpoint endpoint : endpointIndex.values()) {
            // Only the current class name is checked, not the old name, and only by exact equality
            // with the endpoint's parameter and return types.
            if (endpoint.getParamTypes().contains(className) || endpoint.getReturnTypes().contains(className)) {
                return true;
            }
        }
        return false;
    }
}
