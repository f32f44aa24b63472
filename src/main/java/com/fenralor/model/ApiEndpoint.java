package com.fenralor.model;

import java.util.LinkedHashSet;
import java.util.Set;

/** 컨트롤러 메서드에 매핑된 HTTP API 엔드포인트 */
public class ApiEndpoint {
    private final String httpMethod;        // GET / POST / PUT / ...
    private final String uri;               // /api/users/{id}
    private final String sourceFile;        // 컨트롤러 파일 상대 경로
    private final Set<String> paramTypes;   // @RequestBody 및 가시화용 인자 타입
    private final Set<String> returnTypes;  // 반환 타입 (예: UserVo) — 가시화 전용

    public ApiEndpoint(String httpMethod, String uri, String sourceFile,
                       Set<String> paramTypes, Set<String> returnTypes) {
        this.httpMethod = httpMethod;
        this.uri = uri;
        this.sourceFile = sourceFile;
        // Null becomes an empty immutable set. Otherwise a LinkedHashSet copy keeps the caller's
        // order, and later edits to the caller's set do not reach this object.
        this.paramTypes = paramTypes == null ? Set.of() : new LinkedHashSet<>(paramTypes);
        this.returnTypes = returnTypes == null ? Set.of() : new LinkedHashSet<>(returnTypes);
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

    public Set<String> getParamTypes() {
        return paramTypes;
    }

    public Set<String> getReturnTypes() {
        return returnTypes;
    }

    /** 영향 분석·그룹핑용 고유 키 */
    public String endpointKey() {
        // The single space matters: OverlapNotificationFilter builds the same "METHOD URI" key
        // from API reports. Example: "GET /api/users/{id}".
        return httpMethod + " " + uri;
    }

    /** 목록 표시용 한 줄 (메서드 + URI) */
    public String displayLine() {
        // The two spaces are for display only, so never use this string for matching or grouping.
        return httpMethod + "  " + uri;
    }
}
