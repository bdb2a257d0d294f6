package com.lorradex.annotation;

/**
 * 类的编号信息，如 {@code @ClassInfo(value = {0, 1, 805, 21})}。
 */
public @interface ClassInfo {
    int[] value();
}
