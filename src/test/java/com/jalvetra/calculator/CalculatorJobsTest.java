/*
 * Robolectric tests that launch the calculator activities and work them as a user would. start
 * builds an activity through its lifecycle and idles the main looper, so posted work is done
 * before any assertion. press finds keys by their visible label in the view tree and clicks them,
 * and display reads the expression field. The tests cover the splash hand-over, expression entry
 * and evaluation, landscape scientific keys, the saved sign state, the history drawer, the
 * volume-key path to channel info, permission refusal, the banner's container and release, and the
 * back key.
 */
package com.jalvetra.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;

import com.fenvezo.sdk.AdView;
import com.jalvetra.calculator.channelinfo.ChannelActivity;
import com.jalvetra.calculator.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** C1–C10: the calculator started from the manifest, driven through its keys. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void c1_splashFailsOverToCalculator() throws Exception {
        // The launcher activity is taken from the manifest rather than named, so the test follows
        // whatever the manifest declares. The splash must hold an AdView, start AdvancedCalulator
        // and finish itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class));
        assertTrue(((ViewGroup) splash.findViewById(R.id.splashcontainer)).getChildAt(0) instanceof AdView);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdvancedCalulator.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void c2_keysBuildAndEvaluate() {
        Activity a = start(AdvancedCalulator.class);
        // A second operator replaces the first, so 1 + × leaves 1×. The × at index 1 must carry a
        // span in operator_color.
        press(a, "1", "+", "×");
        assertEquals("1×", display(a));
        Spanned text = ((EditText) a.findViewById(R.id.displayEditText)).getText();
        ForegroundColorSpan[] spans = text.getSpans(1, 2, ForegroundColorSpan.class);
        assertEquals(a.getColor(R.color.operator_color), spans[0].getForegroundColor());
        press(a, "C", ".");
        assertEquals("0.", display(a));
        // No ) or × key is pressed, yet the result is (2)×(3): the calculator closes brackets and
        // inserts × itself, and ⌫ turns 32 into 3.
        press(a, "C", "(", "2", "(", "(", "3", "2", "⌫", "=");
        assertEquals("(2)×(3)\n=6", display(a));
        press(a, "C", "1", "+", "2", "×", "3", "=");
        assertEquals("1+2×3\n=7", display(a));
        // An operator after a result continues from it, giving 7+1=8. A ⌫ right after a result
        // clears the whole field.
        press(a, "+", "1", "=");
        assertEquals("7+1\n=8", display(a));
        press(a, "⌫");
        assertEquals("", display(a));
        // Division by zero shows the error string, and the next digit starts a new expression
        // instead of appending.
        press(a, "5", "÷", "0", "=");
        assertEquals("5÷0\n=" + a.getString(R.string.error), display(a));
        press(a, "4");
        assertEquals("4", display(a));
        press(a, "C", "(", "×", "=");
        assertEquals("(×)\n=" + a.getString(R.string.mformaterror), display(a));
    }

    @Test
    @Config(qualifiers = "land")
    public void c3_scientificKeys() {
        Activity a = start(AdvancedCalulator.class);
        // Each case splits on spaces into key labels. Function keys open a bracket that = closes,
        // and results show up to 10 decimals, as in 2.7182818285.
        String[][] cases = {
                {"sin 3 0", "sin(30)\n=0.5"}, {"cos 6 0", "cos(60)\n=0.5"}, {"tan 4 5", "tan(45)\n=1"},
                {"ln e", "ln(e)\n=1"}, {"log 1 0 0", "log(100)\n=2"}, {"√ 9", "√(9)\n=3"}, {"3 x²", "3^(2)\n=9"},
                {"2 xʸ 1 0", "2^(10)\n=1024"}, {"eˣ 1", "e^(1)\n=2.7182818285"}, {"1/x 4", "1÷4\n=0.25"},
                {"5 !", "5!\n=120"}, {"2 π", "2×π\n=6.2831853072"}, {"e", "e\n=2.7182818285"}, {"5 0 %", "50%\n=0.5"}};
        for (String[] c : cases) {
            press(a, "C");
            press(a, c[0].split(" "));
            press(a, "=");
            assertEquals(c[1], display(a));
        }
    }

    @Test
    public void c4_signKeyStateKeptAcrossStarts() {
        ActivityController<AdvancedCalulator> first = Robolectric.buildActivity(AdvancedCalulator.class).setup();
        // ± toggles a leading minus: 5 becomes -5, then 5 again. A third press leaves the state
        // on, which destroy must write to the preferences checked below.
        press(first.get(), "5", "±");
        assertEquals("-5", display(first.get()));
        press(first.get(), "±");
        assertEquals("5", display(first.get()));
        press(first.get(), "±");
        first.pause().stop().destroy();
        assertTrue(app.getSharedPreferences("mluspulshare", 0).getBoolean("plusminusstate", false));
        // read back: with the sign on, ± takes it away instead of signing inside "("
        Activity second = start(AdvancedCalulator.class);
        press(second, "(", "2", "±");
        assertEquals("-(2", display(second));
    }

    @Test
    public void c5_historyInDrawerAndCleared() {
        Activity a = start(MainCalculator.class);
        // Eleven sums from 1+1 to 11+1 are entered, multi-digit numbers split into single-digit
        // labels by split(""). The oldest entry is dropped, so the history runs from 2+1 to 11+1.
        for (int i = 1; i <= 11; i++) {
            press(a, String.valueOf(i).split(""));
            press(a, "+", "1", "=", "C");
        }
        ((SlidingDrawer) a.findViewById(R.id.mdrawer)).close();
        String history = ((EditText) a.findViewById(R.id.displayHistory)).getText().toString();
        assertFalse(history.contains("\n1+1\n"));
        assertTrue(history, history.startsWith("\n2+1\n=3\n") && history.endsWith("\n11+1\n=12\n"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollHistory).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.scrollDisplay).getVisibility());
        assertTrue(shadowOf(a).clickMenuItem(R.id.m_menu_clear));
        assertEquals("", ((EditText) a.findViewById(R.id.displayHistory)).getText().toString());
        assertEquals("", new FileUtils(a).readFile());
    }

    @Test
    public void c6_mainCalculatorByExplicitIntent() {
        Activity a = start(MainCalculator.class);
        // MainCalculator opens with its drawer already open.
        assertTrue(((SlidingDrawer) a.findViewById(R.id.mdrawer)).isOpened());
        press(a, "7", "×", "6", "=");
        assertEquals("7×6\n=42", display(a));
        // "(" goes on from the result, a second operator replaces the first, a digit starts anew
        press(a, "(");
        assertEquals("42×(", display(a));
        press(a, "C", "1", "+", "×", "2", "=");
        assertEquals("1×2\n=2", display(a));
        press(a, "5");
        assertEquals("5", display(a));
    }

    @Test
    public void c7_volumeKeysOpenChannelInfo() {
        // as on a phone's touch screen, no view holds the key focus
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Activity a = start(AdvancedCalulator.class);
        shadowOf(a).clearNextStartedActivities();
        // Five up/down pairs must start an activity through the implicit channel action, which the
        // manifest must resolve to ChannelActivity. That screen shows the channel and app ids, and
        // its home item finishes it.
        for (int i = 0; i < 5; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("droi.intent.action.CHANNELACTIVITY", intent.getAction());
        String target = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(ChannelActivity.class.getName(), target);
        PreferenceActivity channel = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        assertEquals("101", channel.findPreference("channel_id").getSummary());
        assertEquals("10001", channel.findPreference("app_id").getSummary());
        assertTrue(shadowOf(channel).clickMenuItem(android.R.id.home));
        assertTrue(channel.isFinishing());
    }

    @Test
    public void c8_permanentRefusalOffersSettings() {
        Activity a = start(AdvancedCalulator.class);
        // The first start asks for both permissions in one request. When both are refused, the
        // phone-state dialog comes first, and its positive button opens this package's app details
        // settings.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.access_request_phone), shadowOf(dialog).getMessage().toString());
        shadowOf(a).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // phone state granted, storage refused for good: the storage dialog
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.access_request_external),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void c9_bannerSitsInContainerAndIsReleased() {
        Activity a = start(AdvancedCalulator.class);
        // The banner sits in its own container, and at least one ad failure must be logged. The
        // equals key must stay taller than the banner container.
        assertTrue(((ViewGroup) a.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        assertTrue(bannerFailures() > 0);
        // the banner takes none of the keypad's room
        assertTrue(a.findViewById(R.id.bt_equal).getHeight() > a.findViewById(R.id.banner_container).getHeight());
        // A second activity's banner is taken out after that activity is destroyed, then shown in
        // the live one. No new failure log may appear, which shows that destroy detached its
        // listener.
        ActivityController<AdvancedCalulator> second = Robolectric.buildActivity(AdvancedCalulator.class).setup();
        ViewGroup slot = second.get().findViewById(R.id.banner_container);
        View banner = slot.getChildAt(0);
        second.pause().stop().destroy();
        // once released, the banner reports nothing to the destroyed screen, even when shown again
        ShadowLog.clear();
        slot.removeView(banner);
        ((ViewGroup) a.findViewById(R.id.banner_container)).addView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bannerFailures());
    }

    @Test
    public void c10_backMovesTaskToBack() {
        Activity a = start(AdvancedCalulator.class);
        // Both the down and up events are sent, so the result holds whichever one the activity
        // acts on. Back must move the task behind others without finishing the activity.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    private static long bannerFailures() {
        // Counts log entries under the AdBanner tag whose message starts with the banner's failure
        // text.
        return ShadowLog.getLogsForTag("AdBanner").stream().filter(l -> l.msg.startsWith("banner onAdFailed()")).count();
    }

    private static Activity start(Class<? extends Activity> type) {
        // setup runs create, start, resume and makes the activity visible. The idle then runs work
        // those steps posted to the main thread.
        Activity a = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void press(Activity a, String... labels) {
        for (String label : labels) {
            View key = find(a.getWindow().getDecorView(), label);
            // Fails naming the label when no button shows it.
            assertNotNull("no key " + label, key);
            key.performClick();
        }
    }

    private static View find(View v, String label) {
        // Depth-first search that returns the first Button in child order whose text equals the
        // label. contentEquals compares the characters, so styled text matches too.
        if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String display(Activity a) {
        return ((EditText) a.findViewById(R.id.displayEditText)).getText().toString();
    }
}
