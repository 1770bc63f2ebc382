package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;
import com.obretec.transportapp_tarbiyah.commonclass.Config;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/** Starts the backend stand-in (fresh data for each test class) before the app reads Config.ip. */
public abstract class AppTestBase {
    static final String EMAIL = "admin@school.test";
    static final String PASSWORD = "admin123";
    static BackendServer server;
    static int port;
    /** The app's background tasks started and not yet finished. */
    static final AtomicInteger running = new AtomicInteger();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (server != null) {
            server.stop();
        } else {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            System.setProperty("transport.backend", "http://127.0.0.1:" + port + "/");
        }
        server = BackendServer.start(port, "stubs/server/school.json");
    }

    /** A step of a test that may throw. */
    interface Step {
        void run() throws Exception;
    }

    /** Runs the step while the backend gives no answer (as when the network drops), then starts it again with fresh data. */
    static void withoutBackend(Step step) throws Exception {
        server.stop();
        try {
            step.run();
        } finally {
            startBackend();
        }
    }

    /** Runs the step with the device's locale Arabic (as the app's Arabic choice sets it), then restores the locale. */
    static void inArabic(Step step) throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            step.run();
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Android creates the manifest's providers (Picasso's) as the app starts; Robolectric only on
     * first use. Location is granted, as by a user on an earlier start, so that LoginActivity's
     * permission request is not taken for the next screen.
     */
    @Before
    public void startProviders() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.obretec.transportapp_tarbiyah.com.squareup.picasso").close();
    }

    /** The app's AsyncTasks still run one after another, as AsyncTask.execute runs them, but are counted. */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the backend. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached in time", condition.call());
    }

    static SQLiteDatabase db() {
        return new DatabaseAdapter(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Stores English as the chosen language, so that LoginActivity asks no more. */
    static void chooseEnglish() {
        ContentValues lan = new ContentValues();
        lan.put("selected_language", "english");
        lan.put("val", "en");
        db().insert("language", null, lan);
    }

    /** Types the credentials into a started LoginActivity and taps login. */
    static void typeLogin(LoginActivity login, String email, String password) {
        idle();
        ((EditText) login.findViewById(R.id.edtUsernameInLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edtPasswordInLogin)).setText(password);
        login.findViewById(R.id.btnLoginInLogin).performClick();
    }

    /**
     * Signs in through LoginActivity as a user would (a fresh process: Config.isfirst unset) and
     * returns the MainActivity it opens, once its start-up refresh of buses, routes and drivers is done.
     */
    static MainActivity signIn() throws Exception {
        Config.isfirst = false;
        chooseEnglish();
        return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    /** Signs in through this LoginActivity and returns the MainActivity it opens, once its start-up tasks are done. */
    static MainActivity signIn(final LoginActivity login) throws Exception {
        typeLogin(login, EMAIL, PASSWORD);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil(() -> Config.isfirst);
        settle();
        return main;
    }

    /** Taps the drawer row whose label is the given string, as the user does. */
    static void openDrawerEntry(MainActivity main, int label) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.activity_main_menu_listview);
        int position = main.listDataHeader.indexOf(main.getString(label));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    static Fragment shownFragment(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's background tasks have finished and their results are on screen. */
    static void settle() throws Exception {
        waitUntil(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Waits until the spinner offers the text, chooses it, and waits for the tasks the choice starts. */
    static void choose(final Spinner spinner, final String text) throws Exception {
        waitUntil(() -> position(spinner, text) >= 0);
        spinner.setSelection(position(spinner, text));
        idle();
        settle();
    }

    private static int position(Spinner spinner, String text) {
        Adapter a = spinner.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (text.equals(String.valueOf(a.getItem(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a date button and sets the date in the picker it opens. */
    static void pickDate(View button, LocalDate date) {
        button.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a button whose task shows a progress dialog, and waits until the task has finished. */
    static void tapAndWait(View button) throws Exception {
        button.performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    /** Taps the tab with this title under a tab screen and returns its page once shown and loaded. */
    static <T extends Fragment> T openTab(final Fragment host, int tabs, int title, final Class<T> page) throws Exception {
        ViewGroup strip = (ViewGroup) ((ViewGroup) host.getView().findViewById(tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            if (tab.getText().toString().equals(host.getString(title))) {
                tab.performClick();
            }
        }
        waitUntil(() -> page(host, page) != null && page(host, page).isResumed());
        settle();
        return page(host, page);
    }

    /** Opens the drawer entry and the tab with this title; returns the tab's page once shown. */
    static <T extends Fragment> T openTab(MainActivity main, int entry, int tabs, int title, Class<T> type) throws Exception {
        openDrawerEntry(main, entry);
        return openTab(shownFragment(main), tabs, title, type);
    }

    private static <T extends Fragment> T page(Fragment host, Class<T> page) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return page.cast(f);
            }
        }
        return null;
    }
}
