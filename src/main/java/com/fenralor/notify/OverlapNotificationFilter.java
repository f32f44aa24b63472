/*
 * Decides, by DtoOverlapMode, whether a DTO field change that affects the same request body on the
 * same endpoint is reported through class reports, API reports, or both. An overlap is a pair of a
 * DTO class name and a "METHOD URI" key. Class-side pairs come from DTO reports with field
 * changes, crossing their request-body root DTOs with their input-impact endpoints. API-side pairs
 * come from PARAM_CHANGED endpoint reports, from their body parameters' parent DTOs and from DTO
 * follow-ups. CLASS_ONLY drops the matching API reports, and any other non-BOTH mode drops the
 * matching class reports.
 */
package com.fenralor.notify;

import com.fenralor.analyzer.DtoNestIndex;
import com.fenralor.api.model.ApiChangeKind;
import com.fenralor.api.model.EndpointChangeReport;
import com.fenralor.api.model.ParameterChange;
import com.fenralor.config.DtoOverlapMode;
import com.fenralor.model.ApiEndpoint;
import com.fenralor.model.ClassChangeReport;
import com.fenralor.model.ClassType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 클래스 변경과 API 메타데이터 변경이 겹칠 때 알림(리포트) 표시 모드에 따라 필터링 */
public class OverlapNotificationFilter {

    /**
     * Holds the lists as given; in BOTH mode, or when there is no overlap, these are the caller's
     * own lists rather than copies.
     */
    public static final class FilterResult {
        private final List<ClassChangeReport> classReports;
        private final List<EndpointChangeReport> apiReports;

        public FilterResult(List<ClassChangeReport> classReports,
                            List<EndpointChangeReport> apiReports) {
            this.classReports = classReports;
            this.apiReports = apiReports;
        }

        public List<ClassChangeReport> classReports() {
            return classReports;
        }

        public List<EndpointChangeReport> apiReports() {
            return apiReports;
        }
    }

    public static FilterResult apply(List<ClassChangeReport> classReports,
                                     List<EndpointChangeReport> apiReports,
                                     DtoOverlapMode mode,
                                     DtoNestIndex nestIndex) {
        // BOTH keeps everything, so no keys are built.
        if (mode == DtoOverlapMode.BOTH) {
            return new FilterResult(classReports, apiReports);
        }

        Set<OverlapKey> overlapKeys = buildOverlapKeys(classReports, nestIndex);
        // Class-side keys are built for every non-BOTH mode. If there are none, no class report
        // could be suppressed and no API report could match, so both lists pass through unchanged.
        if (overlapKeys.isEmpty()) {
            return new FilterResult(classReports, apiReports);
        }

        if (mode == DtoOverlapMode.CLASS_ONLY) {
            return new FilterResult(classReports,
                    filterApiReports(apiReports, overlapKeys));
        }

        // Every other mode reaches here: class reports whose pairs appear among the API-side pairs
        // are removed, and all API reports stay.
        Set<OverlapKey> apiOverlapKeys = buildApiOverlapKeys(apiReports);
        return new FilterResult(
                filterClassReportsForApiOnly(classReports, apiOverlapKeys, nestIndex),
                apiReports);
    }

    private static Set<OverlapKey> buildOverlapKeys(List<ClassChangeReport> classReports,
                                                    DtoNestIndex nestIndex) {
        Set<OverlapKey> keys = new LinkedHashSet<>();
        for (ClassChangeReport report : classReports) {
            // A report yields keys only if it is typed DTO and has at least one field change, so a
            // rename or deletion with an empty field list never overlaps.
            if (report.getClassType() != ClassType.DTO || !hasDtoFieldChanges(report)) {
                continue;
            }
            Set<String> bodyRoots = requestBodyRoots(report, nestIndex);
            for (ApiEndpoint endpoint : report.getInputImpactEndpoints()) {
                for (String rootDto : bodyRoots) {
                    // Cross product: 2 roots and 3 endpoints give 6 keys, and the set merges
                    // repeats across reports.
                    keys.add(new OverlapKey(rootDto, endpoint.endpointKey()));
                }
            }
        }
        return keys;
    }

    private static Set<String> requestBodyRoots(ClassChangeReport report, DtoNestIndex nestIndex) {
        Set<String> roots = new LinkedHashSet<>();
        if (nestIndex != null) {
            // Both the current and the old name are looked up, so a renamed nested DTO still
            // reaches roots indexed under either name.
            roots.addAll(nestIndex.findRequestBodyRoots(report.getClassName()));
            if (report.getOldClassName() != null && !report.getOldClassName().isBlank()) {
                roots.addAll(nestIndex.findRequestBodyRoots(report.getOldClassName()));
            }
        }
        // With no index, or when no roots are found, a name ending in "Dto" becomes its own root
        // ("UserDto" gives {"UserDto"}). Any other name yields an empty set and therefore no keys.
        if (roots.isEmpty() && report.getClassName().endsWith("Dto")) {
            roots.add(report.getClassName());
        }
        return roots;
    }

