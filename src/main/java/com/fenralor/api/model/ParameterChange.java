/*
 * One changed endpoint parameter, built from a FieldChange and labeled with its source. For body
 * DTO fields it also records the root DTO class and the body parameter name, and displayName joins
 * them for output.
 */
package com.fenralor.api.model;

import com.fenralor.model.FieldChange;

/** 接口参数变更 1 条：普通参数（path / query / header），或请求体参数及其 DTO 字段（body） */
public class ParameterChange {

    public enum ChangeType {
        ADDED,
        REMOVED,
        MODIFIED,
        RENAMED
    }

    private final ChangeType changeType;
    private final String source;          // path / query / header / body
    private final String paramName;       // 参数名；body DTO 字段为扁平路径，如 address.city
    private final String oldName;         // RENAMED 时的旧名
    private final String paramType;       // 新类型，REMOVED 时为旧类型
    private final String description;
    private final String detail;          // 类型变更说明，如 "Long → String"
    private final String parentDto;       // body 字段所属的请求体根 DTO 类名
    private final String bodyParamName;   // body 参数名

    /** 由同类型的字段变更生成 */
    public ParameterChange(String source, FieldChange change, String parentDto, String bodyParamName) {
        // The FieldChange kind is mapped by name, so any kind name outside ADDED, REMOVED,
        // MODIFIED and RENAMED throws IllegalArgumentException.
        this.changeType = ChangeType.valueOf(change.getKind().name());
        this.source = source;
        this.paramName = change.getFieldName();
        this.oldName = change.getOldFieldName();
        // A removed parameter has no new type, so the old one is shown instead.
        this.paramType = change.getKind() == FieldChange.ChangeKind.REMOVED ? change.getOldType() : change.getNewType();
        this.description = change.getDescription();
        this.detail = change.getDetail();
        this.parentDto = parentDto;
        this.bodyParamName = bodyParamName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getSource() {
        return source;
    }

    public String getParamName() {
        return paramName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public String getParentDto() {
        return parentDto;
    }

    public String getBodyParamName() {
        return bodyParamName;
    }

    public boolean isBodyField() {
        return "body".equals(source);
    }

    /** body 字段显示为 parentDto.paramName，其余显示参数名 */
    public String displayName() {
        // Example: parentDto UserDto and paramName address.city give UserDto.address.city. A body
        // parameter change has a null parentDto and shows its plain name.
        return isBodyField() && parentDto != null && !parentDto.isBlank() ? parentDto + "." + paramName : paramName;
    }
}
