package com.fenralor.model;

/** 클래스 변경 유형 */
public enum ClassChangeKind {
    DELETED,
    FIELDS_ONLY,
    RENAME_ONLY,
    /**
     * A rename plus field changes. isRenameOnly in ClassChangeReport is false for this kind.
     */
    RENAME_AND_FIELDS
}
