/*
 * Turns the fields of one class in Java source into FieldInfo entries of name, type text and
 * description. parseFields parses the source, findClass selects the class, and parseClassFields
 * walks its field declarations, skipping constants. extractFieldLabel gives each declaration its
 * description from a Schema description, an ApiModelProperty value or the Javadoc, in that order
 * of preference. Unlike the description lookup for classes, a parse error here is not caught.
 */
package com.fenralor.parser;

import com.fenralor.model.FieldInfo;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ClassFieldParser {

    /**
     * Null or blank source, or a file with no class or interface, gives an immutable empty list.
     * Unparsable source throws ParseProblemException to the caller.
     */
    public List<FieldInfo> parseFields(String source, String expectedClassName) {
        if (source == null || source.isBlank()) {
            return List.of();
        }

        CompilationUnit cu = StaticJavaParser.parse(source);
        ClassOrInterfaceDeclaration classDecl = findClass(cu, expectedClassName);
        if (classDecl == null) {
            return List.of();
        }

        return parseClassFields(classDecl);
    }

    /**
     * Top-level types only, with an exact name match first. Otherwise the first class or interface
     * is used, so fields may come from a class other than the one requested.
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

    /**
     * The LinkedHashMap keyed by name keeps declaration order, and a repeated name replaces the
     * earlier entry in its first position. Only fields that are both static and final are skipped,
     * so static mutable fields and final instance fields are kept. getFields covers direct fields
     * only, not inherited or nested ones.
     */
    private List<FieldInfo> parseClassFields(ClassOrInterfaceDeclaration classDecl) {
        Map<String, FieldInfo> fields = new LinkedHashMap<>();
        for (FieldDeclaration fieldDecl : classDecl.getFields()) {
            if (fieldDecl.isStatic() && fieldDecl.isFinal()) {
                continue;
            }

            String description = extractFieldLabel(fieldDecl);

            // In "int a, b[];" both variables share one description; each keeps its own type, so b is
            // an int[] and "String[] tags" a String[].
            for (VariableDeclarator variable : fieldDecl.getVariables()) {
                String type = TypeNameUtils.typeToString(variable.getType());
                fields.put(variable.getNameAsString(), new FieldInfo(variable.getNameAsString(), type, description));
            }
        }
        // Copied into a new mutable list, detached from the map.
        return new ArrayList<>(fields.values());
    }

    /**
     * Annotations are checked in declaration order and the first non-empty value wins. A Schema
     * title is not consulted here, and empty annotations fall through to the Javadoc.
     */
    String extractFieldLabel(FieldDeclaration fieldDecl) {
        for (AnnotationExpr annotation : fieldDecl.getAnnotations()) {
            String annName = annotation.getNameAsString();

            if ("Schema".equals(annName)) {
                String description = readAnnotationStringValue(annotation, "description");
                if (!description.isEmpty()) {
                    return description;
                }
            }

            if ("ApiModelProperty".equals(annName)) {
                String value = readAnnotationStringValue(annotation, "value");
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }

        return extractJavadoc(fieldDecl);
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
     * Anything but a plain string literal yields an empty string.
     */
    private String literalString(Expression expression) {
        if (expression.isStringLiteralExpr()) {
            return expression.asStringLiteralExpr().getValue().trim();
        }
        return "";
    }

    private String extractJavadoc(FieldDeclaration fieldDecl) {
        Optional<JavadocComment> javadoc = fieldDecl.getJavadocComment();
        if (javadoc.isEmpty()) {
            return "";
        }

        // Block tags are dropped and whitespace runs, including line breaks, collapse to single
        // spaces.
        String text = javadoc.get().parse().getDescription().toText();
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }
}
