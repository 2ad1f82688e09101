/*
 * Signs an administrator in against the server saved under serverUrl and records the session for
 * later screens. onCreate either jumps straight to HomeActivity when a remembered login is
 * flagged, or prefills the form from saved values. The login button checks both fields and
 * connectivity, then posts the credentials with Volley. parseJson either shows the server's error
 * text or captures the profile fields, then signals the handler, which saves them through
 * setPreference and opens HomeActivity only when no error message was set. The count field is
 * shared by the request callbacks to limit repeated attempts after network errors.
 */
package in.jalrimex.agamadmin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.jalrimex.agamadmin.HomeActivity;
import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private TextView tvForgotPassword;
    private CheckBox isRemember;
    private SharedPreferences preferences;
    private RequestQueue queue;

    /**
     * Filled by parseJson from a reply without errorId and written out by setPreference.
     */
    private String firstName, lastName, photoUrl, nextPaymentDate, id, jsessionId, instituteName;
    /**
     * Empty means the last reply was a success; parseJson resets it on every reply and sets it to
     * the server's text when the reply has errorId, which stops the handler from navigating.
     */
    private String message = "";
    private StringRequest request;
    private ProgressDialog pd;
    /**
     * Attempt counter shared by the login request callbacks; set back to 1 on any reply and after
     * giving up.
     */
    private int count = 1;
    private CheckBox showPassword;
    /**
     * Taken from the firstLogin field of a successful reply and handed to HomeActivity as the
     * isFirstLogin extra.
     */
    boolean isFirstLogin;
    static final String TAG = "GCM DEMO";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String SENDER_ID="YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_REG_ID = "registration_id";
    String regid = "";

    /**
     * Created with the activity, so messages run on the main thread; parseJson sends what 1 once a
     * reply has been parsed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 closes the wait dialog; on success it saves the session and replaces this
            // screen with HomeActivity, while an error reply has already shown its alert and so
            // only the dialog is closed.
            if(msg.what == 1){
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();

                }
                if (message.length() == 0) {
                    setPreference();

                        Intent intent = new Intent(Login.this, HomeActivity.class);
                        intent.putExtra("isFirstLogin",isFirstLogin);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from
                        // HomeActivity does not return here.
                        finish();

                }
            }else if(msg.what == 2){
                if(pd!=null){
                    pd.dismiss();
                }
            }else if(msg.what == 3){
                if(pd!=null){
                    pd.dismiss();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initVariables();
        setWidgetReference();


        // isLogin is true only when the last successful login had Remember me checked (see
        // setPreference). The form is then skipped, and the isFirstLogin extra is not set on this
        // path.
        if (preferences.getBoolean("isLogin", false)) {
            Intent intent = new Intent(Login.this, HomeActivity.class);
            startActivity(intent);
            finish();

        } else {

           // The username is prefilled only when a profile exists, since firstName is written only
           // by setPreference after a successful login.
           if (preferences.getString("firstName", "").length() != 0) {
                etUsername.setText(preferences.getString("username", ""));
            }
            if (preferences.getString("password", "").length() != 0) {
                etPassword.setText(preferences.getString("password", ""));
            }

        }

        ConnectivityUtils.isOnline(this);


    }

    private void initVariables() {

        // The queue made here serves every login attempt and is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    }

    private void setWidgetReference() {

        btnLogin = findViewById(R.id.btnLoginLogin);
        etUsername = findViewById(R.id.etLoginUsername);
        etPassword = findViewById(R.id.etLoginPassword);
        tvForgotPassword = findViewById(R.id.tvLoginForgotPassword);
        isRemember = findViewById(R.id.chbLoginRemeberMe);
        showPassword = findViewById(R.id.chbShowPassword);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnLogin.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        etPassword.setTypeface(Typeface.DEFAULT);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when both fields are filled and the device is online;
                // otherwise a field error or a connection alert is shown.
                if (isValidLogin()) {
                    if (ConnectivityUtils.isOnline(Login.this)) {
                        loginUser();
                    } else {
                        ConnectivityUtils.showAlert(Login.this, getResources().getString(R.string.check_connection));
                    }
                }
            }
        });

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Checked shows the password as plain text; unchecked masks it again.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

            }
        });

    }

    @Override
    protected void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    /**
     * The username is checked first, so with both fields empty only the username error appears.
     * Text is not trimmed, so a single space counts as filled. Each field that passes has its
     * error cleared.
     */
    private boolean isValidLogin() {

        if (etUsername.getText().toString().length() != 0) {
            etUsername.setError(null);
            if (etPassword.getText().toString().length() != 0) {
                etPassword.setError(null);
                return true;

            } else {
                etPassword.setError("Enter password");
            }
        } else {
            etUsername.setError("Enter username");
        }
        return false;
    }

    /**
     * One ProgressDialog serves all attempts: it is created on the first call and shown again on
     * later calls and retries.
     */
    private void loginUser() {

        if (pd == null) {
            pd = ProgressDialog.show(this, null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }

        // The server base comes from the serverUrl preference, with the built-in address used when
        // none is saved.
        String url=preferences.getString("serverUrl", "https://portal.example")+"/adminMobile/login";
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                count = 1;
                parseJson(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // retry the login until it has failed three times
                count++;
                // count starts at 1. The first failure raises it to 2 and sends a new request. A
                // second failure raises it to 3, resets it and ends with a toast, so one click
                // sends at most two requests.
                if (count != 3) {
                    loginUser();

                } else {
                    count = 1;
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }

                }
            }
        }) {

            // Logs the HTTP status code, then leaves parsing to the default string handling.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Log.d("Login response code", String.valueOf(response.statusCode));
                return super.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form body, so the field values are read at
                // send time, including on a retry.
                Map<String, String> params = new HashMap<String, String>();

                params.put("userName", etUsername.getText().toString());
                params.put("password", etPassword.getText().toString());
                System.out.println("regid::::::"+regid);
                params.put("regId",regid );


                return params;
            }
        };

        // A 20-second timeout with zero Volley retries, so repeated attempts come only from the
        // error listener above.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        queue.start();

    }

    /**
     * Any reply containing errorId counts as an error, whatever other keys it has. A body that is
     * not JSON, or a success reply missing one of the read keys, throws JSONException. The catch
     * then closes the dialog and shows the generic alert without signalling the handler, so the
     * user stays on this screen.
     */
    private void parseJson(String response) {
        message = "";
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(response);
            if (jsonObj.has("errorId")) {
                message = jsonObj.getString("message");
                showAlert(message);
            } else {
                firstName = jsonObj.getString("firstName");
                lastName = jsonObj.getString("lastName");
                photoUrl = jsonObj.getString("photoUrl");
                id = jsonObj.getString("id");
                jsessionId = jsonObj.getString("jsessionId");
                isFirstLogin = jsonObj.getBoolean("firstLogin");

                instituteName = jsonObj.getString("instituteName");
            }

            // Sent for both success and error replies; the handler tells them apart by whether
            // message is empty.
            handler.sendEmptyMessage(1);

        } catch (JSONException e) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            ConnectivityUtils.showAlert(Login.this, getResources().getString(R.string.exception_message));
            e.printStackTrace();
        }

    }

    private void showAlert(String message) {

        // The title is the app name, and the single button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .show();
    }

    /**
     * Saves the profile and the session id that later screens read, such as the jsessionId
     * appended to request URLs in SecondaryBatchListActivity.
     */
    private void setPreference() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("photoUrl", photoUrl);
        editor.putString("id", id);
        editor.putString("jsessionId", jsessionId);

        editor.putString("instituteName", instituteName);

        editor.putString("username", etUsername.getText().toString());
        // The password is not kept on the device; one stored by an earlier version is removed.
        editor.remove("password");
        // Remember me decides whether onCreate skips the form on the next launch.
        editor.putBoolean("isLogin", isRemember.isChecked());
        // commit writes synchronously, so the values are stored before HomeActivity starts and
        // reads them.
        editor.commit();
    }


}
