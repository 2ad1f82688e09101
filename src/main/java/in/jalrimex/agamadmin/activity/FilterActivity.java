/*
 * Lets the user pick report filters (a date period, branch-wise or course-wise grouping, and sets
 * of branches, courses and academic sessions) and returns them to the calling activity as a result
 * Intent. On creation it reads the TYPE extra, hides sections according to that type, and then
 * POSTs to the filterData endpoint. The JSON reply fills three model lists, and a Handler message
 * loads them into the multi-select spinners and dismisses the progress dialog. Radio listeners and
 * the date picker keep durationType and dates up to date. The Done menu item validates the lists
 * and returns comma-joined IDs with RESULT_OK.
 */
package in.jalrimex.agamadmin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;

import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.customviews.MultiSelectSpinner;
import in.jalrimex.agamadmin.models.SpinnerNameValueModel;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;
import in.jalrimex.agamadmin.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterActivity extends AppCompatActivity {

    /**
     * rgDateType sets the period, and rgWiseType chooses between branch-wise and course-wise
     * grouping.
     */
    private RadioGroup rgDateType, rgWiseType;
    private LinearLayout llDateRange, llAcademicSession, llDurationType, llCourse;
    private TextView tvDateRange, tvBranchSelectAll, tvBranchSelectNone, tvCourseSelectAll, tvCourseSelectNone;
    /**
     * durationType is 1 for today, 2 for month, 3 for year and 4 for a custom range, as set by the
     * rgDateType listener. type comes from the TYPE extra and decides which sections are shown and
     * which extras are returned.
     */
    private int durationType = 1, type;
    /**
     * True while the branch-wise radio button is checked; it is sent back only when type is below
     * 7.
     */
    private boolean branchOrCourse = true;
    private MultiSelectSpinner spMultiBranch, spMultiCourse, spMultiAcademicSession;
    /**
     * These lists hold the same model objects the spinners show, so check flags set here or in the
     * spinner are what validateFilters reads.
     */
    private ArrayList<SpinnerNameValueModel> branchList, courseList, academicSessionList;
    private SharedPreferences preferences;
    private RequestQueue queue;
    private StringRequest request;
    private ProgressDialog pd;
    /**
     * Holds the start and end of the chosen period, in that order. It starts as the result for
     * duration type 1, which matches the default choice in the listener.
     */
    private Date[] dates = DateTimeUtils.getDateFromDurationType(1);
    /**
     * Counts the attempts of the filterData request and is reset to 1 after a success or after
     * giving up.
     */
    private int count = 1;
    private String message, errorID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // When the launching Intent has no TYPE extra, type is 1, so every section stays visible.
        type = getIntent().getIntExtra("TYPE", 1);
        bindView();
        bindEventWithView();
        // Must run before getFilterData, because the request needs both queue and preferences.
        initVariables();
        if (ConnectivityUtils.isOnline(this)) {
            getFilterData();
        } else {
            ConnectivityUtils.showAlert(this, getResources().getString(R.string.check_connection));
        }
    }

    private void initVariables(){
        branchList = new ArrayList<>();
        courseList = new ArrayList<>();
        academicSessionList = new ArrayList<>();
        queue = Volley.newRequestQueue(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue from dispatching further requests after the activity is gone.
        queue.stop();
        super.onDestroy();
    }

    private void bindView() {
        rgDateType = findViewById(R.id.rgDateType);
        llDateRange = findViewById(R.id.llDateRange);
        llAcademicSession = findViewById(R.id.llAcademicSession);
        llDurationType = findViewById(R.id.llDurationType);
        llCourse = findViewById(R.id.llCourse);
        tvDateRange = findViewById(R.id.tvDateRange);
        rgWiseType = findViewById(R.id.rgWiseType);
        spMultiBranch = findViewById(R.id.spBranch);
        spMultiCourse = findViewById(R.id.spCourse);
        spMultiAcademicSession = findViewById(R.id.spAcademicSession);
        tvBranchSelectAll = findViewById(R.id.tvBranchSelectAll);
        tvBranchSelectNone = findViewById(R.id.tvBranchNone);
        tvCourseSelectAll = findViewById(R.id.tvCourseSelectAll);
        tvCourseSelectNone = findViewById(R.id.tvCourseSelectNone);
        // Type 6 returns no dates (see sendResults), so the period choice is hidden.
        if (type == 6) {
            llDurationType.setVisibility(View.GONE);
        }
        // For types 7 and above the result carries no grouping flag and no academic sessions, so
        // those rows are hidden along with the course row.
        if (type > 6){
            rgWiseType.setVisibility(View.GONE);
            llAcademicSession.setVisibility(View.GONE);
            llCourse.setVisibility(View.GONE);
        }
    }

    private void bindEventWithView() {

        rgDateType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing a custom range opens the picker. dates keeps its previous value until
                // the picker reports a range, while durationType becomes 4 at once.
                if (checkedId == R.id.rbDateRange) {
                    showDatePicker();
                    durationType = 4;
                } else {
                    // A preset period hides the custom-range label shown by the picker callback.
                    llDateRange.setVisibility(View.GONE);
                    switch (checkedId) {
                        case R.id.rbToday:
                            durationType = 1;
                            break;
                        case R.id.rbMonth:
                            durationType = 2;
                            break;
                        case R.id.rbYear:
                            durationType = 3;
                            break;
                    }
                    // A checked id other than the three presets leaves durationType unchanged, so
                    // dates is recomputed for the previous choice.
                    dates = DateTimeUtils.getDateFromDurationType(durationType);
                }
            }
        });

        rgWiseType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbBranchwise) {
                    branchOrCourse = true;
                } else {
                    branchOrCourse = false;
                }
            }
        });

        // A single listener serves all four select-all and select-none labels, telling them apart
        // by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tvBranchSelectAll){
                    setBranches(true);
                } else if (v.getId() == R.id.tvBranchNone){
                    setBranches(false);
                } else if (v.getId() == R.id.tvCourseSelectAll){
                    setCourses(true);
                } else if (v.getId() == R.id.tvCourseSelectNone){
                    setCourses(false);
                }
            }
        };

        tvBranchSelectAll.setOnClickListener(clickListener);
        tvBranchSelectNone.setOnClickListener(clickListener);
        tvCourseSelectAll.setOnClickListener(clickListener);
        tvCourseSelectNone.setOnClickListener(clickListener);
    }

    private void getFilterData() {

        // The dialog is created once and reused, so retries from the error listener show the same
        // dialog again.
        if (pd == null) {
            pd = ProgressDialog.show(this,  null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }

        // The session id is added as a ";jsessionid=" path parameter after the stored serverUrl,
        // so an empty preference gives a URL with an empty session id.
        request = new StringRequest(Request.Method.POST, preferences.getString("serverUrl", "https://erp.example") + "/adminMobile/filterData;jsessionid=" + preferences.getString("jsessionId", ""), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                count = 1;
                System.out.println("response::: DashboardFragment :::" + response);

                parseData(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Re-sends the request until the third failure, then gives up
                ++count;
                // Trace: the first failure raises count to 2 and re-sends; the second failure
                // raises it to 3, resets it to 1, dismisses the dialog and shows the toast. That
                // makes two attempts in all.
                if (count != 3) {
                    getFilterData();
                } else {
                    count = 1;
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(FilterActivity.this, getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The POST carries no form parameters; the server relies only on the session id in
                // the URL.
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // Volley's own retries are set to zero with a 20-second timeout, so repeats come only from
        // the error listener above.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
        // Volley.newRequestQueue already starts the queue, so this call does not change anything
        // on the first request.
        queue.start();
    }

    private void parseData(String response) {
        try {

            // Clearing first keeps a repeated response from duplicating entries in the lists the
            // spinners hold.
            if (!branchList.isEmpty()){
                branchList.clear();
            }

            if (!courseList.isEmpty()){
                courseList.clear();
            }

            if (!academicSessionList.isEmpty()){
                academicSessionList.clear();
            }

            JSONObject root = new JSONObject(response);
            // getJSONArray, getLong and getString throw if a key is missing or has the wrong type,
            // so one bad entry sends the whole parse to the catch block and leaves the lists
            // partly filled.
            JSONArray branchListArray = root.getJSONArray("branchList");
            JSONObject branchJsonObject;
            SpinnerNameValueModel branchModel;

            for (int i = 0; i < branchListArray.length(); i++) {
                branchJsonObject = branchListArray.getJSONObject(i);
                branchModel = new SpinnerNameValueModel();
                branchModel.setId(branchJsonObject.getLong("id"));
                branchModel.setName(branchJsonObject.getString("name"));
                branchModel.setType(branchJsonObject.getString("type"));
                // Branches and courses start fully selected, so the filter passes validation
                // without any user action.
                branchModel.setChecked(true);
                branchList.add(branchModel);
            }

            JSONArray courseListArray = root.getJSONArray("courseList");
            JSONObject courseJsonObject;
            SpinnerNameValueModel courseModel;

            for (int i = 0; i < courseListArray.length(); i++) {
                courseJsonObject = courseListArray.getJSONObject(i);
                courseModel = new SpinnerNameValueModel();
                courseModel.setId(courseJsonObject.getLong("id"));
                courseModel.setName(courseJsonObject.getString("name"));
                courseModel.setType(courseJsonObject.getString("type"));
                courseModel.setChecked(true);
                courseList.add(courseModel);
            }

            JSONArray academicSessionListArray = root.getJSONArray("academicSessionList");
            JSONObject academicSessionJsonObject;
            SpinnerNameValueModel academicSessionModel;

            for (int i = 0; i < academicSessionListArray.length(); i++) {
                academicSessionJsonObject = academicSessionListArray.getJSONObject(i);
                academicSessionModel = new SpinnerNameValueModel();
                academicSessionModel.setId(academicSessionJsonObject.getLong("id"));
                academicSessionModel.setName(academicSessionJsonObject.getString("name"));
                academicSessionModel.setType(academicSessionJsonObject.getString("type"));
                // Academic sessions start unselected, which returns an empty ACADEMIC_SESSIONS
                // string unless the user picks some.
                academicSessionModel.setChecked(false);
                academicSessionList.add(academicSessionModel);
            }

            // Message 1 tells the handler to dismiss the dialog before it loads the spinners.
            handler.sendEmptyMessage(1);

        } catch (JSONException e) {
            // On malformed JSON the dialog is closed and an alert is shown; the spinners keep
            // whatever they showed before.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            ConnectivityUtils.showAlert(FilterActivity.this, getResources().getString(R.string.exception_message));
            e.printStackTrace();
        }
    }

    /**
     * Created with the thread that builds the activity, so handleMessage runs on the main thread
     * and can touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }

            // The spinners are filled for any message; only message 1 closes the dialog. An empty
            // list leaves its spinner as it was.
            if (branchList.size() > 0) {
                spMultiBranch.setTitle("Branches");
                spMultiBranch.setItems(branchList);
            }

            if (courseList.size() > 0) {
                spMultiCourse.setTitle("Courses");
                spMultiCourse.setItems(courseList);
            }

            // The session row is shown only when sessions exist and type is below 7, which matches
            // the hiding done in bindView.
            if (academicSessionList.size() > 0 && type < 7) {
                spMultiAcademicSession.setTitle("Academic Session");
                spMultiAcademicSession.setItems(academicSessionList);
                llAcademicSession.setVisibility(View.VISIBLE);
            } else {
                llAcademicSession.setVisibility(View.GONE);
            }

        }
    };

    private void showDatePicker() {
        SmoothDateRangePickerFragment smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                    @Override
                    public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                               int yearStart, int monthStart,
                                               int dayStart, int yearEnd,
                                               int monthEnd, int dayEnd) {
                        llDateRange.setVisibility(View.VISIBLE);
                        // The picker reports zero-based months, so both are raised by one for
                        // display. For example, January comes in as 0 and is shown as 1.
                        monthStart++;
                        monthEnd++;
                        tvDateRange.setText("" + dayStart + "-" + monthStart + "-" + yearStart + " to " + dayEnd + "-" + monthEnd + "-" + yearEnd);

                        Calendar calendar = Calendar.getInstance();
                        // Subtracting one restores Calendar's zero-based month. The same Calendar
                        // instance is reused, so both dates keep its current time of day.
                        calendar.set(yearStart, monthStart - 1, dayStart);
                        Date sDate = calendar.getTime();

                        calendar.set(yearEnd, monthEnd - 1, dayEnd);
                        Date eDate = calendar.getTime();

                        dates = new Date[]{sDate, eDate};
                    }
                });
        smoothDateRangePickerFragment.show(this.getFragmentManager(), "smoothDateRangePicker");
    }

    private void setBranches(boolean value) {
        if (branchList != null && !branchList.isEmpty()) {
            // Changes the shared model objects in place, then passes the list back to the spinner
            // so it shows the new flags.
            for (SpinnerNameValueModel model : branchList) {
                model.setChecked(value);
            }
        }
        spMultiBranch.setItems(branchList);
    }

    private void setCourses(boolean value) {
        if (courseList != null && !courseList.isEmpty()) {
            for (SpinnerNameValueModel model : courseList) {
                model.setChecked(value);
            }
        }
        spMultiCourse.setItems(courseList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        // The menu holds the Done item handled below.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            sendResults();
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendResults() {
        if (validateFilters()) {
            Intent filterIntent = new Intent();
            // Grouping is returned only for types below 7, and dates for every type except 6,
            // matching the sections bindView leaves visible.
            if (type < 7){
                filterIntent.putExtra("BRANCH_OR_COURSE", branchOrCourse);
            }

            if (type != 6){
                filterIntent.putExtra("S_DATES", dates[0]);
                filterIntent.putExtra("E_DATES", dates[1]);
            }

            List<SpinnerNameValueModel> selectedBranches = spMultiBranch.getSelectedList();
            boolean branchIdAdded = false;
            StringBuilder branchIds = new StringBuilder();
            // Joins the ids of checked entries with commas and no trailing comma. For example,
            // checked ids 3 and 7 give "3,7", and nothing checked gives "".
            for (SpinnerNameValueModel model : selectedBranches) {
                if (model.isChecked()) {
                    if (branchIdAdded) {
                        branchIds.append(",");
                    }
                    branchIds.append(String.valueOf(model.getId()));
                    branchIdAdded = true;
                }
            }
            filterIntent.putExtra("BRANCHES", branchIds.toString());

            List<SpinnerNameValueModel> selectedCourses = spMultiCourse.getSelectedList();
            boolean courseIdAdded = false;
            StringBuilder courseIds = new StringBuilder();
            for (SpinnerNameValueModel model : selectedCourses) {
                if (model.isChecked()) {
                    if (courseIdAdded) {
                        courseIds.append(",");
                    }
                    courseIds.append(String.valueOf(model.getId()));
                    courseIdAdded = true;
                }
            }
            filterIntent.putExtra("COURSES", courseIds.toString());

            StringBuilder academicSessionIds = new StringBuilder();
            // ACADEMIC_SESSIONS is always added, as an empty string when there are no sessions or
            // the type is above 6, so the caller can read it without a null check.
            if (academicSessionList != null && !academicSessionList.isEmpty() && type <= 6) {
                boolean academicSessionIdAdded = false;
                List<SpinnerNameValueModel> selectedAcademicSessions = spMultiAcademicSession.getSelectedList();
                for (SpinnerNameValueModel model : selectedAcademicSessions) {
                    if (model.isChecked()) {
                        if (academicSessionIdAdded) {
                            academicSessionIds.append(",");
                        }
                        academicSessionIds.append(String.valueOf(model.getId()));
                        academicSessionIdAdded = true;
                    }
                }
                filterIntent.putExtra("ACADEMIC_SESSIONS", academicSessionIds.toString());
            } else {
                filterIntent.putExtra("ACADEMIC_SESSIONS", "");
            }
            // Returns the Intent to the activity that started this one for a result and closes the
            // screen.
            setResult(RESULT_OK, filterIntent);
            finish();
        }
    }

    /**
     * Checks the backing lists rather than the spinners' selected lists, and fails when either
     * list is empty, for example before filterData has answered.
     */
    private boolean validateFilters(){
        boolean branchChecked = false, courseChecked = false;

        if (branchList != null && !branchList.isEmpty()) {
            for (SpinnerNameValueModel model : branchList) {
                if (model.isChecked()){
                    branchChecked = true;
                    break;
                }
            }
        }
        // Shows a toast naming the branches and stops at the first failing check, so the course
        // check runs only after the branch check passes.
        if (!branchChecked){
            Toast.makeText(this, "Select at least one Branch", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (courseList != null && !courseList.isEmpty()) {
            for (SpinnerNameValueModel model : courseList) {
                if (model.isChecked()){
                    courseChecked = true;
                    break;
                }
            }
        }
        if (!courseChecked){
            Toast.makeText(this, "Select at least one Course", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Both flags are true whenever this line is reached, because each false case has already
        // returned.
        return branchChecked && courseChecked;
    }
}
