/*
 * Drives a calculator screen: keys build an expression in displayEditText, and the equals key
 * evaluates it with the arity Symbols engine, then appends a newline, "=" and the result. onClick
 * reads the current text and its last character, then appends, replaces, inserts at the caret, or
 * clears and rebuilds the text through formatString, which colors operators and everything from
 * "=" onward. A "=" in the display marks a finished calculation. mIsError and record_plusminus
 * carry state between presses, and record_plusminus is saved in onDestroy and read back in
 * onCreate.
 */
package com.jalvetra.calculator;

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
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdSize;
import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.AdViewListener;
import com.ixvirex.sdk.selfupdate.DroiUpdate;
import com.jalvetra.calculator.channelinfo.ChannelInfo;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jalvetra.calculator.utils.FileUtils;
import com.jalvetra.calculator.utils.FuntionUtils;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

/**
 * Acts as an OnClickListener, so every key press that reaches it goes through onClick and is
 * dispatched by view id; it also sets up a banner view and requests phone-state and storage
 * permissions.
 */
public class AdvancedCalulator extends Activity implements OnClickListener {

     /**
      * Arity symbol table; evaluate defines sf, cf and tf in it before each evaluation, and they
      * stay defined for the life of this activity.
      */
     private Symbols mSymbols = new Symbols();
     /**
      * evaluate compares the formatted result against INFINITY, so only positive infinity becomes
      * an error; "-Infinity" is shown with MINUS and this sign instead.
      */
     private static final String INFINITY_UNICODE = "\u221e";
     private static final String INFINITY = "Infinity";
     /**
      * Put in place of the ASCII '-' that doubleToString produces, e.g. -2.5 is shown as −2.5.
      */
     static final char MINUS = 0x2212; // Unicode minus sign
     private static final String NAN = "NaN";
     /**
      * Passed as the rounding argument of Util.doubleToString, together with a maximum length of
      * 12.
      */
     private static final int ROUND_DIGITS = 3;
     /**
      * Key under which onDestroy stores record_plusminus and onCreate reads it back, defaulting to
      * false.
      */
     private static final String PLUS_MINUS_STATE = "plusminusstate";

     /**
      * Written only on a SyntaxException in onEnter, where it holds the format error text that is
      * appended after "=".
      */
     private String mResult = "";
     /**
      * Set when evaluation throws or yields NaN or Infinity. The next onClick clears the display
      * and resets it before handling the key, and the branches that continue from a result check
      * that it is false.
      */
     private boolean mIsError = false;

     private EditText displayEditText;
     /**
      * Cleared by clearHistory and given the same touch listener as displayEditText.
      */
     private EditText displayHistory;
     /**
      * Loaded in onCreate: mErrorString is shown for NaN or infinite results, mFormatErrorString
      * for a SyntaxException.
      */
     private String mErrorString;
     private String mFormatErrorString;
     private SharedPreferences mPre;
     /**
      * Filled with the default display's metrics in findview.
      */
     private DisplayMetrics dm;
     /**
      * Replaced with a new instance on every onResume and used by onKeyDown.
      */
     private ChannelInfo mChannelInfo;
     

         @Override
         protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the soft keyboard hidden; input comes only from the on-screen keys.
            getWindow().setSoftInputMode(   WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN  );
            DroiUpdate.update(this);
            // Must be opened before record_plusminus is read, and onDestroy writes through this
            // same instance.
            mPre = getSharedPreferences("mluspulshare", Activity.MODE_PRIVATE);
            record_plusminus =  mPre.getBoolean(PLUS_MINUS_STATE, false);
            
