/*
 * Drives the attendance screen through its two tabs and checks what the rows show against the
 * backend's answers. Each test signs in, opens the attendance drawer entry, switches to one tab,
 * fills the route spinner and a second spinner, submits, and reads the rows of a holder layout by
 * position. The daily tab is only read, for text and present or absent icons. On the mark tab,
 * icons are tapped and each tap is confirmed by a toast before the list is requested again, so the
 * toast counts build up in the order of the taps.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends PeopleTestBase {

    /**
     * Signs in on every call, so each test starts from a new main activity; the cast expects the
     * attendance entry to show an AttendanceFragment.
     */
    private static AttendanceFragment openAttendance() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.attendance);
        return (AttendanceFragment) shownFragment(main);
    }

    @Test
    public void dailyAttendanceByRouteBusAndDateShowsRowsWithIcons() throws Exception {
        DailyAttendanceFragment daily = openTab(openAttendance(), R.id.sliding_tabs_attendance,
                R.string.daily_attendance, DailyAttendanceFragment.class);
        View v = daily.getView();
        choose((Spinner) v.findViewById(R.id.spnSelectRouteInDA), "Malaz Morning");
        choose((Spinner) v.findViewById(R.id.spnSelectBusInDA), "Eagle");
        // The date is one day before the day the test runs, so the backend must hold these rows
        // for yesterday whatever the calendar date is.
        pickDate(v.findViewById(R.id.btnSelectDateInDA), LocalDate.now().minusDays(1));
        v.findViewById(R.id.btnSubmitInDA).performClick();

        LinearLayout holder = (LinearLayout) v.findViewById(R.id.llDailyAttendanceDetailsHolder);
        // Rows are read by index, so both children must already exist; the backend's order decides
        // which rider is row 0.
        waitForRows(holder, 2);
        View lina = holder.getChildAt(0), hadi = holder.getChildAt(1);
        assertEquals("Lina Omar", text(lina, R.id.lblStudentNameContentInDAItem));
        assertEquals("Khalid Saeed", text(lina, R.id.lblDriverNameContentInDAItem));
        assertEquals("Pickup", text(lina, R.id.lblTripTypeContentInDAItem));
        // Icons are compared as mipmap resource ids: both legs are present for the first rider and
        // both are absent for the second.
        assertEquals(R.mipmap.present, icon(lina, R.id.imgInContentInDAItem));
        assertEquals(R.mipmap.present, icon(lina, R.id.imgOutContentInDAItem));
        assertEquals("Hadi Samir", text(hadi, R.id.lblStudentNameContentInDAItem));
        assertEquals(R.mipmap.absent, icon(hadi, R.id.imgInContentInDAItem));
        assertEquals(R.mipmap.absent, icon(hadi, R.id.imgOutContentInDAItem));

        // a request that gets no answer shows no rows, not the earlier ones again
        withoutBackend(() -> {
            v.findViewById(R.id.btnSubmitInDA).performClick();
            settle();
            assertEquals(0, holder.getChildCount());
        });
    }

    @Test
    public void markingInAndOutUpdatesTheBackendsList() throws Exception {
        // openTab is given the tab layout, the tab title and the fragment class expected behind
        // that title, here OutAttendanceFragment.
        OutAttendanceFragment mark = openTab(openAttendance(), R.id.sliding_tabs_attendance,
                R.string.mark_attendance, OutAttendanceFragment.class);
        View v = mark.getView();
        choose((Spinner) v.findViewById(R.id.spnSelectRouteInOA), "Olaya Morning");
        choose((Spinner) v.findViewById(R.id.spnSelectUserTypeInOA), "Student");
        v.findViewById(R.id.btnSubmitInOA).performClick();
        final LinearLayout holder = (LinearLayout) v.findViewById(R.id.llOutAttendanceDetailsHolder);
        waitForRows(holder, 2);
        // The first row's rider has the out leg not yet taken and the second is absent on the in
        // leg; both are changed below.
        View ahmed = holder.getChildAt(0), sara = holder.getChildAt(1);
        assertEquals("Sara Khan", text(sara, R.id.lblStudentNameContentInOAItem));
        assertEquals(R.mipmap.absent, icon(sara, R.id.imgInContentInOAItem));
        assertEquals(R.mipmap.ic_att_not_taken, icon(ahmed, R.id.imgOutContentInOAItem));

        sara.findViewById(R.id.imgInContentInOAItem).performClick();
        // Each tap ends in one toast, so the running toast count (1, then 2) shows that an update
        // has finished before the next tap.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Attendance updated", ShadowToast.getTextOfLatestToast());
        ahmed.findViewById(R.id.imgOutContentInOAItem).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Attendance updated", ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.btnSubmitInOA).performClick();
        // The row count is still 2 after the reload, so the wait also needs row 0 to be a new view
        // object; a matching count alone would pass on the old list.
        waitUntil(() -> holder.getChildAt(0) != ahmed && holder.getChildCount() == 2);
        assertEquals(R.mipmap.present, icon(holder.getChildAt(1), R.id.imgInContentInOAItem));
        assertEquals(R.mipmap.present, icon(holder.getChildAt(0), R.id.imgOutContentInOAItem));

        // the out-box checks Sara out and lists the riders again
        final View saraNow = holder.getChildAt(1);
        saraNow.findViewById(R.id.imgOutBoxContentInOAItem).performClick();
        // The same reference check on row 1 requires the out-box tap to rebuild the list, not just
        // change the icon in place.
        waitUntil(() -> holder.getChildCount() == 2 && holder.getChildAt(1) != saraNow);
        assertEquals(R.mipmap.present, icon(holder.getChildAt(1), R.id.imgOutContentInOAItem));
        // Three taps give three toasts: the out-box tap adds one after the two earlier updates.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