    private static List<EndpointChangeReport> filterApiReports(
            List<EndpointChangeReport> apiReports,
            Set<OverlapKey> overlapKeys) {
        List<EndpointChangeReport> kept = new ArrayList<>();
        for (EndpointChangeReport report : apiReports) {
            if (!matchesOverlap(report, overlapKeys)) {
                kept.add(report);
            }
        }
        return kept;
    }

    private static List<ClassChangeReport> filterClassReportsForApiOnly(
            List<ClassChangeReport> classReports,
            Set<OverlapKey> apiOverlapKeys,
            DtoNestIndex nestIndex) {
        List<ClassChangeReport> kept = new ArrayList<>();
        for (ClassChangeReport report : classReports) {
            if (!shouldSuppressClassForApiOnly(report, apiOverlapKeys, nestIndex)) {
                kept.add(report);
            }
        }
        return kept;
    }

    private static Set<OverlapKey> buildApiOverlapKeys(List<EndpointChangeReport> apiReports) {
        Set<OverlapKey> keys = new LinkedHashSet<>();
        for (EndpointChangeReport report : apiReports) {
            if (report.getChangeKind() != ApiChangeKind.PARAM_CHANGED) {
                continue;
            }
            // Built in the same "METHOD URI" form as ApiEndpoint.endpointKey, so pairs from both
            // sides compare equal; changing either format stops all matches.
            String endpointKey = report.getHttpMethod() + " " + report.getUri();
            for (ParameterChange change : report.getParameterChanges()) {
                // Only parameters whose source is exactly "body" count; parameters with any other
                // source value are skipped.
                if (!"body".equals(change.getSource())) {
                    continue;
                }
                String parentDto = change.getParentDto();
                if (parentDto != null && !parentDto.isBlank()) {
                    keys.add(new OverlapKey(parentDto, endpointKey));
                }
            }
            // A DTO follow-up report adds its related DTO even when it has no body parameter
            // changes.
            if (report.isDtoFollowUp()) {
                String relatedDto = report.getRelatedDtoClassName();
                if (relatedDto != null && !relatedDto.isBlank()) {
                    keys.add(new OverlapKey(relatedDto, endpointKey));
                }
            }
        }
        return keys;
    }

    private static boolean shouldSuppressClassForApiOnly(ClassChangeReport report,
                                                         Set<OverlapKey> apiOverlapKeys,
                                                         DtoNestIndex nestIndex) {
        // Rebuilds this one report's class-side pairs as in buildOverlapKeys and suppresses it as
        // soon as any pair is also an API-side pair.
        if (report.getClassType() == ClassType.DTO && hasDtoFieldChanges(report)) {
            Set<String> bodyRoots = requestBodyRoots(report, nestIndex);
            for (ApiEndpoint endpoint : report.getInputImpactEndpoints()) {
                for (String rootDto : bodyRoots) {
                    if (apiOverlapKeys.contains(
                            new OverlapKey(rootDto, endpoint.endpointKey()))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private static boolean matchesOverlap(EndpointChangeReport report,
                                          Set<OverlapKey> overlapKeys) {
        // Mirrors buildApiOverlapKeys, but tests each candidate pair against the class-side keys
        // and returns at the first hit.
        if (report.getChangeKind() != ApiChangeKind.PARAM_CHANGED) {
            return false;
        }

        String endpointKey = report.getHttpMethod() + " " + report.getUri();
        for (ParameterChange change : report.getParameterChanges()) {
            if (!"body".equals(change.getSource())) {
                continue;
            }
            String parentDto = change.getParentDto();
            if (parentDto != null && !parentDto.isBlank()
                    && overlapKeys.contains(new OverlapKey(parentDto, endpointKey))) {
                return true;
            }
        }

        if (report.isDtoFollowUp()) {
            String relatedDto = report.getRelatedDtoClassName();
            if (relatedDto != null && overlapKeys.contains(
                    new OverlapKey(relatedDto, endpointKey))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDtoFieldChanges(ClassChangeReport report) {
        return !report.getFieldChanges().isEmpty();
    }

    private static final class OverlapKey {
        private final String dtoClassName;
        private final String endpointKey;

        private OverlapKey(String dtoClassName, String endpointKey) {
            this.dtoClassName = dtoClassName;
            this.endpointKey = endpointKey;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof OverlapKey other)) {
                return false;
            }
            return dtoClassName.equals(other.dtoClassName)
                    && endpointKey.equals(other.endpointKey);
        }

        @Override
        public int hashCode() {
            // Combines both fields in the same way equals compares them, so equal keys hash alike.
            // Both fields must be non-null, or this method and equals throw.
            return dtoClassName.hashCode() * 31 + endpointKey.hashCode();
        }
    }
}
