/*
 * Shows the splash layout with a light status bar for one second, then opens WebViewActivity and
 * finishes itself. Crashlytics is started through Fabric before the layout is set. The launch is a
 * Runnable posted on the handler, and both back press and destroy remove it, so a splash that has
 * closed never opens the next screen.
 */
package nl.elronor.wds;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.lorriza.ui.WebViewActivity;
import com.lorriza.utils.Utils;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {

    /***************************************
     * Constant
     ***************************************/
    private static final int SPLASH_TIME = 1000;
    /**
     * Created on the main thread together with the activity, so the delayed launch runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        // Passing false sets the light status bar flag, which gives dark status icons;
        // setSystemBarTheme requires API 23.
        Utils.setSystemBarTheme(this, false);

        runnable = new Runnable() {

            @Override
            public void run() {
                /** Start the home Screen**/
                Intent openstartingpoint = new Intent(SplashActivity.this, WebViewActivity.class);
                SplashActivity.this.startActivity(openstartingpoint);

                /** Finish the splash activity so it can't be returned to via the back button*/
                SplashActivity.this.finish();
            }
        };

        handler.postDelayed(runnable, SPLASH_TIME);
    }

    @Override
    public void onBackPressed() {

        // Cancels the pending launch, so backing out of the splash exits without opening the web
        // view.
        if (runnable != null && handler != null)
            handler.removeCallbacks(runnable);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A splash screen that is gone starts nothing.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}
