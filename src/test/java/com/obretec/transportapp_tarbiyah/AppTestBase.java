package com.obretec.transportapp_tarbiyah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.obretec.transportapp_tarbiyah.DB.DatabaseAdapter;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the backend stand-in (fresh data for each test class) before the app reads Config.ip. */
public abstract class AppTestBase {
    static BackendServer server;
    static int port;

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

    /** Runs the main looper until the condition holds, while background tasks talk to the backend. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
