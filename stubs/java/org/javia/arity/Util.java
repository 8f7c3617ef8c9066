// Stands in for org.javia.arity.Util (the arity library, not served by any registry): the text of
// a result, with the last digits of double noise rounded away.
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;

public class Util {
    private static final int DOUBLE_DIGITS = 17;

    public static String doubleToString(double x, int roundingDigits) {
        return doubleToString(x, DOUBLE_DIGITS + 8, roundingDigits);
    }

    /**
     * The shortest text of x within maxLen characters, plain or else with an exponent ("1.5E20"),
     * keeping as many digits as fit, at most 17 - roundingDigits.
     */
    public static String doubleToString(double x, int maxLen, int roundingDigits) {
        if (Double.isNaN(x)) {
            return "NaN";
        }
        if (Double.isInfinite(x)) {
            return x > 0 ? "Infinity" : "-Infinity";
        }
        if (x == 0) {
            return "0";
        }
        BigDecimal value = new BigDecimal(x)
                .round(new MathContext(Math.max(1, DOUBLE_DIGITS - roundingDigits)));
        String text = null;
        for (int digits = value.stripTrailingZeros().precision(); digits >= 1; digits--) {
            BigDecimal d = value.round(new MathContext(digits)).stripTrailingZeros();
            String plain = d.toPlainString();
            if (plain.length() <= maxLen) {
                return plain;
            }
            text = exponentForm(d);
            if (text.length() <= maxLen) {
                return text;
            }
        }
        return text;
    }

    private static String exponentForm(BigDecimal d) {
        String digits = d.unscaledValue().abs().toString();
        int exponent = digits.length() - 1 - d.scale();
        String mantissa = digits.length() > 1 ? digits.charAt(0) + "." + digits.substring(1) : digits;
        return (d.signum() < 0 ? "-" : "") + mantissa + "E" + exponent;
    }
}
