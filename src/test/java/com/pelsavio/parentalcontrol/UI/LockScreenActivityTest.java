package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.pelsavio.parentalcontrol.ParentalControlApp;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** The keypad lock, its 30-minute session, Back, and the new password by SMS. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    private static final int[] KEYS = { R.id.btn_key_one, R.id.btn_key_two, R.id.btn_key_three,
            R.id.btn_key_four };

    @Before
    public void setUp() throws Exception {
        Field instance = GlobalSharedPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ParentalControlApp.setIsOurAppUnlocked(false);
        ParentalControlApp.setSessionExpireTimestamp(0);
    }

    private static void enter(LockScreenActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '1']).performClick();
        }
        activity.findViewById(R.id.btn_key_ok).performClick();
    }

    @Test
    public void rightPasswordUnlocksAndTickStartsSession() {
        for (boolean tick : new boolean[] { false, true }) {
            ParentalControlApp.setIsOurAppUnlocked(false);
            LockScreenActivity activity = Robolectric.setupActivity(LockScreenActivity.class);
            if (tick) {
                activity.findViewById(R.id.unlock_checkbox).performClick();
            }
            long before = System.currentTimeMillis();
            enter(activity, "1234"); // the default password
            assertTrue(ParentalControlApp.isOurAppUnlocked());
            assertEquals(tick ? before + 30 * 60 * 1000L : 0, ParentalControlApp.getSessionExpireTimestamp(),
                    tick ? 2000 : 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void wrongPasswordClearsAndBackGoesHome() {
        LockScreenActivity activity = Robolectric.setupActivity(LockScreenActivity.class);
        enter(activity, "4321");
        assertEquals("", ((EditText) activity.findViewById(R.id.txtPassword)).getText().toString());
        assertFalse(ParentalControlApp.isOurAppUnlocked());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgetRowTextsNewPasswordToStoredNumber() {
        LockScreenActivity activity = Robolectric.setupActivity(LockScreenActivity.class);
        SharedFileControl.setPhoneNumber("13800138000");
        activity.findViewById(R.id.forget_password_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String password = GlobalSharedPreference.getInstance(activity).getPassword();
        assertTrue(password, password.matches("[1-9][0-9]{3}"));
        TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800138000", sms.getDestinationAddress());
        assertEquals("家长控制新密码是：" + password + "请妥善保管", sms.getText());
        assertEquals(activity.getString(R.string.send_report_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgetRowWithoutStoredNumberKeepsThePassword() {
        LockScreenActivity activity = Robolectric.setupActivity(LockScreenActivity.class);
        SharedFileControl.setPhoneNumber("");
        activity.findViewById(R.id.forget_password_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", GlobalSharedPreference.getInstance(activity).getPassword());
    }
}
