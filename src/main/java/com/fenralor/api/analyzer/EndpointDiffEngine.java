/*
 * Compares two lists of endpoint snapshots by fingerprint. A fingerprint found only on the new
 * side gives a NEW_ENDPOINT report, and one found only on the old side gives a REMOVED_ENDPOINT
 * report. A pair present on both sides goes through diffMatched, which reports URI and HTTP method
 * differences and asks ParameterDiffEngine for parameter changes. Reports come out with all new
 * endpoints first, then removed ones, then changes to matched pairs, each group in the order in
 * which fingerprints first appear.
 */
package com.fenralor.api.analyzer;

import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.api.model.ParameterChange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 端点对比引擎：基于端点指纹匹配，区分新增/移除/路径变更/方法变更，并委托参数对比引擎生成参数变更清单 */
public class EndpointDiffEngine {

    private final ParameterDiffEngine parameterDiffEngine;

    public EndpointDiffEngine(ParameterDiffEngine parameterDiffEngine) {
        this.parameterDiffEngine = parameterDiffEngine;
    }

    public List<EndpointChangeReport> diff(List<EndpointSnapshot> oldEnds,
                                           List<EndpointSnapshot> newEnds) throws IOException {
        // The maps are keyed by fingerprint and keep the first snapshot for a duplicate
        // (putIfAbsent), so a repeated fingerprint on one side is compared only once.
        Map<String, EndpointSnapshot> oldByFp = indexByFingerprint(oldEnds);
        Map<String, EndpointSnapshot> newByFp = indexByFingerprint(newEnds);
        List<EndpointChangeReport> reports = new ArrayList<>();

        for (String fp : newByFp.keySet()) {
            if (!oldByFp.containsKey(fp)) {
                EndpointSnapshot newEp = newByFp.get(fp);
                // Old method and old URI are null for a new endpoint because there is nothing to
                // compare them with.
                reports.add(new EndpointChangeReport(
                        ApiChangeKind.NEW_ENDPOINT, newEp.getHttpMethod(), null,
                        newEp.getUri(), null, newEp.getSourceFile(), newEp.getControllerClass(),
                        newEp.getMethodDescription()));
            }
        }

        for (String fp : oldByFp.keySet()) {
            if (!newByFp.containsKey(fp)) {
                EndpointSnapshot oldEp = oldByFp.get(fp);
                reports.add(new EndpointChangeReport(
                        ApiChangeKind.REMOVED_ENDPOINT, oldEp.getHttpMethod(), null,
                        oldEp.getUri(), null, oldEp.getSourceFile(), oldEp.getControllerClass(),
                        oldEp.getMethodDescription()));
            }
        }

        // Matched pairs are walked in old-side order, after all the added and removed reports.
        for (String fp : oldByFp.keySet()) {
            if (!newByFp.containsKey(fp)) continue;
            EndpointSnapshot oldEp = oldByFp.get(fp);
            EndpointSnapshot newEp = newByFp.get(fp);

            reports.addAll(diffMatched(oldEp, newEp));
        }

        return reports;
    }

    /**
     * 对指纹相同的端点做深度比对。
     * 路径和方法变更各自输出一条报告，参数变更另外输出一条 PARAM_CHANGED 报告。
     */
    private List<EndpointChangeReport> diffMatched(EndpointSnapshot oldEp, EndpointSnapshot newEp)
            throws IOException {
        List<EndpointChangeReport> reports = new ArrayList<>();

        // A pair that shares a fingerprint can still differ in URI or method. The URI is compared
        // exactly and the method ignoring case, so "get" against "GET" is not a change.
        boolean pathChanged = !oldEp.getUri().equals(newEp.getUri());
        boolean methodChanged = !oldEp.getHttpMethod().equalsIgnoreCase(newEp.getHttpMethod());

        if (pathChanged) {
            reports.add(new EndpointChangeReport(
                    ApiChangeKind.PATH_CHANGED, newEp.getHttpMethod(), null,
                    newEp.getUri(), oldEp.getUri(), newEp.getSourceFile(),
                    newEp.getControllerClass(), preferDescription(newEp, oldEp)));
        }

        if (methodChanged) {
            reports.add(new EndpointChangeReport(
                    ApiChangeKind.METHOD_CHANGED, newEp.getHttpMethod(),
                    oldEp.getHttpMethod(), newEp.getUri(), null, newEp.getSourceFile(),
                    newEp.getControllerClass(), preferDescription(newEp, oldEp)));
        }

        // Parameters are compared even when the path or method changed, so one matched pair can
        // yield up to three reports.
        List<ParameterChange> paramChanges = parameterDiffEngine.diff(oldEp, newEp);
        if (!paramChanges.isEmpty()) {
            // 路径/方法有变更时，参数变更报告同时带上旧方法/旧路径
            if (pathChanged || methodChanged) {
                EndpointChangeReport paramReport = new EndpointChangeReport(
                        ApiChangeKind.PARAM_CHANGED, newEp.getHttpMethod(),
                        methodChanged ? oldEp.getHttpMethod() : null,
                        newEp.getUri(),
                        pathChanged ? oldEp.getUri() : null,
                        newEp.getSourceFile(),
                        newEp.getControllerClass(),
                        preferDescription(newEp, oldEp));
                paramChanges.forEach(paramReport::addParameterChange);
                reports.add(paramReport);
            } else {
                EndpointChangeReport paramReport = new EndpointChangeReport(
                        ApiChangeKind.PARAM_CHANGED, newEp.getHttpMethod(),
                        null, newEp.getUri(), null, newEp.getSourceFile(),
                        newEp.getControllerClass(), preferDescription(newEp, oldEp));
                paramChanges.forEach(paramReport::addParameterChange);
                reports.add(paramReport);
            }
        }

        return reports;
    }

    /* 优先使用新端点的描述，为空时用旧端点的描述兜底 */
    private String preferDescription(EndpointSnapshot newEp, EndpointSnapshot oldEp) {
        // Falls back to the old description when the new one is null or blank; that fallback value
        // may itself be null or blank.
        if (newEp != null && newEp.getMethodDescription() != null && !newEp.getMethodDescription().isBlank()) {
            return newEp.getMethodDescription();
        }
        return oldEp == null ? "" : oldEp.getMethodDescription();
    }

    private Map<String, EndpointSnapshot> indexByFingerprint(List<EndpointSnapshot> endpoints) {
        Map<String, EndpointSnapshot> map = new LinkedHashMap<>();
        for (EndpointSnapshot ep : endpoints) {
            map.putIfAbsent(ep.getFingerprint(), ep);
        }
        return map;
    }

}
