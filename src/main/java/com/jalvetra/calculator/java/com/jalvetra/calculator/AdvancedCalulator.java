/*
 * Runs a calculator screen: button presses edit an expression in a display field, and the equals
 * key evaluates it with the arity library and writes the result below the expression as
 * "expression, newline, =, result". onClick decides how each key changes the text from the
 * display's current contents and last character, often rebuilding the text through formatString so
 * operators and the result get their colours. onEnter calls evaluate and saves the finished text
 * through FileUtils. The fields mIsError, text_plusminus and record_plusminus carry state from one
 * key press to the next, and record_plusminus is kept across launches in shared preferences.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.jalvetra.calculator.R;
import com.jalvetra.calculator.java.com.jalvetra.calculator.channelinfo.ChannelInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jalvetra.calculator.java.com.jalvetra.calculator.utils.FileUtils;
import com.jalvetra.calculator.java.com.jalvetra.calculator.utils.FuntionUtils;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class AdvancedCalulator extends Activity implements OnClickListener {
	/**
	 * Second text field; it uses the same touch handling as the main display and is emptied only
	 * by clearHistory.
	 */
	private EditText displayHistory;
	private EditText displayEditText;
	private Symbols mSymbols = new Symbols();
	/**
	 * Holds the format error text after onEnter catches a SyntaxException.
	 */
	private String mResult = "";
	/**
	 * Preference key for record_plusminus, read in onCreate and written in onDestroy.
	 */
	private static final String PLUS_MINUS_STATE = "plusminusstate";
	/**
	 * Set when evaluation fails or gives NaN or Infinity; the next onClick clears the display
	 * first and resets it.
	 */
	private boolean mIsError = false;
	private String mErrorString;
	private String mFormatErrorString;
	private static final String NAN = "NaN";
	private static final String INFINITY = "Infinity";
	private static final String INFINITY_UNICODE = "\u221e";
	/**
	 * Rounding argument passed to Util.doubleToString in evaluate.
	 */
	private static final int ROUND_DIGITS = 3;
	private DisplayMetrics dm;
	private ChannelInfo mChannelInfo;
	/**
	 * Request codes sent with requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_READ_PHONE_STATE = 123456; 
	private final int REQUEST_CODE_ASK_BOTH = 123456789;
	private final int REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE = 2468;

	/**
	 * Unicode minus sign; evaluate puts it in place of '-' in displayed results.
	 */
	final static char MINUS = '\u2212';
	/**
	 * Degree-based sine for arity: x is scaled by pi/180, so sf(30) is sin(pi/6) = 0.5; CF_MATH
	 * and TF_MATH do the same for cosine and tangent.
	 */
	final static String SF_MATH = "sf(x) = sin(x * " + Math.PI + "/180)";
	final static String CF_MATH = "cf(x) = cos(x * " + Math.PI + "/180)";
	final static String TF_MATH = "tf(x) = tan(x * " + Math.PI + "/180)";
	private SharedPreferences mPre;
	/**
	 * record click into Display EditText whether is plusminus button
	 */
	private boolean text_plusminus = false;
	/**
	 * Record last operator whether is plusminus operator
	 */
	private boolean record_plusminus = false;

	/**
	 * Lets a touch place the cursor without opening the soft keyboard: the field handles the event
	 * while its input type is TYPE_NULL, and then the old type is restored.
	 */
	private OnTouchListener dispalyEditTextOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int inType = displayEditText.getInputType();
			displayEditText.setInputType(InputType.TYPE_NULL);
			displayEditText.onTouchEvent(event);
			displayEditText.setInputType(inType);

			// Puts the cursor back at the end, because onClick reads the last character and
			// several branches append, so typing always goes to the tail of the expression.
			displayEditText.setSelection(displayEditText.getText().length());
			// Returns true so no other handler acts on the touch.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with FLAG_ALT_FOCUSABLE_IM in onAttachedToWindow, keeps the system keyboard
		// hidden; input comes only from the on-screen buttons.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mPre = getSharedPreferences("mluspulshare", MODE_PRIVATE);
		// Restores the plus/minus state that onDestroy saved.
		record_plusminus = mPre.getBoolean(PLUS_MINUS_STATE, false);
		// Picks the wide layout in landscape and the basic one in portrait; findview then looks up
		// the same view ids in whichever layout was set.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.adv_main);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.main);
		}
		// Tints the status bar and navigation bar with the main background colour.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setTintColor(getResources().getColor(R.color.main_bg));
		findview();
		displayEditText.setOnTouchListener(dispalyEditTextOnTouchListener);
		displayHistory.setOnTouchListener(dispalyEditTextOnTouchListener);
		// Loads the error strings once; evaluate and onEnter write them into the display.
		mErrorString = getResources().getString(R.string.error);
		mFormatErrorString = getResources().getString(R.string.mformaterror);

	}



	@Override
	protected void onResume() {
		// Creates a new ChannelInfo on each resume; onKeyDown uses it, so key-down handling
		// depends on onResume having run.
		mChannelInfo = new ChannelInfo();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves record_plusminus under PLUS_MINUS_STATE; commit writes it synchronously before the
		// activity goes away.
		Editor mEditor = mPre.edit();
		mEditor.putBoolean(PLUS_MINUS_STATE, record_plusminus);
		mEditor.commit();
	}

	@Override
	public void onAttachedToWindow() {
		// Marks the window as one that need not interact with the input method, which helps keep
		// the soft keyboard from appearing over the calculator.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	private void findview() {
		displayEditText = (EditText) findViewById(R.id.displayEditText);
		displayHistory = (EditText) findViewById(R.id.displayHistory);
		// Fills dm with the default display's metrics.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public void onClick(View view) {
		String tmpString = null;
		// A press after an error first wipes the error text, so the key acts on an empty display.
		if (mIsError) {
			onClear();
			mIsError = false;
		}
		switch (view.getId()) {
		case R.id.bt_clear:
			onClear();
			break;
		case R.id.bt_backspace:
			onDelete();
			break;
		case R.id.bt_equal:
			onEnter();
			break;
		// No break here: plus/minus falls through to default with text_plusminus set, which sends
		// it to the sign-toggling branch further down.
		case R.id.bt_plusminus:
			text_plusminus = true;
		default:
			// Every other button is handled by its label text, compared with string resources, not
			// by its view id.
			if (view instanceof Button) {
				tmpString = displayEditText.getText().toString();
				String theLastChar = "";
				if (tmpString != null && !"".equals(tmpString)
						&& !tmpString.equals("\n")) {
					// A multi-line display without "=" is flattened to a single line before the
					// key is applied.
					if (tmpString.contains("\n")
							&& !tmpString.contains("=")) {
						tmpString = tmpString.replace("\n", "");
						onClear();
						formatString(tmpString, displayEditText);
					}
					// theLastChar stays "" for an empty display, so the checks below see no
					// operator and no parenthesis.
					theLastChar = tmpString.substring(
							tmpString.length() - 1, tmpString.length());
				}
				// A display ending in "=" is only cleared by this press; the button's own text is
				// not added.
				if (theLastChar != null && theLastChar.equals("=")) {
					onClear();
				} else {
					/* Formatting up the string before send to evaluate */
					String text = ((Button) view).getText().toString();
					// Labels of two or more characters, and the square root label, are treated as
					// functions and get "(" appended, so "sin" becomes "sin(". 1/x, e^x, x² and
					// x^y are left alone because their branches below build their own text.
					if (text.length() >= 2
							|| text.equals(getResources().getString(
									R.string.sqrt))) {
						if (text.equals(getResources().getString(
								R.string.divx))
								|| text.equals(getResources().getString(
										R.string.e_x))
								|| text.equals(getResources().getString(
										R.string.x_2))
								|| text.equals(getResources().getString(
										R.string.x_y))) {
						} else {
							if (theLastChar != null
									&& !"".equals(theLastChar)
									&& !FuntionUtils
											.isOperator(theLastChar)
									&& !tmpString.contains("=")) {
								text += "(";
							} else {
								text += "(";
							}
						}
					}
					// Operators, percent, x² and x^y are ignored on an empty display, because
					// neither this test nor the else-if below passes. Plus/minus always goes to
					// the else-if branch.
					if ((!(FuntionUtils.isOperator(text)
							|| text.equals(getResources().getString(
									R.string.persentage))
							|| text.equals(getResources().getString(
									R.string.x_2)) || text
								.equals(getResources().getString(
										R.string.x_y)))
							|| tmpString.length() != 0)
							&& !text_plusminus) {
						// Operator key: a trailing operator is replaced rather than doubled, so
						// "5+" followed by "×" gives "5×".
						if (FuntionUtils.isOperator(text)) {
							if (FuntionUtils.isOperator(theLastChar)) {
								SpannableString ss = new SpannableString(
										text);
								ss.setSpan(
										new ForegroundColorSpan(
												getResources().getColor(
														R.color.operator_color)),
										0, 1,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								displayEditText.getText().replace(
										tmpString.length() - 1,
										tmpString.length(), ss);
							} else if (tmpString.contains("=")
									&& !mIsError) {
								// After a result, the expression continues from the result:
								// "12+3\n=15" followed by "+" gives "15+". strings[1] is the text
								// after "=".
								String[] strings = tmpString.split("=");
								onClear();
								formatString(strings[1] + text,
										displayEditText);
							} else {
								SpannableString ss = new SpannableString(
										text);
								ss.setSpan(
										new ForegroundColorSpan(
												getResources().getColor(
														R.color.operator_color)),
										0, 1,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								displayEditText.append(ss);
							}
							// A binary operator closes the current signed operand, so the next
							// plus/minus starts again from the simple cases.
							record_plusminus = false;
						} else if (text.equals(getResources()
								.getString(R.string.persentage))) {
							if (tmpString.contains("=") && !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(strings[1] + text,
										displayEditText);
							} else {
								SpannableString ss = new SpannableString(
										text);
								ss.setSpan(
										new ForegroundColorSpan(
												getResources().getColor(
														R.color.operator_color)),
										0, 1,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								displayEditText.append(ss);
							}
						} else if (text.equals(getResources()
								.getString(R.string.divx))) {
							if (tmpString.contains("=") && !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(
										strings[1]
												+ getResources()
														.getString(R.string.mul)
												+ "(1"
												+ getResources()
														.getString(
																R.string.div),
										displayEditText);
							} else if (tmpString.length() != 0
									&& FuntionUtils
											.isOperator(theLastChar)) {
								// The cursor is at the end because of the touch listener, so "(1"
								// and then "÷" are inserted at the tail.
								int cursor = displayEditText
										.getSelectionStart();
								displayEditText.getText().insert(
										cursor, "(1");
								formatOperator(getResources().getString(
										R.string.div));
							} else if (tmpString.length() != 0) {
								int cursor = displayEditText
										.getSelectionStart();
								displayEditText.getText().insert(
										cursor, "(1");
								formatOperator(getResources().getString(
										R.string.div));
							} else {
								formatString(
										"1"
												+ getResources()
														.getString(R.string.div),
										displayEditText);
							}
						} else if (text.equals(getResources()
								.getString(R.string.e_x))) {
							if (tmpString.contains("=") && !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(
										strings[1]
												+ getResources()
														.getString(R.string.mul)
												+ getResources()
														.getString(R.string.e)
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
							} else if (tmpString.length() != 0
									&& FuntionUtils
											.isOperator(theLastChar)) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.e)
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
							} else if (tmpString.length() != 0) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.e)
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
							} else {
								formatString(
										getResources().getString(
												R.string.e)
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
							}
						} else if (text.equals(getResources()
								.getString(R.string.x_2))) {
							if (tmpString.contains("=") && !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(
										strings[1]
												+ getResources()
														.getString(R.string.power)
												+ "(2)", displayEditText);
							} else if (tmpString.length() != 0
									&& (FuntionUtils
											.isOperator(theLastChar) || theLastChar
											.equals("("))) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.power)
												+ "(2)", displayEditText);
								onEnter();
							} else {
								formatString(
										getResources().getString(
												R.string.power)
												+ "(2)", displayEditText);
							}
						} else if (text.equals(getResources()
								.getString(R.string.x_y))) {
							if (tmpString.contains("=") && !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(
										strings[1]
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
							} else if (tmpString.length() != 0
									&& (FuntionUtils
											.isOperator(theLastChar) || theLastChar
											.equals("("))) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.power)
												+ "(", displayEditText);
								onEnter();
							} else {
								formatString(
										getResources().getString(
												R.string.power)
												+ "(", displayEditText);
							}
						} else if (text.equals(".")) {
							if (tmpString.length() != 0
									&& !FuntionUtils
											.isOperator(theLastChar)
									&& !theLastChar.equals("(")) {
								if (theLastChar.equals(")")) {
									displayEditText.append(getResources()
											.getString(R.string.mul)
											+ "0.");
								} else if (tmpString.contains("=")
										&& !mIsError) {
									onClear();
									displayEditText.append("0.");
								} else if (!theLastChar.equals(".")
										&& FuntionUtils
												.isAddDotOrNot(tmpString)) {
									displayEditText.append(".");
								}
							} else {
								// An empty display, or one ending in an operator or "(", gets a
								// leading zero: "0.".
								displayEditText.append("0.");
							}
						} else if (text.equals("(")
								&& !FuntionUtils
										.isOperator(theLastChar)) {
							if (tmpString.length() == 0) {
								displayEditText.append("(");
							} else if (tmpString.contains("=")
									&& !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								formatString(
										strings[1]
												+ getResources()
														.getString(R.string.mul)
												+ "(", displayEditText);
							} else if (FuntionUtils
									.leftAndRightParenEqual(tmpString)) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.mul)
												+ "(", displayEditText);
							} else if (theLastChar.equals("(")) {
								displayEditText.append(text);
							} else {
								displayEditText.append(")");
							}
						} else {
							// Digits, constants and function names after ")" are appended with the
							// whole text rebuilt, so the colours are applied again.
							if (theLastChar.equals(")")) {
								onClear();
								formatString(tmpString + text,
										displayEditText);
							} else if (tmpString.contains("=")
									&& !mIsError) {
								String[] strings = tmpString.split("=");
								onClear();
								// After a result, factorial applies to the result ("15!"), while
								// any other key starts a new expression.
								if (text.equals(getResources()
										.getString(
												R.string.factorial))) {
									formatString(strings[1] + text,
											displayEditText);
								} else {
									formatString(text, displayEditText);
								}
							} else if (theLastChar.equals(getResources()
									.getString(R.string.persentage))
									|| theLastChar
											.equals(getResources()
													.getString(
															R.string.factorial))
									|| theLastChar.equals(getResources()
											.getString(R.string.pi))
									|| theLastChar.equals(getResources()
											.getString(R.string.e))) {
								onClear();
								formatString(tmpString + text,
										displayEditText);
							} else if ((text.equals(getResources()
									.getString(R.string.pi)) || text
									.equals(getResources().getString(
											R.string.e)))
									&& tmpString.length() != 0
									&& !theLastChar.equals("(")
									&& TextUtils
											.isDigitsOnly(theLastChar)) {
								onClear();
								formatString(
										tmpString
												+ getResources()
														.getString(R.string.mul)
												+ text, displayEditText);
							} else {
								// Default case: the label is inserted at the cursor, with operator
								// characters coloured.
								insertFormatString(text, displayEditText);
							}
						}
					} else if (!(FuntionUtils.isOperator(text)
							|| text.equals(getResources().getString(
									R.string.persentage))
							|| text.equals(getResources().getString(
									R.string.x_2)) || text
								.equals(getResources().getString(
										R.string.x_y)))
							|| tmpString.length() != 0
							|| text_plusminus) {
						// Plus/minus branch. The coloured "-" is inserted, removed or moved
						// depending on what the display ends with, and record_plusminus records
						// whether the last operand now carries a sign.
						SpannableString ss = new SpannableString("-");
						ss.setSpan(
								new ForegroundColorSpan(getResources()
										.getColor(R.color.operator_color)),
								0, 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						// Empty string
						if (tmpString.length() == 0) {
							displayEditText.append(ss);
							record_plusminus = true;
						} else if (FuntionUtils.isOperator(theLastChar)) { // Last char is operator
							// A display holding only one operator character, such as a lone "-"
							// from an earlier press, is cleared, which toggles the sign off.
							if (tmpString.length() == 1) {
								onClear();
								record_plusminus = false;
							} else {
								// After an operator the sign opens a new group: "5×" becomes
								// "5×(-".
								displayEditText.append("(");
								displayEditText.append(ss);
								record_plusminus = true;
							}
						} else if (theLastChar.equals("(")) {
							displayEditText.append(ss);
							record_plusminus = true;
						} else if (theLastChar.equals(")")) {
							displayEditText.append(getResources().getString(
									R.string.mul)
									+ "(");
							displayEditText.append(ss);
							record_plusminus = true;
						} else if (tmpString.contains("=") && !mIsError) {
							String[] strings = tmpString.split("=");
							onClear();
							char c = strings[1].charAt(0);
							if (FuntionUtils.isOperator(c)) {
								displayEditText.append(strings[1].substring(1,
										strings[1].length()));
								record_plusminus = true;
							} else {
								displayEditText.append(ss);
								displayEditText.append(strings[1]);
								record_plusminus = true;
							}
						} else if (record_plusminus) {
							if (tmpString.contains("-")) {
								onClear();
								formatString(
										FuntionUtils.deletePlusminus(tmpString),
										displayEditText);
								record_plusminus = false;
							} else {
								onClear();
								displayEditText.append(ss);
								displayEditText.append(tmpString);
								record_plusminus = true;
							}
						} else {
							// With no parenthesis and no operator the whole number is negated by
							// prefixing "-": "42" becomes "-42". Otherwise addPlusminus rewrites
							// the text.
							if (!tmpString.contains("(")) {
								char[] chars = tmpString.toCharArray();
								boolean hasOperator = false;
								for (int i = 0; i < chars.length; i++) {
									if (FuntionUtils.isOperator(chars[i])) {
										hasOperator = true;
										break;
									}
								}
								if (hasOperator) {
									onClear();
									formatString(
											FuntionUtils
													.addPlusminus(tmpString),
											displayEditText);
								} else {
									onClear();
									displayEditText.append(ss);
									displayEditText.append(tmpString);
								}
							} else {
								onClear();
								formatString(
										FuntionUtils.addPlusminus(tmpString),
										displayEditText);
							}
							record_plusminus = true;
						}
						// Cleared here so the next key is handled normally; this line is reached
						// only inside this branch.
						text_plusminus = false;
					}
				}
			}
			break;
		}
	}

	/**
	 * Inserts the operator at the cursor with operator colour on its first character; onClick's
	 * 1/x branch uses it to add "÷" after "(1".
	 */
	private void formatOperator(String operator) {
		SpannableString ss = new SpannableString(operator);
		ss.setSpan(
				new ForegroundColorSpan(getResources().getColor(
						R.color.operator_color)), 0, 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int cursor = displayEditText.getSelectionStart();
		displayEditText.getText().insert(cursor, ss);
	}

	/**
	 * Check whether the string contains an operator or an equal sign
	 * 
	 * @param temp
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean numberFormatString(String temp) {
		// Scans for the first operator or '=' and stops there; an empty string returns false.
		int len = temp.length();
		char c;
		boolean needFormat = false;
		for (int i = 0; i < len; i++) {
			c = temp.charAt(i);
			if (FuntionUtils.isOperator(c) || (c == '=')) {
				needFormat = true;
				break;
			}
		}
		return needFormat;
	}

	/**
	 * Same colouring as formatString, but each character is inserted at the current selection
	 * start of displayEditText instead of appended. Operators, '-' and '%' get operator colour,
	 * and everything from '=' to the end gets result colour.
	 */
	private void insertFormatString(String temp, View displayView) {

		// Null or empty input inserts nothing.
		if (temp == null || "".equals(temp))
			return;

		int len = temp.length();
		char c;
		String eqString;
		SpannableString ss_temp;
		for (int i = 0; i < len; i++) {
			c = temp.charAt(i);
			if (FuntionUtils.isOperator(c) || (c == '-') || (c == '%')) {
				ss_temp = new SpannableString(String.valueOf(c));
				ss_temp.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.operator_color)), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int cursor = displayEditText.getSelectionStart();
				displayEditText.getText().insert(cursor, ss_temp);

			} else if (c == '=') {
				// Is default equal operation
				eqString = temp.substring(i, len);
				// The whole tail from '=' is inserted as one result-coloured span, and the loop
				// ends.
				ss_temp = new SpannableString(eqString);
				ss_temp.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.result_color)), 0, ss_temp.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				int cursor = displayEditText.getSelectionStart();
				displayEditText.getText().insert(cursor, ss_temp);
				return;
			} else {
				int cursor = displayEditText.getSelectionStart();
				displayEditText.getText().insert(cursor, String.valueOf(c));
			}
		}
	}

	/**
	 * Appends the string to the display view, colouring operators and the
	 * result part
	 */
	private void formatString(String temp, View displayView) {

		// Null or empty input leaves the display unchanged. onClick often calls onClear just
		// before this, so the display is then left empty.
		if (temp == null || "".equals(temp))
			return;

		int len = temp.length();
		char c;
		String eqString;
		SpannableString ss_temp;
		// Example: "12+3\n=15" appends "12" plain, "+" coloured, "3" and the newline plain, and
		// then "=15" as one result-coloured span.
		for (int i = 0; i < len; i++) {
			c = temp.charAt(i);
			if (FuntionUtils.isOperator(c) || (c == '-') || (c == '%')) {
				ss_temp = new SpannableString(String.valueOf(c));
				ss_temp.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.operator_color)), 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((EditText) displayView).append(ss_temp);

			} else if (c == '=') {
				// Is default equal operation
				eqString = temp.substring(i, len);
				ss_temp = new SpannableString(eqString);
				ss_temp.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.result_color)), 0, ss_temp.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((EditText) displayView).append(ss_temp);
				return;
			} else {
				((EditText) displayView).append(String.valueOf(c));
			}
		}
	}

	/**
	 * Clears only the main display; the history field and the saved file are untouched.
	 */
	private void onClear() {
		displayEditText.setText("");
	}

	private void onDelete() {
		// A display that already holds a result is cleared completely instead of losing one
		// character.
		String textString = displayEditText.getText().toString();
		if (textString == null) {
			return;
		}
		if (textString.contains("=")) {
			onClear();
		} else {
			// Sends a DEL key event so the field removes the character before the cursor, spans
			// included.
			displayEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
		}
	}

	/**
	 * Evaluates the display once: text that already contains "=" is ignored, so pressing equals
	 * again does nothing.
	 */
	void onEnter() {

		final String displayText = displayEditText.getText().toString();
		if (displayText != null && !displayText.contains("=")) {
			// FuntionUtils.addRightParen gets the text first, and what it returns is both shown
			// and evaluated.
			String textString = FuntionUtils.addRightParen(displayText);

			displayEditText.setText(textString);
			displayEditText.append("\n");
			displayEditText.append("=");

			try {
				// evaluate can give the error string (and set mIsError) for NaN or Infinity
				// without throwing; only a SyntaxException reaches the catch.
				displayEditText.append(evaluate(textString));
			} catch (SyntaxException e) {
				e.printStackTrace();
				mResult = mFormatErrorString;
				// Setting mIsError makes the next button press clear the display before acting.
				mIsError = true;
				displayEditText.append(mResult);
			}

			record_plusminus = false;
			// The finished "expression\n=result" text is read back and rebuilt through
			// formatString so the operators and the result part get their colours.
			String resultsString = displayEditText.getText().toString();
			onClear();
			formatString(resultsString, displayEditText);

			FileUtils fileUtils = new FileUtils(this);
			// Passes the formatted calculation text to FileUtils.writeFile, together with the
			// number 10.
			fileUtils.writeFile(displayEditText.getText().toString(), 10);
		}
	}

	String evaluate(String input) throws SyntaxException {
		String output;

		// Blank input gives an empty result, so the display then ends in "=".
		if (input.trim().equals("")) {
			return "";
		} else {
			int size_input = input.length();
			// Strip trailing operators from the string
			while (size_input > 0
					&& FuntionUtils.isOperator(input.charAt(size_input - 1))) {
				input = input.substring(0, size_input - 1);
				size_input = input.length();
			}

			// sf, cf and tf are defined again on every call, so the degree functions are always
			// there before eval runs.
			mSymbols.define(mSymbols.compileWithName(SF_MATH));
			mSymbols.define(mSymbols.compileWithName(CF_MATH));
			mSymbols.define(mSymbols.compileWithName(TF_MATH));

			// The text goes through FuntionUtils.getFString before arity's Symbols.eval, and the
			// double is formatted by Util.doubleToString with length 12 and ROUND_DIGITS rounding.
			String input_new = FuntionUtils.getFString(input);
			String result = Util.doubleToString(
					mSymbols.eval(input_new), 12, ROUND_DIGITS);
			// Only exact "NaN" and "Infinity" count as errors. "-Infinity" is not caught here and
			// is shown as "−∞" after the replacements below.
			if (result.equals(NAN) || result.equals(INFINITY)) {
				mIsError = true;
				output = mErrorString;
			} else {
				output = result.replace('-', MINUS).replace(INFINITY,
						INFINITY_UNICODE);
			}
		}
		return output;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items of its own; any menu comes from the superclass.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Empties the menu each time before it is shown.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsume = false;
		switch (item.getItemId()) {
		// The clear-history item wipes both text fields and the stored file; any other item goes
		// to the superclass.
		case R.id.m_menu_clear:
			/* Clear the history record */
			clearHistory();
			isConsume = true;
			break;
		default:
			isConsume = super.onOptionsItemSelected(item);
			break;
		}
		return isConsume;
	}

	public void clearHistory() {
		onClear();
		displayHistory.setText("");
		FileUtils fUtils = new FileUtils(this);
		// Clears what FileUtils has stored, the same store onEnter writes to.
		fUtils.clear();
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Each case reads grantResults by position, in the order the permissions were requested in
		// hasReadPhoneStatePermission.
		switch (requestCode) {
		// Combined request: index 0 is phone state and index 1 is external storage.
		case REQUEST_CODE_ASK_BOTH: {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED
					|| grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				// A refused phone-state permission is handled first, and the break below leaves
				// the switch, so the storage check does not run in that case.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// check should show request permission
					if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
						AlertDialog warningDialog = new AlertDialog.Builder(
								AdvancedCalulator.this)
								.setMessage(
										getResources().getString(
												R.string.access_request_phone))
								.setPositiveButton(
										getResources().getString(
												R.string.access_request_yes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Opens the system's details page for this package,
												// where the user can grant the permission by hand.
												Intent intent = new Intent();
												intent.setAction(
														android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												Uri uri = Uri.fromParts(
														"package",
														getApplication()
																.getPackageName(),
														null);
												intent.setData(uri);
												startActivity(intent);
											}

										})
								.setNegativeButton(
										getResources().getString(
												R.string.access_request_no),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}

										}).create();
						warningDialog.show();
					}
					break;
				}
				// Reached only when phone state was granted; a refused storage permission with no
				// rationale gets the same settings dialog.
				if (grantResults[1] != PackageManager.PERMISSION_GRANTED
						&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog warningDialog = new AlertDialog.Builder(
							AdvancedCalulator.this)
							.setMessage(
									getResources().getString(
											R.string.access_request_external))
							.setPositiveButton(
									getResources().getString(
											R.string.access_request_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setAction(
													android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts(
													"package",
													getApplication()
															.getPackageName(),
													null);
											intent.setData(uri);
											startActivity(intent);
										}

									})
							.setNegativeButton(
									getResources().getString(
											R.string.access_request_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}

									}).create();
					warningDialog.show();
				}
			}
		}
			break;
		// Phone-state-only request: a grant needs no action; a refusal with no rationale shows the
		// settings dialog.
		case REQUEST_CODE_ASK_READ_PHONE_STATE: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// ok
			} else {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					AlertDialog warningDialog = new AlertDialog.Builder(
							AdvancedCalulator.this)
							.setMessage(
									getResources().getString(
											R.string.access_request_phone))
							.setPositiveButton(
									getResources().getString(
											R.string.access_request_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setAction(
													android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts(
													"package",
													getApplication()
															.getPackageName(),
													null);
											intent.setData(uri);
											startActivity(intent);
										}

									})
							.setNegativeButton(
									getResources().getString(
											R.string.access_request_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}

									}).create();
					warningDialog.show();
				}
			}
		}
			break;
		// Storage-only request, handled in the same way, with the storage message.
		case REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE: {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// ok
			} else {
				if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog warningDialog = new AlertDialog.Builder(
							AdvancedCalulator.this)
							.setMessage(
									getResources().getString(
											R.string.access_request_external))
							.setPositiveButton(
									getResources().getString(
											R.string.access_request_yes),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											intent.setAction(
													android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri uri = Uri.fromParts(
													"package",
													getApplication()
															.getPackageName(),
													null);
											intent.setData(uri);
											startActivity(intent);
										}

									})
							.setNegativeButton(
									getResources().getString(
											R.string.access_request_no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}

									}).create();
					warningDialog.show();
				}
			}
		}
			break;
		default:
			// Request codes not listed above go to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	@SuppressLint("NewApi")
	private boolean hasReadPhoneStatePermission() {
		// Before Android M permissions are granted at install time, so the method returns true
		// without asking.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			int SelfRead = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			int SelfWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Builds a two-bit mask, with bit 0 set when phone state is missing and bit 1 set when
			// storage is missing. Example: phone granted and storage denied gives 0 | (1 << 1) =
			// 2, so only storage is requested. A mask of 0 asks for nothing and returns true.
			int flg = (SelfRead != PackageManager.PERMISSION_GRANTED ? 1 : 0)
					| ((SelfWrite != PackageManager.PERMISSION_GRANTED ? 1 : 0) << 1);
			switch (flg) {
			case 1:
				requestPermissions(
						new String[] { Manifest.permission.READ_PHONE_STATE },
						REQUEST_CODE_ASK_READ_PHONE_STATE);
				// Returns false whenever a request was started; the answer arrives later in
				// onRequestPermissionsResult.
				return false;
			case 2:
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE);
				return false;
			case 3:
				requestPermissions(new String[] {
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
						REQUEST_CODE_ASK_BOTH);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing the activity, so
			// the display and its state stay in memory.
			moveTaskToBack(true);
			isConsume = true;
		} else {
			isConsume = super.onKeyUp(keyCode, event);
		}
		return isConsume;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key-down goes to mChannelInfo before the default handling; mChannelInfo is set in
		// onResume.
		mChannelInfo.displaySomeInfo(keyCode, event, AdvancedCalulator.this);
		return super.onKeyDown(keyCode, event);
	}
}
