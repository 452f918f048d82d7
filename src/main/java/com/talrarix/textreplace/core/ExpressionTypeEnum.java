/*
 * Selects whether a rule item's expression is matched as literal text or as a regular expression.
 */
package com.talrarix.textreplace.core;

/**
 * 表达式类型枚举
 */
public enum ExpressionTypeEnum {
    /** 文本 */
    TEXT("文本"),
    /** 正则表达式 */
    REGEXP("正则表达式");

    private final String desc;

    ExpressionTypeEnum(String desc) {
        this.desc = desc;
    }
}
