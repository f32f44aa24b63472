/*
 * Attaches impact information to one ClassChangeReport. analyze builds a set of class names to
 * match: the current name, the old name, and for a DTO or VO the names expanded by the nesting
 * index. Unless the class is an Entity or Model, it uses that set to find endpoints that take or
 * return any of those types. It then sets the nested-object role labels and, when DTO-entity
 * conversion is enabled in config, searches both source versions and the configured scan
 * directories for conversion targets of each name. All results accumulate on the report through
 * its add methods.
 */
package com.fenralor.analyzer;

import com.fenralor.config.AppConfig;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;
import com.fenralor.parser.ConversionParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 影响分析：非 Entity/Model 类反查受影响的入参接口与返回接口；并补充转换链路影响实体 */
public class ImpactAnalyzer {

    private final ConversionParser conversionParser = new ConversionParser();

    /**
     * @param newSource              变更后源码（可为 null）
     * @param oldSource              变更前源码（可为 null）
     */
    public void analyze(ClassChangeReport classReport,
                        Map<String, ApiEndpoint> endpointIndex,
                        AppConfig config,
                        Path repoRoot,
                        String newSource,
                        String oldSource,
                        DtoNestIndex nestIndex) throws IOException {
        // The name set is computed before the type branch because the conversion analysis below
        // needs the same names, including for Entity and Model classes.
        Set<String> matchNames = namesForMatching(classReport, nestIndex);
        if (classReport.getClassType() == ClassType.ENTITY || classReport.getClassType() == ClassType.MODEL) {
            // Entity/Model 变更不做 API 反查。
        } else {
            matchEndpoints(classReport, endpointIndex, matchNames);
        }
        // Labels are set for every class type. The resolver returns an empty list for anything
        // other than a DTO or VO.
        classReport.setObjectRoleLabels(NestedObjectRoleResolver.resolve(classReport, nestIndex, endpointIndex));
        // This early return skips only the conversion analysis; endpoint matching and labels are
        // already done.
        if (!config.isDtoEntityConversionEnabled()) {
            return;
        }
        analyzeConversion(classReport, config, repoRoot, newSource, oldSource, matchNames);
    }

    /**
     * 计算匹配用类名集合：含变更前后类名；若为嵌套 DTO/VO，展开祖先用于 Controller 入参反查。
     */
    private Set<String> namesForMatching(ClassChangeReport classReport, DtoNestIndex nestIndex) {
        Set<String> namesForMatching = new LinkedHashSet<>();
        namesForMatching.add(classReport.getClassName());
        if (classReport.getOldClassName() != null && !classReport.getOldClassName().isBlank()) {
            namesForMatching.add(classReport.getOldClassName());
        }
        if (nestIndex != null
                && (classReport.getClassType() == ClassType.DTO || classReport.getClassType() == ClassType.VO)) {
            // The loop iterates over a copy because calling addAll on the set being iterated would
            // raise ConcurrentModificationException. Only the names present before the loop, the
            // current and old class names, are expanded.
            for (String name : new ArrayList<>(namesForMatching)) {
                namesForMatching.addAll(nestIndex.expandImpactNames(name));
            }
        }
        return namesForMatching;
    }

    private void matchEndpoints(ClassChangeReport classReport,
                                Map<String, ApiEndpoint> endpointIndex,
                                Set<String> namesForMatching) {
        List<ApiEndpoint> inputImpacts = new ArrayList<>();
        List<ApiEndpoint> frontendImpacts = new ArrayList<>();
        // One endpoint can be recorded as both an input impact and a frontend impact when matched
        // types appear in both its parameters and its return types.
        for (ApiEndpoint endpoint : endpointIndex.values()) {
            // Matching is exact string equality against the names, so endpoint type names must use
            // the same form as the class names.
            if (matchesAnyType(endpoint.getParamTypes(), namesForMatching)) {
                inputImpacts.add(endpoint);
            }
            if (matchesAnyType(endpoint.getReturnTypes(), namesForMatching)) {
                frontendImpacts.add(endpoint);
            }
        }
        inputImpacts.forEach(classReport::addInputImpact);
        frontendImpacts.forEach(classReport::addFrontendImpact);
    }

    private void analyzeConversion(ClassChangeReport classReport,
                                   AppConfig config,
                                   Path repoRoot,
                                   String newSource,
                                   String oldSource,
                                   Set<String> namesForMatching) throws IOException {
        for (String name : namesForMatching) {
            if (newSource != null && !newSource.isBlank()) {
                conversionParser.findConvertTargetsInClass(newSource, name)
                        .forEach(classReport::addConversionEntity);
            }
            // The old source is scanned only when it differs from the new one, so an unchanged
            // body is not parsed twice for the same name.
            if (oldSource != null && !oldSource.isBlank() && !oldSource.equals(newSource)) {
                conversionParser.findConvertTargetsInClass(oldSource, name)
                        .forEach(classReport::addConversionEntity);
            }
            // Each scan directory is resolved against repoRoot and scanned once for every matching
            // name.
            for (String scanDir : config.getConversionScanDirs()) {
                conversionParser.findBeanUtilsTargets(repoRoot.resolve(scanDir), name)
                        .forEach(classReport::addConversionEntity);
            }
        }
    }

    private boolean matchesAnyType(Collection<String> types, Set<String> classNames) {
        // An endpoint with no parameter or return type data counts as no match.
        if (types == null) {
            return false;
        }
        for (String type : types) {
            if (classNames.contains(type)) {
                return true;
            }
        }
        return false;
    }
}
