// Launcher for the README's start command, kept with the test sources for Robolectric's JUnit runner
// but not a test (surefire does not pick it up): starts the server stand-in on a free loopback
// port, points the app's "authserver" setting at it, starts the app (CloudAuthApplication) and its
// launcher activity StartActivity, lets the splash pass, prints the screen reached and saves a
// screenshot (target/start-screen.png).
package com.zenlevex.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevex.cloud.cloudauth.activity.StartActivity;
import com.zenlevex.cloud.cloudauth.core.AppUtils;
import com.zenlevex.server.CloudServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class StartLauncher {

    public static void main(String[] args) {
        // Must be set before JUnitCore runs the class, so Robolectric sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        // Exit status 0 only when the run passed, so a shell can check the result.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics makes draw() put real pixels into the bitmap for the screenshot.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {

        @Test
        public void start() throws Exception {
            // Stopped in finally so the server is stopped even when a step fails.
            CloudServer server = new CloudServer();
            try {
                // Saved before the splash starts so the app talks to this server.
                AppUtils.savePref("authserver", server.address());
                System.out.println("server stand-in on " + server.address());
                Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
                ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
                Intent next = shadowOf(start).getNextStartedActivity();
                // The screen is built from whatever the splash started, the main screen or the PIN
                // gate.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, next).setup().get();
                // About 2 s in all: each 100 ms of real time lets the server's replies arrive,
                // then the main looper delivers them.
                for (int i = 0; i < 20; i++) {  // the server's replies (sync, update check)
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                View root = activity.getWindow().getDecorView();
                // A fixed 480×800 layout, matching the bitmap below, so the screenshot has a known
                // size.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
                System.out.println("screen: " + screen.getName());
                printTexts(root);
                Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The "screenshot" system property overrides the output path.
                String file = System.getProperty("screenshot", "target/start-screen.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + file);
            } finally {
                server.stop();
            }
        }

        private static void printTexts(View view) {
            // Hidden views and everything under them are skipped. Only non-empty texts are
            // printed.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
