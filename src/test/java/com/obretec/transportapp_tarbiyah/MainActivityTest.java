/*
 * Exercises the main screen after signIn. The tests cover the drawer and its unread badge, a
 * pushed message that stays unread until the notifications screen is left, the settings form's
 * load, location pick, save and failed save, the language switch that restarts the activity,
 * logout emptying the stored tables, and the help entry. The row helper builds each drawer view
 * fresh from the adapter, so a row read after a change shows the current state. pressBack sends a
 * whole key press and idles before the next check.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.obretec.transportapp_tarbiyah.commonclass.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void noUpdateFoundSoDrawerAndDashboardAreBuilt() throws Exception {
        MainActivity main = signIn();
        // The drawer holds 19 entries with the dashboard first, and the dashboard fragment is
        // shown after sign-in.
        assertEquals(19, drawer(main).getAdapter().getCount());
        assertEquals(main.getString(R.string.dashboard), text(row(main, 0), R.id.lblListHeader));
        assertTrue(shownFragment(main) instanceof HawkeyeFragment);
    }

    @Test
    public void pushMessageIsUnreadUntilNotificationsAreLeft() throws Exception {
        MainActivity main = signIn();
        // The id, alert_on and alert_msg extras form one message, and starting the service with
        // this intent delivers it.
        Intent push = new Intent(main, MyFirebaseMessagingService.class).putExtra("id", "7")
                .putExtra("alert_on", "2024-03-07 08:15:00").putExtra("alert_msg", "Falcon 1 left late");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The notifications row is found by its header text, so the test does not depend on the
        // drawer's order.
        int notifications = main.listDataHeader.indexOf(main.getString(R.string.notifications));
        TextView badge = (TextView) row(main, notifications).findViewById(R.id.lblAlertCounter);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        openDrawerEntry(main, R.string.notifications);
        ListView alerts = (ListView) main.findViewById(R.id.lstAlerts);
        View alert = alerts.getAdapter().getView(0, null, alerts);
        assertEquals("Falcon 1 left late", text(alert, R.id.lblAlertInNotificationItem));
        // The alert_on timestamp is shown as the day and the short month only.
        assertEquals("07 Mar", text(alert, R.id.lblTimeInNotificationItem));

        // Leaving notifications with back returns to the dashboard and sets the message's gcmMsg
        // status to "2". A freshly built row then hides the badge.
        pressBack(main);
        assertTrue(shownFragment(main) instanceof HawkeyeFragment);
        Cursor c = db().rawQuery("SELECT status FROM gcmMsg WHERE id = ?", new String[] {"7"});
        c.moveToFirst();
        assertEquals("2", c.getString(0));
        c.close();
        badge = (TextView) row(main, notifications).findViewById(R.id.lblAlertCounter);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void settingsLoadPickLocationSaveAndComeBack() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.settings);
        final SettingsFragment settings = (SettingsFragment) shownFragment(main);
        waitUntil(() -> "Green Valley School".equals(text(settings.getView(), R.id.edtSchoolNameInSettings)));
        // The stored location is shown as latitude and longitude joined by a comma.
        assertEquals("24.7136,46.6753", text(settings.getView(), R.id.edtLocationInSettings));

        main.findViewById(R.id.btnGetLocationInSettings).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, pick.getAction());
        // The pick result arrives under the Arabic locale, yet the field still reads "24.75,46.68"
        // with ASCII digits and a dot.
        inArabic(() -> {
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent()
                    .putExtra(PlacePicker.EXTRA_LATITUDE, 24.75).putExtra(PlacePicker.EXTRA_LONGITUDE, 46.68));
        });
        assertEquals("24.75,46.68", text(settings.getView(), R.id.edtLocationInSettings));
        ((EditText) main.findViewById(R.id.edtSpeedLimitInSettings)).setText("70");
        ((EditText) main.findViewById(R.id.edtAddressInSettings)).setText("King Fahd Road & Olaya St, Riyadh");
        // Counting toasts before the submit means that only a toast raised by this submit ends the
        // wait.
        final int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.btnSubmitInSettings).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());

        openDrawerEntry(main, R.string.settings);
        final SettingsFragment again = (SettingsFragment) shownFragment(main);
        waitUntil(() -> "70".equals(text(again.getView(), R.id.edtSpeedLimitInSettings)));
        assertEquals("24.75,46.68", text(again.getView(), R.id.edtLocationInSettings));
        assertEquals("King Fahd Road & Olaya St, Riyadh", text(again.getView(), R.id.edtAddressInSettings));
        assertEquals("Green Valley School", text(again.getView(), R.id.edtSchoolNameInSettings));

        // a submit that gets no answer after one that succeeded is a failure
        final int saved = ShadowToast.shownToastCount();
        main.findViewById(R.id.btnSubmitInSettings).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > saved);
        assertEquals(main.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        withoutBackend(() -> {
            main.findViewById(R.id.btnSubmitInSettings).performClick();
            // The successful submit above already raised the count to saved + 1, so the wait needs
            // one more toast, and that toast must read failed.
            waitUntil(() -> ShadowToast.shownToastCount() > saved + 1);
            assertEquals(main.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void arabicFromDrawerRestartsWithArabicLabels() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.change_language);
        // The negative button picks Arabic and finishes the activity. The started intent builds
        // the restarted screen, whose first drawer row carries the Arabic dashboard label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        MainActivity arabic = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("لوحة التحكم", text(row(arabic, 0), R.id.lblListHeader));
    }

    @Test
    public void logoutEmptiesTablesAndTheNextSignInRefreshesThem() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.logout);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout must leave each of these five tables empty and the stored branch id empty.
        for (String table : new String[] {"OneTimeLogin", "language", "bus_list", "routes", "driver_list"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db(), table));
        }
        assertEquals("", new PreferenceManager(main).getBranch_id());
        // The language table is now empty, so a language is chosen again before the login screen
        // is rebuilt. With no stored login, that screen stays open.
        chooseEnglish();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());

        // a new sign-in in the same process fetches the buses, routes and drivers again
        signIn(login);
        for (String table : new String[] {"bus_list", "routes", "driver_list"}) {
            assertTrue(table, DatabaseUtils.queryNumEntries(db(), table) > 0);
        }
    }

    @Test
    public void helpOpensPageAndBackTwiceLeaves() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.help_support);
        Intent help = shadowOf(main).getNextStartedActivity();
        // The help entry opens a web page with ACTION_VIEW. The first back press keeps the
        // activity and the second finishes it.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://helpdesk.example", help.getDataString());
        pressBack(main);
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.activity_main_menu_listview);
    }

    /**
     * A null convertView on each call makes the row reflect the adapter's current data.
     */
    private static View row(MainActivity main, int position) {
        return drawer(main).getAdapter().getView(position, null, drawer(main));
    }

    /**
     * A down event and an up event make one whole back press, and idle lets the activity handle it
     * before the caller checks.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
