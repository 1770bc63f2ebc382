/*
 * Drives the four chart tabs on the graphs screen of a signed-in user. Each test checks three
 * things: that submitting with no choice puts an error on the spinner, that a choice and a date
 * range fill the chart with the expected entries, and that an empty range or a submit inside
 * withoutBackend hides the chart. The entries helper lets every wait poll a chart before any data
 * has been set. The driver performance test also highlights a bar so the chart opens the driver's
 * log dialog.
 */
package com.obretec.transportapp_tarbiyah;

import static com.obretec.transportapp_tarbiyah.ReportsTest.assertSpinnerError;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CandleEntry;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest extends AppTestBase {

    /**
     * Returns -1 while the chart has no data, so a wait such as entries(chart, 0) == 3 keeps
     * polling instead of throwing before the first reply is drawn.
     */
    static int entries(BarLineChartBase<?> chart, int set) {
        return chart.getData() == null ? -1 : chart.getData().getDataSets().get(set).getEntries().size();
    }

    @Test
    public void busTravelDistanceChartsPickupsAndDrops() throws Exception {
        final BusTravelDistanceFragment f = openTab(signIn(), R.string.graphs, R.id.sliding_tabs_graphs, R.string.bustravel_distance, BusTravelDistanceFragment.class);
        f.btnSubmitInBusTravelDist.performClick();
        assertSpinnerError(f.spnSelectBusInBusTravelDist, R.string.select_bus);

        // Choosing a bus alone, here under the Arabic locale, already loads a one-entry chart
        // without a submit.
        inArabic(() -> choose(f.spnSelectBusInBusTravelDist, "Falcon"));
        assertEquals(1, entries(f.chart, 0));
        // Widening the range from today alone to two days back raises data set 0 from 1 entry to
        // 3.
        pickDate(f.btnFromDateInBusTravelDist, LocalDate.now().minusDays(2));
        f.btnSubmitInBusTravelDist.performClick();
        waitUntil(() -> entries(f.chart, 0) == 3);
        assertEquals(View.VISIBLE, f.chart.getVisibility());
        List<BarDataSet> sets = f.chart.getData().getDataSets();
        // Data set 1 is labelled with the drop string, and its first of two entries holds 12.9.
        assertEquals(f.getString(R.string.drop), sets.get(1).getLabel());
        assertEquals(2, sets.get(1).getEntries().size());
        assertEquals(12.9f, sets.get(1).getEntries().get(0).getY(), 0.001f);

        // Another bus hides the chart at once, and the first bus shows it again with no new
        // submit.
        choose(f.spnSelectBusInBusTravelDist, "Sparrow");
        assertEquals(View.GONE, f.chart.getVisibility());
        choose(f.spnSelectBusInBusTravelDist, "Falcon");
        assertEquals(View.VISIBLE, f.chart.getVisibility());
        withoutBackend(() -> {
            f.btnSubmitInBusTravelDist.performClick();
            settle();
            assertEquals(View.GONE, f.chart.getVisibility());
        });
    }

    @Test
    public void driverAttendanceChartsInAndOutTimes() throws Exception {
        final DriverAttendanceFragment f = openTab(signIn(), R.string.graphs, R.id.sliding_tabs_graphs, R.string.driver_attendance, DriverAttendanceFragment.class);
        f.btnSubmitInDriverA.performClick();
        assertSpinnerError(f.spnSelectDriverInDriverA, R.string.select_driver);

        inArabic(() -> choose(f.spnSelectDriverInDriverA, "Omar Hassan"));
        // The to-date button starts on today's date in ISO form, so only the from-date needs
        // picking.
        assertEquals(LocalDate.now().toString(), f.btnToDateInDriverA.getText().toString());
        waitUntil(() -> entries(f.candleStickChart, 0) == 1);
        pickDate(f.btnFromDateInDriverA, LocalDate.now().minusDays(2));
        f.btnSubmitInDriverA.performClick();
        waitUntil(() -> entries(f.candleStickChart, 0) == 3);
        assertEquals(View.VISIBLE, f.candleStickChart.getVisibility());
        CandleEntry first = f.candleStickChart.getData().getDataSets().get(0).getEntries().get(0);
        assertEquals(6.08f, first.getOpen(), 0.001f);
        assertEquals(14.55f, first.getClose(), 0.001f);

        // Choosing another driver inside withoutBackend leaves the candle chart hidden.
        withoutBackend(() -> {
            choose(f.spnSelectDriverInDriverA, "Khalid Saeed");
            assertEquals(View.GONE, f.candleStickChart.getVisibility());
        });
    }

    @Test
    public void studentWaitingTimeChartsEachStudent() throws Exception {
        final StudentWaitFragment f = openTab(signIn(), R.string.graphs, R.id.sliding_tabs_graphs, R.string.student_waiting_time, StudentWaitFragment.class);
        // The class spinner's adapter starts out null, so the test waits for it before the submit
        // can reach the spinner check.
        waitUntil(() -> f.spnSelectClassSW.getAdapter() != null);
        f.btnSubmitInSw.performClick();
        assertSpinnerError(f.spnSelectClassSW, R.string.select_class);

        choose(f.spnSelectClassSW, "Grade 1");
        choose(f.spnSectSW, "1A");
        pickDate(f.btnFromDateInSw, LocalDate.now().minusDays(2));
        pickDate(f.btnToDateInSw, LocalDate.now());
        f.btnSubmitInSw.performClick();
        waitUntil(() -> entries(f.barchart, 0) == 3);
        assertEquals(View.VISIBLE, f.barchart.getVisibility());
        // The x-axis formatter turns x value 2 into a student's name, so each bar group is
        // labelled by student.
        assertEquals("Sara Khan", f.barchart.getXAxis().getValueFormatter().getFormattedValue(2));
        // Two data sets are drawn: at entry index 1 the first holds 6 and the second holds 3.
        assertEquals(6f, f.barchart.getData().getDataSets().get(0).getEntries().get(1).getY(), 0.001f);
        assertEquals(3f, f.barchart.getData().getDataSets().get(1).getEntries().get(1).getY(), 0.001f);

        // A range of 20 to 19 days back hides the chart, and restoring the two-day range shows it
        // again.
        pickDate(f.btnFromDateInSw, LocalDate.now().minusDays(20));
        pickDate(f.btnToDateInSw, LocalDate.now().minusDays(19));
        tapAndWait(f.btnSubmitInSw);
        assertEquals(View.GONE, f.barchart.getVisibility());

        pickDate(f.btnFromDateInSw, LocalDate.now().minusDays(2));
        pickDate(f.btnToDateInSw, LocalDate.now());
        tapAndWait(f.btnSubmitInSw);
        assertEquals(View.VISIBLE, f.barchart.getVisibility());
        withoutBackend(() -> {
            tapAndWait(f.btnSubmitInSw);
            assertEquals(View.GONE, f.barchart.getVisibility());
        });
    }

    @Test
    public void driverPerformanceBarGroupOpensItsLog() throws Exception {
        final DriverPerformanceFragment f = openTab(signIn(), R.string.graphs, R.id.sliding_tabs_graphs, R.string.driver_performance, DriverPerformanceFragment.class);
        f.btnSubmitInDp.performClick();
        assertSpinnerError(f.spnSelMonDp, R.string.select_months);

        choose(f.spnSelMonDp, "January");
        f.btnSubmitInDp.performClick();
        // Data set 4 reaching 4 entries marks a full draw, after which 5 data sets are present.
        waitUntil(() -> entries(f.chart, 4) == 4);
        assertEquals(5, f.chart.getData().getDataSets().size());
        // The x value of entry 1 in set 0 picks one bar group. highlightValue selects it the way a
        // tap would, and the chart then opens an AlertDialog with one row per log remark.
        float khalid = f.chart.getData().getDataSets().get(0).getEntries().get(1).getX();
        f.chart.highlightValue(khalid, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog log = ShadowDialog.getLatestDialog();
        LinearLayout rows = (LinearLayout) log.findViewById(R.id.alertcontainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("Over speed on the ring road", text(rows.getChildAt(0), R.id.remarkTv));
        assertEquals("Late pickup start", text(rows.getChildAt(1), R.id.remarkTv));

        choose(f.spnSelMonDp, "March");
        tapAndWait(f.btnSubmitInDp);
        assertEquals(View.GONE, f.chart.getVisibility());

        choose(f.spnSelMonDp, "January");
        tapAndWait(f.btnSubmitInDp);
        assertEquals(View.VISIBLE, f.chart.getVisibility());
        withoutBackend(() -> {
            // Inside withoutBackend a highlight still opens a new dialog, distinct from log, but
            // with no rows.
            f.chart.highlightValue(f.chart.getData().getDataSets().get(0).getEntries().get(0).getX(), 0);
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != log);
            assertEquals(0, ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.alertcontainer)).getChildCount());
            tapAndWait(f.btnSubmitInDp);
            assertEquals(View.GONE, f.chart.getVisibility());
        });
    }
}
