/*
 * Hosts the main admin screen: a toolbar with a navigation drawer whose items swap fragments into
 * content_frame, and whose header shows the user's photo, name and institute from default shared
 * preferences. Every screen change goes through replaceFragment. It gives the fragment a TYPE
 * equal to the static navItemIndex and, for non-dashboard screens, the current durationType. Items
 * 1 to 8 all open AdmissionFragment and differ only by TYPE, while item 9 opens BatchFragment.
 * Back returns to the dashboard before leaving. Logout posts to the server, retries once on
 * failure, then clears the login flag and opens Login.
 */
package in.jalrimex.agamadmin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import in.jalrimex.agamadmin.activity.Login;
import in.jalrimex.agamadmin.fragment.AdmissionFragment;
import in.jalrimex.agamadmin.fragment.BatchFragment;
import in.jalrimex.agamadmin.fragment.DashboardFragment;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private NavigationView navigationView;

    private SharedPreferences preference;
    /**
     * Created in initVariables and stopped in onDestroy, so initVariables must run in onCreate
     * before any request is added.
     */
    private RequestQueue queue;
    private ProgressDialog pd;
    private StringRequest request;
    /**
     * Logout attempt counter. It starts at 1 and is reset to 1 after a success or after giving up.
     */
    private int count = 1;

    private ImageView ivAvatar;
    private TextView tvUsername;
    private TextView tvInstitute;
    /**
     * Passed to non-dashboard screens as DURATION_TYPE. It starts at 1, and gobackToDashboard sets
     * it back to 1.
     */
    private int durationType = 1;


    /**
     * Static, so it is shared by all instances and outlives the activity. 0 means the dashboard is
     * showing, which onBackPressed uses to choose between leaving and going home.
     */
    public static int navItemIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        if (savedInstanceState == null) {
            navItemIndex = 0;
        }

        // Must come after navigationView is found, since it reads the drawer header.
        initVariables();

        // The dashboard is shown on every creation, recreation included, which also sets
        // navItemIndex back to 0.
        gobackToDashboard();
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatch threads of the queue created in initVariables.
        queue.stop();
        super.onDestroy();
    }

    private void initVariables() {
        preference = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
        queue = Volley.newRequestQueue(HomeActivity.this);

        View header = navigationView.getHeaderView(0);
        ivAvatar = header.findViewById(R.id.ivUserImage);
        // The photo path is joined to the stored server URL, and the session id is added as a
        // ;jsessionid path parameter so the request carries the logged-in session.
        String url = preference.getString("serverUrl", "https://erp.coaching.example") + preference.getString("photoUrl", "") + ";jsessionid=" + preference.getString("jsessionId", "");

        // Picasso loads the image, resizes it to 100 by 100 with a centre crop, and delivers the
        // bitmap to the target field.
        Picasso.with(HomeActivity.this)
                .load(url)
                .resize(100, 100)
                .centerCrop()
                .into(target);

        tvUsername = header.findViewById(R.id.tvUsername);

        Log.d("First Name  ", preference.getString("firstName", ""));

        tvUsername.setText(preference.getString("firstName", "") + " " + preference.getString("lastName", ""));

        tvInstitute = header.findViewById(R.id.tvInstituteName);
        tvInstitute.setText(preference.getString("instituteName", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes priority: Back only closes it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        // super.onBackPressed is never called, so the fragment back stack is not popped here. Any
        // other screen goes straight back to a fresh dashboard.
        if (navItemIndex == 0) {
            finish();
        } else {

            gobackToDashboard();

        }
    }

    private void gobackToDashboard() {
        this.setTitle("Home");
        navItemIndex = 0;

        // Resetting here means the next screen opened from the drawer gets duration 1 unless
        // setDurationType is called in between.
        setDurationType(1);

        DashboardFragment dashboard = new DashboardFragment();
        // Only the dashboard goes on the back stack, under an empty tag. As TYPE 0, it receives no
        // DURATION_TYPE.
        replaceFragment(dashboard, null, "", true, false, navItemIndex);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Each case sets navItemIndex before calling replaceFragment, because that index becomes
        // the fragment's TYPE. For example, Billing sets 3, so its AdmissionFragment receives TYPE
        // 3 plus the current DURATION_TYPE.
        switch (menuItem.getItemId()) {
            case R.id.nav_admissions:
                navItemIndex = 1;
                AdmissionFragment admission = new AdmissionFragment();
                replaceFragment(admission, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_enquiries:
                navItemIndex = 2;
                AdmissionFragment enquiry = new AdmissionFragment();
                replaceFragment(enquiry, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_billing:
                navItemIndex = 3;
                AdmissionFragment billing = new AdmissionFragment();
                replaceFragment(billing, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_collection:
                navItemIndex = 4;
                AdmissionFragment collection = new AdmissionFragment();
                replaceFragment(collection, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_current_due:
                navItemIndex = 5;
                AdmissionFragment currentDue = new AdmissionFragment();
                replaceFragment(currentDue, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_total_due:
                navItemIndex = 6;
                AdmissionFragment totalDue = new AdmissionFragment();
                replaceFragment(totalDue, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_lecture:
                navItemIndex = 7;
                AdmissionFragment lecture = new AdmissionFragment();
                replaceFragment(lecture, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_exam:
                navItemIndex = 8;
                AdmissionFragment exam = new AdmissionFragment();
                replaceFragment(exam, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_batch:
                navItemIndex = 9;
                BatchFragment batch = new BatchFragment();
                replaceFragment(batch, null, "", false, false, navItemIndex);
                break;
            case R.id.nav_dashboard:
                gobackToDashboard();
                break;
            case R.id.nav_logout:
                logoutUser();

                break;
            default:
                break;
        }

        // The drawer closes after any choice, logout included, and returning true marks the item
        // as selected.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }


    public void logoutUser() {

        // One dialog is kept across retries and logouts; it is only created when none exists yet.
        if (pd == null) {
            pd = ProgressDialog.show(HomeActivity.this, null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }

        // POSTs to /adminMobile/logout on the stored server, passing the session id as a path
        // parameter as the photo URL does.
        request = new StringRequest(Request.Method.POST, preference.getString("serverUrl", "https://erp.coaching.example") + "/adminMobile/logout;jsessionid=" + preference.getString("jsessionId", ""),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Resetting the counter lets a later logout start with a full set of
                        // attempts.
                        count = 1;
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        // The login flag is cleared before Login starts, and finish removes this
                        // activity from the task.
                        setPreference();

                        Intent intent = new Intent(HomeActivity.this, Login.class);
                        startActivity(intent);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // retry the logout until the third failure
                count++;
                // Trace: count starts at 1. The first failure makes it 2, which is not 3, so
                // logoutUser runs again. The second failure makes it 3, so the dialog closes and
                // the connection toast shows. At most two requests are sent.
                if (count != 3) {
                    logoutUser();
                } else {
                    count = 1;
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            // The POST body carries no form parameters; the session travels only in the URL.
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // 20000 ms timeout and 0 Volley retries, so each request is tried once. Repeats come only
        // from the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
        queue.start();
    }


    public void setPreference() {
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("isLogin", false);
        // commit writes synchronously, so the flag is stored before Login starts. Other keys, such
        // as jsessionId and the names, are left as they were.
        editor.commit();
    }


    /**
     * Builds fresh arguments, replacing any the fragment had; the bundle parameter is not used.
     * TYPE is always set to type.
     */
    public void replaceFragment(Fragment fragment, Bundle bundle, String tag, boolean isBackStack, boolean isMenu, int type) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Bundle fragmentBundle = new Bundle();

        fragmentBundle.putInt("TYPE", type);
        // Only non-dashboard screens (type > 0) receive DURATION_TYPE.
        if (type > 0) {
            fragmentBundle.putInt("DURATION_TYPE", durationType);
        }
        // Each caller passes a newly created fragment, so its arguments are set before the
        // transaction attaches it.
        fragment.setArguments(fragmentBundle);
        // Every caller passes false, so none of these fragments adds options menu items.
        fragment.setHasOptionsMenu(isMenu);
        // replace removes whatever fragment is currently in content_frame.
        fragmentTransaction.replace(R.id.content_frame, fragment, tag);
        if (isBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit is scheduled rather than run at once, and it throws if the activity has already
        // saved its state.
        fragmentTransaction.commit();
    }


    /**
     * Held in a field because Picasso keeps only a weak reference to a Target. As a field
     * initializer, it is set before onCreate uses it.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            ivAvatar.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure, the avatar keeps whatever image the header layout gives it.
            System.out.println("onBitmapFailed::::");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * The stored value is read only by replaceFragment, for screens with TYPE above 0.
     */
    public void setDurationType(int durationType) {
        this.durationType = durationType;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves every menu item unhandled here, so normal menu processing
        // continues.
        return false;
    }
}
