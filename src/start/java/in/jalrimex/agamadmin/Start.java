/*
 * Runs as a single JUnit test that asserts nothing; its only results are console lines and one PNG
 * file.
 */
package in.jalrimex.agamadmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import erpstub.ErpServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in its host here (Robolectric): brings up the ERP stand-in,
 * launches the manifest's launcher activity with "serverUrl" pointing at the stand-in, prints the
 * texts on the screen and writes target/screen.png, then stops both. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ErpServer server = new ErpServer(0, Paths.get("stubs/erpserver"));
        // The finally block stops the server even when launching or drawing throws.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // commit writes synchronously, so the URL is stored before the launched activity reads
            // preferences.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverUrl", server.url()).commit();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the manifest's launcher entry, so this file never names the
            // first screen.
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, resume and making it visible.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Runs work already posted to the main thread. Replies that have not yet arrived are
            // not waited for, so the printout shows whatever had loaded by then.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            print(screen);
            // The bitmap matches the decor view's laid-out size; the native graphics mode is what
            // gives the drawing real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target directory must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first. It skips invisible views together with all their children, and
     * prints a text view's text or, when that is empty, its hint in brackets, e.g. "[Password]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
