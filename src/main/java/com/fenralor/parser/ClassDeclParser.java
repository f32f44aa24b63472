/*
 * Derives a class's simple name, package-qualified name and one-line description from Java source
 * text with JavaParser. resolveQualifiedClassName takes the simple name from resolveClassName,
 * then parses again for a package declaration, and falls back to inferQualifiedFromPath only when
 * none is found. extractClassDescription picks a class through findClass and tries a Schema
 * annotation before the Javadoc. The parsing methods catch every exception and return the supplied
 * fallback or an empty string instead.
 */
package com.fenralor.parser;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import java.util.Optional;

public class ClassDeclParser {

    /**
     * Returns the first top-level class or interface. Enum and annotation declarations are not
     * ClassOrInterfaceDeclaration nodes, so a file declaring only an enum yields fallbackFromPath.
     */
    public String resolveClassName(String source, String fallbackFromPath) {
        if (source == null || source.isBlank()) {
            return fallbackFromPath;
        }
        try {
            CompilationUnit cu = StaticJavaParser.parse(source);
            for (TypeDeclaration<?> type : cu.getTypes()) {
                if (type instanceof ClassOrInterfaceDeclaration) {
                    return type.getNameAsString();
                }
            }
            return fallbackFromPath;
        } catch (Exception e) {
            return fallbackFromPath;
        }
    }

    /**
     * "a/b/Foo.java" gives "Foo" and "a/b/README" stays "README". A path with no '/' is used
     * whole, and backslashes are not treated as separators here.
     */
    public static String classNameFromPath(String path) {
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (!fileName.endsWith(".java")) {
            return fileName;
        }
        return fileName.substring(0, fileName.length() - ".java".length());
    }

    /**
     * A declared package wins over the path, so "package a.b; class Foo {}" gives "a.b.Foo"
     * whatever relativePath says. A file with a package but no class gives that package plus
     * fallbackClassName.
     */
    public String resolveQualifiedClassName(String source, String relativePath, String fallbackClassName) {
        String simpleName = resolveClassName(source, fallbackClassName);
        if (source != null && !source.isBlank()) {
            try {
                CompilationUnit cu = StaticJavaParser.parse(source);
                String packageName = cu.getPackageDeclaration()
                        .map(p -> p.getNameAsString())
                        .orElse("");
                if (!packageName.isBlank()) {
                    return packageName + '.' + simpleName;
                }
            } catch (Exception ignored) {
            }
        }
        return inferQualifiedFromPath(relativePath, simpleName);
    }

    /**
     * Blank source, no matching class or a parse error all give an empty string.
     */
    public String extractClassDescription(String source, String expectedClassName) {
        if (source == null || source.isBlank()) {
            return "";
        }

        try {
            CompilationUnit cu = StaticJavaParser.parse(source);
            ClassOrInterfaceDeclaration classDecl = findClass(cu, expectedClassName);
            if (classDecl == null) {
                return "";
            }

            String fromSchema = readSchemaDescription(classDecl);
            if (!fromSchema.isEmpty()) {
                return fromSchema;
            }

            return extractClassJavadoc(classDecl);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only top-level types are searched, with an exact, case-sensitive match. A null, blank or
     * unmatched name falls back to the first class or interface, so the result may describe a
     * different class than the one asked for.
     */
    private ClassOrInterfaceDeclaration findClass(CompilationUnit cu, String expectedClassName) {
        if (expectedClassName != null && !expectedClassName.isBlank()) {
            for (TypeDeclaration<?> type : cu.getTypes()) {
                if (type instanceof ClassOrInterfaceDeclaration classDecl
                        && classDecl.getNameAsString().equals(expectedClassName)) {
                    return classDecl;
                }
            }
        }

        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (type instanceof ClassOrInterfaceDeclaration classDecl) {
                return classDecl;
            }
        }
        return null;
    }

    private String readSchemaDescription(ClassOrInterfaceDeclaration classDecl) {
        for (AnnotationExpr annotation : classDecl.getAnnotations()) {
            if (!"Schema".equals(annotation.getNameAsString())) {
                continue;
            }

            String description = readAnnotationStringValue(annotation, "description");
            if (!description.isEmpty()) {
                return description;
            }
            String title = readAnnotationStringValue(annotation, "title");
            if (!title.isEmpty()) {
                return title;
            }
        }
        return "";
    }

    private String readAnnotationStringValue(AnnotationExpr annotation, String attributeName) {
        if (annotation.isNormalAnnotationExpr()) {
            NormalAnnotationExpr normal = annotation.asNormalAnnotationExpr();
            for (MemberValuePair pair : normal.getPairs()) {
                if (pair.getNameAsString().equals(attributeName)) {
                    return literalString(pair.getValue());
                }
            }
            return "";
        }
        if (annotation.isSingleMemberAnnotationExpr()) {
            SingleMemberAnnotationExpr single = annotation.asSingleMemberAnnotationExpr();
            if ("value".equals(attributeName) || "description".equals(attributeName)) {
                return literalString(single.getMemberValue());
            }
        }
        return "";
    }

    /**
     * A constant reference or a concatenation gives an empty string, which callers treat as
     * absent.
     */
    private String literalString(Expression expression) {
        if (expression.isStringLiteralExpr()) {
            return expression.asStringLiteralExpr().getValue().trim();
        }
        return "";
    }

    private String extractClassJavadoc(ClassOrInterfaceDeclaration classDecl) {
        Optional<JavadocComment> javadoc = classDecl.getJavadocComment();
        if (javadoc.isEmpty()) {
            return "";
        }

        // Only the description part is kept, so block tags are left out, and whitespace runs
        // collapse to one space: "Order\n   header" becomes "Order header".
        String text = javadoc.get().parse().getDescription().toText();
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Everything between the first src/main/java/ and the last slash becomes the package. For
     * "mod/src/main/java/com/acme/Foo.java" the sub-path is "com/acme/Foo.java", the last slash is
     * at 8, and the result is "com.acme.Foo". A file directly under src/main/java, or a path
     * without the marker, gives the bare className.
     */
    public static String inferQualifiedFromPath(String relativePath, String className) {
        if (relativePath == null || relativePath.isBlank()) {
            return className;
        }

        String normalized = relativePath.replace('\\', '/');
        String marker = "src/main/java/";
        int idx = normalized.indexOf(marker);
        if (idx < 0) {
            return className;
        }

        String subPath = normalized.substring(idx + marker.length());
        int lastSlash = subPath.lastIndexOf('/');
        if (lastSlash <= 0) {
            return className;
        }

        String packageName = subPath.substring(0, lastSlash).replace('/', '.');
        return packageName + '.' + className;
    }
}
