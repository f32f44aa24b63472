/*
 * Parses one Java source with JavaParser and turns each mapped method into an EndpointSnapshot.
 * Only top-level class or interface declarations are checked. In controller mode a declaration
 * must carry @RestController or @Controller; in Feign mode every interface counts. The class-level
 * @RequestMapping path is prefixed to each method path. A method yields a snapshot from its first
 * mapping annotation. Its parameters are sorted into path, query, header and body lists by their
 * annotations, and its description falls back from @Operation to @ApiOperation to Javadoc.
 */
package com.fenralor.api.parser;

import com.fenralor.api.model.EndpointSnapshot;
import com.fenralor.model.FieldInfo;
import com.fenralor.parser.TypeNameUtils;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 端点快照解析器：从 Controller（@RestController / @Controller 类）或 Feign 文件（其中的接口）源码中
 * 解析出每个映射方法的请求方式、URI、说明、按来源分组的参数与返回类型。注解按源码中书写的名字匹配。
 */
public class EndpointSnapshotParser {

    /**
     * The five shortcut mapping annotations and the HTTP method each one stands for.
     */
    private static final Map<String, String> MAPPING_METHODS = Map.of(
            "GetMapping", "GET", "PostMapping", "POST", "PutMapping", "PUT",
            "DeleteMapping", "DELETE", "PatchMapping", "PATCH");

    /** 参数注解 → 参数来源；没有这些注解的参数算 query */
    private static final Map<String, String> PARAM_SOURCES = Map.of(
            "RequestBody", "body", "PathVariable", "path", "RequestHeader", "header", "RequestParam", "query");

    /** 由 Servlet / Spring 注入、不属于接口契约的参数类型 */
    private static final Set<String> FRAMEWORK_TYPES = Set.of(
            "HttpServletRequest", "HttpServletResponse", "HttpSession", "ServletRequest", "ServletResponse",
            "BindingResult", "Errors", "Model", "ModelMap", "WebRequest", "Principal", "RedirectAttributes");

    private final boolean excludeFrameworkParams;

    public EndpointSnapshotParser(boolean excludeFrameworkParams) {
        this.excludeFrameworkParams = excludeFrameworkParams;
    }

