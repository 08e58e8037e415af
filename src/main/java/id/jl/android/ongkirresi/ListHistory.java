/*
 * Lists the saved waybill history and, when a row is tapped, posts that entry's waybill number to
 * the tracking endpoint through a Volley queue. The response listener clears trackArrayList and
 * passes the body to parseJSON. On success parseJSON fills that list with labelled text lines,
 * saves a History record with a delivered flag and opens ListTrack with the lines as an extra. A
 * long press offers deletion, after which the list and adapter are rebuilt from Repo. The progress
 * dialog, request queue and trackArrayList are shared by every tap, and onDestroy tears the queue
 * down.
 */
package id.jl.android.ongkirresi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import id.jl.android.ongkirresi.adapter.HistoryAdapter;
import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.models.History;
import id.jl.android.ongkirresi.utils.ConnectionDetector;
import id.jl.android.ongkirresi.utils.DialogHelper;
import id.jl.android.ongkirresi.utils.GlobalConfig;
import id.jl.android.ongkirresi.utils.SertificateOngkirAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListHistory extends AppCompatActivity {

    private Toolbar toolbar;
    private ListView listViewTrack;
    private Repo repo;
    /**
     * Row positions in the list view index into this list, so it must be the same list the adapter
     * was built on; onContextItemSelected keeps them paired by replacing both together.
     */
    private List<History> historyArrayList;
    private HistoryAdapter adapter;
    private Typeface tfRobotoRegular;
    private ProgressDialog pDialog;
    private RequestQueue mRequestQueue;
    /**
     * Lines handed to ListTrack as an extra. Being a field, it is shared by the response listener
     * and parseJSON and must be cleared before each parse, or a second tap would append to the
     * first result.
     */
    private ArrayList<String> trackArrayList = new ArrayList<>();
    private ConnectionDetector cd;
    private Boolean isInternetPresent = false;
    /**
     * Holds the status description of the last non-200 reply, which is shown in a dialog.
     */
    private String descriptionErr = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity_track);
        cd = new ConnectionDetector(this);
        repo = new Repo(this);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getString(R.string.action_history);
        getSupportActionBar().setTitle(title);
        pDialog = new ProgressDialog(this);
        tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        // Load the saved history and initialize the adapter
        historyArrayList = repo.History.getAll();
        adapter = new HistoryAdapter(this, R.layout.listview_track_item_row, historyArrayList);
        TextView emptyText = (TextView) findViewById(R.id.empty);
        emptyText.setTypeface(tfRobotoRegular);
        listViewTrack = (ListView) findViewById(R.id.listViewTrack);
        registerForContextMenu(listViewTrack);
        listViewTrack.setEmptyView(emptyText);
        listViewTrack.setAdapter(adapter);
        listViewTrack.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the anonymous request can read it in getParams, which Volley
                // calls later when it builds the request body.
                final History history = historyArrayList.get(position);

                pDialog.setMessage(getResources().getString(R.string.getting_data_please_wait));
                // The dialog cannot be dismissed by the user. The listeners and every exit of
                // parseJSON dismiss it.
                pDialog.setCancelable(false);
                pDialog.show();

                // One queue serves every tap. onDestroy cancels its requests and stops it.
                if (mRequestQueue == null) {
                    mRequestQueue = Volley.newRequestQueue(ListHistory.this);
                }
                // The endpoint is the configured base URL with "waybill" appended, and the request
                // is sent as a form POST.
                String url = GlobalConfig.API_URL + "waybill";
                StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Connectivity is checked only after a reply has arrived. If the
                                // check reports no connection, the reply is dropped, the dialog is
                                // closed and a toast is shown.
                                isInternetPresent = cd.isConnectingToInternet();
                                if (isInternetPresent) {
                                    trackArrayList.clear();
                                    parseJSON(response);
                                } else {
                                    pDialog.dismiss();
                                    Toast.makeText(ListHistory.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("App", "Error: " + error.getMessage());
                                pDialog.dismiss();
                                Toast.makeText(ListHistory.this, getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Surrounding spaces are trimmed from the stored number, and the courier
                        // value is the same fixed string for every request.
                        params.put("waybill", history.getResiNo().trim());
                        params.put("courier", "jne");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("key", GlobalConfig.API_KEY);
                        // The content-type header matches the form encoding Volley applies to the
                        // map from getParams.
                        headers.put("android-key", SertificateOngkirAPI.getCertificate(ListHistory.this));
                        headers.put("content-type", "application/x-www-form-urlencoded");
                        return headers;
                    }
                };

                // Each attempt waits up to 30000 ms. With Volley's default of one retry and a
                // backoff multiplier of 1, the retry's timeout grows to 30000 + 30000 = 60000 ms.
                int socketTimeout = 30000;//30 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                postRequest.setRetryPolicy(policy);
                // Tagging with the activity lets cancelAll(this) in onDestroy match exactly these
                // requests.
                postRequest.setTag(ListHistory.this);
                mRequestQueue.add(postRequest);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The up arrow finishes this screen. Any other item goes to the superclass, and its answer
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The reply must be an object whose nested status holds a code and a description. Android's
     * getString turns a numeric code into text, so a code of 200 and a code of "200" both take the
     * success path. Any other code shows the description in a dialog instead.
     */
    private void parseJSON(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject rajaongkir = json.getJSONObject("rajaongkir");
            JSONObject status = rajaongkir.getJSONObject("status");
            String statusCode = status.getString("code");
            String statusDescription = status.getString("description");
            if (statusCode.equals("200")) {
                // Server dates arrive as yyyy-MM-dd and are shown as dd-MMM-yyyy. No locale is
                // given, so the month abbreviation follows the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat newsdf = new SimpleDateFormat("dd-MMM-yyyy");
                JSONObject results = rajaongkir.getJSONObject("result");
                JSONObject summary = results.getJSONObject("summary");
                JSONObject deliveryStatus = results.getJSONObject("delivery_status");
                JSONObject details = results.getJSONObject("details");

                // Each address part counts as absent when getString returns the text "null" or an
                // empty string. Parts after the first get a " / " prefix, so with parts "a",
                // missing and "c" the joined address reads "A / C".
                String shipperAddress1 = "";
                if (!(details.getString("shipper_address1").equals("null"))) {
                    if (!(details.getString("shipper_address1").equals("")))
                        shipperAddress1 = details.getString("shipper_address1").toUpperCase();
                }

                String shipperAddress2 = "";
                if (!(details.getString("shipper_address2").equals("null"))) {
                    if (!(details.getString("shipper_address2").equals("")))
                        shipperAddress2 = " / " + details.getString("shipper_address2").toUpperCase();
                }

                String shipperAddress3 = "";
                if (!(details.getString("shipper_address3").equals("null"))) {
                    if (!(details.getString("shipper_address3").equals("")))
                        shipperAddress3 = " / " + details.getString("shipper_address3").toUpperCase();
                }

                String receiverAddress1 = "";
                if (!(details.getString("receiver_address1").equals("null"))) {
                    if (!(details.getString("receiver_address1").equals("")))
                        receiverAddress1 = details.getString("receiver_address1").toUpperCase();
                }

                String receiverAddress2 = "";
                if (!(details.getString("receiver_address2").equals("null"))) {
                    if (!(details.getString("receiver_address2").equals("")))
                        receiverAddress2 = " / " + details.getString("receiver_address2").toUpperCase();
                }

                String receiverAddress3 = "";
                if (!(details.getString("receiver_address3").equals("null"))) {
                    if (!(details.getString("receiver_address3").equals("")))
                        receiverAddress3 = " / " + details.getString("receiver_address3").toUpperCase();
                }

                // An absent date leaves the line's value empty. A date that fails to parse throws
                // ParseException, which the catch below handles.
                String waybillDate = "";
                if (!(summary.getString("waybill_date").equals("null"))) {
                    if (!(summary.getString("waybill_date").equals("")))
                        waybillDate += newsdf.format(sdf.parse(summary.getString("waybill_date").toUpperCase()));
                }

                String podDate = "";
                if (!(deliveryStatus.getString("pod_date").equals("null"))) {
                    if (!(deliveryStatus.getString("pod_date").equals("")))
                        podDate += newsdf.format(sdf.parse(deliveryStatus.getString("pod_date").toUpperCase()));
                }

                // If pod_time is missing, podDate is cleared, so the line stays blank even when a
                // date was present. If only the date is missing, the line holds two spaces
                // followed by the time.
                if (!(deliveryStatus.getString("pod_time").equals("null"))
                        && !(deliveryStatus.getString("pod_time").equals(""))) {
                    podDate += "  " + deliveryStatus.getString("pod_time").toUpperCase();
                } else {
                    podDate = "";
                }

                // Lines are always added in this fixed order, as "label : value": twelve summary
                // lines first, then one line per manifest entry.
                trackArrayList.add(getResources().getString(R.string.resi) + " : " + summary.getString("waybill_number").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.status) + " : " + summary.getString("status").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.courier_code) + " : " + summary.getString("courier_code").toUpperCase() + " / " + summary.getString("service_code").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.weight) + " : " + details.getString("weight").toUpperCase() + " KG");
                trackArrayList.add(getResources().getString(R.string.origin) + " : " + summary.getString("origin").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.destination) + " : " + summary.getString("destination").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.waybill_date) + " : " + waybillDate);
                trackArrayList.add(getResources().getString(R.string.shipper_name) + " : " + summary.getString("shipper_name").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.shipper_address) + " : " + shipperAddress1 + shipperAddress2 + shipperAddress3);
                trackArrayList.add(getResources().getString(R.string.pod_date) + " : " + podDate);
                trackArrayList.add(getResources().getString(R.string.receiver_name) + " : " + summary.getString("receiver_name").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.receiver_address) + " : " + receiverAddress1 + receiverAddress2 + receiverAddress3);

                // Stays 0 unless a manifest description, upper-cased and trimmed, contains
                // "RECEIVED ON DESTINATION". Once set to 1 it is never reset, so one matching
                // entry anywhere in the manifest is enough.
                int statusDeliver = 0;
                // A JSON null manifest, read as the text "null", is skipped. Any other non-array
                // value makes getJSONArray throw into the catch.
                if (!(results.getString("manifest").equals("null"))) {
                    JSONArray manifest = results.getJSONArray("manifest");
                    for (int i = 0; i < manifest.length(); i++) {
                        JSONObject manifestItem = manifest.getJSONObject(i);
                        String cityName = manifestItem.getString("city_name");
                        String manifestTime = manifestItem.getString("manifest_time");
                        String manifestDate = manifestItem.getString("manifest_date");
                        String manifestDescription = manifestItem.getString("manifest_description");
                        // Each entry reads "CITY / dd-MMM-yyyy  time / DESCRIPTION", with the time
                        // kept as sent.
                        trackArrayList.add(cityName.toUpperCase() + " / " + newsdf.format(sdf.parse(manifestDate.toUpperCase())) + "  " + manifestTime + " / " + manifestDescription.toUpperCase());
                        if (manifestDescription.toUpperCase().trim().contains("RECEIVED ON DESTINATION"))
                            statusDeliver = 1;
                    }
                }

                // The record is saved under the waybill number the server returns, upper-cased,
                // not under the tapped entry's own stored number.
                String resiNo = summary.getString("waybill_number").toUpperCase();
                History history = new History(resiNo, statusDeliver);
                history.save(repo);

                pDialog.dismiss();
                // The "history" status and the track title travel with the lines, and ListTrack
                // reads them as extras.
                Intent intent = new Intent(ListHistory.this, ListTrack.class);
                intent.putExtra("trackTitle", getString(R.string.track));
                intent.putExtra("status", "history");
                intent.putStringArrayListExtra("trackData", trackArrayList);
                startActivity(intent);
            } else {
                // On a non-200 code nothing is saved and no screen is opened; only the description
                // is shown.
                descriptionErr = statusDescription;
                pDialog.dismiss();
                DialogHelper.dialogBasic(this, descriptionErr, getResources().getString(R.string.no_data_positive_text));
            }
        } catch (Exception e) {
            // A missing key, wrong type or unparseable date lands here. The dialog is dismissed,
            // nothing is saved and the failure is reported in a toast.
            e.printStackTrace();
            pDialog.dismiss();
            Toast.makeText(ListHistory.this, getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A reply that comes after the screen has gone would show its dialogs on a dead window, so
        // pending requests are dropped and the queue's threads stopped.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Only the history list view is registered for a context menu, so this menu appears only
        // on long-pressed history rows.
        inflater.inflate(R.menu.menu_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // The long-pressed row's position indexes historyArrayList, which still matches
                // the adapter at this point.
                int position = info.position;
                History deleteHistory = historyArrayList.get(position);
                repo.History.delete(deleteHistory);
                adapter.notifyDataSetChanged();
                // After the delete, the list is reloaded from Repo and bound to a fresh adapter,
                // so the screen shows exactly what Repo now holds.
                historyArrayList = repo.History.getAll();
                adapter = new HistoryAdapter(this, R.layout.listview_track_item_row, historyArrayList);
                listViewTrack.setAdapter(adapter);
                return true;
            default:
                return false;
        }
    }
}
