/*
 * Lists the batches under one item chosen on an earlier screen, which passes it in the ID and NAME
 * intent extras. onCreate reads the extras and, when online, calls getSecondaryData, which posts
 * the ID with the session id saved at login. parseData turns a JSON array reply into
 * BatchDetailModel rows in dataList, or records errorId and message from an object reply. It then
 * signals the handler, which closes the wait dialog, binds the rows to a BatchDetailAdapter and
 * shows the server message for errorId 2. Network failures are retried through the shared count
 * field.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.jalrimex.agamadmin.Adapters.BatchDetailAdapter;
import in.jalrimex.agamadmin.R;
import in.jalrimex.agamadmin.models.BatchDetailModel;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondaryBatchListActivity extends AppCompatActivity {
    private long id;
    private SharedPreferences preferences;
    private RequestQueue queue;
    private ProgressDialog pd;
    private String errorID,message;
    private StringRequest request;
    private ListView list;
    private List<BatchDetailModel> dataList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondary_batch_list);
        Intent i = getIntent();
        // Defaults to -1 when the extra is missing, and that value is then sent as "-1".
        id = i.getLongExtra("ID", -1);
        setTitle(i.getStringExtra("NAME"));
        // The up arrow is handled in onOptionsItemSelected, which finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initVariables();
        setWidgetReference();
        if (ConnectivityUtils.isOnline(this)) {
            getSecondaryData();
        } else {
            ConnectivityUtils.showAlert(this, getResources().getString(R.string.check_connection));
        }

    }
    @Override
    protected void onDestroy() {
        queue.stop();
        super.onDestroy();
    }

    private void initVariables() {
        // A single list is reused across loads, and parseData clears it before each fill.
        dataList=new ArrayList<>();
        queue = Volley.newRequestQueue(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void setWidgetReference() {
       list= findViewById(R.id.list);
        list.setDivider(null);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Attempt counter shared by the request callbacks. It starts at 1, the first failure retries,
     * and the second failure gives up with a toast.
     */
    private int count = 1;
    public void getSecondaryData() {
        if (pd == null) {
            pd = ProgressDialog.show(this, null, getResources().getString(R.string.wait));
        } else {
            pd.show();
        }
        // The session id saved by Login is passed as a jsessionid path parameter rather than as a
        // cookie.
        String url =preferences.getString("serverUrl", "https://portal.example")+"/adminMobile/SecondaryBatchList;jsessionid="+preferences.getString("jsessionId", "");
        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                count = 1;
                System.out.println("response::: DashboardFragment :::" + response);
                parseData(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // retry the request until it has failed three times
                count++;
                // The first failure raises count from 1 to 2 and resends. The second raises it to
                // 3, resets it and stops.
                if (count != 3) {
                    getSecondaryData();

                } else {
                    count = 1;
                    Toast.makeText(SecondaryBatchListActivity.this, getResources().getString(R.string.check_connection), Toast.LENGTH_SHORT).show();
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                }

            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The id is sent as decimal text, so 42 becomes "42".
                params.put("ID", "" + id);
                return params;
            }
        };
        // Adding request to RequestQueue
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        queue.start();
    }


    private void parseData(String response) {
        try {
            // Clearing first means an error reply ends with an empty list.
            if (!dataList.isEmpty()) {
                dataList.clear();
            }

            // An error reply is an object with errorId and message and no rows; the handler acts on it.
            JSONArray array = new JSONArray();
            // getString throws when errorId or message is missing, which sends the reply to the
            // catch below.
            if (response.trim().startsWith("{")) {
                JSONObject error = new JSONObject(response);
                errorID = error.getString("errorId");
                message = error.getString("message");
            } else {
                array = new JSONArray(response);
            }
            // Every row must carry all the fields read below. One missing or mistyped field
            // throws, and the rows already added stay in dataList but are never shown, because the
            // handler is not signalled.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                BatchDetailModel model = new BatchDetailModel();
                model.setId(obj.getLong("id"));
                model.setName(obj.getString("name"));
                model.setCapacity(obj.getLong("capacity"));
                model.setTotalStudents(obj.getLong("totalStudents"));
                model.setExamConducted(obj.getLong("examConducted"));

                model.setExamScheduled(obj.getLong("examScheduled"));
                model.setLectureConducted(obj.getLong("lectureConducted"));
                model.setLecturePeding(obj.getLong("lecturePeding"));
                model.setLectureScheduled(obj.getLong("lectureScheduled"));
                model.setStartDate(obj.getString("startDate"));

                model.setEndDate(obj.getString("endDate"));
                model.setPayableAmount(obj.getDouble("payableAmount"));
                model.setPaidAmount(obj.getDouble("paidAmount"));
                model.setDueAmount(obj.getDouble("dueAmount"));
                dataList.add(model);

            }
            // Sent after both row and error replies; the handler works out which one it got from
            // dataList and errorID.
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
     * Runs on the main thread, where the list view can be updated.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                // An empty result does not touch the list, so it keeps whatever adapter it already
                // had.
                if(dataList.size()>0){
                    list.setAdapter(new BatchDetailAdapter(getBaseContext(),dataList));
                }
                // Only errorId "2" produces a toast; any other id shows nothing beyond the closed
                // dialog.
                if (errorID != null) {
                    if (errorID.equals("2")) {
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
}
