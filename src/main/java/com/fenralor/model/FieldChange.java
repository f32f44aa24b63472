/*
 * Records one field difference between two versions of a class. The private constructor is reached
 * only through four factories, one per change kind, and each factory decides which name, type and
 * description slots it fills from FieldInfo values. Slots a factory does not fill stay null.
 */
package com.fenralor.model;

/** 클래스 필드 변경 1건 */
public class FieldChange {

    public enum ChangeKind {
        ADDED,
        REMOVED,
        MODIFIED,
        RENAMED
    }

    private final ChangeKind kind;
    private final String fieldName;          // 현재 필드명 (RENAMED 시 new name)
    private final String oldFieldName;       // RENAMED 전용
    private final String description;        // 현재(신규) 설명
    private final String oldType;            // ADDED 시 null
    /**
     * Null for REMOVED, mirroring oldType being null for ADDED.
     */
    private final String newType;
    private final String oldDescription;     // 구(이전) 설명
    private final String detail;             // 타입 변경 등 부가 설명

    private FieldChange(ChangeKind kind, String fieldName, String oldFieldName,
                        String description, String oldType, String newType,
                        String oldDescription, String detail) {
        this.kind = kind;
        this.fieldName = fieldName;
        this.oldFieldName = oldFieldName;
        this.description = description;
        this.oldType = oldType;
        this.newType = newType;
        this.oldDescription = oldDescription;
        this.detail = detail;
    }

    public static FieldChange added(FieldInfo field) {
        return new FieldChange(ChangeKind.ADDED, field.getName(), null,
                field.getDescription(), null, field.getType(),
                null, null);
    }

    public static FieldChange removed(FieldInfo field) {
        // A removed field's description goes into both description and oldDescription, so either
        // getter returns the same text. Its type goes only into oldType.
        return new FieldChange(ChangeKind.REMOVED, field.getName(), null,
                field.getDescription(), field.getType(), null,
                field.getDescription(), null);
    }

    public static FieldChange modified(FieldInfo oldField, FieldInfo newField, String detail) {
        // Name and current description come from the new field. The old description and old type
        // come from the old field. The detail text is passed through unchanged and may be null.
        return new FieldChange(ChangeKind.MODIFIED, newField.getName(), null,
                newField.getDescription(), oldField.getType(), newField.getType(),
                oldField.getDescription(), detail);
    }

    public static FieldChange renamed(FieldInfo oldField, FieldInfo newField) {
        // Detail is set only when the types differ: "int" becoming "long" gives "int → long", and
        // equal types give null. The old field's type must be non-null because equals is called on
        // it.
        String typeDetail = oldField.getType().equals(newField.getType())
                ? null
                : oldField.getType() + " → " + newField.getType();
        return new FieldChange(ChangeKind.RENAMED, newField.getName(), oldField.getName(),
                newField.getDescription(), oldField.getType(), newField.getType(),
                oldField.getDescription(), typeDetail);
    }

    public ChangeKind getKind() {
        return kind;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOldFieldName() {
        return oldFieldName;
    }

    public String getDescription() {
        return description;
    }

    public String getOldType() {
        return oldType;
    }

    public String getNewType() {
        return newType;
    }

    public String getOldDescription() {
        return oldDescription;
    }

    public String getDetail() {
        return detail;
    }
}
