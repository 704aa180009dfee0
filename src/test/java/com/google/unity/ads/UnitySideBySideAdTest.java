package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drives UnitySideBySideAd as a game's scripts do, in an activity whose first child is the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-xhdpi")
public class UnitySideBySideAdTest {

    /** Listener calls, each with its arguments, and "on main" when it came on the main thread. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final UnitySideBySideAdListener listener = new UnitySideBySideAdListener() {
        @Override public void onAdLoaded() { record("onAdLoaded"); }
        @Override public void onAdFailedToLoad(LoadAdError error) {
            record("onAdFailedToLoad " + error.getMessage());
        }
        @Override public void onAdImpression() { record("onAdImpression"); }
        @Override public void onAdClicked() { record("onAdClicked"); }
        @Override public void onAdClosed() { record("onAdClosed"); }
        @Override public void onPaidEvent(int precisionType, long valueMicros, String currency) {
            record("onPaidEvent " + precisionType + " " + valueMicros + " " + currency);
        }
    };

    private Activity activity;
    private FrameLayout content;
    private View player;
    private DisplayMetrics metrics;

    private void record(String event) {
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event + " on main" : event);
    }

    private String nextEvent() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", event);
        return event;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new View(activity);
        activity.setContentView(player);
        shadowOf(Looper.getMainLooper()).idle();
        content = activity.findViewById(android.R.id.content);
        metrics = activity.getResources().getDisplayMetrics();
    }

    private FrameLayout container() {
        return (FrameLayout) content.getChildAt(1);
    }

    @Test
    public void loadAtRightBuildsHiddenContainerAndReportsLoaded() throws Exception {
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        ad.create(0.25f, 1, true);
        ad.loadAd("ad-unit", new AdRequest.Builder().build());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container().getLayoutParams();
        assertEquals(metrics.widthPixels / 4, params.width);
        assertEquals(metrics.heightPixels, params.height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        assertEquals(View.GONE, container().getVisibility());
        assertTrue(container().getChildAt(0) instanceof AdView);
        assertEquals("onAdLoaded", nextEvent());
    }
}
