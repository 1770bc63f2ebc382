/*
 * Tests the messaging screen's two tabs: sending a message to ticked riders, and listing the
 * messages sent between two dates. riders and listed pick a user type and list the chosen route's
 * riders into llMessagingDetailsHolder. tick toggles one row's checkbox, and history opens the
 * history tab, sets both dates and submits. Ticks made under one user type survive listing
 * another, so one message reaches riders ticked across types. The last test holds the AsyncTask
 * serial executor with a latch so the screen turns while a send is pending.
 */
package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends PeopleTestBase {

    private static MessagingFragment openMessaging() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.messaging);
        return (MessagingFragment) shownFragment(main);
    }

    /** Lists the history from one date to another; returns the rows' holder. */
    private static LinearLayout history(MessagingFragment tabs, LocalDate from, LocalDate to) throws Exception {
        View v = openTab(tabs, R.id.sliding_tabs_message, R.string.messaging_history, MessagingHistoryFragment.class).getView();
        pickDate(v.findViewById(R.id.btnFromDateInMsgHis), from);
        pickDate(v.findViewById(R.id.btnToDateInMsgHis), to);
        // The holder is fetched before the submit and returned without waiting, so callers wait on
        // it with waitForRows.
        LinearLayout holder = (LinearLayout) v.findViewById(R.id.llReportHolderInMsgHis);
        v.findViewById(R.id.btnSubmitInMsgHis).performClick();
        return holder;
    }

    /** Lists the route's riders of one user type; returns the rows' holder. */
    private static LinearLayout riders(View v, String type, int count) throws Exception {
        choose((Spinner) v.findViewById(R.id.spnSelectUserTypeInMessaging), type);
        v.findViewById(R.id.btnSubmitInMessaging).performClick();
        settle();
        LinearLayout people = (LinearLayout) v.findViewById(R.id.llMessagingDetailsHolder);
        // The wait ends only once the holder has count rows, so a returned holder is ready to read
        // by index.
        waitForRows(people, count);
        return people;
    }

    /** Lists the route's riders of one user type as riders does, without waiting for a count. */
    private static LinearLayout listed(View v, String type) throws Exception {
        choose((Spinner) v.findViewById(R.id.spnSelectUserTypeInMessaging), type);
        v.findViewById(R.id.btnSubmitInMessaging).performClick();
        settle();
        return (LinearLayout) v.findViewById(R.id.llMessagingDetailsHolder);
    }

    /**
     * A click toggles the checkbox, so ticking the same row twice removes that rider again.
     */
    private static void tick(LinearLayout people, int row) {
        ((CheckBox) people.getChildAt(row).findViewById(R.id.cbInMessagingItem)).performClick();
    }

    @Test
    public void messageToTickedRecipientsIsSentAndInHistory() throws Exception {
        MessagingFragment tabs = openMessaging();
        View v = openTab(tabs, R.id.sliding_tabs_message, R.string.message, MessagingSendFragment.class).getView();
        choose((Spinner) v.findViewById(R.id.spnSelectRouteInMessaging), "Olaya Morning-Pickup");
        tick(riders(v, "Teacher", 1), 0);
        LinearLayout people = riders(v, "Student", 2);
        assertEquals("Sara Khan", text(people.getChildAt(1), R.id.lblNameInMessagingItem));
        // the unticked parent's type goes with it, not the teacher's
        tick(people, 0);
        // Ticking rows 0, 1 and then 0 leaves only row 1 ticked. The history then lists the
        // teacher ticked earlier and Sara Khan.
        tick(people, 1);
        tick(people, 0);
        ((EditText) v.findViewById(R.id.edtMessageAreaInMessage)).setText("Bus leaves at 7 & on time");
        v.findViewById(R.id.btnSendMsgInMessaging).performClick();
        // A count of exactly 1 works because no other toast is raised in this test.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // Today's history shows the message as one row, with the recipients joined by ", " and the
        // text unchanged, ampersand included.
        LinearLayout rows = history(tabs, LocalDate.now(), LocalDate.now());
        waitForRows(rows, 1);
        assertEquals("Nadia Karim, Sara Khan", text(rows.getChildAt(0), R.id.lblSentToInMessagingHistoryItem));
        assertEquals("Bus leaves at 7 & on time", text(rows.getChildAt(0), R.id.lblMessageInMessagingHistoryItem));
    }

    @Test
    public void sendingWithNoRecipientAsksToChooseOne() throws Exception {
        View v = openTab(openMessaging(), R.id.sliding_tabs_message, R.string.message, MessagingSendFragment.class).getView();
        ((EditText) v.findViewById(R.id.edtMessageAreaInMessage)).setText("Hello");
        v.findViewById(R.id.btnSendMsgInMessaging).performClick();
        idle();
        // With no recipient ticked, send shows an alert asking for one.
        assertEquals("Select at least one recipient", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void historyBetweenTwoDatesListsTheMessagesSentThen() throws Exception {
        LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
        // From two days back to yesterday lists 2 messages. The first row's serial is "1", and its
        // date reads dd/MM/yyyy followed by a 12-hour time.
        LinearLayout rows = history(openMessaging(), twoDaysAgo, LocalDate.now().minusDays(1));
        waitForRows(rows, 2);
        View first = rows.getChildAt(0);
        assertEquals("1", text(first, R.id.lblSNoInMessagingHistoryItem));
        assertEquals(twoDaysAgo.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 12:45 PM",
                text(first, R.id.lblDateInMessagingHistoryItem));
        assertEquals("Tariq Aziz", text(first, R.id.lblSentToInMessagingHistoryItem));
        assertEquals("Please supervise the Nakheel pickup.", text(first, R.id.lblMessageInMessagingHistoryItem));
        assertEquals("Ahmed Ali, Sara Khan", text(rows.getChildAt(1), R.id.lblSentToInMessagingHistoryItem));
    }

    @Test
    public void listingAgainKeepsTicksAndNoOldFilterOrRows() throws Exception {
        MessagingFragment tabs = openMessaging();
        View v = openTab(tabs, R.id.sliding_tabs_message, R.string.message, MessagingSendFragment.class).getView();
        Spinner route = (Spinner) v.findViewById(R.id.spnSelectRouteInMessaging);
        choose(route, "Olaya Morning-Pickup");
        tick(riders(v, "Teacher", 1), 0);
        riders(v, "Student", 2);
        // the ticked teacher is still a recipient, so she shows ticked when listed again
        assertTrue(((CheckBox) riders(v, "Teacher", 1).getChildAt(0).findViewById(R.id.cbInMessagingItem)).isChecked());
        // a bus chosen on one route does not filter the next route's riders
        choose((Spinner) v.findViewById(R.id.spnSelectBusNameInMessaging), "Falcon");
        choose(route, "Malaz Morning-Pickup");
        LinearLayout people = listed(v, "Student");
        // The second route lists 2 students, Lina Omar first, even though a bus was chosen on the
        // first route.
        assertEquals(2, people.getChildCount());
        assertEquals("Lina Omar", text(people.getChildAt(0), R.id.lblNameInMessagingItem));

        LinearLayout rows = history(tabs, LocalDate.now().minusDays(2), LocalDate.now().minusDays(1));
        waitForRows(rows, 2);
        // with no answer, the last range's messages and the last route's riders are not listed again
        withoutBackend(() -> {
            // history finds the same holder view as before, so rows is the layout this call
            // refills, and it must end up empty.
            history(tabs, LocalDate.now().minusDays(5), LocalDate.now().minusDays(5));
            settle();
            assertEquals(0, rows.getChildCount());
            choose(route, "Olaya Morning-Pickup");
            assertEquals(0, listed(v, "Student").getChildCount());
        });
    }

    @Test
    public void turningTheScreenWhileSendingDoesNotCrash() throws Exception {
        MainActivity main = signIn();
        openDrawerEntry(main, R.string.messaging);
        View v = openTab(shownFragment(main), R.id.sliding_tabs_message, R.string.message, MessagingSendFragment.class).getView();
        choose((Spinner) v.findViewById(R.id.spnSelectRouteInMessaging), "Olaya Morning-Pickup");
        tick(riders(v, "Student", 2), 0);
        ((EditText) v.findViewById(R.id.edtMessageAreaInMessage)).setText("Hello");
        // The latch-blocked task occupies the serial executor, so any AsyncTask the click queues
        // there waits behind it until countDown, after recreate. The test has no assertion and
        // passes if nothing throws.
        CountDownLatch turned = new CountDownLatch(1);
        try {
            // the message goes out once the screen has turned
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    turned.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the interruption is not lost.
                    Thread.currentThread().interrupt();
                }
            });
            v.findViewById(R.id.btnSendMsgInMessaging).performClick();
            main.recreate();
            turned.countDown();
            settle();
        } finally {
            startBackend();  // fresh data again, without the message sent here
        }
    }
}
