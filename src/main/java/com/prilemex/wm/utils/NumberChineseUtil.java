package com.prilemex.wm.utils;

/**
 * Chinese numerals for clause numbers such as "二、付款", and the way back from a numeral to an int.
 */
public class NumberChineseUtil {

    private static final char[] LOWER_DIGITS = {'零', '一', '二', '三', '四', '五', '六', '七', '八', '九'};
    static final char[] UPPER_DIGITS = {'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};

    // Units inside a four-digit section, from the lowest position.
    private static final String[] LOWER_UNITS = {"", "十", "百", "千"};
    static final String[] UPPER_UNITS = {"", "拾", "佰", "仟"};

    // Section units: 10^0, 10^4, 10^8, 10^12 (the last one is read as 万亿).
    private static final String[] SECTION_UNITS = {"", "万", "亿", "万"};

    /**
     * Writes num as a Chinese numeral.
     *
     * @param num       the number; 0 gives 零 and a negative number starts with 负
     * @param upperCase true for the capital forms used in amounts (壹贰叁, 拾佰仟), false for the
     *                  everyday forms (一二三, 十百千)
     * @param tenWithOne true to keep the leading one before ten, so 10 gives 一十 and 15 gives
     *                  一十五; false drops it, so 10 gives 十, 15 gives 十五 and 100000 gives 十万
     * @return e.g. with false, false: 1 一, 10 十, 11 十一, 21 二十一, 105 一百零五, 110 一百一十,
     *         1005 一千零五, 10010 一万零一十
     */
    public static String format(int num, boolean upperCase, boolean tenWithOne) {
        if (num == 0) {
            return String.valueOf(LOWER_DIGITS[0]);
        }
        char[] digitChars = upperCase ? UPPER_DIGITS : LOWER_DIGITS;
        String[] units = upperCase ? UPPER_UNITS : LOWER_UNITS;
        // A long keeps Integer.MIN_VALUE positive after the sign is taken off.
        long value = num;
        String head = "";
        if (value < 0) {
            head = "负";
            value = -value;
        }
        StringBuilder sb = new StringBuilder(wholeNumber(value, digitChars, units));
        // Only a leading one at a tens position is dropped: 十一 and 十万, but 一百一十 keeps its
        // inner one.
        if (!tenWithOne && sb.length() > 1 && sb.charAt(0) == digitChars[1]
                && units[1].charAt(0) == sb.charAt(1)) {
            sb.deleteCharAt(0);
        }
        return head + sb.toString();
    }

    /**
     * A positive whole number in the given digits and units, without a sign. A run of zeros is read
     * as one 零, and only when a non-zero digit follows in the same or a lower section; zeros at the
     * end of a section are not read, so 10010 gives 一万零一十 and 101000 gives 十万一千.
     */
    static String wholeNumber(long value, char[] digitChars, String[] units) {
        String digits = String.valueOf(value);
        int len = digits.length();
        StringBuilder sb = new StringBuilder();
        boolean pendingZero = false;
        boolean sectionHasValue = false;
        for (int i = 0; i < len; i++) {
            int d = digits.charAt(i) - '0';
            int pos = len - 1 - i;
            if (d == 0) {
                if (sb.length() > 0) {
                    pendingZero = true;
                }
            } else {
                if (pendingZero) {
                    sb.append(digitChars[0]);
                    pendingZero = false;
                }
                sb.append(digitChars[d]).append(units[pos % 4]);
                sectionHasValue = true;
            }
            if (pos % 4 == 0 && pos > 0) {
                int section = pos / 4;
                // The 亿 section keeps its unit when a 万亿 part stands before it, e.g.
                // 1 0000 0000 0000 is 壹万亿.
                boolean higherValue = section == 2 && len > 12 && sb.length() > 0;
                if (sectionHasValue || higherValue) {
                    sb.append(SECTION_UNITS[section % SECTION_UNITS.length]);
                    pendingZero = false;
                }
                sectionHasValue = false;
            }
        }
        return sb.toString();
    }

    /**
     * Reads a Chinese numeral back into an int, the reverse of format. Both the everyday and the
     * capital forms are read, with or without the leading one before ten, and also 〇, 两, 萬, 億,
     * a leading 负 and plain Arabic digits. Examples: 十 10, 一十一 11, 二十一 21, 一百零五 105,
     * 壹仟零伍 1005, 两万 20000, 二〇二四 2024. Null, blank text and text that is not a numeral give 0.
     */
    public static int chineseToNumber(String text) {
        if (text == null) {
            return 0;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return 0;
        }
        boolean negative = false;
        if (s.charAt(0) == '负' || s.charAt(0) == '-') {
            negative = true;
            s = s.substring(1).trim();
            if (s.isEmpty()) {
                return 0;
            }
        }
        long total = 0;   // value of the finished 万 and 亿 sections
        long section = 0; // value of the current section before its 万/亿 unit
        long number = 0;  // digits read since the last unit
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int digit = digitOf(c);
            if (digit >= 0) {
                // Digits without a unit between them are read positionally, as in 二〇二四.
                number = number * 10 + digit;
                if (number > Integer.MAX_VALUE) {
                    return 0;
                }
                continue;
            }
            int unit = unitOf(c);
            if (unit > 0) {
                // A unit with no digit before it counts one of it, as in 十五 or 百.
                if (number == 0 && (i == 0 || digitOf(s.charAt(i - 1)) != 0)) {
                    number = 1;
                }
                section += number * unit;
                number = 0;
                continue;
            }
            if (c == '万' || c == '萬') {
                total += (section + number) * 10000L;
                section = 0;
                number = 0;
                continue;
            }
            if (c == '亿' || c == '億') {
                total = (total + section + number) * 100000000L;
                section = 0;
                number = 0;
                // Checked here so a second 亿 cannot overflow the long.
                if (total > Integer.MAX_VALUE) {
                    return 0;
                }
                continue;
            }
            return 0;
        }
        long result = negative ? -(total + section + number) : total + section + number;
        if (result > Integer.MAX_VALUE || result < Integer.MIN_VALUE) {
            return 0;
        }
        return (int) result;
    }

    private static int digitOf(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        switch (c) {
            case '零':
            case '〇':
                return 0;
            case '一':
            case '壹':
                return 1;
            case '二':
            case '贰':
            case '两':
                return 2;
            case '三':
            case '叁':
                return 3;
            case '四':
            case '肆':
                return 4;
            case '五':
            case '伍':
                return 5;
            case '六':
            case '陆':
                return 6;
            case '七':
            case '柒':
                return 7;
            case '八':
            case '捌':
                return 8;
            case '九':
            case '玖':
                return 9;
            default:
                return -1;
        }
    }

    private static int unitOf(char c) {
        switch (c) {
            case '十':
            case '拾':
                return 10;
            case '百':
            case '佰':
                return 100;
            case '千':
            case '仟':
                return 1000;
            default:
                return 0;
        }
    }
}
