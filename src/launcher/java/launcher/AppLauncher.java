package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.WebViewFragment;
import com.dalribex.wrapper.js.NativeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import modules.ServerUrls;
import standin.StandInServer;

/**
 * Starts the stand-in server and points the app's server setting at it, then starts the app as
 * Android would: the manifest's Application, then MainActivity, whose main looper runs for a few
 * seconds. It prints what the screen shows and saves it to
 * target/screen.png. It is the host's part only, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = ((WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT")).getWebView();
        if (System.getProperty("launcher.sessionToken") != null) {
            // The page's part: it hands the wrapper its session token.
            ((NativeApi) shadowOf(webView).getJavascriptInterface("BFWrapper"))
                    .onSessionToken(System.getProperty("launcher.sessionToken"));
        }
        long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 3) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("The page was last sent: " + shadowOf(webView).getLastEvaluatedJavascript());
        Intent started = shadowOf(activity).getNextStartedActivity();
        FragmentActivity shown = activity;
        if (started != null && started.getComponent() != null) {
            // Android starts the activity that the app asked for.
            shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(FragmentActivity.class), started).setup().get();
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen of " + shown.getClass().getSimpleName()
                + (shown.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) ? " (resumed)" : ""));
        print(root, "  ");
        for (Fragment fragment : shown.getSupportFragmentManager().getFragments()) {
            System.out.println("Fragment " + fragment.getTag() + ": " + fragment.getClass().getSimpleName()
                    + (fragment.isHidden() ? " (hidden)" : " (shown)"));
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
