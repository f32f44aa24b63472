/*
 * Maps a class-name suffix to one of four target kinds, each carrying its suffix label.
 */
package com.fenralor.model;

/** 탐지 대상 클래스 타입 */
public enum ClassType {
    DTO("Dto"),
    VO("Vo"),
    ENTITY("Entity"),
    MODEL("Model");

    private final String label;

    ClassType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** 클래스명 접미사로 타입 판별, 해당 없으면 null */
    public static ClassType fromClassName(String className) {
        if (className.endsWith("Dto")) return DTO;
        // Checks run in order and are case-sensitive: "UserVO" and "UserVo" both give VO, while
        // "UserDTO" matches nothing and returns null. A null name throws.
        if (className.endsWith("VO")) return VO;
        if (className.endsWith("Vo")) return VO;
        if (className.endsWith("Entity")) return ENTITY;
        if (className.endsWith("Model")) return MODEL;
        return null;
    }

    public boolean isTargetSuffix(String className) {
        return fromClassName(className) == this;
    }
}
