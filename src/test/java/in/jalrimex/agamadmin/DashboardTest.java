package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import in.jalrimex.agamadmin.activity.Login;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of the home dashboard. They check its figures after sign-in, and that the year
 * button reloads them, moves the highlight and passes the year to a tile's report. They also check
 * that a refresh with an ended session logs the user out, and that going offline brings up the
 * connection alert.
 */
public class DashboardTest extends JobTestBase {

    /**
     * The bacth tile getting text is taken as the sign that the dashboard reply has been bound.
     */
    private static View loadedDashboard(HomeActivity home) {
        View screen = home.getWindow().getDecorView();
        waitUntil(() -> !text(screen, R.id.bacth).isEmpty());
        return screen;
    }

    @Test
    public void opensOnTodayWithTheServersFigures() {
        View screen = loadedDashboard(signIn());
        int[] tiles = {R.id.admission, R.id.enquiries, R.id.billing, R.id.collection, R.id.current_due, R.id.total_due,
                R.id.lectures, R.id.exam, R.id.bacth};
        // Paired with tiles by index: counts as plain integers, money tiles as whole numbers with
        // thousands separators.
        String[] figures = {"7", "7", "83,001", "42,500", "12,501", "26,000", "7", "3", "4"};
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(figures[i], text(screen, tiles[i]));
        }
    }

    @Test
    public void yearReloadsItsFiguresMovesTheHighlightAndCarriesOnToTheTiles() throws Exception {
        HomeActivity home = signIn();
        View screen = loadedDashboard(home);
        // Asks the stub what it answers for DURATION 3 with this session, so the test does not
        // hard-code the year's figure.
        String yearAdmissions = new JSONObject(server.answer("fragment_dashboard", preferences().getString("jsessionId", ""),
                Collections.singletonMap("DURATION", "3"))).getString("admission");
        screen.findViewById(R.id.year).performClick();
        waitUntil(() -> text(screen, R.id.admission).equals(yearAdmissions));
        // The resource each background was made from shows the year button highlighted and today's
        // back to plain.
        assertEquals(R.drawable.round_button_blue, shadowOf(screen.findViewById(R.id.year).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_button, shadowOf(screen.findViewById(R.id.today).getBackground()).getCreatedFromResId());

        // A tile opened after choosing year must carry that duration: the report's start date is
        // the first day of this year in dd-MM-yyyy.
        screen.findViewById(R.id.llCollection).performClick();
        View report = waitForTable(home);
        assertEquals("Collection", home.getTitle());
        assertEquals(LocalDate.now().withDayOfYear(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(report, R.id.tvStartDate));
    }

    @Test
    public void pullToRefreshReloadsAndAnEndedSessionLogsTheUserOut() throws Exception {
        HomeActivity home = signIn();
        SwipeRefreshLayout refresh = loadedDashboard(home).findViewById(R.id.swipeRefresh);
        // Ends the session on the stub first, so the reload that follows gets the ended-session
        // reply.
        server.answer("logout", preferences().getString("jsessionId", ""), new HashMap<>());
        // A swipe gesture is not simulated, so the private listener field is read by reflection
        // and onRefresh is called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(next(home) instanceof Login);
        assertEquals("Your session has ended, please log in again", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences().getBoolean("isLogin", true));
    }

    @Test
    public void offlineTheDashboardShowsTheConnectionAlert() {
        HomeActivity home = signIn();
        loadedDashboard(home);
        // With no active network, isOnline returns false for the next load.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_dashboard, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.check_connection), latestDialogMessage());
    }
}
