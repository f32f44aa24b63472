package com.fenralor.config;

/** DTO 类变更通知与 API 参数变更通知重叠时的播报模式 */
public enum DtoOverlapMode {
    /** 两种通知都发送 */
    BOTH,
    /** 只保留类变更通知，丢弃与之重复的 API 通知 */
    CLASS_ONLY,
    /** 只保留 API 通知，丢弃已被 API 通知覆盖的 DTO 类变更通知 */
    API_ONLY
}
