/*
 * Maps each cover style to a fixed integer code from 0 to 10 and parses a decimal string back into
 * its style.
 */
package com.alvovan.lib.enums;

public enum CoverTypeEnum {
    GREEN(0),
    PURPLE(1),
    PINK(2),
    RED(3),
    YELLOW(4),
    BLUE(5),
    RED_PATTERN(6),
    GREEN_PATTERN(7),
    PURPLE_PATTERN(8),
    PINK_PATTERN(9),
    TRANSPARENT(10),
    /**
     * COUNT is one past the last real code, and fromString never returns it, so the string "11"
     * falls back to GREEN.
     */
    COUNT(11),;

    private final int mCoverType;

    private CoverTypeEnum(int coverType) {
        mCoverType = coverType;
    }

    public int getValue() {
        return mCoverType;
    }

    /**
     * Each branch parses the string again and compares the number with one constant's code, so "6"
     * gives RED_PATTERN. Any number with no match, such as "11" or "-1", gives GREEN. Text that is
     * not a number, or null, throws NumberFormatException from Integer.parseInt.
     */
    public static CoverTypeEnum fromString(String in) {
        return Integer.parseInt(in) == GREEN.getValue() ? GREEN :
                Integer.parseInt(in) == PURPLE.getValue() ? PURPLE :
                        Integer.parseInt(in) == PINK.getValue() ? PINK :
                                Integer.parseInt(in) == RED.getValue() ? RED :
                                        Integer.parseInt(in) == YELLOW.getValue() ? YELLOW :
                                                Integer.parseInt(in) == BLUE.getValue() ? BLUE :
                                                        Integer.parseInt(in) == RED_PATTERN.getValue() ? RED_PATTERN :
                                                                Integer.parseInt(in) == GREEN_PATTERN.getValue() ? GREEN_PATTERN :
                                                                        Integer.parseInt(in) == PURPLE_PATTERN.getValue() ? PURPLE_PATTERN :
                                                                                Integer.parseInt(in) == PINK_PATTERN.getValue() ? PINK_PATTERN :
                                                                                        Integer.parseInt(in) == TRANSPARENT.getValue() ? TRANSPARENT :
                                                                                                //fallback option
                                                                                                GREEN;
    }
}
