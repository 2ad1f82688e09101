package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import in.jalrimex.agamadmin.activity.Login;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends JobTestBase {

    @Test
    public void drawerShowsTheUserAndEachEntryOpensItsScreenAndBackReturns() {
        HomeActivity home = signIn();
        ImageView avatar = home.findViewById(R.id.ivUserImage);
        waitUntil(() -> avatar.getDrawable() != null);
        assertEquals("Home", home.getTitle());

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
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        assertEquals("Exam", home.getTitle());
        drawer.closeDrawer(GravityCompat.START, false); // the close animation needs a draw pass
        home.onBackPressed();
        assertEquals("Home", home.getTitle());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginFlagAndOpensLogin() {
        preferences().edit().putBoolean("isLogin", true).commit();
        HomeActivity home = next(launch());
        String session = preferences().getString("jsessionId", "");
        ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(next(home) instanceof Login);
        assertFalse(preferences().getBoolean("isLogin", true));
        assertTrue(server.answer("batchList", session, new java.util.HashMap<>()).contains("\"errorId\":\"2\""));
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

        home.sendBroadcast(new Intent("OnBackPressed").putExtra("isBackAsUp", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, acknowledgements.size());
        assertFalse(acknowledgements.get(0).getBooleanExtra("acknowledgement", true));
        assertTrue(acknowledgements.get(0).getBooleanExtra("isBackAsUp", false));

        started.pause();
        home.sendBroadcast(new Intent("OnBackPressed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, acknowledgements.size());
    }
}
