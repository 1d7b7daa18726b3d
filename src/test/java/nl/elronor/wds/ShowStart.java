/*
 * Runs the start as a user would, and prints one screen after the other: first the splash
 * activity, built and set up directly, then the WebViewActivity that AppRun.start() gives. print
 * walks each screen's view tree from the window's decor view, depth first, and writes one line per
 * view, two more spaces of indent per level.
 */
package nl.elronor.wds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorriza.AppRun;
import com.lorriza.R;
import com.lorriza.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts the app from its launcher under
 * Robolectric and prints each screen it shows, with the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStart {

    @Test
    public void show() {
        // The splash is only set up and printed here; the next screen comes from AppRun.start(),
        // not from the splash's own started intent.
        show(Robolectric.buildActivity(SplashActivity.class).setup().get());
        WebViewActivity web = AppRun.start().get();
        WebView webView = web.findViewById(R.id.webView);
        // The condition given to AppRun.idleUntil is that the WebView's shadow has recorded some
        // loaded URL; the next line prints that URL.
        AppRun.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        show(web);
    }

    private static void show(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (View.NO_ID is -1) print no name; for example, a TextView whose id
        // entry is title and whose text is Hi prints as TextView #title "Hi".
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
