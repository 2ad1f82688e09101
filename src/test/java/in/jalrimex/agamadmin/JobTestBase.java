package in.jalrimex.agamadmin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import erpstub.ErpServer;
import in.jalrimex.agamadmin.activity.Login;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user would: from the launcher activity, against the ERP stand-in on this
 * machine, which "serverUrl" points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static ErpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ErpServer(0, Paths.get("stubs/erpserver"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        preferences().edit().putString("serverUrl", server.url()).commit();
    }

    /**
     * Points the app at a server of the test's own that counts each call and, once released,
     * answers it with the status and body given.
     */
    protected static HttpServer pointAtOwnServer(int status, String body, CountDownLatch release, AtomicInteger calls) throws IOException {
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        own.createContext("/", exchange -> {
            calls.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        own.setExecutor(Executors.newCachedThreadPool());
        own.start();
        preferences().edit().putString("serverUrl", "http://127.0.0.1:" + own.getAddress().getPort()).commit();
        return own;
    }

    protected static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Lets the main looper run until the condition holds, as replies come in from the server. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    protected static Login launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (Login) Robolectric.buildActivity(Login.class, intent).setup().get();
    }

    protected static void typeAndLogin(Login login, String userName, String password) {
        ((TextView) login.findViewById(R.id.etLoginUsername)).setText(userName);
        ((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLoginLogin).performClick();
    }

    /** The controller of the activity that next() brought up last. */
    protected static ActivityController<? extends Activity> started;

    /** Waits for the activity to start another, and brings that one up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            started = Robolectric.buildActivity(type, intent).setup();
            return (T) started.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static HomeActivity signIn() {
        Login login = launch();
        typeAndLogin(login, "admin", "admin@123");
        return next(login);
    }

    /** Picks a drawer entry and waits until the screen it opens has loaded its table, if any. */
    protected static View openFromDrawer(HomeActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        return waitForTable(home);
    }

    protected static View waitForTable(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null;
        });
        return activity.findViewById(R.id.list).getRootView();
    }

    /** Each row of a table as its name and its count or amount, as the adapter shows them. */
    protected static List<String> rows(View screen) {
        ListView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tvCol1) + " " + text(row, R.id.tvCol2));
        }
        return rows;
    }

    protected static void tapRow(View screen, int position) {
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, position, position);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert (not of a progress dialog), or null. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof AlertDialog) ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
