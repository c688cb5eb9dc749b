/*
 * Compiles each include and exclude pattern once into a regex, turning backslashes into slashes
 * first, and then tests whole paths against those regexes. A path passes only if some include
 * matches it in full and no exclude does, so a null or empty include array lets nothing through.
 */
package com.torrotix.vfs.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Filters paths by Ant-style include and exclude patterns: <code>**</code> matches any number of
 * directories, <code>*</code> any characters and <code>?</code> one character within a name.
 */
public class PatternPathFilter {
    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    public PatternPathFilter(String[] includes, String[] excludes) {
        this.includes = compile(includes);
        this.excludes = compile(excludes);
    }

    /**
     * @return whether the path matches an include pattern and no exclude pattern
     */
    public boolean includes(String path) {
        return matches(includes, path) && !matches(excludes, path);
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile(String[] patterns) {
        List<Pattern> compiled = new ArrayList<Pattern>();
        if (patterns != null) {
            for (String pattern : patterns) {
                compiled.add(Pattern.compile(toRegex(pattern.replace('\\', '/'))));
            }
        }
        return compiled;
    }

    private static String toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            }
            else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
                regex.append("(/.*)?");
                i += 2;
            }
            else if (pattern.startsWith("**", i)) {
                regex.append(".*");
                i++;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                // Every other character is quoted, so regex symbols such as "." match only
                // themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
