/*
 * Collects the analysis result for one target class. Identity, change kind and the conversion flag
 * are fixed in the constructor, while callers fill the lists through the add methods. Field
 * changes are appended as given, endpoints are deduplicated by their method-and-URI key, and
 * conversion entity names are deduplicated by string equality, all in first-insertion order. The
 * getters hand out the internal lists themselves, not copies.
 */
package com.fenralor.model;

import java.util.ArrayList;
import java.util.List;

/** 타겟 클래스 1개에 대한 분석 결과 */
public class ClassChangeReport {
    private final String className;
    private final String oldClassName;     // null = 이름 변경 없음
    private final ClassType classType;
    private final ClassChangeKind changeKind;
    private final String sourceFile;
    private final String classDescription;  // 클래스 설명 (null이면 빈 문자열)

    private final List<FieldChange> fieldChanges = new ArrayList<>();
    private final List<ApiEndpoint> inputImpactEndpoints = new ArrayList<>();
    private final List<String> conversionEntities = new ArrayList<>();
    private final List<ApiEndpoint> frontendImpactEndpoints = new ArrayList<>();
    private final boolean conversionCheckEnabled;
    /**
     * Starts as an immutable empty list and changes only through setObjectRoleLabels.
     */
    private List<String> objectRoleLabels = List.of();

    public ClassChangeReport(String className, String oldClassName, ClassType classType,
                             ClassChangeKind changeKind, String sourceFile,
                             boolean conversionCheckEnabled, String classDescription) {
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
        this.changeKind = changeKind;
        this.sourceFile = sourceFile;
        this.conversionCheckEnabled = conversionCheckEnabled;
        // Null becomes "" and other values are trimmed, so readers can test isEmpty without a null
        // check.
        this.classDescription = classDescription == null ? "" : classDescription.trim();
    }

    public String getClassName() {
        return className;
    }

    public String getOldClassName() {
        return oldClassName;
    }

    public boolean isRenamed() {
        // True only when an old name exists and differs from the current one, so "UserDto" to
        // "UserDto" counts as not renamed. This does not look at changeKind, so it can be true
        // when isRenameOnly is false, e.g. for RENAME_AND_FIELDS.
        return oldClassName != null && !oldClassName.equals(className);
    }

    public boolean isRenameOnly() {
        return changeKind == ClassChangeKind.RENAME_ONLY;
    }

    public ClassType getClassType() {
        return classType;
    }

    public ClassChangeKind getChangeKind() {
        return changeKind;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getClassDescription() {
        return classDescription;
    }

    public boolean isDeleted() {
        return changeKind == ClassChangeKind.DELETED;
    }

    public List<FieldChange> getFieldChanges() {
        return fieldChanges;
    }

    public List<ApiEndpoint> getInputImpactEndpoints() {
        return inputImpactEndpoints;
    }

    public List<String> getConversionEntities() {
        return conversionEntities;
    }

    public List<ApiEndpoint> getFrontendImpactEndpoints() {
        return frontendImpactEndpoints;
    }

    public boolean isConversionCheckEnabled() {
        return conversionCheckEnabled;
    }

    public List<String> getObjectRoleLabels() {
        return objectRoleLabels;
    }

    public void setObjectRoleLabels(List<String> labels) {
        // Null and empty input both store the shared empty list; otherwise an unmodifiable copy is
        // kept, so later edits to the caller's list do not show up here.
        this.objectRoleLabels = labels == null || labels.isEmpty() ? List.of() : List.copyOf(labels);
    }

    public void addFieldChange(FieldChange change) {
        fieldChanges.add(change);
    }

    /** 입력 지점 영향 가시화용 — 엔드포인트 키 기준 중복 방지 */
    public void addInputImpact(ApiEndpoint endpoint) {
        // Linear scan over the list: adding two endpoints keyed "GET /api/users" keeps only the
        // first object, even if its source file or types differ from the second.
        if (inputImpactEndpoints.stream().noneMatch(e -> e.endpointKey().equals(endpoint.endpointKey()))) {
            inputImpactEndpoints.add(endpoint);
        }
    }

    public void addConversionEntity(String entityName) {
        if (!conversionEntities.contains(entityName)) {
            conversionEntities.add(entityName);
        }
    }

    public void addFrontendImpact(ApiEndpoint endpoint) {
        // Same key rule as input impacts but a separate list, so one endpoint can appear in both.
        if (frontendImpactEndpoints.stream().noneMatch(e -> e.endpointKey().equals(endpoint.endpointKey()))) {
            frontendImpactEndpoints.add(endpoint);
        }
    }
}
