/*
 * Tests the four report tabs against the test backend: route distance, bus travelled distance,
 * arrival and departure, and speed reports. Each test opens its tab through openTab. Most tests
 * first submit without a required choice and expect an error on the spinner or date button. They
 * then choose values and check the rows that the fragment adds to its holder. Several tests also
 * submit inside inArabic or withoutBackend, and check what the holder shows afterwards.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestBase {

    /**
     * Checks the error look given to a spinner that was left unchosen. The selected item's
     * TextView must carry an error, show red text and read the prompt string with resource id
     * text.
     */
    static void assertSpinnerError(Spinner spinner, int text) {
        TextView shown = (TextView) spinner.getSelectedView();
        assertNotNull(shown.getError());
        assertEquals(Color.RED, shown.getCurrentTextColor());
        assertEquals(spinner.getContext().getString(text), shown.getText().toString());
    }

    /**
     * Empties the holder before the tap, so that rows left from an earlier submit cannot satisfy
     * the wait. The wait ends only once at least one row appears, so this helper suits only
     * answers that give rows.
     */
    static void submitAndWait(View root, int button, final int holder) throws Exception {
        final LinearLayout rows = (LinearLayout) root.findViewById(holder);
        rows.removeAllViews();
        root.findViewById(button).performClick();
        waitUntil(() -> rows.getChildCount() > 0);
    }

    @Test
    public void routeDistanceListsTheChosenRoute() throws Exception {
        // openTab goes through the reports drawer entry, the reports tab layout and the tab titled
        // route_distance, and returns the fragment as RouteDistanceFragment.
        RouteDistanceFragment f = openTab(signIn(), R.string.reports, R.id.sliding_tabs_reports, R.string.route_distance, RouteDistanceFragment.class);
        View v = f.getView();
        // Submitting before a route is chosen must only flag the spinner.
        v.findViewById(R.id.btnSubmitInRouteDist).performClick();
        assertSpinnerError(f.spnSelectRoute, R.string.select_route);

        // The spinner entry joins the route name and the trip type with a hyphen. The row below
        // shows them in separate labels: "Olaya Morning" and "Pick Up".
        choose(f.spnSelectRoute, "Olaya Morning-Pick Up");
        v.findViewById(R.id.btnSubmitInRouteDist).performClick();
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.llRouteDetailsHolder);
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("Olaya Morning", text(row, R.id.lblRouteNameInRouteDist));
        assertEquals("Pick Up", text(row, R.id.lblTripTypeInRouteDist));
        assertEquals("Falcon", text(row, R.id.lblBusNameInRouteDist));
        assertEquals("Omar Hassan", text(row, R.id.lblDriverNameInRouteDist));
        assertEquals("3", text(row, R.id.lblStopsInRouteDist));
        // The distance is shown with a " KM" suffix. Here 12.5 gives "12.5 KM", and the next test
        // expects a whole 13 as "13 KM" with no ".0".
        assertEquals("12.5 KM", text(row, R.id.lblDistInRouteDist));
    }

    @Test
    public void routeDistanceTellsApartRoutesOfOneNameAndHyphenatedNames() throws Exception {
        // Changes a copy of the fixture in two ways. Renaming "Olaya Evening" gives two routes the
        // name "Olaya Morning", which only their trip types tell apart. Renaming "Malaz Morning"
        // puts a hyphen inside a route name, the same character that joins name and trip type in a
        // spinner entry.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/school.json")), StandardCharsets.UTF_8)
                .replace("\"Olaya Evening\"", "\"Olaya Morning\"").replace("\"Malaz Morning\"", "\"Al-Malaz Morning\"");
        Path file = Files.createTempFile("school", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        // The default backend is stopped before a new one starts on the same port with the changed
        // file, and the server field now holds the new one.
        server.stop();
        server = BackendServer.start(port, file.toString());
        // The finally block brings back the standard backend and removes the temp file even when
        // an assertion fails, so later tests see the usual data.
        try {
            RouteDistanceFragment f = openTab(signIn(), R.string.reports, R.id.sliding_tabs_reports, R.string.route_distance, RouteDistanceFragment.class);
            View v = f.getView();
            LinearLayout rows = (LinearLayout) v.findViewById(R.id.llRouteDetailsHolder);
            // "Drop" must pick the renamed evening route. Its trip type and its 13 KM distance
            // show that the Pick Up route with the same name was not used.
            choose(f.spnSelectRoute, "Olaya Morning-Drop");
            v.findViewById(R.id.btnSubmitInRouteDist).performClick();
            assertEquals(1, rows.getChildCount());
            assertEquals("Drop", text(rows.getChildAt(0), R.id.lblTripTypeInRouteDist));
            assertEquals("13 KM", text(rows.getChildAt(0), R.id.lblDistInRouteDist));

            // The expected full name "Al-Malaz Morning" and its bus Eagle show that the entry was
            // matched as that name plus "Pick Up", not cut at the first hyphen.
            choose(f.spnSelectRoute, "Al-Malaz Morning-Pick Up");
            v.findViewById(R.id.btnSubmitInRouteDist).performClick();
            assertEquals(1, rows.getChildCount());
            assertEquals("Al-Malaz Morning", text(rows.getChildAt(0), R.id.lblRouteNameInRouteDist));
            assertEquals("Eagle", text(rows.getChildAt(0), R.id.lblBusNameInRouteDist));
        } finally {
            startBackend();
            Files.delete(file);
        }
    }

    @Test
    public void busTravelledDistanceListsTripsInTheDates() throws Exception {
        VehicleDistanceFragment f = openTab(signIn(), R.string.reports, R.id.sliding_tabs_reports, R.string.bus_traveled_distance, VehicleDistanceFragment.class);
        View v = f.getView();
        v.findViewById(R.id.btnSubmitInVehicleDist).performClick();
        // As on the route tab, submitting with no bus chosen only flags the spinner.
        assertSpinnerError(f.spnBus, R.string.select_bus);

        choose(f.spnBus, "Falcon");
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.llReportHolderInVehicleDist);
        // The row built inside inArabic is checked afterwards. It must still read "6.2", with
        // those digits and a dot.
        inArabic(() -> {
            v.findViewById(R.id.btnSubmitInVehicleDist).performClick();
            settle();
        });
        assertEquals(1, rows.getChildCount());
        assertEquals("6.2", text(rows.getChildAt(0), R.id.lblDistInVehicleDist));

        // The range runs from two days ago to yesterday, which the backend answers with four rows.
        pickDate(f.btnFromDate, LocalDate.now().minusDays(2));
        pickDate(f.btnToDate, LocalDate.now().minusDays(1));
        submitAndWait(v, R.id.btnSubmitInVehicleDist, R.id.llReportHolderInVehicleDist);
        assertEquals(4, rows.getChildCount());
        // The row at index 1 is the first day's Drop trip of 12.9, and its date is shown in ISO
        // form, such as 2024-01-31.
        View row = rows.getChildAt(1);
        assertEquals(LocalDate.now().minusDays(2).toString(), text(row, R.id.lblDateInVehicleDist));
        assertEquals("Falcon", text(row, R.id.lblBusNameInVehicleDist));
        assertEquals(f.getString(R.string.drop), text(row, R.id.lblTripTypeInVehicleDist));
        assertEquals("12.9", text(row, R.id.lblDistInVehicleDist));

        // When the backend cannot be reached, the submit must leave the holder empty rather than
        // keep the four earlier rows.
        withoutBackend(() -> {
            v.findViewById(R.id.btnSubmitInVehicleDist).performClick();
            settle();
            assertEquals(0, rows.getChildCount());
        });
    }

    @Test
    public void arrivalDepartureShowsTripTimes() throws Exception {
        ArrivalDepartureFragment f = openTab(signIn(), R.string.reports, R.id.sliding_tabs_reports, R.string.arrival_depature, ArrivalDepartureFragment.class);
        View v = f.getView();
        v.findViewById(R.id.btnSubmitInArrival).performClick();
        assertSpinnerError(f.spnBus, R.string.select_bus);

        choose(f.spnBus, "Falcon");
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.llReportHolderInArrival);
        // The Arabic-locale submit with the default dates must give one row.
        inArabic(() -> tapAndWait(v.findViewById(R.id.btnSubmitInArrival)));
        assertEquals(1, rows.getChildCount());
        pickDate(f.btnFromDate, LocalDate.now().minusDays(1));
        pickDate(f.btnToDate, LocalDate.now());
        submitAndWait(v, R.id.btnSubmitInArrival, R.id.llReportHolderInArrival);
        // Yesterday and today give three rows. Index 1 is yesterday's finished drop trip, and
        // index 2 is today's trip.
        assertEquals(3, rows.getChildCount());
        View drop = rows.getChildAt(1);
        // The route label joins the route name and the translated trip type with " - ".
        assertEquals("Olaya Evening - " + f.getString(R.string.drop), text(drop, R.id.lblRouteNameInItemArrival));
        assertEquals("Omar Hassan", text(drop, R.id.lblDriverNameInItemArrival));
        // Start and end times are shown in 12-hour form with AM or PM.
        assertEquals("01:30 PM", text(drop, R.id.lblStTimeInItemArrival));
        assertEquals("02:25 PM", text(drop, R.id.lblEdTimeInItemArrival));
        View running = rows.getChildAt(2);
        assertEquals(LocalDate.now().toString(), text(running, R.id.lblDateInItemArrival));
        assertEquals("06:30 AM", text(running, R.id.lblStTimeInItemArrival));
        // Today's trip has a start time but no end yet, so its end label shows the in_progress
        // string instead of a time.
        assertEquals(f.getString(R.string.in_progress), text(running, R.id.lblEdTimeInItemArrival));

        withoutBackend(() -> {
            tapAndWait(v.findViewById(R.id.btnSubmitInArrival));
            assertEquals(0, rows.getChildCount());
        });
    }

    @Test
    public void speedReportShowsSpeedsWithinTheRange() throws Exception {
        SpeedReportsFragment f = openTab(signIn(), R.string.reports, R.id.sliding_tabs_reports, R.string.speed_reports, SpeedReportsFragment.class);
        View v = f.getView();
        choose(f.spnSpeed, "60-70 km/hr");
        choose(f.spnDriver, "Omar Hassan");
        v.findViewById(R.id.btnSubmitInSpeedReport).performClick();
        // The speed range and the driver are chosen, but no from-date is set. The error lands on
        // the from-date button.
        assertNotNull(f.btnFromDate.getError());

        pickDate(f.btnFromDate, LocalDate.now().minusDays(2));
        pickDate(f.btnToDate, LocalDate.now());
        submitAndWait(v, R.id.btnSubmitInSpeedReport, R.id.llReportHolderInSpeedReport);
        LinearLayout rows = (LinearLayout) v.findViewById(R.id.llReportHolderInSpeedReport);
        // Across the last three days, only two of this driver's speeds fall within 60–70: 62 and
        // 66.
        assertEquals(2, rows.getChildCount());
        assertEquals("62", text(rows.getChildAt(0), R.id.lblSpeedInItemSpeedReport));
        assertEquals("02:05:00 PM", text(rows.getChildAt(0), R.id.lblTimeInItemSpeedReport));
        assertEquals("66", text(rows.getChildAt(1), R.id.lblSpeedInItemSpeedReport));
        assertEquals("Falcon", text(rows.getChildAt(1), R.id.lblBusNameInItemSpeedReport));
        // The label named lblRouteInItemSpeedReport holds the driver's name here and in the later
        // case.
        assertEquals("Omar Hassan", text(rows.getChildAt(1), R.id.lblRouteInItemSpeedReport));

        // times stored as "02:05:00PM" (a server time with its marker) and "12:30:00" (noon, 24-hour)
        db().execSQL("UPDATE speed_report SET time='02:05:00PM' WHERE cur_speed='62'");
        db().execSQL("UPDATE speed_report SET time='12:30:00' WHERE cur_speed='66'");
        // Rebuilds the rows from the edited local speed_report table with the range key "60-70".
        // "02:05:00PM" gains a space before PM, and "12:30:00" at hour 12 becomes "12:30:00 PM".
        f.populateReportList("60-70");
        assertEquals("02:05:00 PM", text(rows.getChildAt(0), R.id.lblTimeInItemSpeedReport));
        assertEquals("12:30:00 PM", text(rows.getChildAt(1), R.id.lblTimeInItemSpeedReport));

        // back to no driver: every driver's speeds, compared as numbers
        choose(f.spnDriver, f.getString(R.string.select_driver));
        // With no driver chosen, 90–100 gives one row: 91, driven by Khalid Saeed, another driver.
        choose(f.spnSpeed, "90-100 km/hr");
        tapAndWait(v.findViewById(R.id.btnSubmitInSpeedReport));
        assertEquals(1, rows.getChildCount());
        assertEquals("91", text(rows.getChildAt(0), R.id.lblSpeedInItemSpeedReport));
        assertEquals("Khalid Saeed", text(rows.getChildAt(0), R.id.lblRouteInItemSpeedReport));

        // no answer for today alone: yesterday's 91 is not shown again
        withoutBackend(() -> {
            // The from-date is moved to today, so only today is asked for.
            pickDate(f.btnFromDate, LocalDate.now());
            tapAndWait(v.findViewById(R.id.btnSubmitInSpeedReport));
            assertEquals(0, rows.getChildCount());
        });
    }
}
