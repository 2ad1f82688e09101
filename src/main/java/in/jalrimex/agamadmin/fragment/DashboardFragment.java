/*
 * Shows an admin dashboard of counts and amounts for a chosen period, loaded from the server with
 * Volley. onCreateView sets up the queue, views and listeners, then calls getDashboardData if the
 * device is online. getDashboardData POSTs the period as DURATION, and onResponse hands the body
 * to parseData, which fills the tiles and posts a message to handler, where an errorId of "2" logs
 * the user out. The Today, Month and Year buttons and a swipe reload with a new or the same
 * durationType, and each tile opens another screen through HomeActivity. The fields count,
 * request, errorID and message carry state between these callbacks.
 */
package in.jalrimex.agamadmin.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.jalrimex.agamadmin.HomeActivity;
import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;
import in.jalrimex.agamadmin.utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends BaseFragment{

    /**
     * Created in initVariables each time the view is built and stopped in onDestroyView; every
     * dashboard request goes through it.
     */
    private RequestQueue queue;
    /**
     * Holds only the most recent request, since each call of getDashboardData, retries included,
     * replaces it; onDestroyView cancels only that one.
     */
    private StringRequest request;
    /**
     * Default shared preferences, read for the serverUrl and jsessionId that make up the request
     * URL.
     */
    private SharedPreferences preferences;
    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog pd;

    private TextView tvEnquiries,tvAdmissions,tvLectures,tvExams,tvBilling,tvCollection,tvCurrentDue,tvTotalDue,tvBatch;
    private LinearLayout llAdmission,llEnquiries,llBilling,llCollection,llCurrentDue,llTotalDue,llExam,llLecture,llBatch;
    private Button btToday,btMonth,btYear;

    /**
     * Set by parseData when the reply carries an errorId, and read later by handler.
     */
    private String message,errorID;

    /**
     * Counts attempts for the current load: a success resets it to 1, each failure adds one, and
     * reaching 3 ends the retries.
     */
    private int count = 1;
    /**
     * Period sent to the server: 1 for Today, 2 for Month, 3 for Year, as matched from the button
     * labels.
     */
    private int durationType = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here; the fragment manager
        // attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_dashboard,null);
        // The order matters: getDashboardData needs queue, preferences and refreshLayout, and
        // bindWidgetEvents needs the views found by setWidgetReference.
        initVariables();
        setWidgetReference(view);
        bindWidgetEvents();
        if (ConnectivityUtils.isOnline(getActivity())){
            // The first load uses durationType 1 (Today).
            getDashboardData(durationType);
        }
        else {
            ConnectivityUtils.showAlert(getActivity(),getResources().getString(R.string.check_connection));
        }
        return view;
    }

    @Override
    public boolean onFragmentBackPressed() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // A reply that comes after the screen is left is dropped, and the queue's threads end.
        if (request != null) {
            request.cancel();
        }
        // A later onCreateView builds a fresh queue through initVariables, so stopping this one
        // does not block future loads.
        queue.stop();
        super.onDestroyView();
    }

    private void initVariables(){
        queue = Volley.newRequestQueue(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setWidgetReference(View view){
        tvEnquiries = view.findViewById(R.id.enquiries);
        tvAdmissions = view.findViewById(R.id.admission);
        tvBilling = view.findViewById(R.id.billing);
        tvCollection = view.findViewById(R.id.collection);
        tvCurrentDue = view.findViewById(R.id.current_due);
        tvTotalDue = view.findViewById(R.id.total_due);
        tvLectures = view.findViewById(R.id.lectures);
        tvExams = view.findViewById(R.id.exam);
        tvBatch = view.findViewById(R.id.bacth);
        llAdmission = view.findViewById(R.id.llAdmission);
        llEnquiries = view.findViewById(R.id.llEnquiries);
        llBilling = view.findViewById(R.id.llBilling);
        llCollection = view.findViewById(R.id.llCollection);
        llCurrentDue = view.findViewById(R.id.llCurrentDue);
        llTotalDue = view.findViewById(R.id.llTotalDue);
        llLecture = view.findViewById(R.id.llLecture);
        llExam = view.findViewById(R.id.llExam);
        llBatch = view.findViewById(R.id.llBatch);
        btToday = view.findViewById(R.id.today);
        btMonth = view.findViewById(R.id.month);
        btYear = view.findViewById(R.id.year);
        refreshLayout = view.findViewById(R.id.swipeRefresh);
    }

    private void bindWidgetEvents(){

        View.OnClickListener durationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                // The duration is chosen by matching the button text. If the text matches none of
                // the three labels, durationType keeps its previous value, and that value is still
                // sent.
                if (button.getText().equals("Today")){
                    durationType = 1;
                }
                else if (button.getText().equals("Month")){
                    durationType = 2;
                }
                else if (button.getText().equals("Year")){
                    durationType = 3;
                }
                // Exactly one of the three buttons gets the blue background, which marks the
                // active duration. A durationType outside 1..3 leaves all three backgrounds
                // unchanged.
                changeButtonBackground(durationType);
                ((HomeActivity) getActivity()).setDurationType(durationType);
                // Each tap sends a new request at once, even when the period already shown is
                // tapped again.
                getDashboardData(durationType);
            }
        };
        btToday.setOnClickListener(durationListener);
        btMonth.setOnClickListener(durationListener);
        btYear.setOnClickListener(durationListener);

        // All nine tiles share one listener, which tells them apart by view id in openFragment.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFragment(view);
            }
        };
        llAdmission.setOnClickListener(onClickListener);
        llEnquiries.setOnClickListener(onClickListener);
        llBilling.setOnClickListener(onClickListener);
        llCollection.setOnClickListener(onClickListener);
        llCurrentDue.setOnClickListener(onClickListener);
        llTotalDue.setOnClickListener(onClickListener);
        llExam.setOnClickListener(onClickListener);
        llLecture.setOnClickListener(onClickListener);
        llBatch.setOnClickListener(onClickListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reload keeps the period last chosen with the buttons.
                if (ConnectivityUtils.isOnline(getActivity())){
                    getDashboardData(durationType);
                }
                else {
                    ConnectivityUtils.showAlert(getActivity(),getResources().getString(R.string.check_connection));
                }
            }
        });

    }

    private void openFragment(View view){
        // Each tile sets the static HomeActivity.navItemIndex to its own number from 1 to 9 and
        // passes that number to replaceFragment. Tiles 1 to 8 open an AdmissionFragment, and only
        // the batch tile opens a BatchFragment. A view id outside these cases does nothing.
        switch (view.getId()){
            case R.id.llAdmission:
                HomeActivity.navItemIndex = 1;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llEnquiries:
                HomeActivity.navItemIndex = 2;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llBilling:
                HomeActivity.navItemIndex = 3;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llCollection:
                HomeActivity.navItemIndex = 4;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llCurrentDue:
                HomeActivity.navItemIndex = 5;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llTotalDue:
                HomeActivity.navItemIndex = 6;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llLecture:
                HomeActivity.navItemIndex = 7;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llExam:
                HomeActivity.navItemIndex = 8;
                ((HomeActivity) getActivity()).replaceFragment(new AdmissionFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
            case R.id.llBatch:
                HomeActivity.navItemIndex = 9;
                ((HomeActivity) getActivity()).replaceFragment(new BatchFragment(), null, "", false, false,HomeActivity.navItemIndex);
                break;
        }
    }

    /**
     * Only the values 1, 2 and 3 change anything; for example, 2 gives Month the blue shape and
     * resets Today and Year to the plain rounded one.
     */
    private void changeButtonBackground(int durationType){
        if(durationType == 1){
            btToday.setBackgroundResource(R.drawable.round_button_blue);
            btMonth.setBackgroundResource(R.drawable.rounded_button);
            btYear.setBackgroundResource(R.drawable.rounded_button);
        }
        else if(durationType == 2){
            btToday.setBackgroundResource(R.drawable.rounded_button);
            btMonth.setBackgroundResource(R.drawable.round_button_blue);
            btYear.setBackgroundResource(R.drawable.rounded_button);
        }
        else if(durationType == 3){
            btToday.setBackgroundResource(R.drawable.rounded_button);
            btMonth.setBackgroundResource(R.drawable.rounded_button);
            btYear.setBackgroundResource(R.drawable.round_button_blue);
        }
    }

    private void getDashboardData(final int duration){
        // The spinner stays on until onResponse or the final failure in onErrorResponse turns it
        // off; a retry leaves it on.
        refreshLayout.setRefreshing(true);
        // The URL is the stored serverUrl, or the default host when none is stored, followed by
        // the dashboard path and the session id as a ;jsessionid= path parameter, which is empty
        // when no jsessionId is stored.
        request = new StringRequest(Request.Method.POST, preferences.getString("serverUrl", "https://erp.institute.example") + "/adminMobile/fragment_dashboard;jsessionid="+preferences.getString("jsessionId",""), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A success resets the attempt counter, so the next load starts again with the
                // full allowance.
                count = 1;
                System.out.println("response::: DashboardFragment :::"+response);
                parseData(response);
                // Runs even when parseData hit a JSON error, since parseData catches it itself.
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // retry until the third failed attempt, then give up
                count ++;
                // Starting from 1, the first failure makes count 2 and sends the request again; a
                // second failure makes it 3, which resets it to 1 and shows the toast. With count
                // at 1, one load therefore makes at most two requests.
                if (count == 3){
                    count = 1;
                    Toast.makeText(getActivity(),getResources().getString(R.string.check_connection),Toast.LENGTH_SHORT).show();
                    refreshLayout.setRefreshing(false);
                }
                else {
                    // The retry reuses the duration captured by this call, not the current
                    // durationType, and it replaces the request field.
                    getDashboardData(duration);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                HashMap<String,String> params = new HashMap<>();
                // Sent as a form parameter, for example DURATION=2 for Month.
                params.put("DURATION",""+duration);
                return params;
            }
        };
        // A 20 second timeout and zero Volley retries, so repeats come only from onErrorResponse.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        queue.start();
    }

    private void parseData(String response){
        try {
            JSONObject jsonObject = new JSONObject(response);
            // A reply with errorId takes the error branch. The message key is then required too,
            // and if it is absent getString throws and the parse-error alert is shown.
            if (jsonObject.has("errorId")){
                errorID = jsonObject.getString("errorId");
                message = jsonObject.getString("message");
            }
            else {
                // getString throws JSONException when a key is missing. Tiles set before that key
                // keep their new values, later ones keep their old values, the handler gets no
                // message and the parse-error alert is shown.
                tvEnquiries.setText(jsonObject.getString("enquiry"));
                tvAdmissions.setText(jsonObject.getString("admission"));
                tvLectures.setText(jsonObject.getString("lecture"));
                tvExams.setText(jsonObject.getString("exam"));
                tvBilling.setText(NumberUtils.doubleToStringNoDecimal(jsonObject.getString("billing")));
                tvCollection.setText(NumberUtils.doubleToStringNoDecimal(jsonObject.getString("collection")));
                tvCurrentDue.setText(NumberUtils.doubleToStringNoDecimal(jsonObject.getString("currentDue")));
                tvTotalDue.setText(NumberUtils.doubleToStringNoDecimal(jsonObject.getString("totalDue")));
                tvBatch.setText(jsonObject.getString("batch"));
            }
            // Sent on both branches after a successful parse, so handler runs its checks in a
            // later pass of its looper, not inside this call.
            handler.sendEmptyMessage(1);
        } catch (JSONException e) {
            // Covers both a body that is not a JSON object and a missing key.
            ConnectivityUtils.showAlert(getActivity(), getResources().getString(R.string.exception_message));
            e.printStackTrace();
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what value 1, the value parseData sends, is acted on.
            if (msg.what == 1){
                if (pd != null){
                    if (pd.isShowing()){
                        pd.dismiss();
                    }
                }

                // Only errorId "2" is acted on: HomeActivity logs the user out and the server's
                // message is shown. Other error ids reach this point and are ignored.
                if (errorID != null) {
                    if (errorID.equals("2")) {
                        ((HomeActivity) getActivity()).logoutUser();
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
}
