package com.fenralor.parser;

import com.github.javaparser.ast.type.Type;

import java.util.LinkedHashSet;
import java.util.Set;

public final class TypeNameUtils {
    private TypeNameUtils() {}

    /**
     * The type as written in the source, package qualifier and type arguments included, without
     * annotations or comments. "java.util.List<UserDto>" stays "java.util.List<UserDto>".
     */
    public static String typeToString(Type type) {
        return type.asString();
    }

    /**
     * Type arguments and array brackets are dropped before the package qualifier, so dots inside
     * the arguments do not count. "java.util.List<a.B>" gives "List", "com.acme.UserEntity" gives
     * "UserEntity" and "UserDto[]" gives "UserDto".
     */
    public static String simpleName(String typeName) {
        String name = typeName;
        int generic = name.indexOf('<');
        if (generic >= 0) {
            name = name.substring(0, generic);
        }
        name = name.replace("[]", "").trim();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Every simple name inside a type string, in order of appearance and type arguments included.
     * "Result<List<UserVo>>" gives Result, List and UserVo; wildcards and their bounds keywords are
     * skipped, so "Map<String, ? extends UserDto>" gives Map, String and UserDto.
     */
    public static Set<String> simpleNames(String typeName) {
        Set<String> names = new LinkedHashSet<>();
        for (String part : typeName.split("[<>,\\s\\[\\]?&]+")) {
            if (!part.isEmpty() && !"extends".equals(part) && !"super".equals(part)) {
                names.add(simpleName(part));
            }
        }
        return names;
    }
}
