package com.fenralor.model;

/** 클래스 필드 또는 API 파라미터 1개 (이름, 타입, 설명) */
public class FieldInfo {
    private final String name;
    private final String type;          // 선언된 그대로의 타입 (예: List<AddressDto>)
    private final String description;   // @Schema / @ApiModelProperty / Javadoc, 없으면 빈 문자열

    public FieldInfo(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
