/*
 * Base for Robolectric UI tests that run the app against the local ShippingCostApi server, whose
 * URL is written into GlobalConfig.API_URL before each test. waitFor pumps the main looper until a
 * condition holds, and startMain, waitForDialog, opened and showTab all wait through it. startMain
 * waits for the splash to hide, waitForDialog for a showing MaterialDialog, opened for a started
 * activity and showTab for a tab page after a click on its title. goOffline and volleyThreads let
 * tests change and inspect the environment.
 */
package id.jl.android.ongkirresi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import apistandin.ShippingCostApi;
import id.jl.android.ongkirresi.utils.GlobalConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a new application and empty database, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Static, so one server serves every test in the JVM; nothing here stops it.
     */
    static ShippingCostApi api;
    /** The controller of the MainActivity that startMain gave. */
    static ActivityController<MainActivity> mainController;

    @Before
    public void pointAtApi() throws IOException {
        // Only the first test starts the server; later tests reuse it.
        if (api == null) {
            api = ShippingCostApi.start();
        }
        // Written before every test, since the app reads its base URL from this static field.
        GlobalConfig.API_URL = api.baseUrl();
    }

    /** Lets the main looper and Volley's threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A 20 second budget, checked after each idle; a condition that holds on the first pass
        // returns without sleeping.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every task queued on the main looper, including Volley deliveries posted from
            // its threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // A short pause so Volley's background threads can finish network work before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** MainActivity, started with its master data downloaded. */
    static MainActivity startMain() {
        // setup runs create through visible, so the activity starts its work before the wait
        // below.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        View splash = main.findViewById(R.id.layout_splash);
        // Waits for GONE specifically; INVISIBLE would not end the wait.
        waitFor(() -> splash.getVisibility() == View.GONE);
        return main;
    }

    static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionDetector.isConnectingToInternet returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** How many of Volley's dispatcher threads are alive. */
    static long volleyThreads() {
        // Counts live dispatcher threads across the whole JVM; CostTest compares the count before
        // and after a repeated check.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher).count();
    }

    static MaterialDialog waitForDialog() {
        // The newest dialog must be a MaterialDialog and showing; an older, dismissed dialog does
        // not count.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return waitForDialog().getContentView().getText().toString();
    }

    /** Opens the activity that the given one started, with the intent it was started with. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // peek leaves the intent queued and getNext then takes it, so each started activity is
        // opened only once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when the next started activity is of another class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ViewGroup tabTitles(MainActivity main) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
    }

    /** The view of the tab page shown after tapping its title. */
    static View showTab(MainActivity main, int position, Class<? extends Fragment> type) {
        // Clicking a title sets the pager item; the always-true waitFor idles the looper once so
        // the fragment is attached before the lookup.
        tabTitles(main).getChildAt(position).performClick();
        waitFor(() -> true);
        // Returns the view of the first attached fragment of that type, even when several are
        // attached.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
