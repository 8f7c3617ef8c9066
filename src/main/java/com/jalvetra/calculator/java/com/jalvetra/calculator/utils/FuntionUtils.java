/*
 * Provides static string helpers for calculator input. They check operators, balance parentheses,
 * limit decimal points, insert or remove a negative sign in the current operand, and rename sin,
 * cos and tan to short forms. The operator set uses the Unicode minus sign, so an ASCII '-' is
 * treated as part of a number.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator.utils;

public class FuntionUtils {

	static final char MINUS = '\u2212';

	/**
	 * 判断输入的内容是不是运算符.
	 */
	public static boolean isOperator(String txt) {
		return txt.length() == 1 && isOperator(txt.charAt(0));
	}

	public static boolean isOperator(char c) {
		// Operators are '+', the Unicode minus, '×', '÷', '/' and '*'.
		return ("+"+MINUS+"\u00d7\u00f7/*").indexOf(c) != -1;
	}

	/**
	 * 左右括标补齐
	 */
	public static String addRightParen(String formula) {
		// The net count of '(' minus ')' is how many ')' are appended. For example, "(2+(3" gives
		// 2 and becomes "(2+(3))". A negative count appends nothing.
		int num = 0;
		byte[] b = formula.getBytes();
		int len = b.length;
		for (int i = 0; i < len; i++) {
			if (b[i] == '(')
				num++;
			else if (b[i] == ')')
				num--;
		}
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(formula);
		for(int i=0;i<num;i++)
			sBuffer.append(")");
		return sBuffer.toString();
	}
	/**
	 * 判断左括号右括号配对
	 */
	public static boolean leftAndRightParenEqual(String formula) {
		// A null formula gives false. Only the net count is checked, so ")(" also returns true.
		boolean result = false;
		int num = 0;
		if (formula != null) {
			byte[] bytes = formula.getBytes();
			int len = bytes.length;
			for (int i = 0; i < len; i++) {
				if (bytes[i] == '(')
					num++;
				else if (bytes[i] == ')')
					num--;
			}
			if(num == 0)
				result = true;
		}
		return result;
	}
    /**
     * 限制只有一个点号
     */
	public static boolean isAddDotOrNot(String s){
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		// Collects characters back to the last operator, which is the number being typed. "3.5+2"
		// gives "2" and returns true, while "3+2.5" returns false.
		for(int i=len-1;i>=0;i--){
			char s_temp = s.charAt(i);
			if(!isOperator(s_temp)){
				sb.append(s_temp);
			}else{
				break;
			}
		}
		return !sb.toString().contains(".");
	}
	/**
	 * 辅助输入正负号时候算出中括号里面的正负号位置
	 */
	public static String deletePlusminus(String s){
				// Drops the last ASCII '-'. "3×(-5" becomes "3×(5". If there is no '-', num stays
				// 0 and the first character is removed.
				StringBuffer sb = new StringBuffer();
				int num = 0;
				int len = s.length();
				for(int i=0;i<len;i++){
					char s_temp = s.charAt(i);
					if(s_temp=='-'){
						num = i;
					}
				}
			    for(int i=0;i<len;i++){
			    	char s_temp2 = s.charAt(i);
			    	if(i != num)
			         sb.append(s_temp2);
			    }
				return sb.toString();
	}
	/**
	 * 辅助输入正负号加入正负号
	 */
	public static String addPlusminus(String s){
		StringBuffer sb = new StringBuffer();
		int num = 0;
		int len = s.length();
		// With no operator after the last '(', a '-' goes right after that '(': "2+(5" becomes
		// "2+(-5". Otherwise "(-" goes after the last operator: "2+5" becomes "2+(-5". With no
		// '(', num stays 0.
		if(!isAddPlusminus(s)){
			for(int i=len-1;i>=0;i--){
				char s_temp = s.charAt(i);
				if(s_temp=='('){
					num = i;
					break;
				}
			}
		    for(int i=0;i<len;i++){
		    	char s_temp2 = s.charAt(i);
		    	if(i == num){
		    		sb.append(s_temp2);
		    		sb.append("-");
		    	}else{
            		sb.append(s_temp2);
		    	}
		    }
		}else{
			for(int i=len-1;i>=0;i--){
				char s_temp = s.charAt(i);
				if(isOperator(s_temp)){
					num = i;
					break;
				}
			}
		    for(int i=0;i<len;i++){
		    	char s_temp = s.charAt(i);
		    	if(i == num){
		    		sb.append(s_temp);
		    		sb.append("(-");
		    	}else{
		    		sb.append(s_temp);
		    	}
		    }
		}
		return sb.toString();
	}
	/**
	 * 辅助输入正负号判断有没有加正负号
	 */
	public static boolean isAddPlusminus(String s){
				boolean flag = false;
				StringBuffer sb = new StringBuffer();
				int len  = s.length();
			    // Takes the text after the last '(', or the whole string if there is none, and
			    // returns true if it contains any operator.
			    for(int i=len-1; i>=0;i--){
			    	char s_temp = s.charAt(i);
                    if(s_temp=='('){
                    	break;
                    }else{
                    	sb.append(s_temp);
                    }
			    }
			    String s_temp = sb.reverse().toString();
			    int len_temp = s_temp.length();
			    for(int i=0; i<len_temp;i++){
			    	char s_temp2 = s_temp.charAt(i);
			    	if(isOperator(s_temp2)){
			    		flag = true;
			    		break;
			    	}
			    }
			    return flag;
	}
	
	/**
	 * 科学计算专用，将sinXX、cosXX、tanXX转换成sfXX、cfXX、tfXX
	 */
	public static String getFString(String s){
		if(s==null&&"".equals(s)){
			return null;
		}else{
			String temp_str = s;
			// The replacements are plain literal patterns, so "sin(30)+cos(0)" becomes
			// "sf(30)+cf(0)".
			if(s.contains("sin")){
				temp_str = temp_str.replaceAll("sin", "sf");
			}
			if(s.contains("cos")){
				temp_str = temp_str.replaceAll("cos", "cf");
			}
			if(s.contains("tan")){
				temp_str = temp_str.replaceAll("tan", "tf");
			}
			return temp_str;
		}
	}
	
}
