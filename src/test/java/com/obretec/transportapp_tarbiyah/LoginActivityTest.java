/*
 * Checks the login screen under Robolectric. The tests cover the first-start language dialog
 * writing one row to the language table, the field errors on empty input, the replies to a wrong
 * password and to no network, and the hand-off between the login and main screens with and without
 * a stored sign-in. Results are read from shadows or the database.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void firstStartAsksForLanguageAndStoresEnglish() {
        // With nothing stored, setup shows a language dialog, and its positive button stores "en"
        // as the only row of the language table.
        Robolectric.buildActivity(LoginActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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
        assertEquals(main.getString(R.string.dashboard),
                ((TextView) main.findViewById(R.id.lblMainHeader)).getText().toString());
    }

    @Test
    public void emptyFieldsAreFlagged() {
        LoginActivity login = startLogin();
        typeLogin(login, "", PASSWORD);
        assertEquals(login.getString(R.string.username_empty), errorOf(login, R.id.edtUsernameInLogin));
        typeLogin(login, EMAIL, "");
        assertEquals(login.getString(R.string.password_empty), errorOf(login, R.id.edtPasswordInLogin));
        // A flagged field must stop the login before any activity is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsInvalidUser() throws Exception {
        final LoginActivity login = startLogin();
        typeLogin(login, EMAIL, "wrong");
        // The toast only shows that the reply has arrived; the invalid_user text is then read from
        // the latest alert dialog.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineShowsInternetAlert() {
        // The disconnected network info is set before the login screen is built, so the check on
        // submit already sees no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LoginActivity login = startLogin();
        typeLogin(login, EMAIL, PASSWORD);
        assertEquals(login.getString(R.string.common_no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void restartWithStoredLoginOpensMainScreen() throws Exception {
        signIn();
        // After signIn has stored a login, a fresh login screen forwards to MainActivity and
        // finishes itself.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainScreenWithoutLoginReturnsToSignIn() {
        chooseEnglish();
        // With no login stored, the main screen sends the user back to LoginActivity and finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * Builds a fully set-up LoginActivity after chooseEnglish, for the tests that type into its
     * fields.
     */
    private static LoginActivity startLogin() {
        chooseEnglish();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Returns the field's error as a String, or null when none is set, so assertEquals can compare
     * it directly with a string resource.
     */
    private static String errorOf(LoginActivity login, int field) {
        CharSequence error = ((EditText) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }
}
