// Stand-in for the ZHConverter Chinese converter, handing on to the served zhconverter package.
package com.spreada.utils.chinese;

import com.github.nobodxbodon.zhconverter.简繁转换类;

/**
 * Conversion is handed to the zhconverter package instead of ZHConverter's own character tables.
 */
public class ZHConverter {
    public static final int TRADITIONAL = 0;
    public static final int SIMPLIFIED = 1;

    private static final ZHConverter[] INSTANCES = new ZHConverter[2];

    private final 简繁转换类 converter;

    private ZHConverter(int target) {
        converter = 简繁转换类.取实例(target == TRADITIONAL ? 简繁转换类.目标.繁体 : 简繁转换类.目标.简体);
    }

    public static synchronized ZHConverter getInstance(int target) {
        if (INSTANCES[target] == null) {
            INSTANCES[target] = new ZHConverter(target);
        }
        return INSTANCES[target];
    }

    public String convert(String text) {
        return converter.转换(text);
    }
}
