/*
 * Runs MainActivity under Robolectric to check how it starts up. The splash hides the pager,
 * toolbar, tabs and ad view while the city and country lists download. Retry dialogs follow a
 * missing connection or a failed download, the refresh menu wipes and reloads the stored tables,
 * and the tab strip follows the pager. Several tests steer the download by setting the static
 * GlobalConfig.API_URL, then read the stored results back through a new Repo.
 */
package id.jl.android.ongkirresi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.models.City;
import id.jl.android.ongkirresi.utils.GlobalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppCase {

    /**
     * These views stay GONE while the splash is up and turn VISIBLE once the master data is
     * stored.
     */
    private static final int[] MAIN_UI = {R.id.pager, R.id.tool_bar, R.id.tabs, R.id.adView};

    private static void assertMainUi(MainActivity main, int visibility) {
        for (int id : MAIN_UI) {
            assertEquals(visibility, main.findViewById(id).getVisibility());
        }
    }

    /**
     * Rows are compared by toString, so the expected lists assume that each City or Country prints
     * as its name.
     */
    private static List<String> names(List<?> rows) {
        List<String> names = new ArrayList<>();
        for (Object row : rows) {
            names.add(row.toString());
        }
        return names;
    }

    @Test
    public void firstStartDownloadsMasterDataBehindTheSplash() {
        // Only create() runs here, so the splash can be checked and the text watcher attached
        // before start, resume and visible run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        View splash = main.findViewById(R.id.layout_splash);
        TextView splashText = main.findViewById(R.id.text_splash);
        // The greedy pattern drops everything up to the last space, so a text such as "Loading
        // 55%" leaves "55%". The LinkedHashSet keeps the steps in first-seen order and drops
        // repeats, starting with the text shown before any change.
        Set<String> progress = new LinkedHashSet<>(List.of(splashText.getText().toString().replaceAll(".* ", "")));
        splashText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                progress.add(text.toString().replaceAll(".* ", ""));
            }

            public void afterTextChanged(Editable text) {
            }
        });
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertMainUi(main, View.GONE);
        controller.start().resume().visible();

        waitFor(() -> splash.getVisibility() == View.GONE);
        // The set's toString lists the distinct steps in the order first seen, and the download
        // must pass through exactly these four.
        assertEquals("[0%, 55%, 75%, 100%]", progress.toString());
        assertMainUi(main, View.VISIBLE);
        assertNotNull(main.findViewById(R.id.adView).getBackground());

        // A new Repo on the same context reads back what the activity stored. Cities come sorted
        // by name, and the international origins are a subset of them.
        Repo repo = new Repo(main);
        assertEquals(List.of("Bandung", "Bandung (Kota)", "Bogor", "Jakarta Barat", "Jakarta Pusat", "Surabaya", "Yogyakarta"),
                names(repo.Cities.getAll()));
        assertEquals(List.of("Bandung (Kota)", "Jakarta Barat", "Jakarta Pusat", "Surabaya"),
                names(repo.Cities.getAllInternationalOrigins()));
        assertEquals(List.of("Australia", "Malaysia", "Singapore", "United States"), names(repo.Countries.getAll()));

        controller.pause().resume().pause().stop().destroy();
        assertNull(main.findViewById(R.id.adView).getBackground());
    }

    @Test
    public void storedMasterDataHidesTheSplashAtOnce() throws Exception {
        // startMain leaves the master data stored. The API now points at a port with nothing
        // listening, so any fresh download would fail. The splash being hidden right after setup,
        // with no wait, therefore shows that the stored data was used.
        startMain();
        GlobalConfig.API_URL = closedUrl();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.layout_splash).getVisibility());
        assertMainUi(again, View.VISIBLE);
    }

    @Test
    public void withoutConnectionTheRetryDialogDownloadsAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later; a null active network is what
        // the activity takes as no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertMainUi(main, View.GONE);
        assertEquals(main.getString(R.string.no_connection_try_again), dialogText());

        // The network is restored first, so the download started by the retry button can succeed.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
        assertEquals(7, new Repo(main).Cities.countCities());
    }

    @Test
    public void apiErrorShowsTheRetryDialog() throws Exception {
        // A path the API does not serve makes the first download fail with an error answer rather
        // than a connection error.
        GlobalConfig.API_URL = api.baseUrl() + "unknown/";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog statusError = waitForDialog();
        assertEquals(main.getString(R.string.failed_get_data_try_again), dialogText());

        // The retry now meets a refused connection instead. Waiting for a dialog other than
        // statusError proves that a new one opened, and it shows the same failed-data message
        // while the splash stays up.
        GlobalConfig.API_URL = closedUrl();
        statusError.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != statusError);
        assertEquals(main.getString(R.string.failed_get_data_try_again), dialogText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_splash).getVisibility());

        GlobalConfig.API_URL = api.baseUrl();
        waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
        assertEquals(4, new Repo(main).Countries.countCountries());
    }

    @Test
    public void refreshWipesTheTablesAndDownloadsAgain() {
        MainActivity main = startMain();
        Repo repo = new Repo(main);
        // City 999 never comes from the download, so its absence afterwards shows the table was
        // wiped rather than merged.
        new City(999, 1, "Old", "Kota", "Old Town", 10000, 0).save(repo);

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // These checks run straight after the click, with no wait, so the splash and the empty
        // table come before the new download finishes.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_splash).getVisibility());
        assertEquals(0, repo.Cities.countCities());
        waitFor(() -> main.findViewById(R.id.layout_splash).getVisibility() == View.GONE);
        assertNull(repo.Cities.getByCityId(999));
        assertEquals(7, repo.Cities.countCities());
    }

    @Test
    public void aboutShowsTheAboutText() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(main.getString(R.string.about_description), dialogText());
    }

    /**
     * Native graphics mode is needed for colourUnder, since Robolectric's legacy mode does not
     * render pixels into a Bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsShowTheTitlesAndFollowThePager() {
        MainActivity main = startMain();
        ViewGroup titles = tabTitles(main);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, titles.getChildCount());
        String[] expected = main.getResources().getStringArray(R.array.menus_array);
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) titles.getChildAt(i)).getText().toString());
            assertEquals(titles.getWidth() / 3.0, titles.getChildAt(i).getWidth(), 1);
        }
        int indicator = main.getResources().getColor(R.color.tabsScrollColor);
        assertEquals(indicator, colourUnder(titles, 0));

        assertTrue(showTab(main, 2, TrackTab.class).findViewById(R.id.resi_no) != null);
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(1, false);
        assertEquals(indicator, colourUnder(titles, 1));
        assertNotEquals(indicator, colourUnder(titles, 0));
    }

    /**
     * Draws the tab strip into a bitmap and samples its bottom row under the centre of the given
     * title, where the indicator is drawn. For example, a 100-pixel title at left 100 is sampled
     * at x 150.
     */
    private static int colourUnder(ViewGroup titles, int position) {
        Bitmap bitmap = Bitmap.createBitmap(titles.getWidth(), titles.getHeight(), Bitmap.Config.ARGB_8888);
        titles.draw(new Canvas(bitmap));
        View title = titles.getChildAt(position);
        return bitmap.getPixel(title.getLeft() + title.getWidth() / 2, titles.getHeight() - 1);
    }

    /**
     * Binding port 0 lets the system pick a free port, and the socket closes on leaving the try
     * block. The returned URL therefore names a local port with nothing listening.
     */
    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
