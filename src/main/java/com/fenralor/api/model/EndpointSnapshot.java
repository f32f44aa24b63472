/*
 * Contract of one mapped endpoint method at one commit: HTTP method, URI, source file, controller
 * class, Java method name, description, parameters grouped by source, and return type text. The
 * parameter map is stored and returned as given, without copying.
 */
package com.fenralor.api.model;

import com.fenralor.model.FieldInfo;

import java.util.List;
import java.util.Map;

/** 某一提交下单个接口方法的契约快照 */
public class EndpointSnapshot {
    private final String httpMethod;
    private final String uri;
    private final String sourceFile;
    private final String controllerClass;
    private final String javaMethodName;
    private final String methodDescription;
    /** 参数来源 → 该来源的参数（按声明顺序）；四个来源 path、query、header、body 依次都在 */
    private final Map<String, List<FieldInfo>> parameters;
    private final String returnType;

    public EndpointSnapshot(String httpMethod, String uri, String sourceFile, String controllerClass,
                            String javaMethodName, String methodDescription,
                            Map<String, List<FieldInfo>> parameters, String returnType) {
        this.httpMethod = httpMethod;
        this.uri = uri;
        this.sourceFile = sourceFile;
        this.controllerClass = controllerClass;
        this.javaMethodName = javaMethodName;
        this.methodDescription = methodDescription;
        // Callers rely on all four source keys being present; EndpointSnapshotParser always
        // creates them, empty or not.
        this.parameters = parameters;
        this.returnType = returnType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUri() {
        return uri;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getControllerClass() {
        return controllerClass;
    }

    public String getMethodDescription() {
        return methodDescription;
    }

    public Map<String, List<FieldInfo>> getParameters() {
        return parameters;
    }

    public String getReturnType() {
        return returnType;
    }

    /** 类名 + "#" + Java 方法名：路径或请求方式变了仍能对上同一个接口 */
    public String getFingerprint() {
        // Example: UserController#getUser. Overloads of one Java method in the same class yield
        // the same fingerprint.
        return controllerClass + "#" + javaMethodName;
    }
}
