/*
 * Kinds of change one endpoint report can describe.
 */
package com.fenralor.api.model;

/** 接口变更类型 */
public enum ApiChangeKind {
    NEW_ENDPOINT,
    REMOVED_ENDPOINT,
    PATH_CHANGED,
    METHOD_CHANGED,
    PARAM_CHANGED
}
