/*
 * Downloads and caches shipping master data, then shows a three-tab pager. On launch, if either
 * local table is empty, or when the user picks refresh, getMasterData clears cities and countries
 * and starts a chain of three GET requests: domestic cities, then the international-origin list
 * that flags cities already stored, then destination countries. Each success listener saves its
 * rows through the shared Repo and only then starts the next request, while the splash text shows
 * progress. The last step reveals the tabs, toolbar and ad, and any failure opens a dialog whose
 * button restarts the whole chain from the first request.
 */
package id.jl.android.ongkirresi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.gson.GsonRequest;
import id.jl.android.ongkirresi.models.City;
import id.jl.android.ongkirresi.models.Country;
import id.jl.android.ongkirresi.models.ModelCitiesContainer;
import id.jl.android.ongkirresi.models.ModelCountriesContainer;
import id.jl.android.ongkirresi.models.ResultsCitiesModel;
import id.jl.android.ongkirresi.models.ResultsCountriesModel;
import id.jl.android.ongkirresi.utils.ConnectionDetector;
import id.jl.android.ongkirresi.utils.DialogHelper;
import id.jl.android.ongkirresi.utils.GlobalConfig;
import id.jl.android.ongkirresi.utils.SertificateOngkirAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so it outlives a single activity instance, but onCreate replaces it each time; every
     * listener reads and writes the tables through it.
     */
    private static Repo repo;

    /**
     * Holds the result of the latest connection check made in getMasterData.
     */
    private static Boolean isInternetPresent = false;
    private ConnectionDetector cd;
    private AdView mAdView;

    // List Some Variable
    private RelativeLayout layoutSplash;
    private Toolbar toolbar;

    private String TAG_INFO_API = "INFO_API";
    /**
     * Tab count handed to the adapter; the titles come separately from the menus_array resource.
     */
    private int Numboftabs = 3;
    /**
     * Progress shown on the splash text, shared by all three download steps: 0 for domestic
     * cities, 55 for international origins, 75 for countries and 100 when done.
     */
    private int percentage;

    /**
     * Created lazily by the first download and shared by every later request so onDestroy can
     * cancel them all by tag.
     */
    private RequestQueue mRequestQueue;

    private Typeface tfRobotoRegular, tfRobotoBold;
    private TextView tvSplashText;

    // Adding Tab
    private ViewPagerAdapter adapter;
    private SlidingTabLayout tabs;
    private CharSequence Titles[];
    private ViewPager pager;
    // End of Tabs

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Repo and ConnectionDetector both take this activity as their Context.
        repo = new Repo(MainActivity.this);
        cd = new ConnectionDetector(MainActivity.this);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        layoutSplash = (RelativeLayout) findViewById(R.id.layout_splash);

        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);

        ImageView mImage = (ImageView) findViewById(R.id.image_splash);
        tvSplashText = (TextView) findViewById(R.id.text_splash);
        tfRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        tfRobotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        // Set Typeface
        tvSplashText.setTypeface(tfRobotoBold);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash);
        // The decoded bitmap is recycled inside getCircleBitmap, so bm must not be used after this
        // call.
        mImage.setImageBitmap(getCircleBitmap(bm));

        // The toolbar must be the action bar before the options menu can inflate into it.
        setSupportActionBar(toolbar);

        // Get strings of titles from resources
        Titles = getResources().getStringArray(R.array.menus_array);

        // Create ViewPagerAdapter with FragmentManager, Titles, and Number of Tab
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        pager.setAdapter(adapter);

        // Every tab gets an equal share of the strip's width instead of sizing to its title.
        tabs.setDistributeEvenly(true);

        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same indicator colour is returned for every tab position.
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });

        // Assiging the ViewPager View and setting to tabs
        tabs.setViewPager(pager);

        // Check if has master data
        if (repo.Cities.countCities() < 1
                || repo.Countries.countCountries() < 1
                ) {
            // Master data is downloaded when either table is empty; the splash stays visible until
            // the chain finishes.
            getMasterData();
        } else {
            // Both tables already hold rows, so the splash is hidden and no request is made.
            layoutSplash.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the three handled items as consumed; other ids fall through to the superclass
        // result.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_about) {
            DialogHelper.dialogBasic(this,getResources().getString(R.string.about_description), getResources().getString(R.string.no_data_positive_text));
        } else if (id == R.id.action_refresh) {
            // Progress restarts from zero and the splash is shown again, since it was hidden after
            // the last download or at start.
            percentage = 0;
            layoutSplash.setVisibility(View.VISIBLE);
            getMasterData();
        } else if (id == R.id.action_history) {
            Intent intent = new Intent(MainActivity.this, ListHistory.class);
            startActivity(intent);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Runs one of two city downloads chosen by parameterID: 0 fetches the domestic list and hides
     * the main views behind the splash, 1 fetches the international-origin list; any other value
     * requests the bare base URL.
     */
    private void loadMasterCitiesDataAPI(int parameterID) {
        String urlSegment = "";
        if (parameterID == 0) {
            pager.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);

            urlSegment = "city";
            // The first step shows whatever percentage holds, which getMasterData has just reset
            // to 0.
            tvSplashText.setText(getResources().getString(R.string.download_data_please_wait) + " " + percentage + "%");
        } else if (parameterID == 1) {
            urlSegment = "internationalOrigin";
            percentage = 55;
            tvSplashText.setText(getResources().getString(R.string.download_data_please_wait) + " " + percentage + "%");
        }

        // The first call creates the request queue and every later pass and retry reuses it.
        // onDestroy cancels its requests and stops it.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MainActivity.this);
        }
        // The endpoint is the base URL plus the segment chosen above, so "city" and
        // "internationalOrigin" share one host.
        String url = GlobalConfig.API_URL + urlSegment;

        GsonRequest<ModelCitiesContainer> myReq = new GsonRequest<ModelCitiesContainer>(
                Request.Method.GET,
                url,
                ModelCitiesContainer.class,
                myCitiesReqSuccessListener(parameterID),
                myCitiesReqErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("key", GlobalConfig.API_KEY);
                headers.put("android-key", SertificateOngkirAPI.getCertificate(MainActivity.this));
                return headers;
            }
        };
        // Cities use a 60000 ms socket timeout with Volley's default retry count and backoff
        // multiplier; the countries request keeps the request's own default policy.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        myReq.setRetryPolicy(policy);
        // Tagging with the activity lets onDestroy's cancelAll(this) find and drop this request.
        myReq.setTag(MainActivity.this);
        mRequestQueue.add(myReq);
    }

    /**
     * Builds the listener for one city pass; parameterID is captured so the same code either
     * inserts new rows or updates stored ones, and then picks the next step of the chain.
     */
    private Response.Listener<ModelCitiesContainer> myCitiesReqSuccessListener(final int parameterID) {
        return new Response.Listener<ModelCitiesContainer>() {
            @Override
            public void onResponse(ModelCitiesContainer response) {
                try {
                    // Only status code "200" continues the chain. Any other code shows the retry
                    // dialog.
                    if (response.getRajaongkir().getStatus().getCode().equals("200")) {
                        ArrayList<ResultsCitiesModel> resultsModelArrayList = response.getRajaongkir().getResults();

                        final int totalCities = resultsModelArrayList.size();
                        for (int i = 0; i < totalCities; i++) {
                            if (parameterID == 0) {
                                // Integer.parseInt throws on a non-numeric id or postal code,
                                // which the catch below turns into the retry dialog.
                                int cityId = Integer.parseInt(resultsModelArrayList.get(i).getCityId());
                                int provinceId = Integer.parseInt(resultsModelArrayList.get(i).getProvinceId());
                                String province = resultsModelArrayList.get(i).getProvince().toString();
                                String type = resultsModelArrayList.get(i).getType().toString();
                                String cityName = resultsModelArrayList.get(i).getCityName().toString();
                                int postalCode = Integer.parseInt(resultsModelArrayList.get(i).getPostalCode());
                                // Always 0 on this branch, so every domestic city is first stored
                                // as not international.
                                int isInternational = parameterID;

                                // Get Total City Name
                                int totalCityName = repo.Cities.getByCityNameCount(cityName);
                                // A name already stored gets a suffix; for example, if "Bandung"
                                // was saved earlier in this loop, the second "Bandung" row is
                                // stored as "Bandung (Kota)". The check only sees rows saved
                                // before it, so the first occurrence keeps the plain name.
                                if (totalCityName > 0) {
                                    cityName = resultsModelArrayList.get(i).getCityName().toString() + " (Kota)";
                                }
                                // Store Data
                                City city = new City(cityId, provinceId, province, type, cityName, postalCode, isInternational);
                                city.save(repo);
                            } else if (parameterID == 1) {
                                // The international pass only updates cities the domestic pass
                                // saved, matching them by city id and setting their flag to 1.
                                int cityId = Integer.parseInt(resultsModelArrayList.get(i).getCityId());

                                City city = repo.Cities.getByCityId(cityId);
                                city.setIsInternational(parameterID);
                                city.save(repo);
                            }
                        }

                        // Load next data
                        if (parameterID == 0) {
                            // The next pass starts only after every row of this one is saved, so
                            // the international flags land on rows that already exist.
                            loadMasterCitiesDataAPI(1);
                        } else if (parameterID == 1) {
                            loadMasterCountriesDataAPI();
                        }
                    } else {
                        dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
                }
            }
        };
    }

    /**
     * Network and parse failures from either city pass end here and offer the same restart as a
     * bad status code.
     */
    private Response.ErrorListener myCitiesReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("App", "Error: " + error.getMessage());
                dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
            }
        };
    }

    /**
     * Third and last step of the chain; it runs only after the international-origin pass has saved
     * its rows.
     */
    private void loadMasterCountriesDataAPI() {
        String urlSegment = "internationalDestination";

        // Progress jumps to 75 when the countries request is sent.
        percentage = 75;
        tvSplashText.setText(getResources().getString(R.string.download_data_please_wait) + " " + percentage + "%");

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MainActivity.this);
        }
        String url = GlobalConfig.API_URL + urlSegment;

        GsonRequest<ModelCountriesContainer> myReq = new GsonRequest<ModelCountriesContainer>(
                Request.Method.GET,
                url,
                ModelCountriesContainer.class,
                myCountriesReqSuccessListener(),
                myCountriesReqErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("key", GlobalConfig.API_KEY);
                headers.put("android-key", SertificateOngkirAPI.getCertificate(MainActivity.this));
                return headers;
            }
        };
        myReq.setTag(MainActivity.this);
        mRequestQueue.add(myReq);
    }

    /**
     * Stores every returned country, then ends the chain by restoring the main views and hiding
     * the splash.
     */
    private Response.Listener<ModelCountriesContainer> myCountriesReqSuccessListener() {
        return new Response.Listener<ModelCountriesContainer>() {
            @Override
            public void onResponse(ModelCountriesContainer response) {
                try {
                    if (response.getRajaongkir().getStatus().getCode().equals("200")) {
                        ArrayList<ResultsCountriesModel> resultsModelArrayList = response.getRajaongkir().getResults();

                        int totalCountries = resultsModelArrayList.size();
                        for (int i = 0; i < totalCountries; i++) {
                            int countryId = Integer.parseInt(resultsModelArrayList.get(i).getCountryId());
                            String countryName = resultsModelArrayList.get(i).getCountryName().toString();

                            // Store Data
                            Country country = new Country(countryId, countryName);
                            country.save(repo);
                        }

                        percentage = 100;
                        tvSplashText.setText(getResources().getString(R.string.download_data_please_wait) + " " + percentage + "%");

                        // The four main views were hidden at the start of the domestic pass; they
                        // are shown only here, after all three downloads have succeeded.
                        pager.setVisibility(View.VISIBLE);
                        toolbar.setVisibility(View.VISIBLE);
                        tabs.setVisibility(View.VISIBLE);
                        mAdView.setVisibility(View.VISIBLE);

                        layoutSplash.setVisibility(View.GONE);
                    } else {
                        dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Countries saved before the failure are wiped, so a restart finds the table
                    // empty and downloads again instead of keeping a partial list.
                    repo.Countries.deleteAll();
                    dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
                }
            }
        };
    }

    /**
     * A network or parse failure for countries leaves the saved cities in place; the retry
     * button's getMasterData clears both tables anyway.
     */
    private Response.ErrorListener myCountriesReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("App", "Error: " + error.getMessage());
                dialogBasicClick(MainActivity.this, getResources().getString(R.string.failed_get_data_try_again), getResources().getString(R.string.no_data_positive_text));
            }
        };
    }

    /**
     * Draws an anti-aliased opaque oval, then paints the source with SRC_IN so only pixels inside
     * the oval keep the image; a square source gives a circle, other shapes an ellipse. The output
     * has the source's size, and the source is recycled.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the ARGB_8888 canvas to fully transparent so the area outside the oval stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps the drawn bitmap only where the destination is already opaque, so the red
        // of the oval never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        bitmap.recycle();

        return output;
    }

    // Get Master Data
    public void getMasterData() {
        // Delete All before download
        repo.Cities.deleteAll();
        repo.Countries.deleteAll();

        percentage = 0;
        // The connection is checked each time, so retrying from the dialog re-tests it before any
        // request is queued.
        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            loadMasterCitiesDataAPI(0); // Load domestic cities first
        } else {
            // Offline, the main views are hidden and only the dialog offers a way forward.
            pager.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            mAdView.setVisibility(View.GONE);

            dialogBasicClick(MainActivity.this, getResources().getString(R.string.no_connection_try_again), getResources().getString(R.string.no_data_positive_text));
        }
    }

    // Alert TryTo Connect Again
    private void dialogBasicClick(Context context, String text, String buttonText) {
        // The positive button always reruns getMasterData, so any failure restarts from the
        // domestic city list, not from the step that failed.
        new MaterialDialog.Builder(context)
                .content(text)
                .positiveText(buttonText)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        getMasterData();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad view is resumed after the superclass and paused before it, mirroring the
        // activity's own lifecycle order.
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the ad view's resources before the activity is torn down. Pending downloads are
        // dropped and the request queue's threads stopped.
        mAdView.destroy();
        if (mRequestQueue != null) {
            // Cancelling by this activity's tag drops the queued city and country requests,
            // because each was tagged with the activity.
            mRequestQueue.cancelAll(this);
            mRequestQueue.stop();
        }
        super.onDestroy();
    }
}
