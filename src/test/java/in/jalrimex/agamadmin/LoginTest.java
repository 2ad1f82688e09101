package in.jalrimex.agamadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import in.jalrimex.agamadmin.activity.Login;

import org.junit.Test;

public class LoginTest extends JobTestBase {

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        Login login = launch();
        typeAndLogin(login, "", "x");
        assertEquals("Enter username", ((EditText) login.findViewById(R.id.etLoginUsername)).getError().toString());
        typeAndLogin(login, "admin", "");
        assertEquals("Enter password", ((EditText) login.findViewById(R.id.etLoginPassword)).getError().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void goodCredentialsOpenHomeWithTheUsersName() {
        HomeActivity home = signIn();
        assertEquals("Asha Kulkarni", text(home.findViewById(R.id.nav_view), R.id.tvUsername));
        assertEquals("Agam Classes", text(home.findViewById(R.id.nav_view), R.id.tvInstituteName));
        assertFalse(preferences().getString("jsessionId", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = launch();
        typeAndLogin(login, "admin", "wrong");
        waitUntil(() -> latestDialogMessage() != null);
        assertEquals("Invalid username or password", latestDialogMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void rememberedUserGoesStraightHomeAndStoredCredentialsAreFilledIn() {
        Login login = launch();
        ((CheckBox) login.findViewById(R.id.chbLoginRemeberMe)).setChecked(true);
        typeAndLogin(login, "admin", "admin@123");
        next(login);
        assertTrue(preferences().getBoolean("isLogin", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());

        preferences().edit().putBoolean("isLogin", false).commit();
        Login again = launch();
        assertEquals("admin", text(again.getWindow().getDecorView(), R.id.etLoginUsername));
        assertEquals("admin@123", text(again.getWindow().getDecorView(), R.id.etLoginPassword));
    }

    @Test
    public void showPasswordTogglesMasking() {
        Login login = launch();
        EditText password = login.findViewById(R.id.etLoginPassword);
        CheckBox show = login.findViewById(R.id.chbShowPassword);
        show.setChecked(true);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        show.setChecked(false);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
