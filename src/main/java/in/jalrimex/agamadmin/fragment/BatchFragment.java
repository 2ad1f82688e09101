/*
 * Shows batch counts per branch as a table loaded from the batchList endpoint, with the sum of all
 * counts as the total. onCreateView calls getData, and its reply goes to parseData. parseData
 * refills dataList and the total, then posts message 1 so the handler sets the headers and the
 * adapter. A row whose count is above zero opens SecondaryBatchListActivity with that row's name
 * and id.
 */
package in.jalrimex.agamadmin.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import in.jalrimex.agamadmin.activity.SecondaryBatchListActivity;
import in.jalrimex.agamadmin.models.NameAndCountModel;
import in.jalrimex.agamadmin.utils.ConnectivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchFragment extends BaseFragment {

    private int REQUEST_CODE = 1;

    private TextView tvTotalTitle;
    private TextView tvTotalValue;
    private TextView tvCol1;
    private TextView tvCol2;
    private ListView list;

    private String errorID;
    private String message;

    private StringRequest request;
    private RequestQueue queue;
    private SharedPreferences preferences;

    private List<NameAndCountModel> dataList;
    private ProgressDialog pd;

    /**
     * Attempt counter: a first error makes it 2 and retries once; a second makes it 3, resets it
     * to 1 and shows the connection toast. A reply also resets it to 1.
     */
    private int count = 1;

    /**
     * Runs on the looper of the thread that creates the fragment, and parseData posts message 1
     * here after filling dataList.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                setData();

                // An adapter is set only when rows came back.
                if (dataList.size() > 0) {
                 // Both flags are fixed in count mode because every row here carries a count.
                 list.setAdapter(new TableItemAdapter(getActivity(), dataList, true, true));
                }

                // An errorId of "2" logs the user out through HomeActivity and shows the server's
                // message.
                if (errorID!=null && errorID.equals("2")) {

                    ((HomeActivity) getActivity()).logoutUser();

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch, null);

        // The queue, preferences and list must exist before the click listener and the request use
        // them.
        initVariables();

        setWidgetReference(view);

        bindWidgetEvents();

        getActivity().setTitle("Batches");

        // Offline, only an alert shows and no request is sent.
        if (ConnectivityUtils.isOnline(getActivity())) {
            getData();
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
        tvTotalTitle = view.findViewById(R.id.tvTotalTitle);
        tvTotalValue = view.findViewById(R.id.tvTotalValue);
        tvCol1 = view.findViewById(R.id.tvCol1);
        tvCol2 = view.findViewById(R.id.tvCol2);
    }

    private void bindWidgetEvents() {

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A row with a zero count shows a toast instead of opening the batch list.
                boolean isDataAvailable = dataList.get(position).getCount() > 0;

                if (isDataAvailable) {

                    Intent i = new Intent(getActivity(), SecondaryBatchListActivity.class);

                    i.putExtra("NAME", dataList.get(position).getName());
                    i.putExtra("ID", dataList.get(position).getId());

                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), "Data not available..", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Shows the wait dialog, reusing it once made, then posts to batchList. On failure it calls
     * itself again through the counter.
     */
    private void getData() {

        if (pd == null) {
            pd = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.wait));
        }else{
            pd.show();
        }

        // serverUrl and jsessionId come from the default preferences. A missing serverUrl falls
        // back to a fixed host, and a missing session gives an empty jsessionid.
        request = new StringRequest(Request.Method.POST, preferences.getString("serverUrl", "https://erp.example") + "/adminMobile/batchList;jsessionid=" + preferences.getString("jsessionId", ""), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                count = 1;
                System.out.println("response::: DashboardFragment :::" + response);

                parseData(response); // parsing data...
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Example: the first failure makes count 2 and retries; the second makes it 3 and
                // stops, so at most two attempts are made.
                if ((++count) != 3) {
                    getData();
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
                // No form fields are sent; the session id travels only in the URL.
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // 20-second timeout with zero Volley retries, so the only retry is the counted one.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
        queue.start();
    }

    /**
     * An array reply gives one row per element from id, name and count. An object reply is an
     * error with errorId and message. Any JSONException closes the dialog and shows an alert
     * instead of posting to the handler.
     */
    private void parseData(String response) {

        try {

            // Clearing first means an error reply leaves no rows behind.
            if (!dataList.isEmpty()) {
                dataList.clear();
            }

            long totalCount = 0;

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

                data.setCount(jsonObject.getLong("count"));
                totalCount += data.getCount();

                dataList.add(data);
            }

            tvTotalTitle.setText("Total Batch Count");
            // Example: rows with counts 3 and 5 show a total of 8.
            tvTotalValue.setText(totalCount+"");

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
     * The headers are fixed because the rows are always branches with batch counts.
     */
    private void setData() {

        tvCol1.setText("Branch");
        tvCol2.setText("Batch Count");

    }

    @Override
    public boolean onFragmentBackPressed() {
        // The back press is never consumed, so BaseFragment acknowledges with false.
        return false;
    }

}
