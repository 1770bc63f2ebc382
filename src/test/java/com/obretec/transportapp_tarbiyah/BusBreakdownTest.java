/*
 * Checks the breakdown screen: listing a bus's breakdowns over a date range, assigning a spare bus
 * through a popup, revoking it, and what the list shows when the backend gives nothing. The two
 * static helpers are used in order: list opens the screen and fills in the bus and dates, and
 * submit requests the report and flattens its only row into one comma-joined string. Each change
 * is confirmed by a toast and then by submitting again, so the strings before and after show the
 * row's status and its option button switching between Assign bus and Revoke.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusBreakdownTest extends AppTestBase {

    /** Opens the breakdown screen and lists the bus's breakdowns of the last days. */
    static View list(String bus) throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.breakdown);
        View screen = shownFragment(main).getView();
        choose((Spinner) screen.findViewById(R.id.spnSelectBusInBreakdown), bus);
        // The range runs from three days back to today, so the breakdown at 07:04 today falls
        // inside it.
        pickDate(screen.findViewById(R.id.btnFromDateInBreakdown), LocalDate.now().minusDays(3));
        pickDate(screen.findViewById(R.id.btnToDateInBreakdown), LocalDate.now());
        return screen;
    }

    /**
     * Expects exactly one row after the wait and returns date, bus, status and button label joined
     * by ", ", e.g. "<today> 07:04:00, Hawk, Breakdown, Assign bus"; zero rows or several rows
     * fail the assertion before any text is read.
     */
    static String submit(View screen) throws Exception {
        LinearLayout holder = (LinearLayout) screen.findViewById(R.id.llReportHolderInBreakdown);
        tapAndWait(screen.findViewById(R.id.btnSubmitInBreakdown));
        assertEquals(1, holder.getChildCount());
        View row = holder.getChildAt(0);
        return text(row, R.id.lblDateInBreakdownItem) + ", " + text(row, R.id.lblBusNameInBreakdownItem) + ", "
                + text(row, R.id.lblStatusInBreakdownItem) + ", " + text(row, R.id.btnOptionInBreakdownItem);
    }

    @Test
    public void assignSpareBusThenRevoke() throws Exception {
        View screen = list("Hawk");
        assertEquals(LocalDate.now() + " 07:04:00, Hawk, Breakdown, Assign bus", submit(screen));

        // The option button is the same view that later reads Revoke; here it opens the assign
        // popup, whose spare spinner fills later, hence the wait for two entries.
        screen.findViewById(R.id.btnOptionInBreakdownItem).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        final Spinner spare = (Spinner) popup.findViewById(R.id.spnNewBusInBreakdown);
        waitUntil(() -> spare.getCount() == 2);
        assertEquals("Hawk", ((TextView) popup.findViewById(R.id.lblCurrentBusInBreakdown)).getText().toString());
        // Submitting while the prompt is still selected leaves the prompt in place and puts an
        // empty error string on its view.
        popup.findViewById(R.id.btnSubmitInBreakdownPopup).performClick();
        assertEquals("Select bus", ((TextView) spare.getSelectedView()).getText().toString());
        assertEquals("", ((TextView) spare.getSelectedView()).getError().toString());
        choose(spare, "Sparrow");
        popup.findViewById(R.id.btnSubmitInBreakdownPopup).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(LocalDate.now() + " 07:04:00, Hawk, Reassigned - Sparrow, Revoke", submit(screen));

        // Once the row is reassigned, the same button revokes at once with no popup; the second
        // toast marks that the revoke is done, and the row goes back to Breakdown.
        screen.findViewById(R.id.btnOptionInBreakdownItem).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals(LocalDate.now() + " 07:04:00, Hawk, Breakdown, Assign bus", submit(screen));
    }

    /** The row's bus is the one reassigned, whatever the spinner shows; a reply that never comes is no success. */
    @Test
    public void assignForTheRowsBusThenRevokeWithoutAnswer() throws Exception {
        View screen = list("Hawk");
        submit(screen);
        db().delete("bus_list", "name=?", new String[]{"Sparrow"}); // a spare bus added after the bus list was loaded
        Spinner buses = (Spinner) screen.findViewById(R.id.spnSelectBusInBreakdown);
        // The screen spinner is moved to another bus, so the popup has to take its current bus
        // from the row and not from the spinner.
        choose(buses, "Owl");
        screen.findViewById(R.id.btnOptionInBreakdownItem).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        final Spinner spare = (Spinner) popup.findViewById(R.id.spnNewBusInBreakdown);
        // The popup still offers two entries after the local bus_list row was deleted, so its list
        // does not depend on that row.
        waitUntil(() -> spare.getCount() == 2);
        assertEquals("Hawk", ((TextView) popup.findViewById(R.id.lblCurrentBusInBreakdown)).getText().toString());
        choose(spare, "Sparrow");
        popup.findViewById(R.id.btnSubmitInBreakdownPopup).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        choose(buses, "Hawk");
        assertEquals(LocalDate.now() + " 07:04:00, Hawk, Reassigned - Sparrow, Revoke", submit(screen));

        // With no backend, the revoke reports Failed, and submitting again leaves the holder empty
        // instead of keeping the last row.
        withoutBackend(() -> {
            screen.findViewById(R.id.btnOptionInBreakdownItem).performClick();
            waitUntil(() -> ShadowToast.shownToastCount() == 2);
            assertEquals("Failed", ShadowToast.getTextOfLatestToast());
            tapAndWait(screen.findViewById(R.id.btnSubmitInBreakdown));
            assertEquals(0, ((LinearLayout) screen.findViewById(R.id.llReportHolderInBreakdown)).getChildCount());
        });
    }

    @Test
    public void noBreakdownsSaysNoRecords() throws Exception {
        // A bus with no breakdowns in the range gets an alert dialog with the no-records message.
        View screen = list("Owl");
        tapAndWait(screen.findViewById(R.id.btnSubmitInBreakdown));
        assertEquals("No records found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
