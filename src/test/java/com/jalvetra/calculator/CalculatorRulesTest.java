/*
 * Checks, under Robolectric, the string edits FuntionUtils makes to an expression and what the
 * calculator activity's evaluate returns: rounded results, an empty result for blank input, an
 * error string for division by zero and a SyntaxException for malformed input. The edit checks are
 * static calls, while evaluate needs a fully set-up activity because it is an instance method and
 * its error text comes from the app's resources.
 */
package com.jalvetra.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvetra.calculator.utils.FuntionUtils;

import org.javia.arity.SyntaxException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the calculator's keys rest on: expression edits, evaluation and its errors. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {

    @Test
    public void funtionUtilsEditExpressions() {
        // isOperator is checked in both its String and char forms: the multiplication sign and the
        // typographic minus count as operators, while the ASCII hyphen and a multi-character
        // string do not.
        assertTrue(FuntionUtils.isOperator("\u00d7") && FuntionUtils.isOperator('\u2212'));
        assertFalse(FuntionUtils.isOperator('-') || FuntionUtils.isOperator("+1"));
        assertEquals("(1+(2))", FuntionUtils.addRightParen("(1+(2"));
        assertTrue(FuntionUtils.leftAndRightParenEqual("(1)+(2)"));
        assertFalse(FuntionUtils.leftAndRightParenEqual("(1+(2)") || FuntionUtils.leftAndRightParenEqual(null));
        assertTrue(FuntionUtils.isAddDotOrNot("1.5+2"));
        assertFalse(FuntionUtils.isAddDotOrNot("1+2.5"));
        // addPlusminus puts "(-" before the last number, so "2+5" becomes "2+(-5"; an open
        // parenthesis already in place is reused, so "2×(5" becomes "2×(-5".
        assertEquals("2+(-5", FuntionUtils.addPlusminus("2+5"));
        assertEquals("2\u00d7(-5", FuntionUtils.addPlusminus("2\u00d7(5"));
        assertEquals("2+(5", FuntionUtils.deletePlusminus("2+(-5"));
        assertEquals("sf(30)+cf(0)\u00d7tf(45)", FuntionUtils.getFString("sin(30)+cos(0)\u00d7tan(45)"));
    }

    @Test
    public void evaluateGivesRoundedResultsAndErrors() throws Exception {
        AdvancedCalulator calc = Robolectric.buildActivity(AdvancedCalulator.class).setup().get();
        // Each pair is the input and then the expected text: a trailing operator is dropped ("5+"
        // gives "5"), a quotient keeps ten decimals, and blank input gives an empty string.
        String[][] cases = {{"0.1+0.2", "0.3"}, {"2\u22125", "\u22123"}, {"5+", "5"}, {"1\u00f73", "0.3333333333"},
                {"10^(20)", "1E20"}, {"\u221a(2)\u00d7\u221a(2)", "2"}, {" ", ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], calc.evaluate(c[0]));
        }
        // Division by zero returns the localized error string instead of throwing, unlike the
        // malformed inputs checked next.
        assertEquals(calc.getString(R.string.error), calc.evaluate("0\u00f70"));
        for (String bad : new String[] {"(\u00d7)", "\u221a()", "foo(2)"}) {
            try {
                calc.evaluate(bad);
                fail(bad);
            } catch (SyntaxException expected) {
            }
        }
    }
}
