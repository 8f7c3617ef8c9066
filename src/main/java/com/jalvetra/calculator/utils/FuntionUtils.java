/*
 * Inspects and edits calculator expression strings by scanning their characters. isOperator
 * defines the operator set that the other scans rely on. The paren helpers count '(' against ')',
 * the sign helpers find the last operator or '(' to insert or remove a negative sign, and
 * getFString swaps trig function names for short tokens.
 */
package com.jalvetra.calculator.utils;

public class FuntionUtils {
	final static char MINUS = '\u2212';

	public static boolean isOperator(String expression) {
		return expression.length() == 1 && isOperator(expression.charAt(0));
	}

	public static boolean isOperator(char c) {
		// Operators are '+', the Unicode minus in MINUS, '×', '÷', '/' and '*'. The ASCII '-' is
		// not one of them.
		return ("+" + MINUS + "\u00D7\u00F7/*").indexOf(c) != -1;
	}

	public static String addRightParen(String expression) {
		int num = 0;
		final byte[] b = expression.getBytes();
		final int len = b.length;
		// Counts net open parens byte by byte. For "(1+(2" num is 2 and "))" is appended, while a
		// negative count appends nothing.
		for (int i = 0; i < len; i++) {
			if (b[i] == '(') {
				num++;
			} else if (b[i] == ')') {
				num--;
			}
		}
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(expression);
		for (int i = 0; i < num; i++) {
			sBuffer.append(")");
		}
		return sBuffer.toString();
	}

	public static boolean leftAndRightParenEqual(String expression) {
		boolean result = false;
		if (expression != null) {
			int num = 0;
			final byte[] b = expression.getBytes();
			final int len = b.length;
			for (int i = 0; i < len; i++) {
				if (b[i] == '(') {
					num++;
				} else if (b[i] == ')') {
					num--;
				}
			}
			// Only the net count matters, so ")(" also gives true. A null expression gives false.
			if (num == 0) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isAddDotOrNot(String expression) {
		StringBuffer sb = new StringBuffer();
		int len = expression.length();
		// Collects the trailing operand back to the last operator. For "1.5+2" it checks "2" and
		// returns true, meaning a dot may still be added.
		for (int i = len - 1; i >= 0; i--) {
			char ch = expression.charAt(i);
			if (isOperator(ch)) {
				break;
			}
			sb.append(ch);
		}
		return !sb.toString().contains(".");
	}

	public static String deletePlusminus(String expression) {
		StringBuffer sb = new StringBuffer();
		int num = 0;
		int len = expression.length();
		// num ends as the index of the last ASCII '-'. If there is none it stays 0, and the first
		// character is dropped.
		for (int i = 0; i < len; i++) {
			char ch = expression.charAt(i);
			if (ch == '-')
				num = i;
		}
		for (int i = 0; i < len; i++) {
			char ch = expression.charAt(i);
			if (i != num) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String addPlusminus(String expression) {
		StringBuffer sb = new StringBuffer();
		int num = 0;
		int len = expression.length();
		// With no operator after the last '(', a '-' is inserted right after that '(', or after
		// index 0 if there is none. Otherwise "(-" goes after the last operator, so "3+5" becomes
		// "3+(-5".
		if (!isAddPlusminus(expression)) {
			for (int i = len - 1; i >= 0; i--) {
				char ch = expression.charAt(i);
				if (ch == '(') {
					num = i;
					break;
				}
			}
			for (int i = 0; i < len; i++) {
				char ch = expression.charAt(i);
				if (i == num) {
					sb.append(ch);
					sb.append("-");
				} else {
					sb.append(ch);
				}
			}
		} else {
			for (int i = len - 1; i >= 0; i--) {
				char ch = expression.charAt(i);
				if (isOperator(ch)) {
					num = i;
					break;
				}
			}
			for (int i = 0; i < len; i++) {
				char ch = expression.charAt(i);
				if (i == num) {
					sb.append(ch);
					sb.append("(-");
				} else {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	public static boolean isAddPlusminus(String expression) {
		boolean flag = false;
		StringBuffer sb = new StringBuffer();
		int len = expression.length();
		for (int i = len - 1; i >= 0; i--) {
			final char ch = expression.charAt(i);
			if (ch == '(')
				break;
			sb.append(ch);
		}
		// Reversing restores left-to-right order of the text after the last '('. The result is
		// true when that text holds an operator.
		final String expr = sb.reverse().toString();
		final int exprlen = expr.length();
		for (int i = 0; i < exprlen; i++) {
			char ch = expr.charAt(i);
			if (isOperator(ch)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static String getFString(String expression) {
		if (expression == null && "".equals(expression)) {
			return null;
		}
		String tmp = expression;
		// Every occurrence is replaced, so "sin(30)+cos(0)" becomes "sf(30)+cf(0)".
		if (expression.contains("sin")) {
			tmp = tmp.replaceAll("sin", "sf");
		}
		if (expression.contains("cos")) {
			tmp = tmp.replaceAll("cos", "cf");
		}
		if (expression.contains("tan")) {
			tmp = tmp.replaceAll("tan", "tf");
		}
		return tmp;
	}
}
