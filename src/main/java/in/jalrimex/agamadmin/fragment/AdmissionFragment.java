/*
 * Shows one dashboard report as a two-column table of server rows, each a name with either a count
 * or an amount, picked by the TYPE argument and loaded for a preset duration or for a filter.
 * onCreateView reads the arguments, sets the count-or-amount mode and calls getData. The options
 * menu opens FilterActivity, and its result feeds getFilterData. Both requests pass their reply to
 * parseData, which refills the shared dataList and the total and then posts message 1. The handler
 * then sets the headers and the adapter. A row tap opens SecondaryResultActivity with the same
 * type, plus the filter or duration that built the list.
 */
package in.jalrimex.agamadmin.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.jalrimex.agamadmin.Adapters.TableItemAdapter;
import in.jalrimex.agamadmin.HomeActivity;
import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.activity.FilterActivity;
import in.jalrimex.agamadmin.activity.SecondaryResultActivity;
import in.jalrimex.agamadmin.models.NameAndCountModel;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;
import in.jalrimex.agamadmin.utils.DateTimeUtils;
import in.jalrimex.agamadmin.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdmissionFragment extends BaseFragment {

    /**
     * Indexed by TYPE from 1 to 8, and index 0 holds an empty string. Each title is both the
     * screen title and the endpoint name, so TYPE 3 posts to "/adminMobile/Billing" and, once
     * filtered, to "/adminMobile/BillingFilter".
     */
    public static String[] titles = {"", "Admission","Enquiry","Billing","Collection","CurrentDue","TotalDue","Lecture","Exam"};
    /**
     * onActivityResult acts on a FilterActivity result only when it carries this code and
     * RESULT_OK.
     */
    private int REQUEST_CODE = 1;

    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvTotalTitle;
    private TextView tvTotalValue;
    private TextView tvCol1;
    private TextView tvCol2;
    private ListView list;

    /**
     * Holds errorId from the latest error reply; the handler reads it to decide on logout.
     */
    private String errorID;
    private String message;

    private StringRequest request;
    private RequestQueue queue;
    private SharedPreferences preferences;

    private List<NameAndCountModel> dataList;
    private ProgressDialog pd;

    private int type;
    private int durationType;
    private Date startDate;
    private Date endDate;

    /**
     * Set in onCreateView from TYPE, where types 1, 2, 7 and 8 are counts and the rest are
     * amounts. It picks the JSON field parseData reads, the header and total texts, the adapter
     * flag and the value tested on a row tap.
     */
    private Boolean countOrAmount; // true=count ,false=amount
    /**
     * Only a filter result changes it, and it is sent with the filter request and to the detail
     * screen.
     */
    private Boolean branchOrCourse = true; // true=branch ,false=course
    /**
     * Becomes true on the first applied filter and then stays true. After that, a row tap sends
     * the filter values instead of DURATION.
     */
    private Boolean isFilteredData = false;
    private String branches;
    private String courses;
    private String academicSessions;

    /**
     * Attempt counter shared by getData and getFilterData. A first error raises it from 1 to 2 and
     * retries once; a second error brings it to 3, resets it to 1 and shows the connection toast.
     * A reply also resets it to 1.
     */
    private int count = 1;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. parseData posts message 1 here once dataList is filled.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                // Headers and date labels are set before the rows, from the mode and duration in
                // force when the reply arrived.
                setData();

                // When the response is an empty array the adapter is not replaced but told that the
                // list it shares is now empty.
                if (dataList.size() > 0) {
                    // A new adapter wraps dataList each time rows arrive. Its first flag follows
                    // countOrAmount, so the same list shows either counts or amounts.
                    if (countOrAmount) {
                        list.setAdapter(new TableItemAdapter(getActivity(), dataList, true, true));
                    }

                    else {
                        list.setAdapter(new TableItemAdapter(getActivity(), dataList, false, true));
                    }

                } else if (list.getAdapter() != null) {
                    ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                }

                // An errorId of "2" ends the session through HomeActivity and shows the message
                // the server sent.
                if (errorID!=null && errorID.equals("2")) {

                    ((HomeActivity) getActivity()).logoutUser();

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and the filter entry
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admission, null);

        Bundle bundle = getArguments();

        // The fragment needs arguments carrying TYPE and DURATION_TYPE; without a bundle this call
        // throws.
        type = bundle.getInt("TYPE");
        durationType = bundle.getInt("DURATION_TYPE");

        // A TYPE outside 0 to 8 throws ArrayIndexOutOfBoundsException here.
        getActivity().setTitle(titles[type]);

        if (type ==1 || type==2 || type ==7 || type ==8) {
            countOrAmount = true;
        } else {
            countOrAmount = false;
        }

        // The queue, preferences and dataList must exist before the widgets are wired and getData
        // runs.
        initVariables();

        setWidgetReference(view);

        bindWidgetEvents();

        // Offline, only an alert shows and no request is sent, so the list stays empty until a
        // filter is applied.
        if (ConnectivityUtils.isOnline(getActivity())) {
            getData(type);
        } else {
            ConnectivityUtils.showAlert(getActivity(), getResources().getString(R.string.check_connection));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // A reply that comes after the screen is left is dropped, so its dialog is closed here, and
        // the queue's threads end.
        if (request != null) {
            request.cancel();
        }
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        queue.stop();
        super.onDestroyView();
    }

    private void initVariables() {
        dataList = new ArrayList<>();
        // A fresh queue is made for each created view, and onDestroyView stops it.
        queue = Volley.newRequestQueue(getActivity());
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    private void setWidgetReference(View view) {
        list = view.findViewById(R.id.list);
        list.setDivider(null);
        tvStartDate = view.findViewById(R.id.tvStartDate);
        tvEndDate = view.findViewById(R.id.tvEndDate);
        tvTotalTitle = view.findViewById(R.id.tvTotalTitle);
        tvTotalValue = view.findViewById(R.id.tvTotalValue);
        tvCol1 = view.findViewById(R.id.tvCol1);
        tvCol2 = view.findViewById(R.id.tvCol2);

    }

    private void bindWidgetEvents() {

        // A row whose count or amount is zero shows a toast instead of opening details.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                boolean isDataAvailable;

                if (countOrAmount) {
                    isDataAvailable = dataList.get(position).getCount() > 0;
                } else {
                    isDataAvailable = dataList.get(position).getAmount() > 0;
                }

                if (isDataAvailable) {

                    Intent i = new Intent(getActivity(), SecondaryResultActivity.class);

                    i.putExtra("TYPE", type);
                    i.putExtra("NAME", dataList.get(position).getName());
                    i.putExtra("ID", dataList.get(position).getId());
                    i.putExtra("IS_FILTERED_DATA", isFilteredData);
                    i.putExtra("BRANCH_OR_COURSE",branchOrCourse);
                    i.putExtra("COUNT_OR_AMOUNT",countOrAmount);

                    // Without a filter only the duration code goes along. With a filter, the date
                    // strings go (except for type 6) together with the branch, course and session
                    // strings from FilterActivity.
                    if (!isFilteredData) {
                        i.putExtra("DURATION", durationType);
                    } else {
                        if (type !=6) {
                            i.putExtra("S_DATES", DateTimeUtils.getDateString(startDate));
                            i.putExtra("E_DATES", DateTimeUtils.getDateString(endDate));
                        }
                        i.putExtra("BRANCHES", branches);
                        i.putExtra("COURSES", courses);
                        i.putExtra("ACADEMIC_SESSIONS", academicSessions);
                    }

                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), "Data not available..", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Shows the wait dialog, reusing it once made, then posts DURATION to the report endpoint for
     * this type. On failure it calls itself again through the shared counter.
     */
    private void getData(int type) {

        if (pd == null) {
            pd = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.wait));
        }else{
            pd.show();
        }

            // serverUrl and jsessionId come from the default preferences. A missing serverUrl
            // falls back to a fixed host, and a missing session gives an empty jsessionid.
            request = new StringRequest(Request.Method.POST, preferences.getString("serverUrl", "https://erp.example") + "/adminMobile/" + titles[type] + ";jsessionid=" + preferences.getString("jsessionId", ""), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    count = 1;
                    System.out.println("response::: DashboardFragment :::" + response);

                    parseData(response, type); // parsing data...
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Example: the first failure makes count 2 and retries; the second makes it 3
                    // and stops, so at most two attempts are made.
                    if ((++count) != 3) {
                        getData(type);
                    } else {
                        count = 1;
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        Toast.makeText(getActivity(), getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    }

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("DURATION", durationType + "");
                    return params;
                }
            };
            // 20-second timeout with zero Volley retries, so the only retry is the one counted in
            // the error listener.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(request);
            queue.start();

    }

    /**
     * An array reply gives one row per element, read from id, name and either count or amount. Any
     * JSONException, from bad text or a missing field, closes the dialog and shows an alert
     * instead of posting to the handler; rows added before the failure stay in dataList.
     */
    private void parseData(String response, int type) {

        try {

            // Clearing first means an error reply leaves the list empty, and the handler then
            // refreshes the existing adapter.
            if (!dataList.isEmpty()) {
                dataList.clear();
            }

            long totalCount = 0;
            double totalAmount = 0.0;

            // An error reply is an object with errorId and message and no rows; the handler acts on it.
            JSONArray jsonArray = new JSONArray();
            if (response.trim().startsWith("{")) {
                JSONObject error = new JSONObject(response);
                errorID = error.getString("errorId");
                message = error.getString("message");
            } else {
                jsonArray = new JSONArray(response);
            }

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                NameAndCountModel data = new NameAndCountModel();

                data.setId(jsonObject.getLong("id"));
                data.setName(jsonObject.getString("name"));

                if (countOrAmount) {
                    data.setCount(jsonObject.getLong("count"));
                    totalCount += data.getCount();
                } else {
                    data.setAmount(jsonObject.getDouble("amount"));
                    totalAmount += data.getAmount();
                }
                dataList.add(data);
            }

            tvTotalTitle.setText(countOrAmount ? "Total Count" :"Total Amount");
            // Counts are shown as a whole number, and amounts go through
            // NumberUtils.get2DecimalValue. Example: amounts 10.5 and 2.25 give a total of 12.75.
            tvTotalValue.setText(countOrAmount ? totalCount+"" : NumberUtils.get2DecimalValue(totalAmount));

            handler.sendEmptyMessage(1);

        } catch (JSONException e) {

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            ConnectivityUtils.showAlert(getActivity(), getResources().getString(R.string.exception_message));
            e.printStackTrace();
        }
    }

    /**
     * Duration codes below 4 take their range from DateTimeUtils.getDateFromDurationType. Code 4
     * marks filtered data: the labels then show the filter dates, or "All" and "Data" for type 6,
     * whose filter has no dates.
     */
    private void setData() {

        if (branchOrCourse) {
            tvCol1.setText("Branch");
        }else{
            tvCol1.setText("Course");
        }

        if (countOrAmount){
            tvCol2.setText("Count");
        }else{
            tvCol2.setText("Amount");
        }

        if(durationType < 4){

            Date[] dateRange = DateTimeUtils.getDateFromDurationType(durationType);
            tvStartDate.setText(DateTimeUtils.getDateString(dateRange[0]));
            tvEndDate.setText(DateTimeUtils.getDateString(dateRange[1]));
        }else{
            if (type == 6) {
                tvStartDate.setText("All");
                tvEndDate.setText("Data");
            }else {
                tvStartDate.setText(DateTimeUtils.getDateString(startDate));
                tvEndDate.setText(DateTimeUtils.getDateString(endDate));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_filter:

                Intent i = new Intent(getActivity(), FilterActivity.class);

                i.putExtra("TYPE", type);

                startActivityForResult(i, REQUEST_CODE);

                break;
        }

        // Returns false even after starting the filter screen.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Code 4 makes setData show the filter dates instead of a computed range.
            durationType = 4;
            branchOrCourse = data.getBooleanExtra("BRANCH_OR_COURSE",true);
            if(type !=6) {
                // For type 6 no dates are read, so startDate and endDate keep whatever they held
                // before.
                startDate = (Date) data.getSerializableExtra("S_DATES");
                endDate = (Date) data.getSerializableExtra("E_DATES");
            }
            branches = data.getStringExtra("BRANCHES");
            courses = data.getStringExtra("COURSES");
            academicSessions = data.getStringExtra("ACADEMIC_SESSIONS");
            isFilteredData = true;
            getFilterData(startDate, endDate, branches, courses, academicSessions);
        }
    }

    /**
     * Same flow as getData, but it posts to the title plus "Filter" with the filter fields. The
     * final parameters let each retry resend the same values, while branchOrCourse is read from
     * the field.
     */
    private void getFilterData(final Date startDate, final Date endDate, final String branches, final String courses, final String academicSessions) {

        if (pd == null) {
            pd = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }

        request = new StringRequest(Request.Method.POST,preferences.getString("serverUrl", "https://erp.example") + "/adminMobile/" + titles[type] + "Filter;jsessionid=" + preferences.getString("jsessionId", ""), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                count = 1;
                System.out.println("response::: DashboardFragment :::" + response);

                parseData(response,type);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if ((++count) != 3) {
                    getFilterData(startDate, endDate, branches, courses, academicSessions);
                } else {
                    count = 1;
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("BRANCH_OR_COURSE",String.valueOf(branchOrCourse));
                // Type 6 sends no dates, matching onItemClick and setData.
                if (type != 6) {
                    params.put("S_DATES", DateTimeUtils.getDateString(startDate));
                    params.put("E_DATES", DateTimeUtils.getDateString(endDate));
                }
                    params.put("BRANCHES", branches);
                params.put("COURSES", courses);
                params.put("ACADEMIC_SESSIONS", academicSessions);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        queue.start();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // The back press is never consumed, so BaseFragment acknowledges with false.
        return false;
    }

}
