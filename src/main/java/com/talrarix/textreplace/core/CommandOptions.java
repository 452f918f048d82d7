/*
 * Holds the three string options the replacer needs, alongside the help and version flags
 * inherited from the base class. JCommander fills the fields by reflection. None of them is marked
 * required, so the presence of input and rule is checked after parsing.
 */
package com.talrarix.textreplace.core;

import com.beust.jcommander.Parameter;
import com.talrarix.commandlinecommon.base.BaseOptions;

/**
 * 命令行参数
 */
public class CommandOptions extends BaseOptions {

    /** 输入目录，必须 */
    @Parameter(names = {"-i", "--input"}, description = "输入目录，必须")
    private String inputDir;

    /** 输出目录，非必须，缺省时自动 */
    @Parameter(names = {"-o", "--output"}, description = "输出目录，非必须，缺省时自动")
    private String outputDir;

    /** 规则文件，必须 */
    @Parameter(names = {"-r", "--rule"}, description = "规则文件，必须")
    private String ruleFile;

    public String getInputDir() {
        return inputDir;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public String getRuleFile() {
        return ruleFile;
    }
}
