/*
 * Lets the user pick an origin city and a destination country, type a weight in grams, and fetch
 * international shipping costs with one Volley POST. The click handler checks the three fields
 * against the Repo lookups, shows a blocking progress dialog and queues a request. Volley builds
 * that request's form body and headers only when it sends it. parseJSON turns the answer into the
 * shared localCostArrayList, which is then handed to ListCost as a parcelable extra. The request
 * queue is created on first use, tagged with the fragment, and shut down in onDestroy.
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
import id.jl.android.ongkirresi.models.Country;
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

public class InternationalTab extends Fragment {

    /**
     * Set on each valid click and read later by getParams, so the request body carries the ids
     * from the latest lookup.
     */
    private City cityLocationFrom;
    private Country countryLocationTo;
    private Typeface tfRobotoRegular, tfRobotoBold;
    private ProgressDialog pDialog;
    private AutoCompleteTextView actvLocationFrom, actvLocationTo;
    private RequestQueue mRequestQueue;
    private ConnectionDetector cd;
    private Boolean isInternetPresent = false;
    /**
     * Holds the status description from the last non-200 answer; only parseJSON writes it.
     */
    private String descriptionErr = "";
    /**
     * Filled by parseJSON and passed whole to ListCost; it is cleared before each parse so results
     * of earlier clicks don't pile up.
     */
    private ArrayList<LocalCost> localCostArrayList;

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.local_tab, container, false);
        // Keeps this instance, with its fields and request queue, across configuration changes, so
        // onDestroy runs only when the fragment is really removed.
        setRetainInstance(true);

        cd = new ConnectionDetector(getActivity());
        final Repo repo = new Repo(getActivity());
        Button btnCheck = (Button) v.findViewById(R.id.btn_check);
        final EditText etWeight = (EditText) v.findViewById(R.id.weight);
        actvLocationFrom = (AutoCompleteTextView) v.findViewById(R.id.location_from);
        actvLocationTo = (AutoCompleteTextView) v.findViewById(R.id.location_to);
        pDialog = new ProgressDialog(getActivity());

        tfRobotoRegular =
            Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        tfRobotoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");
        actvLocationFrom.setTypeface(tfRobotoRegular);
        actvLocationTo.setTypeface(tfRobotoRegular);
        etWeight.setTypeface(tfRobotoRegular);
        btnCheck.setTypeface(tfRobotoBold);

        localCostArrayList = new ArrayList<>();

        // Suggestion lists are attached only when the city table has rows; otherwise both fields
        // get no suggestions.
        if (repo.Cities.countCities() > 0) {
            List<City> arrayListInternationalOrigins = repo.Cities.getAllInternationalOrigins();
            ArrayAdapter internationalOriginsAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, arrayListInternationalOrigins);
            actvLocationFrom.setAdapter(internationalOriginsAdapter);

            List<Country> arrayListInternationalDestinations = repo.Countries.getAll();
            ArrayAdapter internationalDestinationsAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, arrayListInternationalDestinations);
            actvLocationTo.setAdapter(internationalDestinationsAdapter);
        }

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // All three fields must be non-blank after trimming; otherwise the else branch
                // names the first blank one in the order origin, destination, weight.
                if (actvLocationFrom.getText().toString().trim().length() > 0 && actvLocationTo.getText()
                        .toString()
                        .trim()
                        .length() > 0 && etWeight.getText().toString().trim().length() > 0) {

                    int totalDataLocationFrom = repo.Cities.getByCityNameCount(actvLocationFrom.getText()
                            .toString()
                            .trim());
                    int totalDataLocationTo = repo.Countries.getByCountryNameCount(actvLocationTo.getText()
                            .toString()
                            .trim());

                    // Both name counts must be above zero before any request is made; zero for
                    // either leads to the invalid-location dialog instead.
                    if (totalDataLocationFrom > 0 && totalDataLocationTo > 0) {
                        pDialog.setMessage(getResources().getString(R.string.getting_data_please_wait));
                        // The dialog can't be cancelled, so no second click gets through until a
                        // response or error dismisses it.
                        pDialog.setCancelable(false);
                        pDialog.show();

                        // Looked up only after the counts showed a match exists; these objects
                        // supply the ids that getParams sends.
                        cityLocationFrom = repo.Cities.getByCityName(actvLocationFrom.getText()
                                .toString()
                                .trim());
                        countryLocationTo = repo.Countries.getByCountryName(actvLocationTo.getText()
                                .toString()
                                .trim());

                        // One queue serves every click. onDestroy cancels its requests and stops
                        // it.
                        if (mRequestQueue == null) {
                            mRequestQueue = Volley.newRequestQueue(getActivity());
                        }
                        String url = GlobalConfig.API_URL + "internationalCost";

                        // Volley delivers both listeners on the main thread, so they can touch the
                        // views and the dialog directly.
                        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override public void onResponse(String response) {

                                        // Connectivity is checked again when the reply arrives;
                                        // without a connection the body is ignored, parsed stays
                                        // false and no screen opens.
                                        isInternetPresent = cd.isConnectingToInternet();
                                        boolean parsed = false;
                                        if (isInternetPresent) {
                                            localCostArrayList.clear();
                                            parsed = parseJSON(response);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                        // Dismissed on every path, even after parseJSON has
                                        // already dismissed it for a non-200 status.
                                        pDialog.dismiss();

                                        // ListCost opens only when parseJSON has read a status 200
                                        // answer.
                                        if (!parsed) {
                                            return;
                                        }
                                        Intent intent = new Intent(getActivity(), ListCost.class);
                                        intent.putExtra("costTitle", getString(R.string.worldwide));
                                        // Header text for the list, e.g. origin "Bandung",
                                        // destination "Japan" and weight "1000" give "Bandung -
                                        // Japan / 1000 Gram".
                                        intent.putExtra("costHeaderTitle",
                                                actvLocationFrom.getText().toString()
                                                        + " - "
                                                        + actvLocationTo.getText().toString()
                                                        + " / "
                                                        + etWeight.getText().toString()
                                                        + " Gram");
                                        // The list travels by parcel under the "costData" key,
                                        // which ListCost reads back under the same name.
                                        intent.putParcelableArrayListExtra("costData", localCostArrayList);
                                        startActivity(intent);
                                    }
                                }, new Response.ErrorListener() {
                            // Reached on timeout after the retries set below or on an HTTP error;
                            // only a generic toast is shown and no list is opened.
                            @Override public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("App", "Error: " + error.getMessage());
                                pDialog.dismiss();
                                Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG)
                                        .show();
                            }
                        }) {
                            // Volley reads this map when it sends the request, so the weight and
                            // ids are taken at send time. E.g. weight text " 1000 " is trimmed,
                            // parsed and sent as "1000".
                            @Override protected Map<String, String> getParams() {
                                int gram = Integer.parseInt(etWeight.getText().toString().trim());
                                Map<String, String> params = new HashMap<>();
                                params.put("origin", String.valueOf(cityLocationFrom.getCityId()));
                                params.put("destination", String.valueOf(countryLocationTo.getCountryId()));
                                params.put("weight", String.valueOf(gram));
                                // Every request sends this same fixed courier value.
                                params.put("courier", "pos:tiki");

                                return params;
                            }

                            // Sent with every attempt, retries included: the API key, the value
                            // from SertificateOngkirAPI.getCertificate and a form-encoded content
                            // type.
                            @Override public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("key", GlobalConfig.API_KEY);
                                headers.put("android-key",
                                    SertificateOngkirAPI.getCertificate(getActivity()));
                                headers.put("content-type", "application/x-www-form-urlencoded");
                                return headers;
                            }
                        };

                        // Each attempt may wait 30000 ms; Volley's default retry count and backoff
                        // multiplier then lengthen the timeout on each retry.
                        int socketTimeout = 30000;// 30 seconds
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        postRequest.setRetryPolicy(policy);
                        // The tag is the fragment itself, so cancelAll(this) in onDestroy matches
                        // exactly the requests queued here.
                        postRequest.setTag(InternationalTab.this);
                        mRequestQueue.add(postRequest);
                    } else {
                        String formatInvalidLocation ;
                        // The origin is named first; the destination is named only when the origin
                        // matched and the destination count was zero.
                        if (totalDataLocationFrom < 1) {
                            formatInvalidLocation = getString(R.string.invalid_location_content,
                                    getResources().getString(R.string.location_from));
                        } else {
                            formatInvalidLocation = getString(R.string.invalid_location_content,
                                    getResources().getString(R.string.location_to));
                        }

                        DialogHelper.dialogBasic(getActivity(), formatInvalidLocation,
                                getResources().getString(R.string.no_data_positive_text));
                    }
                } else {
                    final String formatInvalidLocation;
                    if (actvLocationFrom.getText().toString().trim().length() < 1) {
                        formatInvalidLocation =
                                getString(R.string.content_cannot_null, getResources().getString(R.string.location_from));
                    } else if (actvLocationTo.getText().toString().trim().length() < 1) {
                        formatInvalidLocation =
                                getString(R.string.content_cannot_null, getResources().getString(R.string.location_to));
                    } else {
                        formatInvalidLocation =
                                getString(R.string.content_cannot_null, getResources().getString(R.string.weight));
                    }
                    DialogHelper.dialogBasic(getActivity(), formatInvalidLocation,
                            getResources().getString(R.string.no_data_positive_text));
                }
            }
        });

        return v;
    }

    /**
     * Expects rajaongkir.status, rajaongkir.currency and, on code "200", rajaongkir.results. Each
     * service inside a courier's costs becomes one LocalCost. A missing key or malformed JSON
     * throws and is caught and reported in a toast. Returns whether the answer had status 200 and
     * was read whole.
     */
    private boolean parseJSON(String response) {

        try {
            JSONObject json = new JSONObject(response);
            JSONObject rajaongkir = json.getJSONObject("rajaongkir");
            JSONObject status = rajaongkir.getJSONObject("status");
            JSONObject currency = rajaongkir.getJSONObject("currency");
            // This value multiplies every cost below. A missing "value" throws before the status
            // is checked, so even an error answer without it ends in the toast.
            int currencyValue = currency.getInt("value");

            String statusCode = status.getString("code");
            String statusDescription = status.getString("description");

            if (statusCode.equals("200")) {
                JSONArray results = rajaongkir.getJSONArray("results");

                // Two nested loops: each courier in results, then each entry of its costs; a
                // courier with an empty costs array adds nothing.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject resultsItem = results.getJSONObject(i);
                    String code = resultsItem.getString("code");
                    String name = resultsItem.getString("name");
                    JSONArray costs = resultsItem.getJSONArray("costs");
                    for (int j = 0; j < costs.length(); j++) {
                        JSONObject costsItem = costs.getJSONObject(j);
                        String service = costsItem.getString("service");
                        double cost = costsItem.getDouble("cost");

                        // Scaled and rounded to whole units with no grouping, e.g. value 13000
                        // times cost 12.5 gives 162500.0, stored as "162500".
                        String value = String.format("%.0f", (currencyValue * cost));

                        LocalCost localCost = new LocalCost();
                        localCost.setCourierCode(code);
                        localCost.setCourierName(name);
                        localCost.setService(service);
                        // Description and etd stay empty, so ListCost adds no day estimate to the
                        // copied or shared text.
                        localCost.setDescription("");
                        localCost.setValue(value);
                        localCost.setEtd("");
                        localCostArrayList.add(localCost);
                    }
                }
                return true;
            } else {
                descriptionErr = statusDescription;
                // The progress dialog is closed before the message dialog with the server's
                // description opens.
                pDialog.dismiss();
                DialogHelper.dialogBasic(getActivity(), descriptionErr,
                        getResources().getString(R.string.no_data_positive_text));
            }
        } catch (Exception e) {
            // Any exception ends here, possibly with the list partly filled; returning false keeps
            // ListCost from opening.
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // A reply that comes after the fragment has left its activity would find no context, so
        // pending requests are dropped and the queue's threads stopped.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        super.onDestroy();
    }
}
