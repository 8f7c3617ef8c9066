/*
 * A calculator activity builds an expression in displayEditText from button presses, evaluates it
 * with the arity Symbols engine when "=" is pressed, and stores each finished line as history
 * through FileUtils. Operators are shown in green and results in yellow. onClick routes each key.
 * Clear, equals and backspace go to their own methods. The sign key sets text_plusminus and falls
 * into a shared branch. Any other Button label is appended according to the last character and to
 * whether the display already holds a result, marked by "=". Across key presses the class keeps
 * two flags: mIsError, which makes the next press only clear, and record_plusminus, which records
 * whether the current entry carries a sign added by the toggle. The sliding drawer switches
 * between the live display and the history view, and closing it reloads the history from the file.
 */
package com.jalvetra.calculator;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jalvetra.calculator.utils.FileUtils;
import com.jalvetra.calculator.utils.FuntionUtils;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class MainCalculator extends Activity implements View.OnClickListener {

    /**
     * Passed as the rounding argument to Util.doubleToString in evaluate.
     */
    private static final int ROUND_DIGITS = 3;
    /**
     * evaluate compares against this text and against NAN to flag a result as an error.
     */
    private static final String INFINITY = "Infinity";
    private static final String NAN = "NaN";
    private static final String INFINITY_UNICODE = "\u221E";
    /**
     * Results show this Unicode minus sign in place of ASCII '-'.
     */
    static final char MINUS = '\u2212';
    private ScrollView scrollHistory;
    private ScrollView scrollDisplay;

    private EditText displayHistory;
    private EditText displayEditText;

    /**
     * Loaded in onCreate: this text is shown for NaN or Infinity results, and mFormatErrorString
     * is shown when parsing throws SyntaxException.
     */
    private String mErrorString;
    private String mFormatErrorString;
    private Symbols mSymbols = new Symbols();

    private String mResult = "";
    /**
     * Set when a result is an error; the next onClick then only clears the display and resets this
     * flag.
     */
    private boolean mIsError = false;
    /**
     * Boxed, so it stays null until the open or close listener first runs.
     */
    private Boolean drawerOpen;

    private SlidingDrawer mdrawer;
    private ImageButton mbutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Input comes only from the on-screen keys, so the soft keyboard is kept hidden.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout is chosen once, at creation: landscape uses adv_main and portrait uses main.
        // Any other orientation value sets no layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.adv_main);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.main);
        }

        //沉浸式状态栏
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // Tints both the status bar and the navigation bar with the main_bg color.
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.main_bg));

        // The views must be looked up before the drawer and the touch listeners below use them.
        findview();

        // Starts on the keypad view rather than on the history.
        mdrawer.open();

        //make the displays read-only while still handling touches
        displayEditText.setOnTouchListener(dispalyEditTextOnTouchListener);
        displayHistory.setOnTouchListener(dispalyEditTextOnTouchListener);
        drawerlistener();

        mErrorString = getResources().getString(R.string.error);
        mFormatErrorString = getResources().getString(R.string.mformaterror);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void findview() {

        displayEditText = (EditText) findViewById(R.id.displayEditText);
        displayHistory = (EditText) findViewById(R.id.displayHistory);

        scrollHistory = (ScrollView) findViewById(R.id.scrollHistory);
        scrollDisplay = (ScrollView) findViewById(R.id.scrollDisplay);
        mdrawer = (SlidingDrawer) findViewById(R.id.mdrawer);
        mbutton = (ImageButton) findViewById(R.id.mbutton);

    }

    @Override
    public void onAttachedToWindow() {
        //keep the input method from popping up when the text of the EditText changes
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    /**
     * Briefly sets the input type to TYPE_NULL so that forwarding the touch moves focus and the
     * cursor without opening a keyboard, then restores the type. Returning true consumes the
     * event.
     */
    private View.OnTouchListener dispalyEditTextOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int inType = displayEditText.getInputType();
            displayEditText.setInputType(InputType.TYPE_NULL);
            displayEditText.onTouchEvent(event);
            displayEditText.setInputType(inType);
            // The cursor is kept at the end so that appends and the DEL key event act on the tail
            // of the text.
            displayEditText.setSelection(displayEditText.getText().length());
            return true;
        }
    };

    private void drawerlistener() {

        mdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                // The open drawer means keypad mode: the history is hidden and the current
                // expression is shown.
                drawerOpen = true;
                scrollHistory.setVisibility(View.GONE);
                mbutton.setImageResource(R.drawable.calculator_down_handle);
                mbutton.setVisibility(View.GONE);
                scrollDisplay.setVisibility(View.VISIBLE);
            }
        });

        mdrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                // The closed drawer means history mode: the history text is rebuilt from the
                // stored records, which are separated by '&', and each record is recolored by
                // formatString and put on its own line.
                drawerOpen = false;
                scrollDisplay.setVisibility(View.GONE);
                mbutton.setImageResource(R.drawable.calculator_up_handle);
                mbutton.setVisibility(View.GONE);
                displayHistory.setText("");
                FileUtils fileUtils = new FileUtils(MainCalculator.this);
                String[] s = fileUtils.readFile().split("&");
                int len = s.length;

                for (int i = 0; i < len; i++) {
                    formatString(s[i], displayHistory);
                    displayHistory.append("\n");
                }
                scrollHistory.setVisibility(View.VISIBLE);
                displayHistory.setVisibility(View.VISIBLE);
            }
        });

        mdrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

            @Override
            public void onScrollEnded() {
            }

            @Override
            public void onScrollStarted() {
            }
        });

    }

    @Override
    public void onClick(View view) {

        // After an error the key pressed is discarded, and the press only clears the display.
        if (mIsError) {
            onClear();
            mIsError = false;
        } else {

            final int id = view.getId();
            switch (id) {
                case R.id.bt_clear:
                    onClear();
                    return;
                case R.id.bt_equal:
                    onEnter();
                    return;
                case R.id.bt_backspace:
                    onDelete();
                    return;
                case R.id.bt_plusminus:
                    // There is no return here, so the sign key continues into the Button handling
                    // below, where this flag forces the sign branch.
                    text_plusminus = true;
            }

            // Only Button views carry a label to insert. An ImageButton is not a Button, so it
            // adds no text here.
            if (view instanceof Button) {
                String text = ((Button) view).getText().toString();
                String tmpString = displayEditText.getText().toString();
                String theLastChar = "";

                // theLastChar stays "" when the display is empty.
                if (tmpString != null && !"".equals(tmpString)) {
                    theLastChar = tmpString.substring(
                            tmpString.length() - 1, tmpString.length());
                }

                // && binds tighter than ||, so this branch is entered for an operator on an empty
                // display or for the sign toggle.
                if (FuntionUtils.isOperator(text) && (tmpString.length() == 0) || text_plusminus) {
                    // an operator on an empty display is ignored unless it is the sign toggle
                    if (!FuntionUtils.isOperator(text) || (tmpString.length() != 0) || text_plusminus) {

                        // The sign is inserted as a green "-", the same as the other operators.
                        SpannableString ss = new SpannableString("-");
                        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色

                        if (tmpString.length() == 0) {
                            displayEditText.append(ss);
                            record_plusminus = true;
                        } else if (FuntionUtils.isOperator(theLastChar)) {
                            // A display holding only one operator, such as a lone "-", is cleared
                            // by the toggle, so "-" becomes empty.
                            if (tmpString.length() == 1) {
                                onClear();
                                record_plusminus = false;
                            } else {
                                // After an operator the sign opens a group, so "5×" becomes
                                // "5×(-". onEnter closes the group later through addRightParen.
                                displayEditText.append("(");
                                displayEditText.append(ss);
                                record_plusminus = true;
                            }

                        } else if (theLastChar.equals("(")) {
                            displayEditText.append(ss);
                            record_plusminus = true;

                        } else if (theLastChar.equals(")")) {

                            // After ")" the code adds an implied multiplication, so "(2)" becomes
                            // "(2)×(-".
                            displayEditText.append(getResources().getString(
                                    R.string.mul)
                                    + "(");
                            displayEditText.append(ss);
                            record_plusminus = true;
                        } else if (tmpString.contains("=") && !mIsError) {

                            // The display holds a finished result: "1+2\n=3" splits to "3", and
                            // the new expression starts as "3×(-".
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(strings[1]
                                            + getResources().getString(R.string.mul)
                                            + "(-",
                                    displayEditText);
                            record_plusminus = true;
                        } else {

                            // The last character is part of a number, so the sign of the whole
                            // entry is toggled. It is removed when record_plusminus says the
                            // toggle added it, and added otherwise.
                            onClear();
                            if (record_plusminus) {
                                formatString(
                                        FuntionUtils.deletePlusminus(tmpString),
                                        displayEditText);
                                record_plusminus = false;
                            } else {

                                if (tmpString.contains("(")) {
                                    formatString(
                                            FuntionUtils
                                                    .addPlusminus(tmpString),
                                            displayEditText);
                                } else {
                                    // Without parentheses the sign goes in front of the whole
                                    // text, so "12" becomes "-12".
                                    displayEditText.append(ss);
                                    displayEditText.append(tmpString);
                                }
                                record_plusminus = true;
                            }

                        }
                        // Reset here so that the next key is handled normally.
                        text_plusminus = false;
                    }

                } else if (FuntionUtils.isOperator(text)) {

                    // A new operator replaces a trailing one, so "5+" followed by "×" gives "5×".
                    if (FuntionUtils.isOperator(theLastChar)) {
                        SpannableString ss = new SpannableString(text);
                        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色

                        displayEditText.getText().replace(tmpString.length() - 1, tmpString.length(), ss);

                    } else if (tmpString.contains("=") && !mIsError) {

                        String[] strings = tmpString.split("=");
                        onClear();
                        // The expression goes on from the result, so "…=3" followed by "+" gives
                        // "3+".
                        formatString(strings[1] + text, displayEditText);
                    } else {

                        SpannableString ss = new SpannableString(text);
                        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
                        displayEditText.append(ss);
                    }

                    // An operator ends the signed entry, so the next toggle adds a sign instead of
                    // removing one.
                    record_plusminus = false;

                } else if (text.equals(".")) {

                    // A decimal point with no number to attach to starts as "0.".
                    if ((tmpString.length() == 0)
                            || FuntionUtils.isOperator(theLastChar)
                            || theLastChar.equals("(")) {
                        displayEditText.append("0.");
                    } else {

                        if (theLastChar.equals(")")) {
                            // After ")" the point begins a new multiplied number, as in "(2)×0.".
                            displayEditText.append(getResources().getString(
                                    R.string.mul)
                                    + "0.");
                        } else if (tmpString.contains("=") && !mIsError) {
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(strings[1] + text, displayEditText);

                        } else {
                            // The dot is added only when the last character is not already "." and
                            // FuntionUtils.isAddDotOrNot accepts the current text.
                            if (!theLastChar.equals(".") && FuntionUtils.isAddDotOrNot(tmpString)) {
                                displayEditText.append(".");
                            }

                        }

                    }

                } else if (text.equals("(") && !FuntionUtils.isOperator(theLastChar)) {
                    // With balanced parentheses, "(" after existing text implies multiplication; after
                    // a result it goes on from the result. Otherwise the key closes the open group.
                    if (tmpString.length() == 0) {
                        displayEditText.append("(");
                    } else if (FuntionUtils.leftAndRightParenEqual(tmpString) && !tmpString.contains("=")) {
                        displayEditText.append(getResources().getString(
                                R.string.mul)
                                + "(");
                    } else {

                        if (tmpString.contains("=") && !mIsError) {
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(
                                    strings[1]
                                            + getResources().getString(
                                            R.string.mul) + "(",
                                    displayEditText);

                        } else {
                            // Here the "(" key closes the open group, so "(2+3" becomes "(2+3)".
                            displayEditText.append(")");
                        }

                    }

                } else {

                    // Digits end up here, and so does "(" pressed right after an operator. After
                    // ")" they get an implied "×", so "(2)" followed by "5" gives "(2)×5".
                    if (theLastChar.equals(")")) {
                        displayEditText.append(getResources().getString(
                                R.string.mul));
                        displayEditText.append(text);
                    } else {

                        // Typing after a result starts a new expression, so "…=3" followed by "7"
                        // gives "7".
                        if (tmpString.contains("=") && !mIsError) {

                            onClear();
                            formatString(text, displayEditText);

                        } else {
                            displayEditText.append(text);
                        }

                    }

                }

            }

        }

    }

    private boolean text_plusminus = false;
    private boolean record_plusminus = false;

    /**
     * Appends temp one character at a time to the given view, which must be an EditText. Operators
     * and '-' are colored green. A null or empty temp appends nothing, and callers clear the view
     * first when they need a fresh line.
     */
    private void formatString(String temp, View displayEdittext) {

        if (temp != null && !("".equals(temp))) {

            char c = 0;
            int len = temp.length();
            for (int i = 0; i < len; i++) {
                c = temp.charAt(i);
                if (FuntionUtils.isOperator(c) || c == '-') {
                    SpannableString ss_temp = new SpannableString(
                            String.valueOf(c));
                    ss_temp.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((EditText) displayEdittext).append(ss_temp);
                } else if (c == '=') {
                    // Everything from the first "=" to the end goes in as one yellow span, such as
                    // "=3", and the loop stops there.
                    String eqString = temp.substring(i, len);

                    SpannableString ss_temp = new SpannableString(eqString);
                    ss_temp.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
                            ss_temp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((EditText) displayEdittext).append(ss_temp);
                    break;

                } else {
                    ((EditText) displayEdittext).append(String.valueOf(c));
                }

            }
        }
    }

    private void onClear() {
        displayEditText.setText("");
    }

    /**
     * Sends a DEL key press to the EditText, so deletion happens at the cursor, which the touch
     * listener keeps at the end.
     */
    private void onDelete() {

        String textString = displayEditText.getText().toString();
        if (textString != null) {
            displayEditText
                    .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL));
        }

    }

    void onEnter() {
        String displayText = displayEditText.getText().toString();
        // A display that already holds "=" is not evaluated again.
        if (displayText != null && !displayText.contains("=")) {

            // Open groups are closed before evaluation and display, so "(2+3" becomes "(2+3)" if
            // addRightParen balances it.
            String textString = FuntionUtils.addRightParen(displayText);
            displayEditText.setText(textString);
            displayEditText.append("\n");
            displayEditText.append("=");
            try {
                displayEditText
                        .append(evaluate(textString));
            } catch (SyntaxException e) {
                e.printStackTrace();
                mResult = mFormatErrorString;
                mIsError = true;
                displayEditText.append(mResult);
            }

            // Once there is a result, the entry no longer carries a toggled sign.
            record_plusminus = false;
            // The plain text is read back, cleared and rebuilt through formatString, which colors
            // the operators and the result.
            String resultsString = displayEditText.getText().toString();
            onClear();
            formatString(resultsString, displayEditText);

            // The colored display text and 10 are passed to writeFile.
            FileUtils fileUtils = new FileUtils(this);
            fileUtils.writeFile(displayEditText.getText().toString(),
                    10);

        }
    }

    /**
     * Blank input gives "". A SyntaxException from mSymbols.eval propagates to onEnter.
     */
    String evaluate(String input) throws SyntaxException {
        String result;

        if (input.trim().equals("")) {
            result = "";
        } else {

            // Drops each trailing operator before parsing, so "5+×" becomes "5".
            for (int size = input.length(); size > 0
                    && FuntionUtils.isOperator(input.charAt(size - 1)); --size) {
                input = input.substring(0, size - 1);
            }

            double x = mSymbols.eval(input);
            result = Util.doubleToString(x, ROUND_DIGITS);

            // Only an exact "NaN" or "Infinity" becomes an error. For "-Infinity", the minus
            // becomes MINUS and then "Infinity" becomes "∞", which gives "−∞".
            if ((result.equals(NAN)) || (result.equals(INFINITY))) {
                result = mErrorString;
                mIsError = true;
            } else {
                result = result.replace('-', MINUS).replace(INFINITY,
                        INFINITY_UNICODE);
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown, and clearing it first avoids duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.cal_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean toret = false;
        switch (item.getItemId()) {
            case R.id.m_menu_clear:
                clearHistory();
                toret = true;
                break;
            default:
                toret = super.onOptionsItemSelected(item);
                break;
        }
        return toret;
    }

    /**
     * Empties both the history view and the stored history file.
     */
    public void clearHistory() {

        displayHistory.setText("");
        FileUtils fUtils = new FileUtils(this);
        fUtils.clear();
    }

}