    /** 源码为 null 或空白时返回空列表；解析失败时抛出异常 */
    public List<EndpointSnapshot> parseSource(String source, String filePath, boolean isFeign) {
        List<EndpointSnapshot> snapshots = new ArrayList<>();
        // Null or blank input returns before parsing, so it never throws.
        if (source == null || source.isBlank()) {
            return snapshots;
        }
        // Uses the global JavaParser configuration (Main sets Java 17) and throws
        // ParseProblemException on source it cannot parse.
        CompilationUnit cu = StaticJavaParser.parse(source);
        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (!(type instanceof ClassOrInterfaceDeclaration decl)) {
                continue;
            }
            // Feign mode accepts any interface without checking annotations; controller mode needs
            // either annotation on the class.
            boolean apiType = isFeign ? decl.isInterface()
                    : decl.isAnnotationPresent("RestController") || decl.isAnnotationPresent("Controller");
            if (!apiType) {
                continue;
            }
            // A missing class-level @RequestMapping, or a value that is not a string literal,
            // leaves the prefix empty.
            String prefix = decl.getAnnotationByName("RequestMapping")
                    .map(a -> stringValue(attribute(a, "value", "path"))).orElse("");
            for (MethodDeclaration method : decl.getMethods()) {
                EndpointSnapshot snapshot = parseMethod(method, prefix, filePath, decl.getNameAsString());
                if (snapshot != null) {
                    snapshots.add(snapshot);
                }
            }
        }
        return snapshots;
    }

    /** 没有映射注解的方法不是接口，返回 null */
    private EndpointSnapshot parseMethod(MethodDeclaration method, String prefix, String filePath, String className) {
        // Annotations are checked in source order and the method returns on the first mapping one,
        // so any later mapping annotation is ignored.
        for (AnnotationExpr annotation : method.getAnnotations()) {
            String httpMethod = MAPPING_METHODS.get(annotation.getNameAsString());
            // A plain @RequestMapping on a method gets its method from the method attribute; the
            // empty string returned when that is absent is still non-null, so the method counts as
            // an endpoint.
            if (httpMethod == null && "RequestMapping".equals(annotation.getNameAsString())) {
                httpMethod = requestMethod(annotation);
            }
            if (httpMethod == null) {
                continue;
            }
            String uri = joinPath(prefix, stringValue(attribute(annotation, "value", "path")));
            return new EndpointSnapshot(httpMethod, uri, filePath, className, method.getNameAsString(),
                    describe(method), parameters(method), TypeNameUtils.typeToString(method.getType()));
        }
        return null;
    }

    /** RequestMethod.POST 与静态导入的 POST 都取 POST；未指定 method 时为空串（匹配所有请求方式） */
    private String requestMethod(AnnotationExpr annotation) {
        // For an array such as method = {GET, POST}, attribute returns its first element, giving
        // GET.
        Expression method = attribute(annotation, "method");
        if (method == null) {
            return "";
        }
        String text = method.toString();
        // "RequestMethod.POST": the last dot is at index 13, so the result is POST. "POST" has no
        // dot, lastIndexOf gives -1, and substring(0) keeps the whole text.
        return text.substring(text.lastIndexOf('.') + 1);
    }

    /** 说明：@Operation(summary)，其次 @ApiOperation(value)，再次方法 Javadoc */
    private String describe(MethodDeclaration method) {
        String description = method.getAnnotationByName("Operation")
                .map(a -> stringValue(attribute(a, "summary"))).orElse("");
        if (description.isEmpty()) {
            description = method.getAnnotationByName("ApiOperation")
                    .map(a -> stringValue(attribute(a, "value"))).orElse("");
        }
        if (description.isEmpty()) {
            // Only the Javadoc description text is used, without block tags, and runs of
            // whitespace such as line breaks become single spaces.
            description = method.getJavadoc()
                    .map(doc -> doc.getDescription().toText().trim().replaceAll("\\s+", " ")).orElse("");
        }
        return description;
    }

    private Map<String, List<FieldInfo>> parameters(MethodDeclaration method) {
        Map<String, List<FieldInfo>> bySource = new LinkedHashMap<>();
        // All four keys are created up front in this order, even when empty, which lets callers
        // read get("body") without a null check.
        for (String source : List.of("path", "query", "header", "body")) {
            bySource.put(source, new ArrayList<>());
        }
        for (Parameter param : method.getParameters()) {
            String type = TypeNameUtils.typeToString(param.getType());
            if (excludeFrameworkParams && FRAMEWORK_TYPES.contains(TypeNameUtils.simpleName(type))) {
                continue;
            }
            // With no source annotation the parameter is query, and an empty name means the Java
            // parameter name is used below.
            String source = "query";
            String name = "";
            // If a parameter carries several source annotations, the last one in source order
            // decides.
            for (AnnotationExpr annotation : param.getAnnotations()) {
                if (PARAM_SOURCES.containsKey(annotation.getNameAsString())) {
                    source = PARAM_SOURCES.get(annotation.getNameAsString());
                    // For example, @RequestBody usually has neither value nor name, so
                    // stringValue(null) gives "" and the Java parameter name is used.
                    name = stringValue(attribute(annotation, "value", "name"));
                }
            }
            // @Parameter's description wins; @ApiParam's value is the fallback, and "" is used
            // when neither annotation is present.
            String description = param.getAnnotationByName("Parameter")
                    .map(a -> stringValue(attribute(a, "description")))
                    .orElse(param.getAnnotationByName("ApiParam").map(a -> stringValue(attribute(a, "value"))).orElse(""));
            // Every source value in PARAM_SOURCES, and the default query, is one of the four keys
            // created above, so get never returns null here.
            bySource.get(source).add(new FieldInfo(name.isEmpty() ? param.getNameAsString() : name, type, description));
        }
        return bySource;
    }

    /**
     * 注解中第一个出现的指定属性值；单值注解 @X("...") 视为 value。数组取第一个元素，没有时返回 null。
     */
    private static Expression attribute(AnnotationExpr annotation, String... names) {
        Expression value = null;
        // The single-member form counts only when the first requested name is value:
        // @RequestMapping("/x") yields "/x", but @Operation("x") asked for summary yields null.
        if (annotation instanceof SingleMemberAnnotationExpr single && "value".equals(names[0])) {
            value = single.getMemberValue();
        } else if (annotation instanceof NormalAnnotationExpr normal) {
            for (MemberValuePair pair : normal.getPairs()) {
                // The first pair in annotation order whose name is any requested one wins.
                // Example: @RequestMapping(path = "/a", value = "/b") yields "/a".
                if (List.of(names).contains(pair.getNameAsString())) {
                    value = pair.getValue();
                    break;
                }
            }
        }
        // Example: {"/a", "/b"} yields "/a"; an empty {} yields null.
        if (value instanceof ArrayInitializerExpr array) {
            value = array.getValues().isEmpty() ? null : array.getValues().get(0);
        }
        return value;
    }

    /** 只读取字符串字面量，其他表达式视为空串 */
    private static String stringValue(Expression expression) {
        // A constant reference or concatenation is not a string literal, so it yields "" like a
        // missing attribute.
        return expression instanceof StringLiteralExpr literal ? literal.getValue().trim() : "";
    }

    /** "/api/users" + "{id}" → "/api/users/{id}"；多余与末尾的斜杠去掉，两端都为空时为 "/" */
    private static String joinPath(String prefix, String path) {
        // Example: prefix "/api/users" and path "{id}" give "//api/users/{id}", which collapses to
        // "/api/users/{id}". Prefix "/api/" with an empty path gives "/api/" and then "/api". Two
        // empty parts give "/", kept because its length is 1.
        String joined = ("/" + prefix + "/" + path).replaceAll("/+", "/");
        return joined.length() > 1 && joined.endsWith("/") ? joined.substring(0, joined.length() - 1) : joined;
    }
}
