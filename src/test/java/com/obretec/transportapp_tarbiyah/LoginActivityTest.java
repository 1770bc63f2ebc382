package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void firstStartAsksForLanguageAndStoresEnglish() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = db().rawQuery("SELECT val FROM language", null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("en", c.getString(0));
        c.close();
    }

    @Test
    public void signInOpensMainScreenWithDashboard() throws Exception {
        MainActivity main = signIn();
        assertTrue(shownFragment(main) instanceof HawkeyeFragment);
        openDrawerEntry(main, R.string.manage_bus);
        assertTrue(shownFragment(main) instanceof ManageBusFragment);
    }
}