            // Landscape gets adv_main and portrait gets main; the ids looked up below must exist
            // in whichever layout is set.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
               setContentView(R.layout.adv_main);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
               setContentView(R.layout.main);
            }
            // Tints the status bar and the navigation bar with the main background color.
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setTintColor(getResources().getColor(R.color.main_bg));
            // Must run before the touch listeners are attached, because it assigns both EditTexts.
            findview();
            // The return value is not used; any answer arrives later in
            // onRequestPermissionsResult.
            hasReadPhoneStatePermission();
            // Both views use a listener that lets a touch move the caret without opening a
            // keyboard.
            displayEditText.setOnTouchListener(dispalyEditTextOnTouchListener);
            displayHistory.setOnTouchListener(dispalyEditTextOnTouchListener);
            mErrorString = getResources().getString(R.string.error);
            mFormatErrorString = getResources().getString(R.string.mformaterror);
            
            // The banner is built with the banner size and a slot id string. Its listener only
            // logs each callback under the tag AdBanner, and the view is added to
            // banner_container; onDestroy releases it.
            AdView.preLoad(this);
            bannerContainer = (RelativeLayout)this.findViewById(R.id.banner_container);
            //创建一个bannerAd实例

            bannerAd = new AdView(this, AdSize.Banner,"YOUR_AD_SLOT_ID");

            bannerAd.setListener(new AdViewListener() {

            // 返回banner条对象
                @Override
                public void onAdReady() {
                    Log.d("AdBanner", "banner onAdReady()");
                }

            // 用户点击banner后触发
                @Override
                public void onAdClick() {
                    Log.d("AdBanner", "banner onAdClick()");
                }

            // banner条展示后触发
                @Override
                public void onAdShow() {
                    Log.d("AdBanner", "banner onAdShow()");
                }

            // 当banner条被关闭后触发
                @Override
                public void onAdDismissed() {
                    Log.d("AdBanner", "banner onAdDismissed()");
                }

            // 当banner条出现错误时触发
                @Override
                public void onAdFailed(String reason) {
                    Log.d("AdBanner", "banner onAdFailed()"+reason);
                }

                @Override
                public void onAdSwitch() {
                    Log.d("AdBanner", "banner onAdSwitch()");
                }

            });

            //把bannerAd添加到要展示的容器中

            bannerContainer.addView(bannerAd);
            
            
        } 

         @Override
         protected void onResume() {
             // A fresh ChannelInfo is made each time the activity resumes; onKeyDown calls it, so
             // key handling relies on onResume having run.
             mChannelInfo = new ChannelInfo();
             super.onResume();
         }

         /**
          * Created in onCreate and released through onDesroyAd in onDestroy.
          */
         private AdView bannerAd;
         RelativeLayout bannerContainer;
         
         @Override
      protected void onDestroy() {
         super.onDestroy();
         // Persists the sign-toggle state for the next launch; commit writes it synchronously
         // before the banner is released.
         Editor mEditor = mPre.edit();
         mEditor.putBoolean(PLUS_MINUS_STATE, record_plusminus);
         mEditor.commit();
         // 通知退出banner条，释放资源
      bannerAd.onDesroyAd();
      }

          @Override
          public void onAttachedToWindow() {
              // Marks the window as one that does not interact with an input method. Together with
              // the hidden soft-input mode, this keeps a keyboard from appearing when a display
              // gains focus.
              getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
          }


         private void findview(){
        
            // Both displays are looked up in whichever layout onCreate set.
            displayEditText = (EditText) findViewById(R.id.displayEditText);
            displayHistory = (EditText) findViewById(R.id.displayHistory);
            dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            
         }
         
         /*
          * (non-Javadoc)
          * 
          * @see android.view.View.OnClickListener#onClick(android.view.View)
          */
         @Override
         public void onClick(View view) {
            // After an error result, any key first wipes the display, so the key starts a fresh
            // expression.
            if (mIsError) {
               onClear();
               mIsError = false;
            }

            final int id = view.getId();
            // Backspace, clear and equals have their own handlers; every other key, including
            // plus-minus, is handled in the default branch.
            switch (id) {
                  case R.id.bt_backspace:
                     onDelete();
                     break;
                  case R.id.bt_clear:
                     onClear();
                     break;
                  case R.id.bt_equal:
                     onEnter();
                     break;
                  case R.id.bt_plusminus:
                     // Sets the flag and falls into the default branch, where it sends this press
                     // to the sign-toggle code near the end instead of the main branch.
                     text_plusminus = true;
                     // falls through
                  default:
                     // Only Button views are handled. tmpString is the current text and
                     // theLastChar its final character, or the empty string for an empty display.
                     if (view instanceof Button) {
                        String tmpString = displayEditText.getText().toString();
                        String theLastChar = "";
                        if (tmpString != null && !"".equals(tmpString) && !tmpString.equals("\n")) {
                           // A text with a newline but no "=" is redrawn without newlines and with
                           // colors, and tmpString keeps that flattened value for every check
                           // below.
                           if (tmpString.contains("\n") && !tmpString.contains("=")) {
                             tmpString =  tmpString.replace("\n", "");
                              onClear();
                              formatString(tmpString, displayEditText);
                           }
                           theLastChar = tmpString.substring(tmpString.length() - 1, tmpString.length());
                        }
                        // A display ending in "=" is an evaluation that produced no value;
                        // pressing equals on an empty display, for example, leaves "\n=". The next
                        // key only clears it and is otherwise dropped.
                        if (theLastChar != null && theLastChar.equals("=")) {
                           onClear();
                        }else {
                           // The button label is the text that gets inserted, possibly adjusted
                           // below.
                           String text = ((Button) view).getText().toString();
                           
                           // Labels of two or more characters, and the sqrt key, are treated as
                           // functions and get an opening parenthesis, e.g. a label abc becomes
                           // abc(. The divx, e_x, x_2 and x_y keys are excluded because they build
                           // their own text below.
                           if ((text.length() >= 2 && !text.equals(getResources().getString(R.string.sqrt) )) || text.equals(getResources().getString(R.string.sqrt))) {
                              if (text.equals(getResources().getString(R.string.divx)) || text.equals(getResources().getString(R.string.e_x))  || text.equals(getResources().getString(R.string.x_2))  || text.equals(getResources().getString(R.string.x_y))) {
                              }else if(theLastChar != null && !"".equals(theLastChar) && !FuntionUtils.isOperator(theLastChar) && !tmpString.contains("=") ){
                                 text = text + '(';
                              }else {
                                 text = text + '(';
                              }
                           }
                           // The main branch runs unless this is a sign toggle. An operator,
                           // persentage, x_2 or x_y key pressed on an empty display skips both
                           // branches and is ignored.
                           if ((!(FuntionUtils.isOperator(text) || text.equals(getResources().getString(R.string.persentage)) || text.equals(getResources().getString(R.string.x_2)) || text.equals(getResources().getString(R.string.x_y))) || tmpString.length() != 0) && text_plusminus == false) {
                                 if (FuntionUtils.isOperator(text)) {
                                    /* here, cond:
                                     * case1: if the last char is an operator, replace it with the new operator.
                                     * case2: if current edittext has contained "=", continue with the result.
                                     * otherwise, append the operator.
                                     */
                                    if (FuntionUtils.isOperator(theLastChar)) {
                                       // Only the first character gets the operator color, which
                                       // covers single-character operators.
                                       SpannableString ss = new SpannableString(text);
                                       ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                       // Replaces the trailing operator in place, so two operators
                                       // never end up side by side.
                                       displayEditText.getText().replace(tmpString.length() - 1, tmpString.length(), ss);
                                    } else if (tmpString.contains("=") && !mIsError) {
                                       // The part after "=" is the result, e.g. "2+3\n=5" splits
                                       // into "2+3\n" and "5", and the new expression is "5"
                                       // followed by the operator.
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + text, displayEditText);
                                    }else {
                                       SpannableString ss = new SpannableString(text);
                                       ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                       displayEditText.append(ss);
                                    }
                                    // After an operator the next number starts unsigned, so the
                                    // sign state is reset.
                                    record_plusminus = false;
                                 }else if (text.equals(getResources().getString(R.string.persentage))) {
                                    if (tmpString.contains("=") && !mIsError) {
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + text, displayEditText);
                                    }else {
                                       SpannableString ss = new SpannableString(text);
                                       ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                       displayEditText.append(ss);
                                   }
                                 }else if (text.equals(getResources().getString(R.string.divx))) {
                                    // divx turns a result into the result times "(1" and div, e.g.
                                    // result 4 gives 4, mul, (1, div. Inside an expression it
                                    // inserts "(1" and a colored div at the caret, and on an empty
                                    // display it starts with 1 and div.
                                    if (tmpString.contains("=") && !mIsError) {
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + getResources().getString(R.string.mul) + "(1" + getResources().getString(R.string.div) , displayEditText);
                                    }else if (tmpString.length() != 0 && FuntionUtils.isOperator(theLastChar)) {
                                       int cursor = displayEditText.getSelectionStart();
                                       // The caret is at the end because the touch listener keeps
                                       // it there, so this insert extends the text.
                                       displayEditText.getText().insert(cursor, "(1");
                                       formatOperator(getResources().getString(R.string.div));
                                    }else if (tmpString.length() != 0) {
                                       int cursor = displayEditText.getSelectionStart();
                                       displayEditText.getText().insert(cursor, "(1");
                                       formatOperator(getResources().getString(R.string.div));
                                    }else {
                                       formatString("1" + getResources().getString(R.string.div), displayEditText);
                                    }
                                 }else if (text.equals(getResources().getString(R.string.e_x))) {
                                    // e_x appends e, power and an opening parenthesis. After a
                                    // result, the result is multiplied by that term; otherwise the
                                    // whole text is cleared and redrawn with the suffix.
                                    if (tmpString.contains("=") && !mIsError) {
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + getResources().getString(R.string.mul) + getResources().getString(R.string.e) + getResources().getString(R.string.power) + "("
                                                , displayEditText);
                                    }else if(tmpString.length() != 0 && FuntionUtils.isOperator(theLastChar)){
                                       onClear();
                                       formatString(tmpString + getResources().getString(R.string.e) + getResources().getString(R.string.power) + "("
                                             , displayEditText);
                                    }else if (tmpString.length() !=0) {
                                       onClear();
                                       formatString(tmpString + getResources().getString(R.string.e) + getResources().getString(R.string.power) + "("
                                             , displayEditText);
                                    }else {
                                       formatString(getResources().getString(R.string.e) + getResources().getString(R.string.power) + "("
                                             , displayEditText);
                                    }
                                 }else if (text.equals(getResources().getString(R.string.x_2))) {
                                    // x_2 appends power and "(2)". After a result it squares the
                                    // result. When the text ends in an operator or "(", the
                                    // rebuilt text is evaluated at once through onEnter; otherwise
                                    // the suffix is appended without evaluating.
                                    if (tmpString.contains("=") && !mIsError) {
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + getResources().getString(R.string.power) + "(2)", displayEditText);
                                    }else if(tmpString.length() != 0 && (FuntionUtils.isOperator(theLastChar)||theLastChar.equals("("))){
                                       onClear();
                                       formatString(tmpString + getResources().getString(R.string.power) + "(2)", displayEditText);
                                       onEnter();
                                    }else {
                                       formatString(getResources().getString(R.string.power) + "(2)", displayEditText);                          
                                    }
                                 }else if (text.equals(getResources().getString(R.string.x_y))) {
                                    // x_y appends power and an open parenthesis, so the following
                                    // keys supply the exponent; after a result it raises the
                                    // result.
                                    if (tmpString.contains("=") && !mIsError) {
                                       String[] strings = tmpString.split("=");
                                       onClear();
                                       formatString(strings[1] + getResources().getString(R.string.power)+ "(", displayEditText);
                                    }else if (tmpString.length() != 0 && (FuntionUtils.isOperator(theLastChar)||theLastChar.equals("("))) {
                                       onClear();
                                       formatString(tmpString + getResources().getString(R.string.power)+ "(", displayEditText);
                                       // Evaluates immediately, as the x_2 branch does in the same
                                       // case.
                                       onEnter();
                                    }else {
                                       formatString(getResources().getString(R.string.power)+ "(", displayEditText); 
                                    }
                                 }else if (text.equals(".")) {
                                    // A dot needs a leading digit: after nothing, an operator or
                                    // "(" it becomes "0.", and after ")" it becomes mul and "0.".
                                    if (tmpString.length() == 0 || (FuntionUtils.isOperator(theLastChar)||theLastChar.equals("("))) {
                                       displayEditText.append("0.");
                                    }else if (theLastChar.equals(")")) {
                                          displayEditText.append(getResources().getString(R.string.mul) + "0.");
                                    }else if(tmpString.contains("=") && !mIsError){
                                       onClear();
                                       displayEditText.append("0.");
                                    }else if(!theLastChar.equals(".") && FuntionUtils.isAddDotOrNot(tmpString)){
                                       displayEditText.append(".");
                                 }
                                }else if (text.equals("(") && !FuntionUtils.isOperator(theLastChar)) {
                                   if (tmpString.length() == 0){
                                      displayEditText.append("(");
                                   }else if (tmpString.contains("=") && !mIsError) {
                                          String[] strings = tmpString.split("=");
                                          onClear();
                                          // After a result, the result is multiplied by a new
                                          // group.
                                          formatString(strings[1] + getResources().getString(R.string.mul)  + "(", displayEditText);
                                   }else if (FuntionUtils.leftAndRightParenEqual(tmpString)) {
                                       onClear();
                                       formatString(tmpString + getResources().getString(R.string.mul) + "(", displayEditText);                                       
                                   }else if (theLastChar.equals("(")) {
                                      displayEditText.append(text);
                                   }else {
                                      displayEditText.append(")");
                                   }
                                }else if (theLastChar.equals(")")) {
                                   onClear();
                                   formatString(tmpString + text, displayEditText);
                                }else if (tmpString.contains("=") && !mIsError) {
                                   String[] strings = tmpString.split("=");
                                   onClear();
                                   if (text.equals(getResources().getString(R.string.factorial))) {
                                      formatString(strings[1] + text, displayEditText);
                                   }else {
                                      formatString(text, displayEditText);
                                   }
                                }else if (theLastChar.equals(getResources().getString(R.string.persentage)) || theLastChar.equals(getResources().getString(R.string.factorial)) || theLastChar.equals(getResources().getString(R.string.pi))|| theLastChar.equals(getResources().getString(R.string.e))) {
                                   onClear();
                                   formatString(tmpString + text, displayEditText);
                                }else if (!(text.equals(getResources().getString(R.string.pi)) || text.equals(getResources().getString(R.string.e))) || tmpString.length() == 0) {
                                   insertFormatString(text, displayEditText);
                                }else if (text.equals(getResources().getString(R.string.pi)) || text.equals(getResources().getString(R.string.e))) {
                                   // pi or e after a digit gets an implicit mul, e.g. "2" then pi
                                   // gives 2, mul, pi; after "(" or a non-digit it is inserted as
                                   // is.
                                   if (theLastChar.equals("(") || !TextUtils.isDigitsOnly(theLastChar)) {
                                      insertFormatString(text, displayEditText);
                                   }else {
                                      onClear();
                                      formatString(tmpString + getResources().getString(R.string.mul) + text, displayEditText);
                                   }
                                }
                          }else if (text_plusminus) {
                             // plus-minus key: toggle the sign of the current number
                             SpannableString ss = new SpannableString("-");
                             // record_plusminus records whether the current number already carries
                             // a sign from this key, and each case below updates it.
                             ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                             // On an empty display the sign starts the first number.
                             if (tmpString.length() == 0) {
                                displayEditText.append(ss);
                                record_plusminus = true;
                             }else if (FuntionUtils.isOperator(theLastChar)) {
                                // A lone operator, such as a sign from a previous press, is
                                // removed, toggling the sign off. After a longer expression the
                                // sign opens a group, e.g. "3+" becomes "3+(-" when isOperator
                                // accepts '+'.
                                if (tmpString.length() == 1) {
                                   onClear();
                                   record_plusminus = false;
                                }else {
                                   displayEditText.append("(");
                                   displayEditText.append(ss);
                                   record_plusminus = true;
                                }
                             }else if (theLastChar.equals("(")) {
                                displayEditText.append(ss);
                                record_plusminus = true;
                             }else if (theLastChar.equals(")")) {
                                // After ")" the signed number is multiplied on, as mul, "(" and
                                // the sign.
                                displayEditText.append(getResources().getString(R.string.mul) + "(");
                                displayEditText.append(ss);
                                record_plusminus = true;
                             }else if (tmpString.contains("=") && !mIsError) {
                                // After a result the sign flips on the result: a leading character
                                // that isOperator accepts is stripped, otherwise the sign is
                                // prefixed, e.g. result 5 becomes -5 as a new expression.
                                String[] strings = tmpString.split("=");
                                onClear();
                                char c = strings[1].charAt(0);
                                if (FuntionUtils.isOperator(c)) {
                                   displayEditText.append(strings[1].substring(1, strings[1].length()));
                                   record_plusminus = true;
                                }else {
                                   displayEditText.append(ss);
                                   displayEditText.append(strings[1]);
                                   record_plusminus = true;
                                }
                             }else if (record_plusminus) {
                                // For an already signed number, a text containing '-' is redrawn
                                // through FuntionUtils.deletePlusminus and becomes unsigned;
                                // otherwise the sign is prefixed to the whole text.
                                if (tmpString.contains("-")) {
                                   onClear();
                                   formatString(FuntionUtils.deletePlusminus(tmpString), displayEditText);
                                   record_plusminus = false;
                                }else {
                                   onClear();
                                   displayEditText.append(ss);
                                   displayEditText.append(tmpString);
                                   record_plusminus = true;
                                }
                             }else {
                                // Without "(" the text is scanned for any operator; a plain number
                                // is simply prefixed, e.g. "12" becomes "-12".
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
                                      // Texts with an operator or a parenthesis are rewritten by
                                      // FuntionUtils.addPlusminus instead.
                                      formatString(FuntionUtils.addPlusminus(tmpString), displayEditText);
                                   }else {
                                      onClear();
                                      displayEditText.append(ss);
                                      displayEditText.append(tmpString);
                                   }
                                }else {
                                   onClear();
                                   formatString(FuntionUtils.addPlusminus(tmpString), displayEditText);
                                }
                                // Every path of this unsigned case leaves the number marked as
                                // signed.
                                record_plusminus = true;
                             }
                             // Reset so that the next key goes to the main branch again.
                             text_plusminus = false;
                          }
                        }
                     }
               }
            }

         /*
          * insert the operator at the cursor with color
          */
         private void formatOperator(String operator) {
            // Only the first character is colored; the text goes in at the selection start, which
            // the touch listener keeps at the end.
            SpannableString ss = new SpannableString(operator);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int cursor = displayEditText.getSelectionStart();
            displayEditText.getText().insert(cursor, ss);
         }

         /*
          * when input operator or & % in string, there will be a insert operation
          * in the string with color.
          */
         private void insertFormatString(String temp, View displayView) {
            if (temp == null || "".equals(temp)) {
               return;
            }
            // Characters are inserted one at a time and the caret is read again for each. Operator
            // characters, '-' and '%' get the operator color; from the first "=" the rest goes in
            // as one result-colored span and the loop stops.
            int len = temp.length();
            for (int i = 0; i < len; i++) {
               char c = temp.charAt(i);
               if (FuntionUtils.isOperator(c) || c == '-' || c == '%') {
                  SpannableString ss_temp = new SpannableString(String.valueOf(c));
                  ss_temp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  // The caret is read from displayEditText itself, whichever view was passed in.
                  int cursor = displayEditText.getSelectionStart();
                  displayEditText.getText().insert(cursor, ss_temp);
               } else if (c == '=') {
                  String eqString = temp.substring(i, len);
                  SpannableString ss_temp = new SpannableString(eqString);
                  ss_temp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.result_color)), 0,
                        ss_temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  int cursor = displayEditText.getSelectionStart();
                  displayEditText.getText().insert(cursor, ss_temp);
                  break;
               } else {
                  int cursor = displayEditText.getSelectionStart();
                  displayEditText.getText().insert(cursor, String.valueOf(c));
               }
            }
         }

         /*
          * if string contains operations or "=", return true. else return false.
          */
            private boolean numberFormatString(String temp) {
               int len = temp.length();
               for (int i = 0; i < len; i++) {
                  char c = temp.charAt(i);
                  if (FuntionUtils.isOperator(c) || c == '=') {
                     return true;
                  }
               }
               return false;
            }
         
         /*
          * append the string, coloring operators, - and %, and the part from "="
          * on with the result color
          */
         private void formatString(String temp, View displayView) {
            // Same coloring rules as insertFormatString, but it always appends to the given view,
            // which must be an EditText, so a redraw after onClear reproduces the whole
            // expression. Example: "7-2\n=5" appends 7, a colored '-', 2 and the newline, then
            // "=5" in the result color.
            if (temp == null || "".equals(temp)) {
               return;
            }
            int len = temp.length();
            for (int i = 0; i < len; i++) {
               char c = temp.charAt(i);
               if (FuntionUtils.isOperator(c) || c == '-' || c == '%') {
                  SpannableString ss_temp = new SpannableString(String.valueOf(c));
                  ss_temp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.operator_color)), 0, 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ((EditText) displayView).append(ss_temp);
               } else if (c == '=') {
                  // Everything from "=" on is the result part and is colored as a single span.
                  String eqString = temp.substring(i, len);
                  SpannableString ss_temp = new SpannableString(eqString);
                  ss_temp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.result_color)), 0,
                        ss_temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  ((EditText) displayView).append(ss_temp);
                  break;
               } else {
                  ((EditText) displayView).append(String.valueOf(c));
               }
            }
         }

         /**
          * A touch on either display is replayed on displayEditText with its input type set to
          * TYPE_NULL, so the caret moves natively but no keyboard opens. The selection is then
          * forced to the end, and the caret-based inserts in onClick rely on that.
          */
         private OnTouchListener dispalyEditTextOnTouchListener = new OnTouchListener() {

                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                     int inType = displayEditText.getInputType(); // backup the input type
                     displayEditText.setInputType(InputType.TYPE_NULL); // disable soft input
                     displayEditText.onTouchEvent(event); // call native handler
                     displayEditText.setInputType(inType); // restore input type
                     displayEditText.setSelection(displayEditText.getText().length());
                     return true; // consume touch even
                  }
            };

         /**
          * Clears only the working display; the history view and the saved file stay, see
          * clearHistory.
          */
         private void onClear(){
            displayEditText.setText("");
         }
         
         private void onDelete() {
            //validate the textstring.
            String textString = displayEditText.getText().toString();
               // With a result showing, backspace clears everything; otherwise a DEL key-down goes
               // to the EditText, which removes the character before the caret.
               if (textString != null) {
                  if (textString.contains("=")) {
                     onClear();
                  } else {
                     displayEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                  }
               }
         }

         /**
          * Evaluates the expression and appends the result, unless it has already been evaluated.
          */
         void onEnter() {
            // Runs only when no "=" is present, so a second press of equals does nothing.
            String displayText = displayEditText.getText().toString();
               if (displayText != null && !displayText.contains("=")) {
                  // The text prepared by FuntionUtils.addRightParen is both shown and evaluated.
                  String textString = FuntionUtils.addRightParen(displayText);
                  displayEditText.setText(textString);
                  displayEditText.append("\n");
                  displayEditText.append("=");
                  try {
                     // evaluate may itself set mIsError for NaN or Infinity and return the error
                     // text; a SyntaxException appends mFormatErrorString instead.
                     displayEditText.append(evaluate(textString));
                  } catch (SyntaxException e) {
                         e.printStackTrace();
                     mResult = mFormatErrorString;
                     mIsError = true;
                     displayEditText.append(mResult);
                  }
                  // The sign state is reset for the next expression.
                  record_plusminus = false;
                 // The plain text is read back and redrawn so that operators and the "=" part get
                 // their colors.
                 String resultsString = displayEditText.getText().toString();
                    onClear();
                formatString(resultsString, displayEditText);
                // Each finished calculation, result or error, is passed to FileUtils.writeFile;
                // clearHistory later empties that store.
                FileUtils fileUtils = new FileUtils(AdvancedCalulator.this);
                fileUtils.writeFile(displayEditText.getText().toString(), 10);
               
            }
         }

         /**
          * Degree-based sine, cosine and tangent for arity: the argument is scaled by pi/180, e.g.
          * sf(30) = sin(30 × pi/180) = sin(pi/6) = 0.5. Math.PI is concatenated into the source
          * text as its decimal string.
          */
         static final String SF_MATH = "sf(x) = sin(x * " + Math.PI + "/180)";
         static final String CF_MATH = "cf(x) = cos(x * " + Math.PI + "/180)";
         static final String TF_MATH = "tf(x) = tan(x * " + Math.PI + "/180)";

         String evaluate(String input) throws SyntaxException {
           String output;
           String result = "";
            // Blank input gives an empty string, which onEnter appends after "=", leaving a
            // display that ends in "=".
            if (input.trim().equals("")) {
              output = "";
            } else {
               int size = input.length();
               // Trailing characters that FuntionUtils.isOperator accepts are dropped one at a
               // time, e.g. "3+5+" is evaluated as "3+5" when '+' is accepted.
               while (size > 0 && FuntionUtils.isOperator(input.charAt(size - 1))) {
                  input = input.substring(0, size - 1);
                  size--;
               }

               // Defined before each evaluation so that the expression can call sf, cf and tf.
               mSymbols.define(mSymbols.compileWithName(SF_MATH));
               mSymbols.define(mSymbols.compileWithName(CF_MATH));
               mSymbols.define(mSymbols.compileWithName(TF_MATH));
               String input_new = FuntionUtils.getFString(input);
               double value = mSymbols.eval(input_new);
               // Formatted with a maximum length of 12 and ROUND_DIGITS rounding.
               result = Util.doubleToString(value, 12, ROUND_DIGITS);
               // catch "NaN" (about 0/0) and infinity.
               if (result.equals(NAN) || result.equals(INFINITY)) {
                  mIsError = true;
                  output = mErrorString;
               } else {
                  // Other results get the Unicode minus and the infinity sign, e.g. "-Infinity"
                  // becomes −∞.
                  output  = result.replace('-', MINUS).replace(INFINITY, INFINITY_UNICODE);
               }
            }
            return output;
         }

         @Override
         public boolean onCreateOptionsMenu(android.view.Menu menu) {
            return super.onCreateOptionsMenu(menu);
         }

         @Override
         public boolean onPrepareOptionsMenu(Menu menu) {
            // Every item is removed each time the menu is prepared.
            menu.clear();
            return super.onPrepareOptionsMenu(menu);
         }
         
         @Override
         public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                  // The clear item wipes the working display, the history view and the saved
                  // history.
                  case R.id.m_menu_clear:
                     clearHistory();
                     return true;
                  default:
                     return super.onOptionsItemSelected(item);
            }
         }

         public void clearHistory() {
            //clear displayEditText
            onClear();
             //clear displayHistory
            displayHistory.setText("");
            //clear File
            FileUtils fUtils = new FileUtils(this);
            // Empties the store that onEnter writes each calculation to.
            fUtils.clear();
         }

         @Override
         public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean result = true;
            // Back moves the whole task to the background and consumes the event, so the activity
            // is kept instead of finished, and onDestroy with its preference save does not run on
            // back.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
               moveTaskToBack(true);
            } else {
               result = super.onKeyUp(keyCode, event);
            }
            return result;

         }

         /**
          * Request codes that identify which permission set was asked for;
          * onRequestPermissionsResult switches on them.
          */
         private final int REQUEST_CODE_ASK_READ_PHONE_STATE = 123456;
         private final int REQUEST_CODE_ASK_BOTH = 123456789;
         private final int REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE = 2468;

         @SuppressLint("NewApi")
         private boolean hasReadPhoneStatePermission() {
            // Below Android M permissions are granted at install time, so it returns true. From M
            // on, index records what is missing: phone state alone gives 1, both gives 1 then 2,
            // and storage alone gives 3. Each case requests only the missing set and returns
            // false; index 0 returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
               int phoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
               int storagePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

               // 1: phone state missing, 2: both missing, 3: external storage missing
               int index = 0;
               if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                  index = 1;
               }
               if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                  index = index == 1 ? 2 : 3;
               }

               switch (index){
                     case 1:
                        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_ASK_READ_PHONE_STATE);
                        return false;
                     case 2:
                        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_BOTH);
                        return false;
                     case 3:
                        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE);
                        return false;
               } 
            }
            return true;
         }

         @SuppressLint("NewApi")
         @Override
         public void onRequestPermissionsResult(int requestCode,
               String[] permissions, int[] grantResults) {
            // For a denial where shouldShowRequestPermissionRationale is false, which happens when
            // the user asked not to be asked again, a dialog offers to open this app's details
            // page in system settings. The negative button only closes the dialog.
            switch (requestCode) {
                  case REQUEST_CODE_ASK_WRITE_EXTERNAL_STORAGE:
                  {
                     // The empty branch covers a granted result, and the dialog branch runs for a
                     // denial.
                     if (!(grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                     }
                     else if(!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.access_request_external))
                              .setPositiveButton(getResources().getString(R.string.access_request_yes), new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                      Intent intent = new Intent();
                                      intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                      // A "package" URI with this app's package name makes the
                                      // settings action open this app's own details screen.
                                      Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                                      intent.setData(uri);
                                      startActivity(intent);
                                   }
                              }).setNegativeButton(getResources().getString(R.string.access_request_no), new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                   }
                              }).create();
                        dialog.show();
                     }
                  }
                  break;

                  case REQUEST_CODE_ASK_READ_PHONE_STATE:
                  {
                     // Same handling as the storage case, but for phone state with its own
                     // message.
                     if (!(grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                     }
                     else if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)){
                        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.access_request_phone))
                              .setPositiveButton(getResources().getString(R.string.access_request_yes), new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                      Intent intent = new Intent();
                                      intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                      Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                                      intent.setData(uri);
                                      startActivity(intent);
                                   }
                              }).setNegativeButton(getResources().getString(R.string.access_request_no), new DialogInterface.OnClickListener() {

                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                   }
                              }).create();
                        dialog.show();
                     }
                  }
                  break;

                  case REQUEST_CODE_ASK_BOTH:
                  {
                     // With both requested, a phone-state denial is reported first; a storage
                     // denial gets its dialog only when phone state was granted.
                     if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                           if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                              AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.access_request_phone))
                                    .setPositiveButton(getResources().getString(R.string.access_request_yes), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                         }
                                    }).setNegativeButton(getResources().getString(R.string.access_request_no), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                         }
                                    }).create();
                              dialog.show();
                           }
                        }
                        else if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                           if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                              AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.access_request_external))
                                    .setPositiveButton(getResources().getString(R.string.access_request_yes), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                         }
                                    }).setNegativeButton(getResources().getString(R.string.access_request_no), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                         }
                                    }).create();
                              dialog.show();
                           }
                        }
                     }
                  }
                  break;
                  default:
                     // Request codes not issued here go to the default handling.
                     super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
         }
      
         /**
          * True only while a single plus-minus press is handled: set in onClick and reset when
          * that press is done.
          */
         private boolean text_plusminus = false;
         /**
          * Whether the current number carries a sign from the plus-minus key; it decides whether
          * the next toggle removes or adds one, and it is persisted across launches.
          */
         private boolean record_plusminus = false;
         
         @Override
           public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Every key-down goes to mChannelInfo first, and the default handling still runs after
            // it.
            mChannelInfo.displaySomeInfo(keyCode, event, this);
               return super.onKeyDown(keyCode, event);
         }
      }
