package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import in.jalrimex.agamadmin.activity.Login;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of the home screen. They cover drawer navigation and back handling, and logout
 * clearing the login flag and ending the session on the stub. They check that screens left before
 * their replies arrive leave no network threads or open dialogs. They also cover the back-press
 * broadcast, answered only while a screen is resumed.
 */
public class HomeTest extends JobTestBase {

    @Test
    public void drawerShowsTheUserAndEachEntryOpensItsScreenAndBackReturns() {
        HomeActivity home = signIn();
        ImageView avatar = home.findViewById(R.id.ivUserImage);
        // Waits for the drawer's user image to load before checking titles.
        waitUntil(() -> avatar.getDrawable() != null);
        assertEquals("Home", home.getTitle());

        // Entries and expected titles pair by index. Each entry is opened and then backed out of,
        // and the title returns to "Home".
        int[] entries = {R.id.nav_admissions, R.id.nav_enquiries, R.id.nav_billing, R.id.nav_collection, R.id.nav_current_due,
                R.id.nav_total_due, R.id.nav_lecture, R.id.nav_exam, R.id.nav_batch};
        String[] titles = {"Admission", "Enquiry", "Billing", "Collection", "CurrentDue", "TotalDue", "Lecture", "Exam", "Batches"};
        for (int i = 0; i < entries.length; i++) {
            openFromDrawer(home, entries[i]);
            assertEquals(titles[i], home.getTitle());
            home.onBackPressed();
            assertEquals("Home", home.getTitle());
        }

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        openFromDrawer(home, R.id.nav_exam);
        // With the drawer open, back only closes the drawer, so the title stays "Exam".
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertEquals("Exam", home.getTitle());
        drawer.closeDrawer(GravityCompat.START, false); // the close animation needs a draw pass
        // With the drawer shut, back leaves Exam for Home; one more back on Home finishes the
        // activity.
        home.onBackPressed();
        assertEquals("Home", home.getTitle());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginFlagAndOpensLogin() {
        // Set before launch, so the launcher goes straight to Home instead of Login.
        preferences().edit().putBoolean("isLogin", true).commit();
        HomeActivity home = next(launch());
        String session = preferences().getString("jsessionId", "");
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(next(home) instanceof Login);
        assertFalse(preferences().getBoolean("isLogin", true));
        // After logout, the stub answers the old session id with errorId 2, showing that logout
        // reached the server.
        assertTrue(server.answer("batchList", session, new java.util.HashMap<>()).contains("\"errorId\":\"2\""));
    }

    /**
     * Counts live Volley network dispatcher threads in the whole JVM, across every screen's queue.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void screensLeftBeforeTheirRepliesDropThemAndEndTheirThreads() throws Exception {
        HomeActivity home = signIn();
        waitUntil(() -> !text(home.getWindow().getDecorView(), R.id.bacth).isEmpty());
        // Baseline taken once the dashboard has loaded, before any screen is left mid-request.
        long threads = networkThreads();
        CountDownLatch release = new CountDownLatch(1);
        // Points the app at the test's own server, set up with status 500 and the release latch,
        // so requests fail.
        HttpServer failing = pointAtOwnServer(500, "", release, new AtomicInteger());
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Each entry is idled so its screen starts a request before the next entry replaces it.
        for (int entry : new int[]{R.id.nav_dashboard, R.id.nav_batch, R.id.nav_admissions, R.id.nav_batch, R.id.nav_dashboard}) {
            drawer.getMenu().performIdentifierAction(entry, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Releases the latch given to the test's server after all five screens have been opened.
        release.countDown();
        // A connection toast shows that at least one failed request reached its error listener.
        waitUntil(() -> home.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast()));
        long settled = System.currentTimeMillis() + 1000;
        // Waits at least a second and until the dispatcher count is back at the baseline, i.e. the
        // queues of screens left behind were stopped.
        waitUntil(() -> System.currentTimeMillis() > settled && networkThreads() <= threads);
        // No progress dialog from any abandoned load may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        failing.stop(0);
    }

    @Test
    public void backPressBroadcastIsAcknowledgedOnlyWhileAScreenIsResumed() {
        HomeActivity home = signIn();
        List<Intent> acknowledgements = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                acknowledgements.add(intent);
            }
        }, new IntentFilter("acknowledgement"));

        // While Home is resumed, exactly one acknowledgement comes back, with "acknowledgement"
        // false and isBackAsUp echoed as true.
        home.sendBroadcast(new Intent("OnBackPressed").putExtra("isBackAsUp", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, acknowledgements.size());
        assertFalse(acknowledgements.get(0).getBooleanExtra("acknowledgement", true));
        assertTrue(acknowledgements.get(0).getBooleanExtra("isBackAsUp", false));

        // Once the screen is paused, the same broadcast gets no answer, so the count stays at 1.
        started.pause();
        home.sendBroadcast(new Intent("OnBackPressed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, acknowledgements.size());
    }
}
