/*
 * Drives one UnitySideBySideAd through create, loadAd, show, taps and its close button, then a
 * second ad through show, hide, a failed load and destroy. After each step it prints the player's
 * size and gravity, the newest ad container's state and the listener calls heard since the last
 * step. Time on the main looper moves only through the borrowed idle, and tap also runs a
 * zero-length idle. The listener only appends text to a queue, which step drains, so each event
 * prints under the step that caused it or a later one.
 */
package com.google.unity.ads;

import static com.google.unity.ads.UnitySideBySideAdTest.idle;
import static com.google.unity.ads.UnitySideBySideAdTest.tap;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the game engine's part with Robolectric as the Android host. Run it with
 * {@code mvn -B -q test -Dtest=SideBySideExample}. It prints what each call changes and asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SideBySideExample {

    /**
     * A blocking queue lets step wait for calls made on background threads instead of missing ones
     * not yet delivered.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final UnitySideBySideAdListener listener = new UnitySideBySideAdListener() {
        @Override public void onAdLoaded() { heard.add("onAdLoaded()"); }
        @Override public void onAdFailedToLoad(LoadAdError error) {
            // With an empty ad unit ID, AdView's load gives code 1 and the message "The ad unit ID
            // is empty."
            heard.add("onAdFailedToLoad(" + error.getCode() + ", \"" + error.getMessage() + "\")");
        }
        @Override public void onAdImpression() { heard.add("onAdImpression()"); }
        @Override public void onAdClicked() { heard.add("onAdClicked()"); }
        @Override public void onAdClosed() { heard.add("onAdClosed()"); }
        @Override public void onPaidEvent(int precisionType, long valueMicros, String currency) {
            heard.add("onPaidEvent(" + precisionType + ", " + valueMicros + ", " + currency + ")");
        }
    };

    /**
     * The activity's content frame: its first child is the player, and each ad container is added
     * after it.
     */
    private FrameLayout content;
    private View player;

    @Test
    public void run() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views can be laid
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new View(activity);
        activity.setContentView(player);
        content = activity.findViewById(android.R.id.content);
        // Runs the pending main-looper work, such as the first layout, so the first step prints
        // real sizes.
        idle(0);
        step("start");

        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        // 0.25 is the share of the screen, 1 is RIGHT in the position codes the tests use (BOTTOM
        // 0, RIGHT 1, TOP 2, LEFT 3), and true lets the player be resized.
        ad.create(0.25f, 1, true);
        ad.loadAd("example-ad-unit", new AdRequest.Builder().build());
        idle(0);
        step("create(0.25, RIGHT, resize) and loadAd");

        // true asks for the close button, which the tests expect 3 s after show; the click blocker
        // covers the ad for the first second.
        ad.show(true);
        idle(500);
        step("show(true), 500 ms later");
        // At 500 ms the blocker still takes the tap, so no onAdClicked should print here.
        tap(container());
        step("tap on the ad while the click blocker is there");
        idle(600);
        // At 1.1 s the blocker is gone, so a tap on the AdView, child 0, reports onAdClicked.
        tap(container().getChildAt(0));
        step("tap on the AdView after 1 s");
        idle(2000);
        step("3 s after show");
        // With the blocker gone, the container's second child is the close button's FrameLayout,
        // and its first child is the button.
        tap(((ViewGroup) container().getChildAt(1)).getChildAt(0));
        idle(500);
        step("tap on the close button, 500 ms later");

        ad.destroy();
        step("destroy");

        ad = new UnitySideBySideAd(activity, listener);
        // 0 is BOTTOM, and false leaves the player's layout as it is.
        ad.create(0.15f, 0, false);
        ad.loadAd("example-ad-unit", new AdRequest.Builder().build());
        idle(0);
        step("second ad: create(0.15, BOTTOM, no resize) and loadAd");
        ad.show(false);
        idle(500);
        step("show(false), 500 ms later");
        ad.hide();
        idle(500);
        step("hide, 500 ms later");
        // AdView's load fails on an empty ad unit ID, so the listener hears onAdFailedToLoad with
        // code 1.
        ad.loadAd("", new AdRequest.Builder().build());
        idle(0);
        step("loadAd with an empty ad unit ID");
        ad.destroy();
        step("destroy");
    }

    private FrameLayout container() {
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * -1 is the gravity of FrameLayout.LayoutParams when none is set. Any horizontal gravity but
     * RIGHT prints LEFT, and any vertical one but BOTTOM prints TOP; Gravity.TOP | Gravity.RIGHT
     * prints "RIGHT|TOP", and a plain Gravity.BOTTOM prints "LEFT|BOTTOM".
     */
    private static String gravity(int gravity) {
        if (gravity == -1) {
            return "none";
        }
        return ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? "RIGHT" : "LEFT")
                + "|" + ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? "BOTTOM" : "TOP");
    }

    /** Prints the step, what the views show now and what the listener heard. */
    private void step(String name) throws InterruptedException {
        System.out.println("== " + name);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) player.getLayoutParams();
        System.out.println("   player " + player.getWidth() + "x" + player.getHeight()
                + ", gravity " + gravity(params.gravity));
        // Only the player is left, so there is no container to describe.
        if (content.getChildCount() == 1) {
            System.out.println("   no ad container");
        } else {
            FrameLayout container = container();
            boolean blocker = false;
            boolean closeButton = false;
            // Index 0 is the AdView. The children after it are told apart by class: an exact View
            // is the click blocker, and a FrameLayout is the close button's area.
            for (int i = 1; i < container.getChildCount(); i++) {
                blocker |= container.getChildAt(i).getClass() == View.class;
                closeButton |= container.getChildAt(i) instanceof FrameLayout;
            }
            System.out.println("   " + (content.getChildCount() - 1) + " container(s), newest "
                    + container.getWidth() + "x" + container.getHeight()
                    + ", " + (container.getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE")
                    + ", translation (" + container.getTranslationX() + ", "
                    + container.getTranslationY() + "), click blocker " + (blocker ? "in" : "out")
                    + ", close button " + (closeButton ? "in" : "out"));
        }
        // Keeps reading until 300 ms pass with nothing new, so late background calls still print
        // under this step.
        for (String event = heard.poll(300, TimeUnit.MILLISECONDS); event != null;
                event = heard.poll(300, TimeUnit.MILLISECONDS)) {
            System.out.println("   listener heard " + event);
        }
    }
}
