package com.pelsavio.parentalcontrol.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.pelsavio.parentalcontrol.R;
import com.pelsavio.parentalcontrol.utils.GlobalSharedPreference;
import com.pelsavio.parentalcontrol.utils.SharedFileControl;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first-time setup checks, stores and hands on; a contact pick fills the number. */
@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {
    private NewLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the cached GlobalSharedPreference instance, so the stored password is read from
        // this test's state.
        Field instance = GlobalSharedPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.setupActivity(NewLoginActivity.class);
    }

    private String submit(String phone, String password, String repeat) {
        // The reset means a null result shows that this submit raised no toast.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.login_phone_num)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ((EditText) activity.findViewById(R.id.repeat_login_password)).setText(repeat);
        activity.findViewById(R.id.open_parental_control).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachCheckHasItsMessageAndGoodEntryIsStored() {
        // Each failing entry trips one check: a five-digit number, a password with no digit, and a
        // repeat that differs.
        assertEquals(activity.getString(R.string.invalid_phone_number), submit("12345", "abc1", "abc1"));
        // Dashes in the number are allowed. Only the password is wrong here.
        assertEquals(activity.getString(R.string.invalid_password), submit("138-0013-8000", "abcd", "abcd"));
        assertEquals(activity.getString(R.string.wrong_repeat_password), submit("138-0013-8000", "abc1", "abc2"));
        // A rejected entry starts nothing and keeps the first-use flag set.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(SharedFileControl.getIsFirstUse());

        // A good entry raises no toast. Parentheses and spaces are allowed, and the number is
        // stored as typed.
        assertNull(submit("(138) 001-38000", "abc1", "abc1"));
        assertEquals("(138) 001-38000", SharedFileControl.getPhoneNumber());
        assertEquals("abc1", GlobalSharedPreference.getInstance(activity).getPassword());
        assertFalse(SharedFileControl.getIsFirstUse());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contactPickFillsTheNumber() {
        // Registering under the contacts authority routes the activity's contact queries to the
        // class below.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.goto_contact_list).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Row 7 holds "+86 13800138000". The prefix and the space after it are both dropped.
        Intent result = new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("13800138000", ((EditText) activity.findViewById(R.id.login_phone_num)).getText().toString());
        // the prefix without a space after it
        result = new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 8));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("13900139000", ((EditText) activity.findViewById(R.id.login_phone_num)).getText().toString());
    }

    /** The phone data rows of the contacts provider: rows 7 and 8 hold numbers with the +86 prefix. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // This answers only a query by Phone._ID, and any other query gets an empty cursor.
            // Each row carries one value, so the projection must have exactly one column.
            if ((Phone._ID + "=?").equals(selection) && "7".equals(args[0])) {
                cursor.addRow(new Object[] { "+86 13800138000" });
            } else if ((Phone._ID + "=?").equals(selection) && "8".equals(args[0])) {
                cursor.addRow(new Object[] { "+8613900139000" });
            }
            return cursor;
        }

        /**
         * The remaining operations are not used by these tests.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
