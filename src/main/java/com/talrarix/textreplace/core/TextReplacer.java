/*
 * Copies every file under an input directory tree into an output directory at the same relative
 * path, rewriting the text of files whose path matches rules loaded from a YAML file. The
 * constructors validate the directories and load the rules. replace() walks the tree and passes
 * each file to replaceFile, which computes a slash-separated relative path, selects the matching
 * rules, and folds the content through each rule's items. Rules and items apply in list order, so
 * a later item sees the output of earlier ones.
 */
package com.talrarix.textreplace.core;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.text.AntPathMatcher;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.setting.yaml.YamlUtil;

import com.talrarix.textreplace.core.bean.Rule;
import com.talrarix.textreplace.core.bean.RuleItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 替换工具
 */
public class TextReplacer {

    private static final Logger log = LoggerFactory.getLogger(TextReplacer.class);

    /** 斜杠 */
    private static final String SLASH = "/";
    /**
     * Shared by both match overloads; it evaluates Ant-style patterns against slash-separated
     * relative paths.
     */
    private final AntPathMatcher matcher = new AntPathMatcher();

    /** 输入目录 */
    private final File inputDir;
    /** 输出目录 */
    private final File outputDir;
    /** 全部替换规则 */
    private final List<Rule> rules;

    /**
     * Fails when the input directory is null, missing or not a directory. A null output directory
     * becomes a sibling of the input directory, named after it plus a 14-digit timestamp: input
     * "docs" gives "docs.yyyyMMddHHmmss". Rules may be null, which getMatchRules treats like an
     * empty list.
     */
    public TextReplacer(File inputDir, File outputDir, List<Rule> rules) {
        Assert.notNull(inputDir, "输入目录为空");
        Assert.isTrue(
                inputDir.exists() && inputDir.isDirectory(),
                "输入目录不存在: {}",
                inputDir.getPath()
        );

        /*
         * 输出目录缺省时，在输入目录旁按日期生成目录名
         */
        if (outputDir == null) {
            Date now = new Date();
            String nowStr = DateUtil.format(now, "yyyyMMddHHmmss");
            String outputDirName = StrUtil.format("{}.{}", inputDir.getName(), nowStr);
            outputDir = FileUtil.file(inputDir.getAbsoluteFile().getParent(), outputDirName);
        }

        this.inputDir = inputDir;
        this.outputDir = outputDir;
        this.rules = rules;
    }

    /**
     * Null or blank strings become null before delegating. A missing output path therefore
     * triggers the timestamped default, and a missing rule file leaves rules null. A non-blank
     * rule path is loaded eagerly, so an unreadable rule file fails here.
     */
    public TextReplacer(String inputDir, String outputDir, String ruleFile) {
        this(
                Optional.ofNullable(inputDir)
                        .filter(CharSequenceUtil::isNotBlank)
                        .map(FileUtil::file)
                        .orElse(null),
                Optional.ofNullable(outputDir)
                        .filter(CharSequenceUtil::isNotBlank)
                        .map(FileUtil::file)
                        .orElse(null),
                Optional.ofNullable(ruleFile)
                        .filter(CharSequenceUtil::isNotBlank)
                        .map(TextReplacer::loadRule)
                        .orElse(null)
        );
    }

    /**
     * The YAML top level must be a sequence, and each element is bound to a Rule. An empty or
     * absent sequence yields an empty list. An IOException from the stream is logged and rethrown
     * unchecked.
     */
    private static List<Rule> loadRule(String ruleFile) {
        Assert.notNull(ruleFile, "规则文件为空");

        File ruleFileObj = FileUtil.file(ruleFile);

        Assert.isTrue(
                ruleFileObj.exists() && ruleFileObj.isFile(),
                "规则文件不存在: {}",
                ruleFile
        );

        try (InputStream is = FileUtil.getInputStream(ruleFileObj)) {
            // 读取规则列表，规则文件是yaml
            JSONArray jsonArray = YamlUtil.load(is, JSONArray.class);
            if (CollUtil.isEmpty(jsonArray)) {
                return Collections.emptyList();
            } else {
                return jsonArray.toBean(new TypeReference<List<Rule>>() {});
            }
        } catch (IOException e) {
            log.error("解析规则文件异常", e);
            throw new RuntimeException("解析规则文件异常");
        }
    }

    private boolean match(List<String> includes, List<String> excludes, String relativePath) {
		/*
		 * 有效的路径匹配规则是：
		 * 1.includes为空（不作为校验条件）时
		 * 或者
		 * 2.至少有一条includes匹配上
		 * 且
		 * 3.没有一条excludes匹配上
		 */
        boolean isInclude = CollUtil.isEmpty(includes)
                || includes.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .anyMatch(pattern -> matcher.match(pattern, relativePath));
        boolean isExclude = CollUtil.isNotEmpty(excludes)
                && excludes.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .anyMatch(pattern -> matcher.match(pattern, relativePath));

        return isInclude && !isExclude;
    }

