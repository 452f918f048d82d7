package com.talrarix.textreplace.core.bean;

import cn.hutool.core.annotation.Alias;

import com.talrarix.textreplace.core.ExpressionTypeEnum;

import lombok.Data;

/**
 * 规则项
 */
@Data
public class RuleItem {

    /** 表达式 */
    private String expression;

    /** 表达式类型，默认文本 */
    @Alias("expression-type")
    private ExpressionTypeEnum expressionType = ExpressionTypeEnum.TEXT;

    /** 替换为 */
    private String replacement;
}
