/*
 * Static helpers that collapse, remove or trim whitespace and strip leading zeros from strings.
 */
package com.rendalin.gifkiller.dialog;

public class StringUtils {

    /**
     * Each pass turns pairs into single spaces and repeats while a pair is left: "a   b" becomes
     * "a  b" and then "a b". A null input throws.
     */
    public static String collapseSpaces(String str) {
        String result = str;
        if (str.indexOf("  ") >= 0) {
            result = str.replaceAll(" {2}", " ");
            if (result.indexOf("  ") >= 0) {
                result = collapseSpaces(result);
            }
        }
        return result;
    }

    public static String removeSpaces(String str) {
        if (str != null && !"".equals(str)) {
            return str.replaceAll("[\u3000\\s]*", "");
        } else {
            return "";
        }
    }

    public static String trimSpaces(String str) {
        if (str != null && !"".equals(str)) {
            return str.replaceAll("^[\u3000\\s]*", "").replaceAll("[\u3000\\s]*$", "");
        } else {
            return "";
        }
    }

    /**
     * Removes one zero per call: "007" gives "7", and "000" gives "". A null input throws.
     */
    public static String stripLeadingZeros(String str) {
        if (str.startsWith("0")) {
            String rs = str.substring(1);
            if (rs.startsWith("0")) {
                rs = stripLeadingZeros(rs);
            }
            return rs;
        } else {
            return str;
        }
    }

}
