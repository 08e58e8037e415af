/*
 * Runs as a plain Java program: main runs this class's test through JUnitCore and exits with 0 on
 * success or 1 on failure. start launches the local ShippingCostApi server and then resolves the
 * launcher activity from the package manager. It pumps the main looper until the splash view hides
 * or 60 seconds pass. It prints the toolbar title, the tab titles and the stored row counts, then
 * renders the decor view into a PNG.
 */
package id.jl.android.ongkirresi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import apistandin.ShippingCostApi;
import id.jl.android.ongkirresi.data.Repo;
import id.jl.android.ongkirresi.utils.GlobalConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the API stand-in on this machine, then the manifest's launcher activity in
 * Robolectric, as Android would. Prints what the screen shows once the master data is stored and
 * writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Failure traces go to stderr, so stdout keeps only the printed report.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShippingCostApi api = ShippingCostApi.start();
        // Set before the activity is built, so anything that reads API_URL during setup already
        // sees this server.
        GlobalConfig.API_URL = api.baseUrl();
        System.out.println("API stand-in at " + GlobalConfig.API_URL);

        Context context = RuntimeEnvironment.getApplication();
        // Asks the manifest for the launcher intent instead of naming a class, so the run starts
        // whichever activity the manifest declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, in that order.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View splash = activity.findViewById(R.id.layout_splash);
        long deadline = System.currentTimeMillis() + 60000;
        // Volley posts its results to the main looper, which runs only when idled here; the 50 ms
        // sleep gives Volley's threads time between passes.
        while (splash.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (splash.getVisibility() == View.VISIBLE) {
            // Includes the splash text so the error shows what the screen last said.
            throw new AssertionError("the splash is still up: " + ((TextView) activity.findViewById(R.id.text_splash)).getText());
        }

        Repo repo = new Repo(activity);
        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Expects the tabs view's first child to hold one TextView per title, as SlidingTabLayout
        // builds it.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Puts " | " between titles and nothing before the first.
            titles.append(i == 0 ? "" : " | ").append(((TextView) strip.getChildAt(i)).getText());
        }
        System.out.println("Tabs: " + titles);
        System.out.println("Cities stored: " + repo.Cities.countCities()
                + " (international origins: " + repo.Cities.getAllInternationalOrigins().size() + ")");
        System.out.println("Countries stored: " + repo.Countries.countCountries());

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp qualifier.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist or FileOutputStream
        // throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
        api.stop();
    }
}
