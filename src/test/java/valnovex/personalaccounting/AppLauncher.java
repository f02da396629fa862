package valnovex.personalaccounting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import valnovex.personalaccounting.activity.StartScreenActivity;
import valnovex.personalaccounting.cloudserver.LocalCloudServer;
import valnovex.personalaccounting.currencyconverterapi.CurrencyConverterServer;
import valnovex.personalaccounting.fns.FNSServiceReplacement;

/**
 * Starts the app as a user would: the launcher activity on a fresh install, following the screens
 * it opens. Prints the texts on the screen and saves a PNG of it to target/start-screen.png.
 * Run by the README's start command; not a test (surefire runs only *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        CurrencyConverterServer.start(RuntimeEnvironment.getApplication());
        FNSServiceReplacement.start(0, RuntimeEnvironment.getApplication());
        // The local cloud server keeps its files in the build folder, so a second start syncs as a second device.
        Settings.get(RuntimeEnvironment.getApplication()).setSyncCloudServerAddress(LocalCloudServer.start(0, new File("target/cloud-server")).getAddress());
        Activity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

}