    /**
     * A blank relative path, such as the null returned for a null file, never matches.
     */
    private boolean match(Rule rule, String relativePath) {
        if (rule == null || StrUtil.isBlank(relativePath)) {
            return false;
        }

        return match(rule.getIncludes(), rule.getExcludes(), relativePath);
    }

    /**
     * Keeps the configured rule order, which replaceFile relies on to apply rules in sequence;
     * null rules are dropped.
     */
    private List<Rule> getMatchRules(String relativePath) {
        if (CollUtil.isEmpty(rules)) {
            return Collections.emptyList();
        }

        return rules
                .stream()
                .filter(Objects::nonNull)
                .filter(rule -> this.match(rule, relativePath))
                .collect(Collectors.toList());
    }

    /**
     * Strips the input directory path plus the platform separator, then turns the remaining
     * separators into "/", so patterns use forward slashes on every platform. For example,
     * "in\sub\a.txt" under "in" becomes "sub/a.txt".
     */
    private String getRelativePath(File inputFile) {
        if (inputFile == null) {
            return null;
        }

        String inputFilePath = inputFile.getPath();
        String inputDirPath = inputDir.getPath();
        String inputFilePathPrefix = inputDirPath + File.separator;

        String relativePath = StrUtil.removePrefix(inputFilePath, inputFilePathPrefix);
        relativePath = StrUtil.replace(relativePath, File.separator, SLASH);
        return relativePath;
    }

    /**
     * 执行替换动作
     */
    public void replace() {
        // Lists files recursively and processes them one at a time. An exception from any file
        // stops the run, and later files are not written.
        List<File> files = FileUtil.loopFiles(inputDir);
        if (CollUtil.isEmpty(files)) {
            return;
        }

        files.stream()
                .filter(FileUtil::isFile)
                .forEach(this::replaceFile);
    }

    private void replaceFile(File inputFile) {
        if (inputFile == null) {
            return;
        }

        try {
            String relativePath = getRelativePath(inputFile);

            // Every file is read as UTF-8 text; one that the rules leave unchanged is written back
            // byte for byte, so binary files are copied intact.
            byte[] bytes = FileUtil.readBytes(inputFile);
            String original = StrUtil.utf8Str(bytes);
            String content = original;
            List<Rule> matchRules = getMatchRules(relativePath);

            if (CollUtil.isNotEmpty(matchRules)) {
                for (Rule rule : matchRules) {
                    content = replaceTo(content, rule);
                }
            }

            // Files that match no rule are still copied, to the same relative path under
            // outputDir.
            File outputFile = FileUtil.file(outputDir, relativePath);
            FileUtil.writeBytes(
                    content.equals(original) ? bytes : StrUtil.utf8Bytes(content),
                    outputFile
            );
        } catch (Exception e) {
            // Logs which file failed, then rethrows so that replace() stops.
            log.error("替换单个文件失败: inputFile = {}", inputFile.getPath());
            throw e;
        }
    }

    /**
     * A null rule leaves the content unchanged; otherwise the rule's items are applied in order,
     * each on the previous result.
     */
    private String replaceTo(String content, Rule rule) {
        if (rule == null) {
            return content;
        }

        return replaceTo(content, rule.getItems());
    }

    private String replaceTo(String content, Collection<RuleItem> ruleItems) {
        if (CollUtil.isNotEmpty(ruleItems)) {
            for (RuleItem ruleItem : ruleItems) {
                content = replaceTo(content, ruleItem);
            }
        }

        return content;
    }

    private String replaceTo(String content, RuleItem ruleItem) {
        if (ruleItem == null) {
            return content;
        }

        return replaceTo(
                content,
                ruleItem.getExpression(),
                ruleItem.getExpressionType(),
                ruleItem.getReplacement()
        );
    }

    /**
     * Blank expressions are skipped. REGEXP replaces every regex match. Any other type, including
     * null, replaces every literal occurrence: "a" to "b" turns "banana" into "bbnbnb".
     */
    private String replaceTo(String content,
                             String expression,
                             ExpressionTypeEnum expressionType,
                             String replacement) {
        if (StrUtil.isBlank(expression)) {
            return content;
        }

        if (ExpressionTypeEnum.REGEXP.equals(expressionType)) {
            content = ReUtil.replaceAll(content, expression, replacement);
        } else {
            content = StrUtil.replace(content, expression, replacement);
        }

        return content;
    }

}
