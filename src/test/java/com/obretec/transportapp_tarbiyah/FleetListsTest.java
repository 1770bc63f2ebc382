/*
 * Checks the list screens reached from the drawer for contracts, buses and fuel, and the links
 * that open a contract document or a fuel invoice. row flattens a list row into its label texts
 * joined by ", ", in the order of the id array given, so one assertion covers a whole row. The
 * fuel tests share the fuel helper, which waits for the driver spinner to fill before choosing a
 * driver and a two-day range. The links are checked through the next activity that the main
 * activity started.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.commonclass.Config;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FleetListsTest extends AppTestBase {

    /**
     * Adds the separator only once the builder holds text, e.g. "a", "b" gives "a, b"; no ids give
     * "", and an empty first text leaves no separator before the second.
     */
    static String row(View row, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() == 0 ? "" : ", ").append(text(row, id));
        }
        return b.toString();
    }

    @Test
    public void contractsListOpensDocument() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.manage_contract);
        final LinearLayout holder = (LinearLayout) shownFragment(main).getView().findViewById(R.id.llReportHolderInContract);
        // Dates are relative to today, and each contract spans 365 days: 200 back plus 165 ahead,
        // and 90 back plus 275 ahead.
        waitUntil(() -> holder.getChildCount() == 2);
        int[] ids = {R.id.lblVendorNameInItemContract, R.id.lblVendorEmailInItemContract, R.id.lblVendorMobileInItemContract,
                R.id.lblContractDateInItemContract, R.id.lblExpiryDateInItemContract, R.id.lblBussesInItemContract,
                R.id.lblDriversInItemContract, R.id.lblDetailsInItemContract, R.id.lblDocumentInItemContract};
        assertEquals("Desert Fleet Rentals, contracts@desertfleet.test, 966114440001, " + LocalDate.now().minusDays(200) + ", "
                + LocalDate.now().plusDays(165) + ", 3, 3, Includes monthly maintenance, contract_1.pdf", row(holder.getChildAt(0), ids));
        // The second contract has no details, shown as "-", and zero buses.
        assertEquals("Riyadh Drivers Co, info@riyadhdrivers.test, 966114440002, " + LocalDate.now().minusDays(90) + ", "
                + LocalDate.now().plusDays(275) + ", 0, 2, -, contract_2.pdf", row(holder.getChildAt(1), ids));

        holder.getChildAt(0).findViewById(R.id.lblDocumentInItemContract).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link is the document viewer prefix, then the server address, the contract upload
        // path and the file name shown in the row.
        assertEquals(Config.googleDocView + Config.ip + "uploads/contract/contract_1.pdf", view.getDataString());
    }

    @Test
    public void busListShowsNamePlateAndStatus() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.manage_bus);
        final LinearLayout holder = (LinearLayout) shownFragment(main).getView().findViewById(R.id.llReportHolderInBus);
        // Five bus rows are expected; rows 0, 2 and 4 are checked, and the middle one is the bus
        // in breakdown.
        waitUntil(() -> holder.getChildCount() == 5);
        int[] ids = {R.id.lblNameInItemBus, R.id.lblPlateNumberInItemBus, R.id.lblBusTypeInItemBus,
                R.id.lblEChassisNumberInItemBus, R.id.lblStatusInItemBus};
        assertEquals("Falcon, RYD 1001, 30, CH-1001, Active", row(holder.getChildAt(0), ids));
        assertEquals("Hawk, RYD 1003, 25, CH-1003, Breakdown", row(holder.getChildAt(2), ids));
        assertEquals("Sparrow, RYD 1005, 20, CH-1005, Active", row(holder.getChildAt(4), ids));
    }

    /** Opens the fuel screen, chooses the driver and the last two days. */
    static View fuel(MainActivity main, String driver) throws Exception {
        openDrawerEntry(main, R.string.manage_fuel);
        View screen = shownFragment(main).getView();
        final Spinner drivers = (Spinner) screen.findViewById(R.id.spnSelectDriverInFuel);
        // The test waits for five entries in the driver spinner before choosing, since the list
        // fills after the screen opens.
        waitUntil(() -> drivers.getCount() == 5);
        choose(drivers, driver);
        pickDate(screen.findViewById(R.id.btnFromDateInFuel), LocalDate.now().minusDays(1));
        pickDate(screen.findViewById(R.id.btnToDateInFuel), LocalDate.now());
        return screen;
    }

    @Test
    public void fuelListOfADriverOpensInvoice() throws Exception {
        MainActivity main = signIn();
        View screen = fuel(main, "Omar Hassan");
        tapAndWait(screen.findViewById(R.id.btnSubmitInFuel));
        LinearLayout holder = (LinearLayout) screen.findViewById(R.id.llReportHolderInFuel);
        // The two rows are today's entry and yesterday's, newest first.
        assertEquals(2, holder.getChildCount());
        int[] ids = {R.id.lblDateInFuel, R.id.lblDriverInFuel, R.id.lblBusInFuel, R.id.lblCategoryInFuel, R.id.lblAmountGivenInFuel,
                R.id.lblAmountSpentInFuel, R.id.lblBalanceInFuel, R.id.lblInvoiceInFuel};
        // Balance is the amount given minus the amount spent: 200 − 0 = 200 here and 200 − 150 =
        // 50 in the next row; a row without an invoice shows "-".
        assertEquals(LocalDate.now() + ", Omar Hassan, Falcon, fuel, 200, 0, 200, -", row(holder.getChildAt(0), ids));
        assertEquals(LocalDate.now().minusDays(1) + ", Omar Hassan, Falcon, fuel, 200, 150, 50, invoice_2.pdf", row(holder.getChildAt(1), ids));

        holder.getChildAt(1).findViewById(R.id.lblInvoiceInFuel).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Invoice links use the petty-invoice prefix instead of the server address and upload path
        // used for contracts.
        assertEquals(Config.googleDocView + Config.petty_invoice + "invoice_2.pdf", view.getDataString());

        withoutBackend(() -> {
            tapAndWait(screen.findViewById(R.id.btnSubmitInFuel));
            // With no backend, submitting again clears the rows instead of keeping the last list.
            assertEquals(0, holder.getChildCount());
        });
    }

    @Test
    public void fuelNeedsADriverAndSaysNoRecords() throws Exception {
        MainActivity main = signIn();
        View screen = fuel(main, "Faisal Adel");
        Spinner drivers = (Spinner) screen.findViewById(R.id.spnSelectDriverInFuel);
        tapAndWait(screen.findViewById(R.id.btnSubmitInFuel));
        // A driver with no fuel entries in the range gets the no-records dialog.
        assertEquals("No records found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Selection 0 is the prompt; submitting with it puts an empty error on the spinner's view
        // at once, with no wait.
        drivers.setSelection(0);
        screen.findViewById(R.id.btnSubmitInFuel).performClick();
        assertEquals("", ((TextView) drivers.getSelectedView()).getError().toString());
    }
}
