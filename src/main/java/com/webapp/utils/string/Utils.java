/*
 * Joins names with commas and turns camelCase into snake_case.
 */
package com.webapp.utils.string;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Utils {

    public static String split(List<String> names) {
        return StringUtils.join(names, ",");
    }

    public static String toSnake(String name) {
        // The lookbehind skips position zero, so UserName gives user_name.
        return name.replaceAll("(?<!^)([A-Z])", "_$1").toLowerCase();
    }
}
