/*
 * Turns a BigDecimal amount into upper-case English words. convertEnDes has getAmtEnDesc round the
 * amount to two decimals and split it into whole and fractional parts. Each part is worded by
 * convert, which splits the number into groups of three digits, words each group with
 * convertLessThanOneThousand and appends the matching scale word. The result is wrapped with the
 * caller's prefix, currency code and suffix.
 */
package com.prilemex.wm.utils;

import java.math.BigDecimal;

public class RMBEnBigAmt {


    /**
     * A null amount gives "" with no prefix. Example: 1234.50, "SAY", "USD", "ONLY" gives roughly
     * "SAY USD ONE THOUSAND TWO HUNDRED THIRTY FOUR AND FIFTY CENTS ONLY ", where inner spacing
     * can be doubled and a trailing space remains.
     */
    public static String convertEnDes(BigDecimal val, String prefix, String currencyISO, String suffix) {
        if (val == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append(" ");
        String[] amtEnDesc = getAmtEnDesc(val);
        sb.append(currencyISO).append(" ");
        sb.append(amtEnDesc[0]).append(" ");
        // The cents clause is dropped when the fraction is blank or "zero"; 12.00 has fraction 0,
        // which convert words as "zero".
        if (amtEnDesc[1].trim().length() != 0 && !"zero".equalsIgnoreCase(amtEnDesc[1].trim())) {
            sb.append("and ").append(amtEnDesc[1]).append(" cents ");
        }
        sb.append(suffix).append(" ");
        return sb.toString().toUpperCase();
    }

    /**
     * Indexed by the position of a three-digit group: 0 for units, 1 for thousand, up to 6 for
     * quintillion.
     */
    private final static String[] majorNames = {
            " ",
            " thousand ",
            " million ",
            " billion ",
            " trillion ",
            " quadrillion ",
            " quintillion "
    };

    /**
     * Indexed by the tens digit; the lookup is reached only for values 20 to 99.
     */
    private final static String[] tensNames = {
            " ",
            " ten ",
            " twenty ",
            " thirty ",
            " forty ",
            " fifty ",
            " sixty ",
            " seventy ",
            " eighty ",
            " ninety "
    };

    /**
     * Covers 0 to 19 directly so the teens need one lookup; the blank entry at index 0 makes a
     * zero digit add no word.
     */
    private final static String[] numNames = {
            " ",
            " one ",
            " two ",
            " three ",
            " four ",
            " five ",
            " six ",
            " seven ",
            " eight ",
            " nine ",
            " ten ",
            " eleven ",
            " twelve ",
            " thirteen ",
            " fourteen ",
            " fifteen ",
            " sixteen ",
            " seventeen ",
            " eighteen ",
            " nineteen "
    };

    /**
     * Expects 1 to 999, since convert passes only non-zero groups. For example, 234 becomes " four
     * ", then " thirty " in front, then "two hundred".
     */
    private static String convertLessThanOneThousand(long number) {
        String soFar;

        if (number % 100 < 20) {
            soFar = numNames[(int) (number % 100)];
            number /= 100;
        } else {
            soFar = numNames[(int) (number % 10)];
            number /= 10;

            soFar = tensNames[(int) (number % 10)] + soFar;
            number /= 10;
        }
        if (number == 0) {
            return soFar;
        }
        return numNames[(int) number] + "hundred " + soFar;
    }

    /**
     * Zero groups are skipped, so 1,000,001 reads "one million one" with no "thousand".
     */
    public static String convert(long number) {
            /* special case */
        if (number == 0) {
            return "zero ";
        }

        String prefix = " ";

        if (number < 0) {
            number = -number;
            prefix = "negative ";
        }

        String soFar = " ";
        int place = 0;

        do {
            // Takes the lowest three digits; place counts which group they are, for the majorNames
            // lookup.
            long n = number % 1000;
            if (n != 0) {
                String s = convertLessThanOneThousand(n);
                soFar = s + majorNames[place] + soFar;
            }
            place++;
            number /= 1000;
        } while (number > 0);

        return (prefix + soFar).trim();
    }

    private static String[] getAmtEnDesc(BigDecimal val) {
        String[] ret = new String[2];
        // Rounds half up to cents, so 2.345 becomes 2.35 before splitting.
        val = val.setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
        String valDes = String.valueOf(val);
        String[] valSplit = valDes.split("\\.");
        long part0 = Long.parseLong(valSplit[0]);
        ret[0] = RMBEnBigAmt.convert(part0);
        try {
            // "05" parses as 5, giving "five" cents. If parsing fails, the cents part is blank and
            // convertEnDes omits it.
            int part1 = Integer.parseInt(valSplit[1]);
            ret[1] = RMBEnBigAmt.convert(part1);
        } catch (Exception ex) {
            ret[1] = "";
        }
        return ret;
    }
}
