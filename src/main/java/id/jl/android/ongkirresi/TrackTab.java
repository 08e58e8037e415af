/*
 * Lets the user look up a shipment by its waybill number. A tap on the track button checks the
 * field, shows a blocking progress dialog and posts the number to the tracking endpoint through a
 * Volley queue created on first use. parseJSON turns the reply into a flat list of display lines,
 * saves a History record of the waybill and whether it reached its destination through Repo, and
 * hands the list to ListTrack in an Intent. Each way out of a request dismisses the shared
 * progress dialog: success, a non-200 status, a network error or a parse failure. Requests are
 * tagged with the fragment so that onDestroy can cancel them.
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
import id.jl.android.ongkirresi.models.History;
import id.jl.android.ongkirresi.utils.ConnectionDetector;
import id.jl.android.ongkirresi.utils.DialogHelper;
import id.jl.android.ongkirresi.utils.GlobalConfig;
import id.jl.android.ongkirresi.utils.SertificateOngkirAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Because onCreateView calls setRetainInstance(true), the instance and its fields, including the
 * queue and the result list, survive configuration changes instead of being rebuilt.
 */
public class TrackTab extends Fragment {
    /**
     * One dialog object is reused by every tap; show() happens on the click and dismiss() on
     * whichever path ends the request.
     */
    private ProgressDialog pDialog;
    private Repo repo;
    /**
     * Holds the display lines of the latest lookup; onResponse clears it before each parse, so
     * lines from an earlier waybill never carry over into the next Intent.
     */
    private ArrayList<String> trackArrayList = new ArrayList<>();
    /**
     * Refreshed only when a reply arrives, not before the request is sent.
     */
    private Boolean isInternetPresent = false;
    private ConnectionDetector cd;
    /**
     * Written only on the non-200 path of parseJSON, with the server's status description, which
     * is then shown in the dialog.
     */
    private String descriptionErr = "";
    private Typeface tfRobotoRegular;
    private Typeface tfRobotoBold;
    /**
     * Left null until the first tap creates it, so onDestroy has to check for null before
     * cancelling.
     */
    private RequestQueue mRequestQueue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.track_tab, container, false);
        // A retained fragment is not destroyed on rotation, so onDestroy, and with it the request
        // cancellation, runs only when the fragment really goes away.
        setRetainInstance(true);
        cd = new ConnectionDetector(getActivity());

        //define object
        repo = new Repo(getActivity());
        final Button btnTrack = (Button) v.findViewById(R.id.btn_track);
        final EditText etResiNumber = (EditText) v.findViewById(R.id.resi_no);
        pDialog = new ProgressDialog(getActivity());

        // The typefaces are loaded from assets each time the view is created; the regular face
        // styles the input field and the bold face the button.
        tfRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        tfRobotoBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Bold.ttf");

        etResiNumber.setTypeface(tfRobotoRegular);
        btnTrack.setTypeface(tfRobotoBold);

        btnTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty, so "   " goes to the else branch and no
                // request is made.
                if (etResiNumber.getText().toString().trim().length() > 0) {

                    pDialog.setMessage(getResources().getString(R.string.getting_data_please_wait));
                    // The dialog can't be cancelled by the user. Only the listeners and parseJSON
                    // dismiss it.
                    pDialog.setCancelable(false);
                    pDialog.show();

                    // One queue serves every tap. onDestroy cancels its requests and stops it.
                    if (mRequestQueue == null) {
                        mRequestQueue = Volley.newRequestQueue(getActivity());
                    }
                    // The waybill path is appended to the base address held in GlobalConfig.
                    String url = GlobalConfig.API_URL + "waybill";

                    StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Connectivity is checked only after a reply has already
                                    // arrived; if no connection is reported at that moment, the
                                    // reply is dropped unparsed and the user sees the
                                    // no-connection toast.
                                    isInternetPresent = cd.isConnectingToInternet();
                                    if (isInternetPresent) {
                                        // The list has to be emptied here because parseJSON only
                                        // appends to it.
                                        trackArrayList.clear();
                                        parseJSON(response);
                                    } else {
                                        pDialog.dismiss();
                                        Toast.makeText(getActivity(), R.string.no_connection, Toast.LENGTH_LONG).show();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Volley routes timeouts that remain after its retries,
                                    // connection failures and non-2xx HTTP statuses here, so none
                                    // of them reaches parseJSON.
                                    VolleyLog.d("App", "Error: " + error.getMessage());
                                    pDialog.dismiss();
                                    Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
                                }
                            }

                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            // Volley calls getParams when it builds the form-encoded body, so the
                            // field is read again at send time rather than copied at tap time; the
                            // trimmed text is sent.
                            params.put("waybill", etResiNumber.getText().toString().trim());
                            // The courier is fixed, so every lookup from this tab is made for that
                            // single courier code.
                            params.put("courier", "jne");
                            return params;
                        }
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            // Both the key header and the android-key header are sent on every
                            // request, the first from GlobalConfig and the second from
                            // getCertificate for the current activity.
                            headers.put("key", GlobalConfig.API_KEY);
                            headers.put("android-key", SertificateOngkirAPI.getCertificate(getActivity()));
                            headers.put("content-type", "application/x-www-form-urlencoded");
                            return headers;
                        }
                    };
                    // Each attempt may wait up to 30000 ms (30 seconds); the retry count and
                    // backoff multiplier stay at Volley's defaults.
                    int socketTimeout = 30000;
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    postRequest.setRetryPolicy(policy);
                    // The tag must be this fragment, because onDestroy cancels with
                    // cancelAll(this) and only requests carrying that tag are dropped.
                    postRequest.setTag(TrackTab.this);
                    mRequestQueue.add(postRequest);

                } else {
                    // The message is the content_cannot_null string with the resi_no label filled
                    // in, shown in a simple dialog without touching the queue.
                    String formatInvalidLocation = getString(R.string.content_cannot_null, getResources().getString(R.string.resi_no));
                    DialogHelper.dialogBasic(getActivity(), formatInvalidLocation, getResources().getString(R.string.no_data_positive_text));
                }
            }
        });
        return v;
    }

    /**
     * Reads the status object first and branches on its code; on "200" it builds twelve fixed
     * summary lines plus one line per manifest entry, saves the history and opens ListTrack,
     * otherwise it shows the server's description. Any missing key, malformed JSON or unparseable
     * date throws into the single catch at the end.
     */
    private void parseJSON(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject rajaongkir = json.getJSONObject("rajaongkir");
            JSONObject status = rajaongkir.getJSONObject("status");

            final String statusCode = status.getString("code");
            final String statusDescription = status.getString("description");

            // The code is compared as text, so a numeric 200 in the JSON still matches, because
            // getString converts it to "200".
            if (statusCode.equals("200")) {
                // sdf parses the yyyy-MM-dd text from the reply and newsdf writes it back with an
                // abbreviated month name in the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat newsdf = new SimpleDateFormat("dd-MMM-yyyy");
                JSONObject results = rajaongkir.getJSONObject("result");
                JSONObject summary = results.getJSONObject("summary");
                JSONObject deliveryStatus = results.getJSONObject("delivery_status");
                JSONObject details = results.getJSONObject("details");

                //initial
                String shipperAddress1, shipperAddress2, shipperAddress3;
                String receiverAddress1, receiverAddress2, receiverAddress3;
                String waybillDateResult = "", podDateResult = "";

                // org.json's getString returns the text "null" for a JSON null, so both that text
                // and an empty string map to "". For example, address fields "A", null and "C"
                // become "A" + "" + " / C", which gives "A / C".
                if (details.getString("shipper_address1").equals("null")) {
                    shipperAddress1 = "";
                } else if (details.getString("shipper_address1").equals("")) {
                    shipperAddress1 = "";
                } else {
                    shipperAddress1 = details.getString("shipper_address1").toUpperCase();
                }

                if (details.getString("shipper_address2").equals("null")) {
                    shipperAddress2 = "";
                } else if (details.getString("shipper_address2").equals("")) {
                    shipperAddress2 = "";
                } else {
                    // Only the second and third parts carry a " / " prefix, so the separators
                    // appear only between parts that are present.
                    shipperAddress2 = " / " + details.getString("shipper_address2").toUpperCase();
                }

                if (details.getString("shipper_address3").equals("null")) {
                    shipperAddress3 = "";
                } else if (details.getString("shipper_address3").equals("")) {
                    shipperAddress3 = "";
                } else {
                    shipperAddress3 = " / " + details.getString("shipper_address3").toUpperCase();
                }

                if (details.getString("receiver_address1").equals("null")) {
                    receiverAddress1 = "";
                } else if (details.getString("receiver_address1").equals("")) {
                    receiverAddress1 = "";
                } else {
                    receiverAddress1 = details.getString("receiver_address1").toUpperCase();
                }

                if (details.getString("receiver_address2").equals("null")) {
                    receiverAddress2 = "";
                } else if (details.getString("receiver_address2").equals("")) {
                    receiverAddress2 = "";
                } else {
                    receiverAddress2 = " / " + details.getString("receiver_address2").toUpperCase();
                }

                if (details.getString("receiver_address3").equals("null")) {
                    receiverAddress3 = "";
                } else if (details.getString("receiver_address3").equals("")) {
                    receiverAddress3 = "";
                } else {
                    receiverAddress3 = " / " + details.getString("receiver_address3").toUpperCase();
                }

                if (summary.getString("waybill_date").equals("null")) {
                    waybillDateResult = "";
                } else if (summary.getString("waybill_date").equals("")) {
                    waybillDateResult = "";
                } else {
                    // If the date cannot be parsed, SimpleDateFormat throws ParseException, and
                    // the whole lookup ends in the catch block with the failure toast.
                    waybillDateResult = waybillDateResult + newsdf.format(sdf.parse(summary.getString("waybill_date").toUpperCase()));
                }

                if (deliveryStatus.getString("pod_date").equals("null")) {
                    podDateResult = "";
                } else if (deliveryStatus.getString("pod_date").equals("")) {
                    podDateResult = "";
                } else {
                    podDateResult = podDateResult + newsdf.format(sdf.parse(deliveryStatus.getString("pod_date").toUpperCase()));
                }

                // When pod_time is null or empty, podDateResult is reset to "", so the POD line
                // stays blank even if pod_date was present. Otherwise two spaces and the time are
                // appended after the formatted date.
                if (deliveryStatus.getString("pod_time").equals("null")) {
                    podDateResult = "";
                } else if (deliveryStatus.getString("pod_time").equals("")) {
                    podDateResult = "";
                } else {
                    podDateResult = podDateResult + "  " + deliveryStatus.getString("pod_time").toUpperCase();
                }

                //add to array list
                trackArrayList.add(getResources().getString(R.string.resi) + " : " + summary.getString("waybill_number").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.status) + " : " + summary.getString("status").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.courier_code) + " : " + summary.getString("courier_code").toUpperCase() + " / " + summary.getString("service_code").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.weight) + " : " + details.getString("weight").toUpperCase() + " KG");
                trackArrayList.add(getResources().getString(R.string.origin) + " : " + summary.getString("origin").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.destination) + " : " + summary.getString("destination").toUpperCase());
                //waybill date
                trackArrayList.add(getResources().getString(R.string.waybill_date) + " : " + waybillDateResult);
                //shipper
                trackArrayList.add(getResources().getString(R.string.shipper_name) + " : " + summary.getString("shipper_name").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.shipper_address) + " : " + shipperAddress1 + shipperAddress2 + shipperAddress3);
                //pod date
                trackArrayList.add(getResources().getString(R.string.pod_date) + " : " + podDateResult);
                //receiver
                trackArrayList.add(getResources().getString(R.string.receiver_name) + " : " + summary.getString("receiver_name").toUpperCase());
                trackArrayList.add(getResources().getString(R.string.receiver_address) + " : " + receiverAddress1 + receiverAddress2 + receiverAddress3);

                int statusDeliver = 0;
                // A manifest given as JSON null is skipped, which leaves only the summary lines. A
                // manifest key that is missing altogether throws and ends in the catch block.
                if (!results.getString("manifest").equals("null")) {
                    JSONArray manifest = results.getJSONArray("manifest");
                    for (int i = 0; i < manifest.length(); i++) {
                        JSONObject manifestItem = manifest.getJSONObject(i);
                        String city_name = manifestItem.getString("city_name");
                        String manifest_time = manifestItem.getString("manifest_time");
                        String manifest_date = manifestItem.getString("manifest_date");
                        String manifest_description = manifestItem.getString("manifest_description");

                        //activity records
                        String formatActivityRecords = city_name.toUpperCase() + " / " +
                                newsdf.format(sdf.parse(manifest_date.toUpperCase())) + "  " +
                                manifest_time + " / " + manifest_description.toUpperCase();
                        // Each entry reads CITY / formatted date, two spaces, time / DESCRIPTION,
                        // with the city and the description upper-cased and the time left as sent.
                        trackArrayList.add(formatActivityRecords);

                        //stat for history
                        if (manifest_description.toUpperCase().trim().contains("RECEIVED ON DESTINATION")) {
                            // Once any entry matches, the flag stays 1 because no later entry sets
                            // it back; with no match, or no manifest at all, it stays 0.
                            statusDeliver = 1;
                        }
                    }
                }

                String resiNo = summary.getString("waybill_number").toUpperCase();
                // The History record is saved before the list screen opens, so a lookup is
                // recorded even if ListTrack fails to start.
                History history = new History(resiNo, statusDeliver);
                history.save(repo);
                // The dialog is dismissed before startActivity so that it does not stay attached
                // to this screen while ListTrack is shown.
                pDialog.dismiss();
                Intent intent = new Intent(getActivity(), ListTrack.class);
                intent.putExtra("trackTitle", getString(R.string.track));
                intent.putExtra("status", "track");
                // ListTrack receives a title, the mode string "track" and the whole list of lines;
                // the list is reused for the next lookup only after it is cleared in onResponse.
                intent.putStringArrayListExtra("trackData", trackArrayList);
                startActivity(intent);

            } else {
                // Here the HTTP request succeeded but the body reports a status other than "200",
                // so the server's description is shown instead of the generic failure toast.
                descriptionErr = statusDescription;
                pDialog.dismiss();
                DialogHelper.dialogBasic(getActivity(), descriptionErr, getResources().getString(R.string.no_data_positive_text));
            }
        } catch (Exception e) {
            // Catches JSONException and ParseException alike, so the user gets the same generic
            // toast for any malformed or incomplete reply.
            e.printStackTrace();
            pDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.failed_get_data), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        // A reply that comes after the fragment has left its activity would find no context, so
        // pending requests are dropped and the queue's threads stopped.
        if (mRequestQueue != null) {
            // Cancelling by this tag drops requests that are still waiting or in flight, so their
            // listeners are not called; stop() then ends the queue's dispatcher threads.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        super.onDestroy();
    }
}
