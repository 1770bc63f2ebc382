/*
 * Tests the student misbehaviour screen: viewing a bus's records, narrowing them by a filter date,
 * and adding a record through a popup that checks its date. The view helper picks a bus, presses
 * view and waits for the expected row count in the details holder. The popup tests take the latest
 * AlertDialog after idle and fill its spinners and text. A record added for a bus is listed first
 * when that bus's records are next viewed.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MisbehaviourTest extends PeopleTestBase {

    private static View openMisbehaviour() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.student_misbehaviour);
        return shownFragment(main).getView();
    }

    /** Views the records of a bus; returns the rows' holder once they are shown. */
    private static LinearLayout view(View v, String bus, int count) throws Exception {
        choose((Spinner) v.findViewById(R.id.spnSelectBusInMisbehavior), bus);
        // The holder is read before the click, so the caller gets the same layout that later
        // filters and views redraw.
        LinearLayout holder = (LinearLayout) v.findViewById(R.id.llDetailsHolderInMisbehave);
        v.findViewById(R.id.btnViewRecordsInMisbehavior).performClick();
        waitForRows(holder, count);
        return holder;
    }

    @Test
    public void recordsOfABusFilteredByDate() throws Exception {
        View v = openMisbehaviour();
        // Falcon has 2 records. The first row carries the name, an ISO date two days back, the
        // serial, class and section, bus, driver and details.
        LinearLayout rows = view(v, "Falcon", 2);
        View ahmed = rows.getChildAt(0);
        assertEquals("Ahmed Ali", text(ahmed, R.id.lblStudentNameInMisbehave));
        assertEquals(LocalDate.now().minusDays(2).toString(), text(ahmed, R.id.lblDateInMisbehave));
        assertEquals("S1001", text(ahmed, R.id.lblSnoInMisbehave));
        assertEquals("Grade 1 - 1A", text(ahmed, R.id.lblClassInMisbehave));
        assertEquals("Falcon", text(ahmed, R.id.lblBusNameHeaderInMisbehave));
        assertEquals("Omar Hassan", text(ahmed, R.id.lblDriverNameHeaderInMisbehave));
        assertEquals("Standing while the bus was moving", text(ahmed, R.id.lblDetailsInMisbehave));

        // A filter date 4 days back narrows the shown rows from 2 to 1 without another view press.
        pickDate(v.findViewById(R.id.btnSelectDateFilter), LocalDate.now().minusDays(4));
        assertEquals(1, rows.getChildCount());
        assertEquals("Sara Khan", text(rows.getChildAt(0), R.id.lblStudentNameInMisbehave));
        assertEquals("Eating on the bus", text(rows.getChildAt(0), R.id.lblDetailsInMisbehave));

        // a bus chosen in the add popup is not the bus whose records are viewed
        v.findViewById(R.id.btnAddNewInMisbehave).performClick();
        idle();
        // Once idle has let the add click show it, the popup is the latest alert dialog.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        choose((Spinner) popup.findViewById(R.id.spnSelectBusMisbehaviour), "Eagle");
        popup.findViewById(R.id.btnCancelMisbehaviourPopup).performClick();
        // After the popup is cancelled, viewing again still lists Falcon's 2 records, not Eagle's.
        v.findViewById(R.id.btnViewRecordsInMisbehavior).performClick();
        settle();
        assertEquals(2, rows.getChildCount());
        assertEquals("Falcon", text(rows.getChildAt(0), R.id.lblBusNameHeaderInMisbehave));
    }

    @Test
    public void recordAddedThroughThePopupIsShownNextButNotForAFutureDate() throws Exception {
        View v = openMisbehaviour();
        v.findViewById(R.id.btnAddNewInMisbehave).performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        Button date = (Button) popup.findViewById(R.id.btnMisbehaviourDate);
        // A date one day ahead is refused: the submit sets "Required" on the date button and
        // leaves the popup open.
        pickDate(date, LocalDate.now().plusDays(1));
        choose((Spinner) popup.findViewById(R.id.spnSelectBusMisbehaviour), "Eagle");
        choose((Spinner) popup.findViewById(R.id.spnSelectTripTypeMisbehaviour), "Drop");
        choose((Spinner) popup.findViewById(R.id.spnSelectStudentMisbehaviour), "Lina Omar");
        ((EditText) popup.findViewById(R.id.edtMisDespInPopup)).setText("Threw paper & shouted");
        popup.findViewById(R.id.btnSubmitMisbehaviourPopup).performClick();
        settle();
        assertEquals("Required", date.getError().toString());
        assertTrue(popup.isShowing());

        // With today's date, the same filled popup posts, and the wait ends when an alert reads
        // "Misbehaviour recorded".
        pickDate(date, LocalDate.now());
        popup.findViewById(R.id.btnSubmitMisbehaviourPopup).performClick();
        waitUntil(() -> "Misbehaviour recorded".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Eagle then lists 2 records, with the new one first, dated today and with its text as
        // typed.
        View lina = view(v, "Eagle", 2).getChildAt(0);
        assertEquals("Lina Omar", text(lina, R.id.lblStudentNameInMisbehave));
        assertEquals(LocalDate.now().toString(), text(lina, R.id.lblDateInMisbehave));
        assertEquals("Threw paper & shouted", text(lina, R.id.lblDetailsInMisbehave));

        // a later post that gets no answer is not reported as recorded
        withoutBackend(() -> {
            v.findViewById(R.id.btnAddNewInMisbehave).performClick();
            idle();
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            pickDate(again.findViewById(R.id.btnMisbehaviourDate), LocalDate.now());
            choose((Spinner) again.findViewById(R.id.spnSelectBusMisbehaviour), "Eagle");
            choose((Spinner) again.findViewById(R.id.spnSelectTripTypeMisbehaviour), "Drop");
            choose((Spinner) again.findViewById(R.id.spnSelectStudentMisbehaviour), "Lina Omar");
            ((EditText) again.findViewById(R.id.edtMisDespInPopup)).setText("Pushed a student");
            // The latest dialog is kept before the submit, and assertSame shows that no new alert,
            // such as the recorded message, appeared.
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            again.findViewById(R.id.btnSubmitMisbehaviourPopup).performClick();
            settle();
            assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        });
    }

    @Test
    public void popupWithoutDateSaysRequired() throws Exception {
        View v = openMisbehaviour();
        v.findViewById(R.id.btnAddNewInMisbehave).performClick();
        idle();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Submitting an untouched popup puts the same "Required" error on the date and keeps the
        // popup open.
        popup.findViewById(R.id.btnSubmitMisbehaviourPopup).performClick();
        idle();
        assertEquals("Required", ((Button) popup.findViewById(R.id.btnMisbehaviourDate)).getError().toString());
        assertTrue(popup.isShowing());
    }
}
