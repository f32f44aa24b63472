/*
 * Finds the entity class names a class is converted into, by two routes. One reads the return
 * types of the class's methods named convert. The other walks a source tree for
 * BeanUtils.copyProperties calls whose first argument reads as the given class. A type counts as
 * an entity only when its simple name ends in "Entity", and results go into insertion-ordered
 * sets, so duplicates collapse.
 */
package com.fenralor.parser;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

public class ConversionParser {

    /**
     * Only a top-level class whose name equals className exactly is scanned, with no fallback to
     * another class. Every overload named convert counts, and "com.x.OrderEntity" is reduced to
     * "OrderEntity". Parse errors propagate.
     */
    public Set<String> findConvertTargetsInClass(String source, String className) {
        Set<String> entities = new LinkedHashSet<>();
        if (source == null || source.isBlank()) {
            return entities;
        }

        CompilationUnit cu = StaticJavaParser.parse(source);
        for (TypeDeclaration<?> type : cu.getTypes()) {
            if (type instanceof ClassOrInterfaceDeclaration classDecl) {
                if (!classDecl.getNameAsString().equals(className)) {
                    continue;
                }
                for (MethodDeclaration method : classDecl.getMethods()) {
                    if (!"convert".equals(method.getNameAsString())) {
                        continue;
                    }
                    String returnType = TypeNameUtils.simpleName(TypeNameUtils.typeToString(method.getType()));
                    if (returnType.endsWith("Entity")) {
                        entities.add(returnType);
                    }
                }
            }
        }
        return entities;
    }

    /**
     * Per-file read and parse failures are skipped so one unreadable file does not stop the scan. An
     * IOException from the walk itself is thrown to the caller. A missing root gives an empty set.
     */
    public Set<String> findBeanUtilsTargets(Path rootDir, String sourceClassName) throws IOException {
        Set<String> entities = new LinkedHashSet<>();
        if (!Files.exists(rootDir)) {
            return entities;
        }

        // Try-with-resources closes the directory stream. Walk order decides the order of the
        // returned set.
        try (Stream<Path> paths = Files.walk(rootDir)) {
            paths.filter(path -> path.toString().endsWith(".java"))
                    .forEach(path -> {
                        // Only read and parse failures are caught here. Any other runtime
                        // exception escapes forEach and ends the whole walk.
                        try {
                            String source = Files.readString(path, StandardCharsets.UTF_8);
                            entities.addAll(scanBeanUtilsInSource(source, sourceClassName));
                        } catch (IOException | ParseProblemException ignored) {
                        }
                    });
        }
        return entities;
    }

    private Set<String> scanBeanUtilsInSource(String source, String sourceClassName) {
        Set<String> entities = new LinkedHashSet<>();
        CompilationUnit cu = StaticJavaParser.parse(source);
        cu.accept(new VoidVisitorAdapter<Void>() {
            @Override
            public void visit(MethodCallExpr call, Void arg) {
                // Overriding visit replaces the default descent, so super.visit is needed to reach
                // calls nested inside this call's scope or arguments.
                super.visit(call, arg);
                if (!call.getNameAsString().equals("copyProperties")) {
                    return;
                }
                if (call.getScope().isEmpty()) {
                    return;
                }
                // The scope is compared as printed source text by suffix, so "BeanUtils", a
                // qualified "x.y.BeanUtils" and "MyBeanUtils" all match.
                String scope = call.getScope().get().toString();
                if (!scope.endsWith("BeanUtils")) {
                    return;
                }
                if (call.getArguments().size() < 2) {
                    return;
                }

                // The arguments are compared as printed expressions passed through
                // TypeNameUtils.simpleName, not as resolved types. A hit needs the first argument
                // to read as sourceClassName, and arguments after the second are ignored.
                String firstArg = TypeNameUtils.simpleName(call.getArguments().get(0).toString());
                String secondArg = TypeNameUtils.simpleName(call.getArguments().get(1).toString());
                if (sourceClassName.equals(firstArg) && secondArg.endsWith("Entity")) {
                    entities.add(secondArg);
                }
            }
        }, null);
        return entities;
    }
}
