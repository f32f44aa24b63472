/*
 * Holds one Java class change found in a git diff: its current path and class name, its status and
 * detected class type, and, for renames, the old path and old class name. The four-argument
 * constructor leaves both old values null, so pathForOldCommit falls back to the current path.
 */
package com.fenralor.model;

/** git diff에서 검출된 Java 클래스 변경 */
public class ChangedClassFile {

    public enum ChangeStatus {
        MODIFIED,
        DELETED,
        RENAMED
    }

    private final String relativePath;      // 현재(새) 파일 상대 경로
    private final String oldRelativePath;   // 구 파일 상대 경로 (RENAMED 전용)
    private final ChangeStatus status;
    private final String className;         // 현재(새) 클래스명
    private final String oldClassName;      // 구 클래스명 (RENAMED 전용, 없으면 null)
    private final ClassType classType;

    public ChangedClassFile(String relativePath, ChangeStatus status, String className, ClassType classType) {
        this(relativePath, null, status, className, null, classType);
    }

    public ChangedClassFile(String relativePath, String oldRelativePath, ChangeStatus status,
                            String className, String oldClassName, ClassType classType) {
        this.relativePath = relativePath;
        this.oldRelativePath = oldRelativePath;
        this.status = status;
        this.className = className;
        this.oldClassName = oldClassName;
        this.classType = classType;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getOldRelativePath() {
        return oldRelativePath;
    }

    /** 구(before) 커밋에서 읽어야 할 경로 */
    public String pathForOldCommit() {
        // For a rename this gives the pre-rename path, e.g. "a/UserDto.java" moved to
        // "b/UserDto.java" reads "a/UserDto.java" from the old commit; without an old path the
        // same path serves both commits.
        return oldRelativePath != null ? oldRelativePath : relativePath;
    }

    public ChangeStatus getStatus() {
        return status;
    }

    public String getClassName() {
        return className;
    }

    public String getOldClassName() {
        return oldClassName;
    }

    public ClassType getClassType() {
        return classType;
    }
}
