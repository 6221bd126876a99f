/*
 * Hosts a TalkingBabyView with six stacked GIF views and six image buttons, and shows ads around
 * them. Buttons 1 to 5 first show a loaded interstitial, then leave only their matching GIF
 * visible, then pass their number to the view. The view reports animation numbers back through
 * OnAnimationChanged, which switches between showing buttons 1 to 5 and showing only button7.
 * Lifecycle callbacks and the back key forward a visibility value to the view. The interstitial is
 * built and loaded in onCreate, and the native ad is requested only when a network is available.
 */
package com.cyvivel.talkingbaby.Activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.cyvivel.talkingbaby.R;
import com.cyvivel.talkingbaby.view.TalkingBabyView;

import pl.droidsonroids.gif.GifImageView;

public class TalkingBabyActivity extends Activity implements View.OnClickListener, TalkingBabyView.OnAnimationChangedListener, TalkingBabyView.OnShowAdvListener {

    AdView adView;
    private LinearLayout native_ad_container;
    private InterstitialAd mInterstitialAdMob;

    private GifImageView gifView;
    private GifImageView gifView1;
    private GifImageView gifView2;
    private GifImageView gifView3;
    private GifImageView gifView4;
    private GifImageView gifView5;
    TalkingBabyView TalkingBaby;
    ImageButton button1;
    ImageButton button2;
    ImageButton button3;
    ImageButton button4;
    ImageButton button5;
    ImageButton button7;
    boolean isPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talkingbaby);
            // Builds the interstitial without showing it, and must run before loadAdmobAd, which
            // calls loadAd on this field and would throw on null.
            mInterstitialAdMob = showAdmobFullAd();
        loadAdmobAd();

        gifView = findViewById(R.id.gif);
        gifView1 = findViewById(R.id.gif1);
        gifView2 = findViewById(R.id.gif2);
        gifView3 = findViewById(R.id.gif3);
        gifView4 = findViewById(R.id.gif4);
        gifView5 = findViewById(R.id.gif5);
            /*
             * The value in the parentheses point to the GIF in the
             * drawable folder.
             * R.drawable.gifimagefilename
             */
        gifView.setImageResource(R.drawable.gif);
        // Only the base GIF starts visible; each numbered GIF stays hidden until its button is
        // pressed.
        gifView1.setVisibility(View.GONE);
        gifView2.setVisibility(View.GONE);
        gifView3.setVisibility(View.GONE);
        gifView4.setVisibility(View.GONE);
        gifView5.setVisibility(View.GONE);
        gifView1.setImageResource(R.drawable.gif1);
        gifView2.setImageResource(R.drawable.gif2);
        gifView3.setImageResource(R.drawable.gif3);
        gifView4.setImageResource(R.drawable.gif4);
        gifView5.setImageResource(R.drawable.gif5);
        TalkingBaby = findViewById(R.id.catDrawableView);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button7 = findViewById(R.id.button7);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button7.setOnClickListener(this);
        // Button7 stays hidden until the view reports an animation from 5 to 9.
        button7.setVisibility(View.INVISIBLE);
        TalkingBaby.setOnAnimationChangedListener(this);
        TalkingBaby.setOnShowAdvListener(this);
        // Runs after setContentView because it looks up the container and the ad view by id.
        loadAdMobNativeAd();
    }

    private void loadAdMobNativeAd() {
        //native AdMob
        native_ad_container = findViewById(R.id.native_ad_container);
        // Offline, the whole container is hidden and no ad request is made.
        if (isOnline()) {
            native_ad_container.setVisibility(View.VISIBLE);
            NativeExpressAdView adView = findViewById(R.id.adView);

            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);

        } else {
            native_ad_container.setVisibility(View.GONE);
        }
    }

   /**
    * Counts a connection that is still connecting as online; a null active network means offline.
    */
   public boolean isOnline() {
       ConnectivityManager cm =
               (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo netInfo = cm.getActiveNetworkInfo();
       return netInfo != null && netInfo.isConnectedOrConnecting();
   }

    /**
     * Sets the ad unit id from a string resource and returns the interstitial unloaded; loading is
     * left to loadAdmobAd.
     */
    private InterstitialAd showAdmobFullAd() {
        InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        return mInterstitialAd;
    }

    private void loadAdmobAd() {
        mInterstitialAdMob.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the ad only once it has finished loading; before that the click goes on with no ad.
     */
    private void showAdmobInterstitial(){
        if (mInterstitialAdMob != null && mInterstitialAdMob.isLoaded()) {
                mInterstitialAdMob.show();
        }
    }

    @Override
    public void onClick(View v){
        // Each case makes exactly one GIF visible and sets the other five to GONE. For example,
        // button3 shows an available interstitial, shows gifView3, hides the rest, then calls
        // onButtonPressed(3). Button7 shows no ad, calls the view first and returns to the base
        // GIF.
        switch (v.getId()) {
        case R.id.button7:
            TalkingBaby.onButtonPressed(7);
            gifView.setVisibility(View.VISIBLE);
            gifView1.setVisibility(View.GONE);
            gifView2.setVisibility(View.GONE);
            gifView3.setVisibility(View.GONE);
            gifView4.setVisibility(View.GONE);
            gifView5.setVisibility(View.GONE);

            break;
        case R.id.button1:
        showAdmobInterstitial();
        gifView1.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        gifView2.setVisibility(View.GONE);
        gifView3.setVisibility(View.GONE);
        gifView4.setVisibility(View.GONE);
        gifView5.setVisibility(View.GONE);

        TalkingBaby.onButtonPressed(1);
    break;

        case R.id.button2:
          showAdmobInterstitial();
            gifView2.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            gifView1.setVisibility(View.GONE);
            gifView3.setVisibility(View.GONE);
            gifView4.setVisibility(View.GONE);
            gifView5.setVisibility(View.GONE);
    TalkingBaby.onButtonPressed(2);
    break;

        case R.id.button3:
                showAdmobInterstitial();
              gifView3.setVisibility(View.VISIBLE);
    gifView.setVisibility(View.GONE);
                gifView2.setVisibility(View.GONE);
                gifView1.setVisibility(View.GONE);
                gifView4.setVisibility(View.GONE);
                gifView5.setVisibility(View.GONE);
                TalkingBaby.onButtonPressed(3);
            break;

        case R.id.button4:
            showAdmobInterstitial();
            gifView4.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.GONE);
            gifView2.setVisibility(View.GONE);
            gifView3.setVisibility(View.GONE);
            gifView1.setVisibility(View.GONE);
            gifView5.setVisibility(View.GONE);
            TalkingBaby.onButtonPressed(4);
            break;

        case R.id.button5:
                showAdmobInterstitial();
                gifView5.setVisibility(View.VISIBLE);
    gifView.setVisibility(View.GONE);
                gifView2.setVisibility(View.GONE);
                gifView3.setVisibility(View.GONE);
                gifView4.setVisibility(View.GONE);
                gifView1.setVisibility(View.GONE);
                TalkingBaby.onButtonPressed(5);

            break;
        }
    }

    @Override
    public void OnAnimationChanged(int animationNumber) {
        // For 0 to 4, buttons 1 to 5 are shown and button7 is hidden; for 5 to 9 this is reversed.
        // Any other number leaves the visibility of every button unchanged.
        switch(animationNumber) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                button1.setVisibility(View.VISIBLE);
                button2.setVisibility(View.VISIBLE);
                button3.setVisibility(View.VISIBLE);
                button4.setVisibility(View.VISIBLE);
                button5.setVisibility(View.VISIBLE);
                button7.setVisibility(View.INVISIBLE);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                button1.setVisibility(View.INVISIBLE);
                button2.setVisibility(View.INVISIBLE);
                button3.setVisibility(View.INVISIBLE);
                button4.setVisibility(View.INVISIBLE);
                button5.setVisibility(View.INVISIBLE);
                button7.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the view is on animation 5 to 9, back acts as a press on button7 and returns to
        // the base GIF instead of leaving.
        if(TalkingBaby.currentAnimation == 5 || TalkingBaby.currentAnimation == 6|| TalkingBaby.currentAnimation == 7|| TalkingBaby.currentAnimation == 8|| TalkingBaby.currentAnimation == 9)
        {
            onClick(button7);
            if (!isPremium) {
            }
        }
        else {
            // Outside those animations, the view is sent 1 before the activity finishes.
            super.onBackPressed();
            TalkingBaby.onVisibilityChanged(1);
            finish();
        }
    }

    @Override
    public void OnShowAdv(int animationNumber) {
        // When isPremium is true, this returns before checking the animation number.
        if (isPremium)
            return;
        switch(animationNumber) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * onPause, onStop and onDestroy each send 1, so the view can receive it several times in a row
     * as the activity winds down.
     */
    @Override
    protected void onStop() {
        super.onStop();
        TalkingBaby.onVisibilityChanged(1);
    }
    @Override
    protected void onPause() {
        super.onPause();
        TalkingBaby.onVisibilityChanged(1);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // View.VISIBLE signals the view is visible again; the paired value 1 is sent on pause,
        // stop, destroy and back.
        TalkingBaby.onVisibilityChanged(View.VISIBLE);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TalkingBaby.onVisibilityChanged(1);
    }
}
