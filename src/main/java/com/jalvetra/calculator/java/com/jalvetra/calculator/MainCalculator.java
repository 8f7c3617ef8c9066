/*
 * A calculator screen: button clicks build an expression in displayEditText, '=' evaluates it with
 * arity's Symbols, and each finished line is saved through FileUtils and listed in the history
 * view when the sliding drawer closes. onClick routes every button. A pending error clears first;
 * backspace, clear and '=' return at once; operators, '.', parentheses, digits and the sign toggle
 * are appended by context rules. formatString colors operators and '-' green and the "=result"
 * tail yellow. After a result the text holds "expression\n=result", and the next input splits on
 * "=" to continue from the result. text_plusminus and record_plusminus carry sign-toggle state
 * between clicks.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator;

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

import com.jalvetra.calculator.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jalvetra.calculator.java.com.jalvetra.calculator.utils.FileUtils;
import com.jalvetra.calculator.java.com.jalvetra.calculator.utils.FuntionUtils;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class MainCalculator extends Activity implements View.OnClickListener {
    /**
     * Replaces ASCII '-' in displayed results; see evaluate.
     */
    static final char MINUS = 0x2212;        // Unicode minus sign
    private static final String NAN = "NaN";
    private static final String INFINITY = "Infinity";
    private static final String INFINITY_UNICODE = "\u221E";

    private static final int ROUND_DIGITS = 3;        // # digits after comma to round display

    private EditText displayEditText;
    private EditText displayHistory;

    private ScrollView scrollHistory, scrollDisplay;
    private Symbols mSymbols = new Symbols();
    private String mResult = "";
    private String mErrorString;
    private String mFormatErrorString;

    /**
     * Set by evaluate for NaN or Infinity and by onEnter on a syntax error. The next click only
     * clears the display and is otherwise not applied.
     */
    private boolean mIsError = false; // Error in current input .. reset by the next click.

    private SlidingDrawer mdrawer;
    private ImageButton mbutton;
    private Boolean drawerOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The on-screen buttons are the input, so the soft keyboard is kept hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Landscape uses adv_main and portrait uses main, so both layouts must contain every id
        // that findview looks up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.adv_main);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.main);
        }

        // Tints the status and navigation bars with the main_bg color.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.main_bg));

        findview();
        // Starts with the drawer open, the state whose listener shows the live display and hides
        // the history.
        mdrawer.open();

        // keep the soft keyboard hidden and the cursor at the end when the text is touched
        displayEditText.setOnTouchListener(dispalyEditTextOnTouchListener);
        displayHistory.setOnTouchListener(dispalyEditTextOnTouchListener);

        drawerlistener();

        // These messages are read by evaluate and onEnter and must be loaded before any click
        // arrives.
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
        // FLAG_ALT_FOCUSABLE_IM keeps the window from attaching to the input method, which works
        // with the hidden soft-input mode set in onCreate.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void drawerlistener() {
        mdrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                // Opening shows the live display and hides the history; the handle button is
                // hidden in both states.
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
                drawerOpen = false;
                scrollDisplay.setVisibility(View.GONE);
                mbutton.setImageResource(R.drawable.calculator_up_handle);
                mbutton.setVisibility(View.GONE);
                // History is rebuilt from the file on each close. The stored text is split on "&"
                // and each entry is colored and put on its own line. An empty file splits into one
                // empty entry, which formatString skips, so the result is a single blank line.
                displayHistory.setText("");
                FileUtils fileUtils = new FileUtils(MainCalculator.this);
                String[] strs = fileUtils.readFile().split("&");
                for (String s : strs) {
                    formatString(s, displayHistory);
                    displayHistory.append("\n");
                }
                scrollHistory.setVisibility(View.VISIBLE);
                displayHistory.setVisibility(View.VISIBLE);
            }
        });
        mdrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {

            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollEnded() {

            }
        });

    }


    private View.OnTouchListener dispalyEditTextOnTouchListener = new View.OnTouchListener() {
        // The input type is swapped to TYPE_NULL while the native handler runs so a touch cannot
        // raise the keyboard. It is then restored and the cursor is moved to the end so appends
        // and backspace act there. Returning true consumes the touch.
        public boolean onTouch(View v, MotionEvent event) {

            int inType = displayEditText.getInputType();         // backup the input type
            displayEditText.setInputType(InputType.TYPE_NULL);   // disable soft input
            displayEditText.onTouchEvent(event);                 // call native handler
            displayEditText.setInputType(inType);                // restore input type

            displayEditText.setSelection(displayEditText.getText().length());

            return true;
        }
    };

    /**
     * text_plusminus marks a ± press for this click and is cleared once handled. record_plusminus
     * records that the current number carries a toggled minus, so the next ± removes it.
     */
    private boolean text_plusminus = false;
    private boolean record_plusminus = false;

    public void onClick(View view) {
        if (mIsError) {
            onClear();
            mIsError = false;
        } else {
            switch (view.getId()) {
                case R.id.bt_backspace:
                    onDelete();
                    return;
                case R.id.bt_clear:
                    onClear();
                    return;
                case R.id.bt_equal:
                    onEnter();     // handle '=' like if it was 'Enter'
                    return;
                // No return here, so the ± press falls through to the Button handling below.
                case R.id.bt_plusminus:
                    text_plusminus = true;
            }

            if (view instanceof Button) {
                //get the digit Character
                String text = ((Button) view).getText().toString();

                //get displayEditText value
                String tmpString = displayEditText.getText().toString();

                //get the last character of displayEditText
                String theLastChar = "";
                // theLastChar stays "" when the display is empty.
                if ((tmpString != null) && (!"".equals(tmpString))) {
                    theLastChar = tmpString.substring(tmpString.length() - 1, tmpString.length());
                }

                // The outer test catches an operator on an empty display or a ± press. The inner
                // test is true only for ±, so an operator on an empty display, such as "+" on "",
                // is ignored.
                if ((FuntionUtils.isOperator(text) && (tmpString.length() == 0)) || (text_plusminus)) {
                    if (!(FuntionUtils.isOperator(text) && (tmpString.length() == 0)) || (text_plusminus)) {
                        //toggle the minus sign
                        SpannableString ss = new SpannableString("-");
                        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // ± on an empty display starts the number with a green "-".
                        if (tmpString.length() == 0) {
                            displayEditText.append(ss);
                            record_plusminus = true;
                        } else if (FuntionUtils.isOperator(theLastChar)) {

                            // A lone operator, such as the "-" from a previous ±, is cleared by a
                            // second ±. Otherwise the sign opens a group, so "5+" becomes "5+(-".
                            if (tmpString.length() == 1) {
                                onClear();
                                record_plusminus = false;
                            } else {

                                displayEditText.append("(");
                                displayEditText.append(ss);
                                record_plusminus = true;
                            }
                        } else if (theLastChar.equals("(")) {
                            displayEditText.append(ss);
                            record_plusminus = true;
                        } else if (theLastChar.equals(")")) {
                            //and mul (
                            displayEditText.append(getResources().getString(R.string.mul) + "(");
                            displayEditText.append(ss);
                            record_plusminus = true;
                        } else {
                            // After a result, the text after "=" is reused: "2+3\n=5" becomes "5",
                            // the mul string, then "(-".
                            if (tmpString.contains("=") && (!mIsError)) {
                                String[] strings = tmpString.split("=");
                                onClear();
                                formatString(strings[1] + getResources().getString(R.string.mul) + "(-", displayEditText);
                                record_plusminus = true;
                            } else {
                                // The display ends in a number here. It is cleared and re-rendered
                                // with the sign removed if one was toggled on. Otherwise the sign
                                // is added through addPlusminus when a "(" exists, or a "-" is
                                // prefixed to the whole text, so "12" becomes "-12".
                                onClear();
                                if (record_plusminus) {
                                    formatString(FuntionUtils.deletePlusminus(tmpString), displayEditText);
                                    record_plusminus = false;
                                } else {
                                    if (tmpString.contains("(")) {
                                        formatString(FuntionUtils.addPlusminus(tmpString), displayEditText);
                                    } else {
                                        displayEditText.append(ss);
                                        displayEditText.append(tmpString);
                                    }
                                    record_plusminus = true;
                                }
                            }

                        }
                        text_plusminus = false;
                    }
                } else if (FuntionUtils.isOperator(text)) {
                    // Two operators in a row: the last character is replaced by the new one rather
                    // than appended.
                    if (FuntionUtils.isOperator(theLastChar)) {
                        //if last char is operator replace it with the new one
                        SpannableString ss = new SpannableString(text);
                        ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        displayEditText.getText().replace(tmpString.length() - 1, tmpString.length(), ss);

                    } else {

                        // An operator after a result continues from it: "2+3\n=5" with "+" becomes
                        // "5+".
                        if (tmpString.contains("=") && (!mIsError)) {
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(strings[1] + text, displayEditText);
                        } else {
                            SpannableString ss = new SpannableString(text);
                            ss.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            displayEditText.append(ss);
                        }
                    }
                    // Any operator starts a new number, so no toggled sign is carried over.
                    record_plusminus = false;
                } else if (text.equals(".")) {
                    // A dot at the start, after an operator or after "(" gets a leading zero: "5+"
                    // becomes "5+0.". After ")" a multiply is inserted first.
                    if (((tmpString.length() == 0) || (FuntionUtils.isOperator(theLastChar)) || (theLastChar.equals("(")))) {
                        displayEditText.append("0.");
                    } else if (theLastChar.equals(")")) {
                        displayEditText.append(getResources().getString(R.string.mul) + "0.");
                    } else {
                        if (tmpString.contains("=") && (!mIsError)) {
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(strings[1] + text, displayEditText);
                        } else {
                            // A dot right after a dot is ignored; otherwise
                            // FuntionUtils.isAddDotOrNot decides.
                            if (!theLastChar.equals(".")) {
                                if (FuntionUtils.isAddDotOrNot(tmpString)) {
                                    displayEditText.append(".");
                                }
                            }
                        }
                    }
                } else if ((text.equals("(")) && (!FuntionUtils.isOperator(theLastChar))) {
                    if (tmpString.length() == 0) {
                        displayEditText.append("(");
                    } else if (FuntionUtils.leftAndRightParenEqual(tmpString) && !tmpString.contains("=")) {
                        displayEditText.append(getResources().getString(R.string.mul) + "(");
                    } else {
                        if (tmpString.contains("=") && (!mIsError)) {
                            String[] strings = tmpString.split("=");
                            onClear();
                            formatString(strings[1] + getResources().getString(R.string.mul) + "(", displayEditText);
                        } else {
                            displayEditText.append(")");
                        }
                    }
                } else if (theLastChar.equals(")")) {
                    displayEditText.append(getResources().getString(R.string.mul));
                    displayEditText.append(text);
                } else {
                    // A digit after a result starts a new expression: "2+3\n=5" with "7" becomes
                    // "7".
                    if (tmpString.contains("=") && (!mIsError)) {
                        onClear();
                        formatString(text, displayEditText);
                    } else {
                        displayEditText.append(text);
                    }
                }
            }
        }
    }

    /**
     * Appends temp one character at a time to displayView, which must be an EditText. At the first
     * '=' the whole remainder, result included, is appended in yellow and the loop stops. A null
     * or empty temp appends nothing.
     */
    private void formatString(String temp, View displayView) {
        if ((temp != null) && (!"".equals(temp))) {
            int len = temp.length();
            for (int i = 0; i < len; i++) {
                char c = temp.charAt(i);
                if (FuntionUtils.isOperator(c) || (c == '-')) {
                    SpannableString ss_temp = new SpannableString(String.valueOf(c));
                    ss_temp.setSpan(new ForegroundColorSpan(Color.GREEN), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((EditText) displayView).append(ss_temp);
                } else if (c == '=') {
                    String eqString = temp.substring(i, len);
                    SpannableString ss_temp = new SpannableString(eqString);
                    ss_temp.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ss_temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((EditText) displayView).append(ss_temp);
                    break;
                } else {
                    ((EditText) displayView).append(String.valueOf(c));
                }
            }
        }
    }

    /**
     * Clear all
     */
    private void onClear() {
        displayEditText.setText("");
    }

    /**
     * Del
     */
    private void onDelete() {
        String textString = displayEditText.getText().toString();
        if (textString != null) {
            // A synthetic DEL key-down lets the EditText delete at the cursor, which the touch
            // listener keeps at the end.
            displayEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    /**
     * Enter.
     */
    void onEnter() {
        String displayText = displayEditText.getText().toString();
        // Text already holding "=" is a finished result, so a repeated '=' does nothing.
        if ((displayText != null) && !displayText.contains("=")) {
            //close the open parentheses
            String textString = FuntionUtils.addRightParen(displayText);
            // The rewritten text replaces the display and is what gets evaluated; the layout
            // becomes "expression\n=result".
            displayEditText.setText(textString);
            displayEditText.append("\n");
            displayEditText.append("=");
            try {
                displayEditText.append(evaluate(textString));
            } catch (SyntaxException e) {
                e.printStackTrace();
                // On a syntax error the format-error message takes the place of the result, and
                // mIsError makes the next click clear the display.
                mResult = mFormatErrorString;
                mIsError = true;
                displayEditText.append(mResult);
            }

            record_plusminus = false;
            // The plain text is read back, cleared and re-rendered through formatString so the
            // whole line gets its colors before it is saved.
            String resultsString = displayEditText.getText().toString();
            onClear();
            formatString(resultsString, displayEditText);
            FileUtils fileUtils = new FileUtils(this);
            fileUtils.writeFile(displayEditText.getText().toString(), 10);
        }
    }

    /**
     * evaluate formula
     */
    String evaluate(String input) throws SyntaxException {
        // Blank input yields "". Every trailing character that FuntionUtils.isOperator accepts is
        // removed in turn, so several operators in a row all go.
        if (input.trim().equals("")) return ("");

        // Chomp trailing operator to improve chances of parsing partial expressions.
        int size = input.length();
        while ((size > 0) && (FuntionUtils.isOperator(input.charAt(size - 1)))) {
            input = input.substring(0, size - 1);
            size--;
        }
        double d = mSymbols.eval(input);
        String result = Util.doubleToString(d, ROUND_DIGITS);

        // Only exact "NaN" and "Infinity" become errors. "-Infinity" takes the else branch: '-'
        // becomes U+2212 and "Infinity" becomes U+221E, giving "−∞".
        if (result.equals(NAN) || result.equals(INFINITY)) {
            mIsError = true;   // restricted to current result
            result = mErrorString;
        } else {
            result = result.replace('-', MINUS);
            result = result.replace(INFINITY, INFINITY_UNICODE);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown, clearing first so items are not inflated
        // twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.cal_menu, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Clearing history empties both the view and the stored file.
            case R.id.m_menu_clear:
                clearHistory();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * clear all history
     */
    public void clearHistory() {

        displayHistory.setText("");
        FileUtils fUtils = new FileUtils(this);
        fUtils.clear();
    }
}
