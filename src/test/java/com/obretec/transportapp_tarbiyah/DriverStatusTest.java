/*
 * Checks the driver status screen: today's routes when it opens, another date after submit,
 * revoking a broken-down bus from its row's dialog, and what a missing end time and a failed
 * request show. rowOf finds a row by its route label, and row flattens it into bus, driver, time
 * range, QR, trip status and button label, so each assertion compares one string per route.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverStatusTest extends AppTestBase {

    /**
     * Linear scan that returns the first row whose route label matches exactly, or null when none
     * does.
     */
    static View rowOf(LinearLayout holder, String route) {
        for (int i = 0; i < holder.getChildCount(); i++) {
            if (text(holder.getChildAt(i), R.id.lblRouteNameInDriverStatus).equals(route)) {
                return holder.getChildAt(i);
            }
        }
        return null;
    }

    /** The row of a route: bus, driver, time, QR, trip status and the bus status button. */
    static String row(LinearLayout holder, String route) {
        View r = rowOf(holder, route);
        // Yields null when the route has no row, e.g. while the list is still loading.
        return r == null ? null : text(r, R.id.lblBusNameInDriverStatus) + ", " + text(r, R.id.lblDriverNameInDriverStatus) + ", "
                + text(r, R.id.lblTimeInDriverStatus) + ", " + text(r, R.id.lblQRInDriverStatus) + ", "
                + text(r, R.id.lblTripStat) + ", " + text(r, R.id.btnBreakdownInDriverStatus);
    }

    @Test
    public void statusForADateAndRevokeABrokenDownBus() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.driver_status);
        assertEquals("Driver status", text(main.findViewById(android.R.id.content), R.id.lblMainHeader));
        View screen = shownFragment(main).getView();
        final LinearLayout holder = (LinearLayout) screen.findViewById(R.id.llDetailsHolderInDriverStatus);
        // Eight route rows are expected for today before any row is read.
        waitUntil(() -> holder.getChildCount() == 8);
        assertEquals("Hawk, Yousef Nasser, 06:35 AM - -, -, On going, Breakdown", row(holder, "Nakheel Morning - Pickup"));
        assertEquals("Owl, Faisal Adel, 06:30 AM - 07:28 AM, Completed, Completed, Normal", row(holder, "Yasmin Morning - Pickup"));
        assertEquals("Falcon, Omar Hassan, -, -, Not started, Normal", row(holder, "Olaya Evening - Drop"));

        pickDate(screen.findViewById(R.id.btnSelectDateInDS), LocalDate.now().minusDays(1));
        screen.findViewById(R.id.btnSubmitInDriverStatus).performClick();
        // The constant string is the receiver of equals, so the condition stays false instead of
        // throwing while the route's row is still missing.
        waitUntil(() -> "Falcon, Omar Hassan, 06:31 AM - 07:26 AM, Completed, Completed, Normal".equals(row(holder, "Olaya Morning - Pickup")));
        assertEquals("Hawk, Yousef Nasser, 01:30 PM - 02:18 PM, Completed, Completed, Breakdown", row(holder, "Nakheel Evening - Drop"));

        // the broken-down bus's button offers the breakdown screen or a return to normal (revoke)
        rowOf(holder, "Nakheel Evening - Drop").findViewById(R.id.btnBreakdownInDriverStatus).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button leads to assigning a bus; the negative one revokes, and that is the
        // one pressed next.
        assertEquals(main.getString(R.string.assign_bus), choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The revoke reloads the list; the wait ends once the row's button reads Normal.
        waitUntil(() -> row(holder, "Nakheel Evening - Drop").endsWith("Normal"));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The same bus's morning row is reloaded too, with yesterday's times.
        assertEquals("Hawk, Yousef Nasser, 06:33 AM - 07:20 AM, Completed, Completed, Normal", row(holder, "Nakheel Morning - Pickup"));

        // a started trip whose end time the server sent as null is stored as a dash; the rows after it are shown too
        ContentValues noEnd = new ContentValues();
        noEnd.put("pickup_end_time", "-");
        db().update("driver_status", noEnd, "route_name = ?", new String[] {"Nakheel Morning"});
        // The assertions follow the bus choice with no wait, and the row shows the dash end time
        // and On going from the edited local table.
        choose((Spinner) screen.findViewById(R.id.spnDailyStatusBus), "Hawk");
        assertEquals("Hawk, Yousef Nasser, 06:33 AM - -, Completed, On going, Normal", row(holder, "Nakheel Morning - Pickup"));
        assertEquals("Hawk, Yousef Nasser, 01:30 PM - 02:18 PM, Completed, Completed, Normal", row(holder, "Nakheel Evening - Drop"));

        // a date whose request gets no answer shows no rows of the date before
        withoutBackend(() -> {
            pickDate(screen.findViewById(R.id.btnSelectDateInDS), LocalDate.now().minusDays(2));
            tapAndWait(screen.findViewById(R.id.btnSubmitInDriverStatus));
            // settle after tapAndWait lets the no-records dialog appear before its message is
            // read.
            settle();
            assertEquals(0, holder.getChildCount());
            assertEquals(main.getString(R.string.no_records), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        });
    }
}
