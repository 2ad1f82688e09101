/*
 * Fetches and shows the rows behind one branch or course of a report as a two-column table with a
 * total. onCreate reads the report's choices from the launching intent and starts one POST when
 * the device is online. The server's JSON array is parsed into NameAndCountModel rows, and either
 * their counts or their amounts are summed. The table is bound through a Handler message. The
 * fields count, pd and dataList carry state between a request, its one manual resend and the
 * parse, and onDestroy stops the queue this screen created.
 */
package in.jalrimex.agamadmin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;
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

import in.jalrimex.agamadmin.Adapters.TableItemAdapter;
import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.fragment.AdmissionFragment;
import in.jalrimex.agamadmin.models.NameAndCountModel;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;
import in.jalrimex.agamadmin.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows behind one branch (or course) of a report, for the duration or filter the report had.
 */
public class SecondaryResultActivity extends AppCompatActivity {
    /**
     * Kept because getParams reads the extras again each time the request body is built, including
     * on a resend.
     */
    private Intent intent;
    /**
     * countOrAmount true means each row carries a count, false an amount. branchOrCourse picks the
     * first column's header and is also sent to the server.
     */
    private boolean countOrAmount, branchOrCourse;
    private SharedPreferences preferences;
    private RequestQueue queue;
    private ProgressDialog pd;
    private StringRequest request;
    private ListView list;
    private TextView tvCol1, tvCol2, tvTotalTitle, tvTotalValue;
    private List<NameAndCountModel> dataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_result);
        intent = getIntent();
        // Both flags default to true when the caller leaves the extra out.
        countOrAmount = intent.getBooleanExtra("COUNT_OR_AMOUNT", true);
        branchOrCourse = intent.getBooleanExtra("BRANCH_OR_COURSE", true);
        setTitle(intent.getStringExtra("NAME"));
        // The Up arrow this enables is handled in onOptionsItemSelected by finishing the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before getSecondaryData, which needs the queue and preferences, and before any
        // parse, which needs the list and text views.
        initVariables();
        setWidgetReference();
        // When offline no request is made at all, so the table stays empty behind the alert.
        if (ConnectivityUtils.isOnline(this)) {
            getSecondaryData();
        } else {
            ConnectivityUtils.showAlert(this, getResources().getString(R.string.check_connection));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the dispatcher threads of the queue created in initVariables, so they do not
        // outlive the screen.
        queue.stop();
        super.onDestroy();
    }

    private void initVariables() {
        dataList = new ArrayList<>();
        // Each screen gets its own queue; it is started in getSecondaryData, not here.
        queue = Volley.newRequestQueue(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void setWidgetReference() {
        list = findViewById(R.id.list);
        list.setDivider(null);
        tvCol1 = findViewById(R.id.tvCol1);
        tvCol2 = findViewById(R.id.tvCol2);
        tvTotalTitle = findViewById(R.id.tvTotalTitle);
        tvTotalValue = findViewById(R.id.tvTotalValue);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Number of the current attempt for this load, from 1. It goes back to 1 on success and after
     * giving up, so the next load gets its resend again.
     */
    private int count = 1;

    /**
     * Each call, including the resend from the error listener, builds a fresh request. It posts
     * that request through the shared queue and then starts the queue.
     */
    public void getSecondaryData() {
        // The one dialog is reused across a resend, so a second attempt does not stack another
        // dialog.
        if (pd == null) {
            pd = ProgressDialog.show(this, null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }
        // The URL is the saved server base plus "/adminMobile/Secondary", then the titles entry
        // picked by the TYPE extra (default 1), then the session as a ";jsessionid=" path
        // parameter.
        String url = preferences.getString("serverUrl", "https://erp.example") + "/adminMobile/Secondary"
                + AdmissionFragment.titles[intent.getIntExtra("TYPE", 1)] + ";jsessionid=" + preferences.getString("jsessionId", "");
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Reset so that a later reload starts counting again from its first attempt.
                count = 1;
                parseData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The first failure resends once; the second gives up.
                count++;
                // Trace: the first failure takes count from 1 to 2 and resends. A second failure
                // takes it to 3, which ends the load with a toast.
                if (count != 3) {
                    getSecondaryData();
                } else {
                    // Reset before giving up, so a fresh call still gets its one resend.
                    count = 1;
                    Toast.makeText(SecondaryResultActivity.this, getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Hands on the report's own parameters: its duration, or its filter's choices.
                Map<String, String> params = new HashMap<>();
                // A missing ID extra is sent as "-1".
                params.put("ID", "" + intent.getLongExtra("ID", -1));
                params.put("BRANCH_OR_COURSE", String.valueOf(branchOrCourse));
                // Only keys the intent actually carries are sent; an absent key is left out rather
                // than sent empty.
                for (String key : new String[]{"S_DATES", "E_DATES", "BRANCHES", "COURSES", "ACADEMIC_SESSIONS"}) {
                    if (intent.hasExtra(key)) {
                        params.put(key, intent.getStringExtra(key));
                    }
                }
                if (intent.hasExtra("DURATION")) {
                    params.put("DURATION", "" + intent.getIntExtra("DURATION", 1));
                }
                return params;
            }
        };
        // A 20-second timeout with zero Volley retries, so the only resend is the manual one
        // above. A dead server costs up to about 40 seconds before the toast.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        // Called on every load and resend. Volley's start first stops any dispatchers already
        // running on this queue.
        queue.start();
    }

    /**
     * Rebuilds dataList from the reply and writes the totals straight to the views. It then posts
     * message 1 so the handler binds the list. On malformed JSON the message is never sent, so no
     * new adapter is set.
     */
    private void parseData(String response) {
        try {
            // Cleared first so that a reload replaces the rows instead of appending to them.
            dataList.clear();
            long totalCount = 0;
            double totalAmount = 0.0;
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                NameAndCountModel model = new NameAndCountModel();
                model.setId(obj.getLong("id"));
                model.setName(obj.getString("name"));
                // Only the field for the current mode is read. The other stays at its default 0,
                // so the reply may omit it. Example: counts 2 and 3 total 5; amounts 1.5 and 2.25
                // total 3.75.
                if (countOrAmount) {
                    model.setCount(obj.getLong("count"));
                    totalCount += model.getCount();
                } else {
                    model.setAmount(obj.getDouble("amount"));
                    totalAmount += model.getAmount();
                }
                dataList.add(model);
            }
            tvTotalTitle.setText(countOrAmount ? "Total Count" : "Total Amount");
            // A count is shown as a plain integer. An amount gets two decimals and no grouping,
            // e.g. 1234.5 becomes "1234.50".
            tvTotalValue.setText(countOrAmount ? totalCount + "" : NumberUtils.get2DecimalValue(totalAmount));
            handler.sendEmptyMessage(1);
        } catch (JSONException e) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            ConnectivityUtils.showAlert(this, getResources().getString(R.string.exception_message));
            e.printStackTrace();
        }
    }

    /**
     * Created without a looper argument while the activity is constructed, so it handles messages
     * on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // A branch's rows are its courses, a course's rows its branches.
                tvCol1.setText(branchOrCourse ? "Course" : "Branch");
                // The second header matches the value the adapter is told to show.
                tvCol2.setText(countOrAmount ? "Count" : "Amount");
                // A new adapter is built on every successful load and given the same countOrAmount
                // flag, so rows show the same field the total summed.
                list.setAdapter(new TableItemAdapter(SecondaryResultActivity.this, dataList, countOrAmount, false));
            }
        }
    };
}
