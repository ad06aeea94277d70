package com.jalriren.geekapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.jalriren.geekapp.constants.AppState;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.data.cache.FeatureCache;
import com.jalriren.geekapp.server.GeekServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the stand-in server runs on this machine for each test, and the
 * process-wide cache and state start empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected GeekServer server;
    private HttpServer errorPage;

    @Before
    public void startServer() throws Exception {
        FeatureCache.getCache().clear();
        AppState.onlineUsers = 0;
        server = GeekServer.start(GeekServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
        if (errorPage != null) {
            errorPage.stop(0);
        }
    }

    /** Stops the stand-in server and answers every request on its port with an HTML error page. */
    protected void serveErrorPage() throws IOException {
        server.stop();
        errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), GeekServer.DEFAULT_PORT), 0);
        errorPage.createContext("/", ex -> {
            byte[] body = "<html><body>Server error</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        errorPage.start();
    }

    /** Waits for the queued AsyncTasks and runs what they post, until nothing more is queued. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static SharedPreferences prefs(PrefGroup group) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(group.getKey(), Activity.MODE_PRIVATE);
    }

    /** A registered user's main screen, with its first section loaded. */
    protected static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Taps the drawer's section at the position and returns the fragment it shows. */
    protected static Fragment openSection(MainActivity main, int position) throws InterruptedException {
        ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        main.getFragmentManager().executePendingTransactions();
        settle();
        return main.getFragmentManager().findFragmentById(R.id.frame_container);
    }
}
