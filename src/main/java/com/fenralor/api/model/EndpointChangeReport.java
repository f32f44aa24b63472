/*
 * Holds one endpoint's change: its kind, current and previous HTTP method and URI, source file,
 * controller class and description. Parameter changes are added after construction and kept in a
 * list. dtoFollowUp makes a copy of a report, marked as brought in by a named DTO class change.
 */
package com.fenralor.api.model;

import java.util.ArrayList;
import java.util.List;

/** 单个接口的一条变更报告 */
public class EndpointChangeReport {
    private final ApiChangeKind changeKind;
    private final String httpMethod;
    private final String oldHttpMethod;     // 仅请求方式变更时有值
    private final String uri;
    private final String oldUri;            // 仅路径变更时有值
    private final String sourceFile;
    private final String controllerClass;
    private final String endpointDescription;
    /**
     * Filled through addParameterChange after construction; getParameterChanges returns this same
     * list, not a copy.
     */
    private final List<ParameterChange> parameterChanges = new ArrayList<>();
    private boolean dtoFollowUp;            // Controller 未变更、由 DTO 字段变更带出的报告
    /**
     * Set only by dtoFollowUp; null on every report built through the constructor.
     */
    private String relatedDtoClassName;

    public EndpointChangeReport(ApiChangeKind changeKind, String httpMethod, String oldHttpMethod,
                                String uri, String oldUri, String sourceFile, String controllerClass,
                                String endpointDescription) {
        this.changeKind = changeKind;
        this.httpMethod = httpMethod;
        this.oldHttpMethod = oldHttpMethod;
        this.uri = uri;
        this.oldUri = oldUri;
        this.sourceFile = sourceFile;
        this.controllerClass = controllerClass;
        this.endpointDescription = endpointDescription;
    }

    /** 复制一份报告（含参数变更），标记为由 dtoClassName 的变更带出 */
    public static EndpointChangeReport dtoFollowUp(EndpointChangeReport report, String dtoClassName) {
        // The copy has its own list holding the same ParameterChange objects, so adding changes to
        // the copy leaves the original's list untouched.
        EndpointChangeReport copy = new EndpointChangeReport(report.changeKind, report.httpMethod,
                report.oldHttpMethod, report.uri, report.oldUri, report.sourceFile, report.controllerClass,
                report.endpointDescription);
        copy.parameterChanges.addAll(report.parameterChanges);
        copy.dtoFollowUp = true;
        copy.relatedDtoClassName = dtoClassName;
        return copy;
    }

    public ApiChangeKind getChangeKind() {
        return changeKind;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getOldHttpMethod() {
        return oldHttpMethod;
    }

    public String getUri() {
        return uri;
    }

    public String getOldUri() {
        return oldUri;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getEndpointDescription() {
        return endpointDescription;
    }

    public void addParameterChange(ParameterChange change) {
        parameterChanges.add(change);
    }

    public List<ParameterChange> getParameterChanges() {
        return parameterChanges;
    }

    public boolean hasParameterChanges() {
        return !parameterChanges.isEmpty();
    }

    public boolean isDtoFollowUp() {
        return dtoFollowUp;
    }

    public String getRelatedDtoClassName() {
        return relatedDtoClassName;
    }
}
