/*
 * Drives the Login screen the way a user would, through the JobTestBase helpers: launch the
 * launcher activity, type credentials, click the button, then check field errors, alerts, toasts,
 * saved preferences and which activity was started next. Most tests talk to the shared ERP server
 * that JobTestBase starts for the class. Two tests take the network away instead: one points the
 * app at a local server that answers 500, and the other removes the active network from the shadow
 * ConnectivityManager.
 */
package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import in.jalrimex.agamadmin.activity.Login;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends JobTestBase {

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        Login login = launch();
        // The error is read straight after the click, with no looper wait, so the empty-field
        // check must run inside the click handler itself.
        typeAndLogin(login, "", "x");
        assertEquals("Enter username", ((EditText) login.findViewById(R.id.etLoginUsername)).getError().toString());
        typeAndLogin(login, "admin", "");
        assertEquals("Enter password", ((EditText) login.findViewById(R.id.etLoginPassword)).getError().toString());
        // No started activity after both attempts shows that neither attempt got past validation
        // to Home.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void goodCredentialsOpenHomeWithTheUsersName() {
        HomeActivity home = signIn();
        // The drawer header text comes from the login reply, so it must match the user and
        // institute lines in the server's data file for "admin".
        assertEquals("Asha Kulkarni", text(home.findViewById(R.id.nav_view), R.id.tvUsername));
        assertEquals("Agam Classes", text(home.findViewById(R.id.nav_view), R.id.tvInstituteName));
        // The default is "" so that a missing key fails this check just as an empty id would.
        assertFalse(preferences().getString("jsessionId", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = launch();
        typeAndLogin(login, "admin", "wrong");
        // The reply arrives on another thread, so the test waits for an alert; latestDialogMessage
        // gives null while only the progress dialog is showing.
        waitUntil(() -> latestDialogMessage() != null);
        assertEquals("Invalid username or password", latestDialogMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void rememberedUserGoesStraightHomeAndOnlyTheUserNameIsKeptAndFilledIn() {
        Login login = launch();
        ((CheckBox) login.findViewById(R.id.chbLoginRemeberMe)).setChecked(true);
        typeAndLogin(login, "admin", "admin@123");
        next(login);
        assertTrue(preferences().getBoolean("isLogin", false));
        // With isLogin stored as true, a fresh launch starts Home at once without any login click,
        // which the new Login's next started activity shows.
        assertEquals(HomeActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

        // Clearing the flag makes the next launch stay on Login, so the filled-in fields can be
        // read.
        preferences().edit().putBoolean("isLogin", false).commit();
        Login again = launch();
        assertEquals("admin", text(again.getWindow().getDecorView(), R.id.etLoginUsername));
        assertEquals("", text(again.getWindow().getDecorView(), R.id.etLoginPassword));
        assertFalse(preferences().contains("password"));
    }

    @Test
    public void showPasswordTogglesMasking() {
        Login login = launch();
        EditText password = login.findViewById(R.id.etLoginPassword);
        CheckBox show = login.findViewById(R.id.chbShowPassword);
        // Checking the box removes the password transformation and unchecking puts it back.
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aFailingServerIsTriedTwiceThenToasts() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A latch of zero lets every call answer at once; the empty body is sent with length -1,
        // meaning no body.
        HttpServer failing = pointAtOwnServer(500, "", new CountDownLatch(0), calls);
        Login login = launch();
        typeAndLogin(login, "admin", "admin@123");
        waitUntil(() -> login.getString(R.string.check_connection).equals(ShadowToast.getTextOfLatestToast()));
        // Two calls for one click means the login request is retried exactly once before the toast
        // appears.
        assertEquals(2, calls.get());
        // Stopping frees the port; the next test's @Before points serverUrl back at the shared
        // server.
        failing.stop(0);
    }

    @Test
    public void offlineLoginShowsTheConnectionAlert() {
        Login login = launch();
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeAndLogin(login, "admin", "admin@123");
        // Asserted with no wait: when there is no active network, the alert is shown during the
        // click and no request is made.
        assertEquals(login.getString(R.string.check_connection), latestDialogMessage());
    }
}
