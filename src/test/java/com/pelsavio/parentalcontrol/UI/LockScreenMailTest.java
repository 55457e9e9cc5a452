package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.MailSender;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.lang.reflect.Field;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The new password mailed to the parent, through a real SMTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenMailTest {
    private GreenMail smtp;
    private LockScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the cached GlobalSharedPreference instance, so the first getInstance in this test
        // makes a new one rather than reusing one from an earlier test.
        Field instance = GlobalSharedPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // MailSender is pointed at the loopback server through these properties. They are set
        // before the activity is built and cleared in tearDown, so no later test mails here.
        System.setProperty(MailSender.PROP_HOST, "127.0.0.1");
        System.setProperty(MailSender.PROP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        activity = Robolectric.setupActivity(LockScreenActivity.class);
    }

    @After
    public void tearDown() {
        System.clearProperty(MailSender.PROP_HOST);
        System.clearProperty(MailSender.PROP_PORT);
        smtp.stop();
    }

    private void enter(String address) {
        // Idling before and after lets the dialog show and its click handler run before anything
        // is read.
        activity.showDialog(0); // INPUT_EMAIL_ADDRESS
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input_mail)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goodAddressIsStoredAndGetsTheNewPassword() throws Exception {
        enter("parent@family.example");
        assertEquals("parent@family.example", SharedFileControl.getEmailAddress());
        assertEquals("新密码已发送至家长邮箱，请查收", ShadowToast.getTextOfLatestToast());
        // The toast has already been checked at this point, yet the mail may still be on its way.
        // This waits up to 10000 ms for exactly one message.
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("parent@family.example", mail.getAllRecipients()[0].toString());
        assertEquals("家长控制新密码", mail.getSubject());
        String password = GlobalSharedPreference.getInstance(activity).getPassword();
        // The mailed password is the newly stored one, four characters long.
        assertEquals(4, password.length());
        assertEquals("新密码是：" + password, mail.getContent().toString().trim());
    }

    @Test
    public void badOrEmptyAddressSendsNothing() throws Exception {
        String password = GlobalSharedPreference.getInstance(activity).getPassword();
        for (String bad : new String[] { "parent.family.example", "" }) {
            ShadowToast.reset();
            enter(bad);
            assertEquals(activity.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        }
        // Neither the address without '@' nor the empty one is stored.
        assertEquals("", SharedFileControl.getEmailAddress());
        // A short wait gives any send that was started time to reach the server before zero
        // messages are counted.
        Thread.sleep(300);
        assertEquals(0, smtp.getReceivedMessages().length);
        // A rejected address leaves the password unchanged.
        assertEquals(password, GlobalSharedPreference.getInstance(activity).getPassword());
    }
}
