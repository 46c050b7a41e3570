package com.prilemex.wm.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Null-safe BigDecimal arithmetic for bill amounts, and amounts in Chinese capital money words.
 * Every operand goes through toBigDecimal first, so a null or empty value counts as zero, and every
 * result is set to the scale the caller asks for, rounding half up.
 */
public class BigDecimalUtils {

    public static final BigDecimal zero = BigDecimal.ZERO;

    // Percent fields are divided by this to get a ratio, e.g. 30 gives 0.3.
    public static final BigDecimal one_handred = new BigDecimal(100);

    /**
     * Converts a field or map value to BigDecimal. Null, "" and blank strings give 0. Numbers are
     * converted exactly (a Double through its decimal string, so 0.1 stays 0.1), and strings are
     * parsed after trimming. A value that cannot be read as a number, such as "abc" or NaN, also
     * gives 0, so callers can total mixed data without checks.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return zero;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return zero;
            }
            // Float goes through its own toString, so 0.1f gives 0.1 and not 0.100000001490116.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return zero;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return zero;
        }
    }

    /**
     * a + b at the given scale. Example: add(1.005, "2", 2) gives 3.01. b may be any value that
     * toBigDecimal accepts, such as a row.get(...) result.
     */
    public static BigDecimal add(BigDecimal a, Object b, int scale) {
        return toBigDecimal(a).add(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * a - b at the given scale. Example: sub(10, 3.333, 2) gives 6.67.
     */
    public static BigDecimal sub(BigDecimal a, BigDecimal b, int scale) {
        return toBigDecimal(a).subtract(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * a × b at the given scale. Example: multiply(3, 0.335, 10) gives 1.0050000000.
     */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * a ÷ b at the given scale, rounding half up. Example: div(10, 3, 10) gives 3.3333333333. A
     * null or zero divisor gives 0 at that scale instead of an exception, because callers divide
     * by quantities, rates and unit coefficients that may still be empty on the form.
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return zero.setScale(scale, RoundingMode.HALF_UP);
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /**
     * Writes an amount in Chinese capital money words, rounded half up to the fen. Examples:
     * 1234.56 gives 壹仟贰佰叁拾肆元伍角陆分, 100 gives 壹佰元整, 1001.05 gives 壹仟零壹元零伍分,
     * 100000 gives 壹拾万元整, 0.5 gives 伍角 and 0 gives 零元整. A negative amount starts with 负.
     * NaN and infinite values give "".
     */
    public static String digitCapital(double n) {
        if (Double.isNaN(n) || Double.isInfinite(n)) {
            return "";
        }
        BigDecimal amount = BigDecimal.valueOf(n).setScale(2, RoundingMode.HALF_UP);
        String head = amount.signum() < 0 ? "负" : "";
        amount = amount.abs();
        BigInteger fen = amount.movePointRight(2).toBigInteger();
        long integerPart = fen.divide(BigInteger.valueOf(100)).longValue();
        int jiao = fen.mod(BigInteger.valueOf(100)).intValue() / 10;
        int fenDigit = fen.mod(BigInteger.TEN).intValue();

        StringBuilder sb = new StringBuilder();
        if (integerPart > 0) {
            sb.append(NumberChineseUtil.wholeNumber(integerPart, NumberChineseUtil.UPPER_DIGITS, NumberChineseUtil.UPPER_UNITS))
                    .append("元");
        }
        if (jiao == 0 && fenDigit == 0) {
            // 到元为止的金额在元后写“整”；零金额写作“零元整”。
            if (sb.length() == 0) {
                sb.append("零元");
            }
            sb.append("整");
        } else {
            if (jiao > 0) {
                sb.append(NumberChineseUtil.UPPER_DIGITS[jiao]).append("角");
            } else if (integerPart > 0) {
                // 元后角位为0而分位不为0时写“零”，如壹元零伍分。
                sb.append("零");
            }
            if (fenDigit > 0) {
                sb.append(NumberChineseUtil.UPPER_DIGITS[fenDigit]).append("分");
            }
        }
        return head + sb.toString();
    }
}
