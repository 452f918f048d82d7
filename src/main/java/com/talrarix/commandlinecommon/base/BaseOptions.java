/*
 * Shared base for command-line option classes, providing hidden help and version flags that
 * JCommander sets by reflection when -h or -v appears.
 */
package com.talrarix.commandlinecommon.base;

import com.beust.jcommander.Parameter;

/**
 * 命令行参数基类
 */
public class BaseOptions {

    @Parameter(names = {"-h", "--help"}, description = "帮助", hidden = true, order = 1)
    private boolean help;

    @Parameter(names = {"-v", "--version"}, description = "版本信息", hidden = true, order = 2)
    private boolean version;

    public boolean isHelp() {
        return help;
    }

    public boolean isVersion() {
        return version;
    }
}
