/*
 * Tests UnitySideBySideAd as a game's scripts call it, in a Robolectric activity of 400 x 600 dp
 * at xhdpi. The content frame holds the player first and each ad container after it. Main-looper
 * time is paused and moves only through idle, so the slide, the 1 s click blocker and the 3 s
 * close button can be stepped to the millisecond. Listener calls go into a blocking queue, marked
 * when they come on the main thread, and nextEvent waits for them. The helpers find views by
 * position and class: the newest container is content's last child, its child 0 is the AdView, an
 * exact View child is the click blocker and a FrameLayout child is the close-button area.
 */
package com.google.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.time.Duration;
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

    /**
     * Position codes for create. The tests expect BOTTOM to pin the container with Gravity.BOTTOM,
     * RIGHT with TOP | RIGHT, TOP with TOP and LEFT with TOP | LEFT.
     */
    private static final int BOTTOM = 0;
    private static final int RIGHT = 1;
    private static final int TOP = 2;
    private static final int LEFT = 3;

    /** Listener calls, each with its arguments, and "on main" when it came on the main thread. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each callback stores its name and arguments as one string, so a test compares a whole event
     * with a single assertEquals.
     */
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
        // Looper.myLooper() is null on a thread with no looper, so background calls never get the
        // suffix; tests that expect the bare name prove the call came off the main thread.
        events.add(Looper.myLooper() == Looper.getMainLooper() ? event + " on main" : event);
    }

    private String nextEvent() throws InterruptedException {
        // Waits up to 5 s because calls arrive on other threads. On a timeout the assert fails
        // with a message, not with a null compared later.
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", event);
        return event;
    }

    private void assertNothingHeard() throws InterruptedException {
        // 300 ms is how long a late background call has to arrive before silence counts as nothing
        // heard.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    /**
     * Also called again by the resize test to get a new activity and player for each case.
     */
    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new View(activity);
        activity.setContentView(player);
        // Runs the first layout pass, so player.getWidth() and getHeight() give real sizes before
        // any test reads them.
        idle(0);
        content = activity.findViewById(android.R.id.content);
        metrics = activity.getResources().getDisplayMetrics();
    }

    static void idle(long millis) {
        // In Robolectric's paused looper mode, idleFor moves the clock forward and runs every task
        // that falls due, postDelayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A new ad at the given edge, taking a quarter of the screen, loaded. */
    private UnitySideBySideAd load(int position, boolean resize) throws InterruptedException {
        // Waiting for onAdLoaded here also takes it off the queue, so a test's next nextEvent sees
        // only what came after the load.
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        ad.create(0.25f, position, resize);
        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        assertEquals("onAdLoaded", nextEvent());
        return ad;
    }

    /** The newest ad container: each loadAd adds one after the player view. */
    private FrameLayout container() {
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private AdView adView() {
        return (AdView) container().getChildAt(0);
    }

    private boolean hasClickBlocker() {
        for (int i = 1; i < container().getChildCount(); i++) {
            // An exact class match finds only a plain View; AdView and FrameLayout are View
            // subclasses and don't match. The loop starts at 1 to skip the AdView.
            if (container().getChildAt(i).getClass() == View.class) {
                return true;
            }
        }
        return false;
    }

    private ViewGroup closeButtonArea() {
        for (int i = 1; i < container().getChildCount(); i++) {
            if (container().getChildAt(i) instanceof FrameLayout) {
                return (ViewGroup) container().getChildAt(i);
            }
        }
        // Null means no close button, which tests expect before 3 s or after show(false).
        return null;
    }

    /** A finger down and up at the middle of the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own frame, which is what dispatchTouchEvent expects.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // DOWN then UP at the same point makes a click. The view posts performClick to the looper
        // on UP, so the idle(0) below is what runs it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    @Test
    public void loadAtRightBuildsHiddenContainerAndReportsLoaded() throws Exception {
        load(RIGHT, true);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container().getLayoutParams();
        // 400 dp at density 2 is 800 px, so a side ad is 200 px wide and the full height.
        assertEquals(metrics.widthPixels / 4, params.width);
        assertEquals(metrics.heightPixels, params.height);
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        // The container stays GONE until show.
        assertEquals(View.GONE, container().getVisibility());
        assertTrue(container().getChildAt(0) instanceof AdView);
    }

    @Test
    public void loadSizesAndPinsTheContainerAtEachEdgeAndGivesTheAdItsSizeInDp()
            throws Exception {
        // Side ads take a quarter of the width and the full height; top and bottom ads take the
        // full width and a quarter of the height.
        int[][] cases = { // position, width, height, gravity
                {LEFT, metrics.widthPixels / 4, metrics.heightPixels, Gravity.TOP | Gravity.LEFT},
                {TOP, metrics.widthPixels, metrics.heightPixels / 4, Gravity.TOP},
                {BOTTOM, metrics.widthPixels, metrics.heightPixels / 4, Gravity.BOTTOM}};
        for (int[] expected : cases) {
            // Each pass makes a new ad whose container becomes content's last child, so
            // container() reads the one just made.
            load(expected[0], true);
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) container().getLayoutParams();
            assertEquals(expected[1], params.width);
            assertEquals(expected[2], params.height);
            assertEquals(expected[3], params.gravity);

            // Measured on its own, the AdView takes its AdSize times the density.
            adView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            assertEquals(expected[1], adView().getMeasuredWidth());
            assertEquals(expected[2], adView().getMeasuredHeight());
        }
    }

    @Test
    public void loadFailsWithAnEmptyAdUnitIdAndNeedsAPlayerView() throws Exception {
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        ad.create(0.25f, RIGHT, true);
        ad.loadAd("", new AdRequest.Builder().build());
        assertEquals("onAdFailedToLoad The ad unit ID is empty.", nextEvent());

        // With content emptied there is no player view, and the test expects loadAd to add nothing
        // and report nothing.
        content.removeAllViews();
        ad = new UnitySideBySideAd(activity, listener);
        ad.create(0.25f, RIGHT, true);
        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        assertEquals(0, content.getChildCount());
        assertNothingHeard();
    }

    @Test
    public void showWithResizeShrinksThePlayerAwayFromEachEdgeAndSlidesTheAdIn()
            throws Exception {
        // The player gets a gravity away from the ad's edge. For a TOP ad it sinks to BOTTOM |
        // LEFT; for a BOTTOM ad it keeps LEFT | TOP.
        int[][] cases = { // position, gravity of the player
                {RIGHT, Gravity.LEFT | Gravity.TOP},
                {LEFT, Gravity.RIGHT | Gravity.TOP},
                {TOP, Gravity.BOTTOM | Gravity.LEFT},
                {BOTTOM, Gravity.LEFT | Gravity.TOP}};
        for (int[] expected : cases) {
            // A new activity for each case, so no shrunken player carries over; width and height
            // are read after that layout.
            setUp();
            int width = player.getWidth();
            int height = player.getHeight();
            load(expected[0], true).show(false);
            idle(500);

            // Side ads take width from the player, while top and bottom ads take height.
            boolean side = expected[0] == LEFT || expected[0] == RIGHT;
            assertEquals(side ? width - container().getWidth() : width, player.getWidth());
            assertEquals(side ? height : height - container().getHeight(), player.getHeight());
            assertEquals(expected[1],
                    ((FrameLayout.LayoutParams) player.getLayoutParams()).gravity);
            assertEquals(View.VISIBLE, container().getVisibility());
            assertEquals(View.VISIBLE, adView().getVisibility());
            // Zero translation after 500 ms means the slide-in has ended.
            assertEquals(0f, container().getTranslationX(), 0f);
            assertEquals(0f, container().getTranslationY(), 0f);
        }
    }

    @Test
    public void showAndHideWithoutResizeOnlyChangeVisibility() throws Exception {
        int width = player.getWidth();
        ViewGroup.LayoutParams params = player.getLayoutParams();
        UnitySideBySideAd ad = load(RIGHT, false);

        ad.show(false);
        idle(500);
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(width, player.getWidth());
        // assertSame proves that without resize the player keeps the very same LayoutParams
        // object, not just equal values.
        assertSame(params, player.getLayoutParams());
        assertEquals(0f, container().getTranslationX(), 0f);

        ad.hide();
        assertEquals(View.GONE, container().getVisibility());
        // Hide leaves the AdView INVISIBLE inside the GONE container.
        assertEquals(View.INVISIBLE, adView().getVisibility());
        assertSame(params, player.getLayoutParams());
    }

    @Test
    public void showBeforeLoadDoesNothingAndASecondShowAddsNoSecondBlocker() throws Exception {
        UnitySideBySideAd ad = new UnitySideBySideAd(activity, listener);
        ad.create(0.25f, RIGHT, true);
        // With no load there is no container, so show(true) and 3 s change nothing.
        ad.show(true);
        idle(3000);
        assertEquals(1, content.getChildCount());

        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        ad.show(false);
        idle(500);
        // A second show while showing: the translation is read with no idle, so any restarted
        // slide would show, and two children mean one AdView and one blocker.
        ad.show(false);
        assertEquals(0f, container().getTranslationX(), 0f);
        assertEquals(2, container().getChildCount());
    }

    @Test
    public void theClickBlockerTakesTapsForTheFirstSecond() throws Exception {
        load(RIGHT, true).show(false);
        idle(500);
        // At 500 ms the blocker swallows the tap, so the ad reports no click.
        tap(container());
        assertNothingHeard();

        // At 1 s the blocker has gone, so the next tap reaches the AdView.
        idle(500);
        assertFalse(hasClickBlocker());
        tap(container());
        assertEquals("onAdClicked", nextEvent());
    }

    @Test
    public void theCloseButtonComesAfterThreeSecondsWhenAskedAndHidesTheAd() throws Exception {
        UnitySideBySideAd ad = load(RIGHT, true);
        ad.show(false);
        // show(false) never brings the close button, even after 3 s.
        idle(3000);
        assertNull(closeButtonArea());
        ad.hide();
        idle(500);

        ad.show(true);
        // Nothing at 2.9 s and a button at 3.0 s pin the delay to exactly 3 s.
        idle(2900);
        assertNull(closeButtonArea());
        idle(100);
        tap(closeButtonArea().getChildAt(0));
        idle(500);
        assertEquals(View.GONE, container().getVisibility());
        assertEquals("onAdClosed", nextEvent());
    }

    @Test
    public void hideGivesThePlayerItsLayoutBackAndDoesNothingWhenNotShowing()
            throws Exception {
        int width = player.getWidth();
        ViewGroup.LayoutParams params = player.getLayoutParams();
        UnitySideBySideAd ad = load(LEFT, true);
        // Hide on an ad that was loaded but never shown keeps the player's params and the
        // container's translation.
        ad.hide();
        idle(500);
        assertSame(params, player.getLayoutParams());
        assertEquals(0f, container().getTranslationX(), 0f);

        ad.show(true);
        idle(3000);
        ad.hide();
        idle(500);
        FrameLayout.LayoutParams restored = (FrameLayout.LayoutParams) player.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, restored.width);
        // -1 is the gravity when none is set, so the player is back to MATCH_PARENT with no
        // gravity.
        assertEquals(-1, restored.gravity);
        assertEquals(width, player.getWidth());
        assertEquals(View.GONE, container().getVisibility());
        assertEquals(View.INVISIBLE, adView().getVisibility());
        // A LEFT ad slides out by its own width past the left edge, so its translation is minus
        // the container's width.
        assertEquals(-container().getWidth(), container().getTranslationX(), 0f);
        assertNull(closeButtonArea());

        // A show before hide's slide-out has ended keeps the ad showing.
        ad.show(false);
        idle(500);
        // Hide and then an immediate show: the test expects the show to win over hide's pending
        // cleanup, with the player shrunk again.
        ad.hide();
        ad.show(false);
        idle(500);
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(width - container().getWidth(), player.getWidth());
    }

    @Test
    public void aSecondLoadWhileShowingReplacesTheAdInPlace() throws Exception {
        int width = player.getWidth();
        UnitySideBySideAd ad = load(RIGHT, true);
        ad.show(false);
        idle(500);
        // A second load on the showing ad keeps one container, so content still has two children
        // and both views stay visible.
        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        assertEquals("onAdLoaded", nextEvent());
        assertEquals(2, content.getChildCount());
        assertEquals(View.VISIBLE, container().getVisibility());
        assertEquals(View.VISIBLE, adView().getVisibility());

        ad.hide();
        idle(500);
        ad.show(false);
        idle(500);
        // After the reload, hide and show still shrink the player by the container's width.
        assertEquals(width - container().getWidth(), player.getWidth());
    }

    @Test
    public void destroyRestoresThePlayerRemovesTheAdAndEndsTheInstance() throws Exception {
        int width = player.getWidth();
        UnitySideBySideAd ad = load(RIGHT, true);
        ad.show(true);
        idle(500);
        ad.destroy();
        // 3 s covers the pending blocker and close-button timers, so the check shows nothing comes
        // back after destroy.
        idle(3000);
        assertEquals(1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(width, player.getWidth());

        // After destroy, every call is expected to do nothing: no container is added and no event
        // is heard.
        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        ad.show(true);
        ad.hide();
        idle(3000);
        assertEquals(1, content.getChildCount());
        assertNothingHeard();

        // A destroy right after hide leaves the player's layout to hide's cleanup.
        ad = load(RIGHT, true);
        ad.show(false);
        idle(500);
        ad.hide();
        // A destroy right after hide: after 500 ms the player is back to MATCH_PARENT.
        ad.destroy();
        idle(500);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
    }

    @Test
    public void adEventsReachTheListenerOffTheMainThread() throws Exception {
        load(RIGHT, true);
        // AdView reports impressions, closes and paid values only when a caller invokes its
        // listeners directly. The expected strings lack " on main", so the calls must come off the
        // main thread.
        adView().getAdListener().onAdImpression();
        assertEquals("onAdImpression", nextEvent());
        adView().getAdListener().onAdClosed();
        assertEquals("onAdClosed", nextEvent());
        // Precision 2, 1500 micros and "EUR" should pass through to onPaidEvent unchanged.
        adView().getOnPaidEventListener().onPaidEvent(new AdValue(2, 1500, "EUR"));
        assertEquals("onPaidEvent 2 1500 EUR", nextEvent());
    }

    @Test
    public void aNullActivityMakesEveryCallANoOp() throws Exception {
        // With a null activity, the test expects every call to return without adding views or
        // calling the listener.
        UnitySideBySideAd ad = new UnitySideBySideAd(null, listener);
        ad.create(0.25f, RIGHT, true);
        ad.loadAd("ad-unit", new AdRequest.Builder().build());
        ad.show(true);
        ad.hide();
        ad.destroy();
        idle(3000);
        assertEquals(1, content.getChildCount());
        assertNothingHeard();
    }
}
