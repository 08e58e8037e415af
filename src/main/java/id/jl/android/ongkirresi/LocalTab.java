/*
 * Lets the user pick an origin and a destination city from the local database plus a weight in
 * grams, posts a shipping-cost query to a remote API through Volley, and opens ListCost with the
 * results. The button handler checks the inputs, resolves both names to City rows, and queues a
 * POST whose body and headers are built only when Volley sends it. onResponse hands the reply to
 * parseJSON, which fills the shared localCostArrayList, and passes that list to the next screen.
 * Requests carry this fragment as their tag, so onDestroy can cancel them.
 */
package id.jl.android.ongkirresi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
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

import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.models.City;
import id.jl.android.ongkirresi.models.LocalCost;
import id.jl.android.ongkirresi.utils.ConnectionDetector;
import id.jl.android.ongkirresi.utils.DialogHelper;
import id.jl.android.ongkirresi.utils.GlobalConfig;
import id.jl.android.ongkirresi.utils.SertificateOngkirAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalTab extends Fragment {

    /**
     * Created lazily on the first valid tap and reused for later ones; it stays null until then,
     * hence the null check in onDestroy.
     */
    private RequestQueue mRequestQueue;
    private ProgressDialog pDialog;
    /**
     * Refreshed only inside onResponse, just before the reply is parsed.
     */
    private Boolean isInternetPresent = false;
    private ConnectionDetector cd;
    /**
     * Filled by parseJSON and sent to ListCost as a parcelable extra, so every entry must be a
     * Parcelable LocalCost.
     */
    private ArrayList<LocalCost> localCostArrayList;

    /**
     * Set just before each request is queued and read later by getParams, so the body always uses
     * the cities from the latest tap.
     */
    private City cityLocationFrom, cityLocationTo;

    private AutoCompleteTextView actvLocationFrom, actvLocationTo;

    /**
     * Keeps the status description of the latest non-200 answer.
     */
    private String descriptionErr = "";

    private Typeface tfRobotoBold, tfRobotoRegular;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.local_tab, container, false);
        // A retained instance survives configuration changes, so the queue and the cost list
        // outlive a rotation while this method still rebuilds the views.
        setRetainInstance(true);

        cd = new ConnectionDetector(getActivity());

        // Declared final because the click listener below queries it.
        final Repo repo = new Repo(getActivity());

        localCostArrayList = new ArrayList<>();
        Button btnCheck = (Button) v.findViewById(R.id.btn_check);
        final EditText etWeight = (EditText) v.findViewById(R.id.weight);
        actvLocationFrom = (AutoCompleteTextView) v.findViewById(R.id.location_from);
        actvLocationTo = (AutoCompleteTextView) v.findViewById(R.id.location_to);
        pDialog = new ProgressDialog(getActivity());

        // Both fonts are loaded from assets each time the view is created; a missing asset file
        // throws here.
        tfRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        tfRobotoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");

        actvLocationFrom.setTypeface(tfRobotoRegular);
        actvLocationTo.setTypeface(tfRobotoRegular);
        etWeight.setTypeface(tfRobotoRegular);
        btnCheck.setTypeface(tfRobotoBold);


        //get all data City from local db
        if (repo.Cities.countCities() > 0) {
            List<City> arrayListDomesticCity = repo.Cities.getAll();
            // One adapter serves both fields; ArrayAdapter shows and filters each City by its
            // toString text.
            ArrayAdapter<City> domesticAdapter = new ArrayAdapter<City>(getActivity(),
                    android.R.layout.simple_list_item_1, arrayListDomesticCity);
            actvLocationFrom.setAdapter(domesticAdapter);
            actvLocationTo.setAdapter(domesticAdapter);

        }

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-blank after trimming before any database lookup is
                // made.
                if (actvLocationFrom.getText().toString().trim().length() > 0
                        && actvLocationTo.getText().toString().trim().length() > 0
                        && etWeight.getText().toString().trim().length() > 0) {

                    // Counting matches first means getByCityName is only called for names known to
                    // exist.
                    int totalDataLocationFrom = repo.Cities.getByCityNameCount(actvLocationFrom.getText().toString().trim());
                    int totalDataLocationTo = repo.Cities.getByCityNameCount(actvLocationTo.getText().toString().trim());

                    if (totalDataLocationFrom > 0 &&
                            totalDataLocationTo > 0) {
                        // The dialog cannot be dismissed by the user; only the response or error
                        // listener closes it, which also blocks edits while the request runs.
                        pDialog.setMessage(getResources().getString(R.string.getting_data_please_wait));
                        pDialog.setCancelable(false);
                        pDialog.show();

                        cityLocationFrom = repo.Cities.getByCityName(actvLocationFrom.getText().toString().trim());
                        cityLocationTo = repo.Cities.getByCityName(actvLocationTo.getText().toString().trim());

                        // One queue serves every tap. onDestroy cancels its requests and stops
                        // it.
                        if (mRequestQueue == null) {
                            mRequestQueue = Volley.newRequestQueue(getActivity());
                        }
                        // The cost endpoint is appended to the configured base URL.
                        String url = GlobalConfig.API_URL + "cost";
                        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The list is cleared only on this path, so a connected response
                                // never carries rows from an earlier search. ListCost opens only
                                // when parseJSON has read a status 200 answer.
                                isInternetPresent = cd.isConnectingToInternet();
                                boolean parsed = false;
                                if (isInternetPresent) {
                                    localCostArrayList.clear();
                                    parsed = parseJSON(response);
                                } else {
                                    Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
                                }
                                pDialog.dismiss();
                                if (!parsed) {
                                    return;
                                }

                                // The header uses the untrimmed field text, for example "Jakarta -
                                // Bandung / 1000 Gram".
                                Intent i = new Intent(getActivity(), ListCost.class);
                                i.putExtra("costTitle", getString(R.string.local));
                                i.putExtra("costHeaderTitle", actvLocationFrom.getText().toString() + " - "
                                        + actvLocationTo.getText().toString() + " / " + etWeight.getText().toString() + " Gram");
                                i.putParcelableArrayListExtra("costData", localCostArrayList);
                                startActivity(i);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Both network failures and timeouts that outlast the retry policy
                                // end here, with one generic toast.
                                VolleyLog.d("App", "Error: " + error.getMessage());
                                pDialog.dismiss();

                                Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                // Runs when Volley builds the request body, not during the click,
                                // so the weight text is parsed then; "0250" becomes 250 and is
                                // sent as "250".
                                int gram = Integer.parseInt(etWeight.getText().toString().trim());

                                Map<String, String> params = new HashMap<>();
                                // The API receives numeric city ids, not the names typed by the
                                // user.
                                params.put("origin", String.valueOf(cityLocationFrom.getCityId()));
                                params.put("destination", String.valueOf(cityLocationTo.getCityId()));
                                params.put("weight", String.valueOf(gram));

                                // Several courier codes travel in one field, joined by colons, so
                                // a single reply can cover them all.
                                params.put("courier", "jne:pos:tiki:rpx:esl:pcp");

                                return params;
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                // These headers carry the API key, a value from
                                // SertificateOngkirAPI, and a form-encoded content type matching
                                // the map that getParams returns.
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("key", GlobalConfig.API_KEY);
                                headers.put("android-key", SertificateOngkirAPI.getCertificate(getActivity()));
                                headers.put("content-type", "application/x-www-form-urlencoded");
                                return headers;
                            }
                        };

                        // DefaultRetryPolicy grows the timeout on each retry by the backoff
                        // multiplier; with Volley's defaults of one retry and a multiplier of 1,
                        // the first attempt waits 30000 ms and the retry 60000 ms.
                        int socketTimeout = 30000;//30 seconds
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        postRequest.setRetryPolicy(policy);
                        // The tag must be this fragment, because onDestroy cancels by the same
                        // object.
                        postRequest.setTag(LocalTab.this);
                        mRequestQueue.add(postRequest);
                    } else {
                        String formatInvalidLocation;
                        // When both names are unknown, only the origin is reported.
                        if (totalDataLocationFrom < 1) {
                            formatInvalidLocation = getString(R.string.invalid_location_content, getResources().getString(R.string.location_from));
                        } else {
                            formatInvalidLocation = getString(R.string.invalid_location_content, getResources().getString(R.string.location_to));
                        }

                        DialogHelper.dialogBasic(getActivity(), formatInvalidLocation, getResources().getString(R.string.no_data_positive_text));
                    }
                } else {
                    String formatInvalidLocation;
                    // The first blank field in the order origin, destination, weight is the one
                    // named in the dialog.
                    if (actvLocationFrom.getText().toString().trim().length() < 1) {
                        formatInvalidLocation = getString(R.string.content_cannot_null, getResources().getString(R.string.location_from));
                    } else if (actvLocationTo.getText().toString().trim().length() < 1) {
                        formatInvalidLocation = getString(R.string.content_cannot_null, getResources().getString(R.string.location_to));
                    } else {
                        formatInvalidLocation = getString(R.string.content_cannot_null, getResources().getString(R.string.weight));
                    }

                    DialogHelper.dialogBasic(getActivity(), formatInvalidLocation, getResources().getString(R.string.no_data_positive_text));
                }
            }
        });

        return v;
    }

    /**
     * Flattens results -> costs -> cost into one LocalCost per innermost price. For example, 2
     * couriers with 3 services each and one price per service give 6 entries. Returns whether the
     * answer had status 200 and was read whole.
     */
    private boolean parseJSON(String response) {
        try {
            // Any parse or lookup failure from here on throws into the catch below.
            JSONObject json = new JSONObject(response);

            //get object rajaongkir
            JSONObject rajaongkir = json.getJSONObject("rajaongkir");

            //get object status
            JSONObject status = rajaongkir.getJSONObject("status");
            // The code is compared as text, and org.json's getString gives a string form even when
            // the code is sent as a number.
            String statusCode = status.getString("code");
            String statusDescription = status.getString("description");
            if (statusCode.equals("200")) {
                // Each result is one courier, each costs item one of its services, and each cost
                // item one price with its delivery estimate.
                JSONArray results = rajaongkir.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject resultsItem = results.getJSONObject(i);
                    String code = resultsItem.getString("code");
                    String name = resultsItem.getString("name");

                    //get costs
                    JSONArray costs = resultsItem.getJSONArray("costs");
                    for (int j = 0; j < costs.length(); j++) {
                        JSONObject costsItem = costs.getJSONObject(j);
                        String service = costsItem.getString("service");
                        String description = costsItem.getString("description");

                        //get cost
                        JSONArray cost = costsItem.getJSONArray("cost");
                        for (int k = 0; k < cost.length(); k++) {
                            JSONObject costItem = cost.getJSONObject(k);
                            String value = costItem.getString("value");
                            String etd = costItem.getString("etd");

                            // Courier code and name, service and description are copied into every
                            // price row, so each row stands alone in the list.
                            LocalCost localCost = new LocalCost();
                            localCost.setCourierCode(code);
                            localCost.setCourierName(name);
                            localCost.setService(service);
                            localCost.setDescription(description);
                            localCost.setValue(value);
                            localCost.setEtd(etd);

                            // Rows are appended to the shared list, so one that throws partway
                            // keeps the rows already added, yet returns false and ListCost is not
                            // opened.
                            localCostArrayList.add(localCost);
                        }
                    }
                }
                // True is returned only after every loop has finished without an exception.
                return true;
            } else {
                // A non-200 status shows the server's own description in a dialog and falls
                // through to return false, so no list screen opens.
                descriptionErr = statusDescription;
                pDialog.dismiss();
                DialogHelper.dialogBasic(getActivity(), descriptionErr, getResources().getString(R.string.no_data_positive_text));
            }

        } catch (Exception e) {
            // Any missing key or malformed JSON ends parsing here and is reported in a toast.
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
        }
        // Reached after a non-200 status or an exception; onResponse treats false as the signal to
        // stop after dismissing the dialog.
        return false;
    }

    @Override
    public void onDestroy() {
        // A reply that comes after the fragment has left its activity would find no context, so
        // pending requests are dropped and the queue's threads stopped.
        if (mRequestQueue != null) {
            // Only requests tagged with this fragment are cancelled; stop then ends the queue's
            // dispatcher threads.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        super.onDestroy();
    }
}
