/*
 * A splash screen shows a full-screen ad in the splash container, then starts AdvancedCalulator
 * and finishes itself when the ad fails, is dismissed, or is clicked while IsClick is false. The
 * other callbacks only log. onDestroy releases the ad view.
 */
package com.jalvetra.calculator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.AdSize;
import com.fenvezo.sdk.AdView;
import com.fenvezo.sdk.AdViewListener;

public class SplashActivity extends Activity {

    private AdView splashAdview ;
    private RelativeLayout container;
    private boolean IsClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        container = (RelativeLayout) findViewById(R.id.splashcontainer);
        // Builds a splash-size ad for the given slot and sets a 720 by 1280 size for the size
        // slot.
        splashAdview = new AdView(this, AdSize.SplashAd, "YOUR_AD_SLOT_ID");
        AdView.setAdSize("YOUR_AD_SIZE_SLOT_ID", 720, 1280);

        splashAdview.setListener(new AdViewListener() {
            @Override
            public void onAdSwitch() {
                Log.d("splashdev","onAdSwitch");
            }

            @Override
            public void onAdShow() {
                Log.d("splashdev","onAdShow");
            }

            @Override
            public void onAdReady() {
                Log.d("splashdev","onAdReady");

            }

            @Override
            public void onAdFailed(String reason) {
                Log.d("splashdev","onAdFailed");

                // A failed ad goes straight on to the calculator, so the user is not left on the
                // splash.
                Intent intent = new Intent(SplashActivity.this, AdvancedCalulator.class);

                startActivity(intent);
                SplashActivity.this.finish();
            }

            @Override
            public void onAdDismissed() {
                Log.d("splashdev","onAdDismissed");

                Intent intent = new Intent(SplashActivity.this, AdvancedCalulator.class);

                startActivity(intent);
                SplashActivity.this.finish();

            }

            @Override
            public void onAdClick() {
                Log.d("splashdev","onAdClick");
                // IsClick starts false, so a click also leaves the splash for the calculator.
                if(!IsClick){
                    Log.i("splashdev","isOnClick... = " + IsClick);
                    Intent intent = new Intent(SplashActivity.this, AdvancedCalulator.class);

                    startActivity(intent);
                    SplashActivity.this.finish();
                }
                else{
                    Log.i("splashdev","isOnClick11... = " + IsClick);
                }

            }
        });
        // The ad view only appears once it has been added to the container.
        container.addView(splashAdview);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashAdview != null) {
            splashAdview.onDesroyAd(); //销毁广告
        }
    }
}
