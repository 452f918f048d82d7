/*
 * Entry point that parses the command-line arguments into a CommandOptions instance and runs one
 * action. Help prints JCommander usage and takes precedence over version, which prints a bundled
 * classpath text file. Only when neither flag is set are the input and rule options checked and a
 * TextReplacer built and run. Presence is checked after parsing rather than by JCommander, so help
 * and version work without the other options.
 */
package com.talrarix.textreplace;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.json.JSONUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.talrarix.textreplace.core.CommandOptions;
import com.talrarix.textreplace.core.TextReplacer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    /**
     * 程序入口
     *
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        CommandOptions options = new CommandOptions();
        JCommander commander = JCommander
                .newBuilder()
                .addObject(options)
                .build();

        commander.parse(args);

        // The JSON dump of the options is built only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug("Parsed command options: {}", JSONUtil.toJsonStr(options));
        }

        executeCommand(commander, options);
    }

    /**
     * Throws a ParameterException naming the missing flag when input or rule is null or blank; the
     * output directory stays optional.
     */
    private static void checkOptions(CommandOptions options) {
        Assert.notBlank(
                options.getInputDir(),
                () -> new ParameterException("The following option is required: [-i | --input]")
        );
        Assert.notBlank(
                options.getRuleFile(),
                () -> new ParameterException("The following option is required: [-r | --rule]")
        );
    }

    private static void executeCommand(JCommander commander, CommandOptions options) {
        if (options.isHelp()) {
            commander.usage();
            return;
        }

        if (options.isVersion()) {
            System.out.print(ResourceUtil.readUtf8Str("text-replace-version.txt"));
            return;
        }

        checkOptions(options);
        TextReplacer replacer = new TextReplacer(
                options.getInputDir(),
                options.getOutputDir(),
                options.getRuleFile()
        );
        replacer.replace();
    }
}
