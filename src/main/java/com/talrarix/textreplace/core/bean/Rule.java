package com.talrarix.textreplace.core.bean;

import java.util.List;

import lombok.Data;

/**
 * 规则
 */
@Data
public class Rule {

    /** 包含的路径（Ant风格），为空时不作为校验条件 */
    private List<String> includes;

    /** 排除的路径（Ant风格） */
    private List<String> excludes;

    /** 规则项 */
    private List<RuleItem> items;
}
