/*
 * Places a banner AdView in a container along one edge of the activity's content FrameLayout and
 * can shrink that layout's first child, the Unity player view, so the two sit side by side. Calls
 * must come in order: create sets the screen fraction, edge and resize flag; loadAd measures the
 * player view, builds the container and AdView and sends the request; show and hide slide the
 * container in and out while animating the player's width or height; destroy restores the saved
 * layout and drops every reference. All view work runs on the UI thread, either through
 * runOnUiThread or through a main-looper Handler for delayed steps. Ad callbacks reach the
 * listener, each on a new background thread.
 */
package com.google.unity.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

/**
 * A helper class designed to simplify the implementation of side-by-side view banner ads in
 * a Unity game.
 */
public class UnitySideBySideAd {

    private static final String TAG = "UnitySideBySideAd";
    /**
     * For this long after show, a transparent clickable view covers the ad container, so taps land
     * on it instead of the AdView.
     */
    private static final long CLICK_BLOCKER_DELAY_MS = 1_000;
    /**
     * Delay before createCloseButton runs after show. It is longer than the click blocker delay,
     * and createCloseButton also removes any blocker still present.
     */
    private static final long CLOSE_BUTTON_DELAY_MS = 3_000;
    /**
     * Shared by the player resize animator and the container slide in both show and hide. Hide
     * also uses it as the delay before its cleanup, so the cleanup runs when the animations end.
     */
    private static final long ANIMATION_DURATION_MS = 500;

    /**
     * Fraction of the screen width (LEFT or RIGHT) or height (TOP or BOTTOM) the container takes.
     * For example, 0.25 of a 2400 px wide screen gives a 600 px container.
     */
    private float percentScreenArea;
    /**
     * When false, show and hide only change visibility: the player view is never resized and the
     * container never slides.
     */
    private boolean resizeMainWindowEnabled;
    /**
     * Container size in px, computed by loadAd. Show subtracts it from the player size, and both
     * show and hide use it as the off-screen slide distance.
     */
    private int adContainerWidthPx;
    private int adContainerHeightPx;
    /**
     * Player view size read in loadAd before show changes the layout. Show shrinks from these
     * values and hide animates back to them.
     */
    private int unityPlayerViewWidthPx;
    private int unityPlayerViewHeightPx;
    /**
     * Set true at the end of show and false by hide and destroy. It stops show from running twice
     * and stops hide from running when nothing is showing.
     */
    private boolean isAdVisible = false;
    /**
     * Set by create from an ordinal. While it is still null, loadAd, show and hide all take their
     * BOTTOM branches.
     */
    private SideBySideAdPosition position;

    /**
     * Bound to the main looper, so delayed runnables run on the same UI thread as the
     * runOnUiThread blocks and see their field writes in order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected @NonNull Activity unityPlayerActivity;
    /**
     * Null when the constructor got null and after destroy. Every public method then returns at
     * once, so the instance does nothing.
     */
    private @Nullable Activity activity;
    /**
     * Optional. Each forwarding thread checks it again before calling it.
     */
    private @Nullable UnitySideBySideAdListener listener;
    private @Nullable View clickBlocker;
    private @Nullable FrameLayout closeButtonContainer;
    private @Nullable ImageButton closeButton;
    private @Nullable FrameLayout adContainer;
    private @Nullable AdView adView;
    private @Nullable View unityPlayerView;
    /**
     * Copy of the player view's layout params, taken on the first loadAd only. Later loads keep
     * this first copy, so hide and destroy restore the layout from before any ad.
     */
    private @Nullable ViewGroup.LayoutParams originalUnityLayoutParams;

    public enum SideBySideAdPosition { BOTTOM, RIGHT, TOP, LEFT }

    /**
     * Instantiate a new {@code UnitySideBySideAd} instance.
     *
     * @param activity The native {@link android.app.Activity} instance.
     */
    public UnitySideBySideAd(Activity activity) {
        // A null activity leaves both fields unset, which makes every later public call a no-op.
        if (activity == null) {
            return;
        }

        this.activity = activity;
    }

    /**
     * Instantiate a new {@code UnitySideBySideAd} instance.
     *
     * @param activity The native {@link android.app.Activity} instance.
     * @param listener The {@link UnitySideBySideAdListener} instance.
     */
    public UnitySideBySideAd(Activity activity, UnitySideBySideAdListener listener) {
        // Same null handling as the one-argument constructor. The listener is kept only when the
        // activity is non-null.
        if (activity == null) {
            return;
        }

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Stores the percentage of the screen the Side-by-side AdView fills, its position along
     * one of the screen edges and whether the Unity Player is resized to make room for it.
     */
    public void create(
            float percentScreenArea, int adPositionValue, boolean resizeMainWindowEnabled) {

        this.percentScreenArea = percentScreenArea;
        // The int is an ordinal in declaration order, so 0 is BOTTOM, 1 RIGHT, 2 TOP and 3 LEFT. A
        // value outside 0 to 3 makes the array index throw ArrayIndexOutOfBoundsException.
        position = SideBySideAdPosition.values()[adPositionValue];
        this.resizeMainWindowEnabled = resizeMainWindowEnabled;
    }

    /**
     * Destroy the Side-by-side AdView instance and clean up it's resources.
     */
    public void destroy() {
        if (activity == null) {
            return;
        }

        // Ensure running on the UI thread.
        activity.runOnUiThread(() -> {
            // The player view is resized only while the ad is showing with resizing on, so this is
            // the only case where destroy must put back the saved params. After a hide, its
            // cleanup does that.
            if (isAdVisible) {
                if (resizeMainWindowEnabled) {
                    if (unityPlayerView != null) {
                        if (originalUnityLayoutParams != null) {
                            unityPlayerView.setLayoutParams(
                                    originalUnityLayoutParams);
                        }
                    }
                }
            }

            if (adContainer != null) {
                // Detaching the container also takes out the AdView and any close button or click
                // blocker inside it.
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                if (parent != null) {
                    parent.removeView(adContainer);
                }

                adContainer = null;
            }

            if (adView != null) {
                // The AdView is already out of the view tree because its container was removed
                // above.
                adView.destroy();
                adView = null;
            }

            isAdVisible = false;
            closeButton = null;
            closeButtonContainer = null;
            clickBlocker = null;
            unityPlayerView = null;
            originalUnityLayoutParams = null;
            // With activity null, every later public call returns early, and pending handler
            // runnables find null fields and do nothing, but for a hide's cleanup, which still
            // gives the player its layout back. A new instance is needed to show ads again.
            activity = null;
        });
    }

    /**
     * Hide the Side-by-side AdView instance if it is visible, animating it off screen and
     * restoring the Unity Player's original layout.
     */
    public void hide() {
        if (activity == null) {
            return;
        }

        // Ensure running on the UI thread.
        activity.runOnUiThread(() -> {
            if (!isAdVisible) {
                return;
            }

            // Cancels the close button and click blocker timers of the show that this hide ends.
            handler.removeCallbacksAndMessages(null);

            // Both views come from loadAd, and show sets isAdVisible only when they exist.
            if (adContainer != null && unityPlayerView != null) {
                // The close button is removed at once rather than animated. Nulling
                // closeButtonContainer lets the next show build a new button, because
                // createCloseButton returns early while it is set.
                if (closeButtonContainer != null) {
                    adContainer.removeView(closeButtonContainer);
                    closeButtonContainer = null;
                    closeButton = null;
                }

                if (clickBlocker != null) {
                    adContainer.removeView(clickBlocker);
                    clickBlocker = null;
                }

                // Animated path. Without resizing or saved params, the else branch hides the
                // container and pauses the AdView at once.
                if (resizeMainWindowEnabled && originalUnityLayoutParams != null) {
                    if (position == SideBySideAdPosition.LEFT
                            || position == SideBySideAdPosition.RIGHT) {
                        // Animates the player width from its current value back to the width
                        // measured in loadAd. For example, it goes from 1800 back to 2400 px when
                        // a 600 px ad was at the side.
                        ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getWidth(),
                                unityPlayerViewWidthPx);
                        animator.setDuration(ANIMATION_DURATION_MS);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.addUpdateListener(animation -> {
                            // The animator's last frame comes after the cleanup below has put
                            // back the saved params, which it must leave as they are.
                            if (unityPlayerView == null || unityPlayerView.getLayoutParams()
                                    == originalUnityLayoutParams) {
                                return;
                            }

                            int w = (int) animation.getAnimatedValue();
                            ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                            params.width = w;
                            unityPlayerView.setLayoutParams(params);
                        });

                        animator.start();

                        // Slides the container off by its own width toward its edge: negative X
                        // for LEFT, positive X for RIGHT.
                        adContainer
                                .animate()
                                .translationX(position == SideBySideAdPosition.LEFT
                                        ? -adContainerWidthPx :
                                        adContainerWidthPx)
                                .setDuration(ANIMATION_DURATION_MS)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    } else {
                        // Same as the width case, but restores the player height for TOP and
                        // BOTTOM.
                        ValueAnimator animator = ValueAnimator.ofInt(
                                unityPlayerView.getHeight(), unityPlayerViewHeightPx);
                        animator.setDuration(ANIMATION_DURATION_MS);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.addUpdateListener(animation -> {
                            // The animator's last frame comes after the cleanup below has put
                            // back the saved params, which it must leave as they are.
                            if (unityPlayerView == null || unityPlayerView.getLayoutParams()
                                    == originalUnityLayoutParams) {
                                return;
                            }

                            int h = (int) animation.getAnimatedValue();
                            ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                            params.height = h;
                            unityPlayerView.setLayoutParams(params);
                        });

                        animator.start();

                        // TOP moves up with a negative Y. BOTTOM, and a null position, move down.
                        adContainer
                                .animate()
                                .translationY(position == SideBySideAdPosition.TOP
                                        ? -adContainerHeightPx : adContainerHeightPx)
                                .setDuration(ANIMATION_DURATION_MS)
                                .setInterpolator(new DecelerateInterpolator())
                                .start();
                    }

                    // Runs after both animations have taken ANIMATION_DURATION_MS, unless a show
                    // cancels it first. Putting back the saved params object also undoes the
                    // gravity that show set on the player view. Both are read now, because a
                    // destroy in between drops the fields but leaves the layout to this cleanup.
                    View playerView = unityPlayerView;
                    ViewGroup.LayoutParams savedParams = originalUnityLayoutParams;
                    handler.postDelayed(() -> {
                        if (playerView != null) {
                            if (savedParams != null) {
                                playerView.setLayoutParams(savedParams);
                            }
                        }

                        if (adContainer != null) {
                            adContainer.setVisibility(View.GONE);
                        }

                        if (adView != null) {
                            adView.setVisibility(View.INVISIBLE);
                            // Pausing the hidden AdView is undone by the resume call in show.
                            adView.pause();
                        }
                    }, ANIMATION_DURATION_MS);
                } else {
                    if (adContainer != null) {
                        adContainer.setVisibility(View.GONE);
                    }

                    if (adView != null) {
                        adView.setVisibility(View.INVISIBLE);
                        adView.pause();
                    }
                }

                isAdVisible = false;
            }
        });
    }

    /**
     * Load Side-by-side AdView with an ad unit ID and an ad request.
     */
    public void loadAd(@NonNull String adUnitId, @NonNull AdRequest adRequest) {
        if (activity == null) {
            return;
        }

        // Ensure running on the UI thread.
        activity.runOnUiThread(() -> {
            ViewGroup rootContentView = activity.findViewById(android.R.id.content);
            // The UnityPlayer's view is taken to be the first child of the activity's
            // content view.

            if (rootContentView instanceof FrameLayout) {
                FrameLayout mainFrameLayout = (FrameLayout) rootContentView;

                // With no child there is no player view to resize, so no container is built and no
                // request is sent.
                if (mainFrameLayout.getChildCount() == 0) {
                    return;
                }

                unityPlayerView = mainFrameLayout.getChildAt(0);

                // The cast holds because children of a FrameLayout carry FrameLayout.LayoutParams,
                // which extend MarginLayoutParams. The copy keeps the saved state from changing
                // when show edits the live params.
                if (originalUnityLayoutParams == null) {
                    originalUnityLayoutParams =
                            new FrameLayout.LayoutParams(
                                    (ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
                }

                // While an ad is showing, the player is shrunk, so the size measured before show
                // is kept.
                if (!isAdVisible) {
                    unityPlayerViewWidthPx = unityPlayerView.getWidth();
                    unityPlayerViewHeightPx = unityPlayerView.getHeight();
                }

                // The fraction applies to the full display size in pixels from DisplayMetrics, not
                // to the size of the content view.
                Point screenSize = getAdScreenSize();
                int w = screenSize.x;
                int h = screenSize.y;
                int gravity = Gravity.TOP;

                // Side positions scale only the width and keep the full height. TOP and BOTTOM
                // scale only the height and keep the full width. For example, BOTTOM at 0.15 on a
                // 1080x2400 display gives a 1080x360 container.
                if (position == SideBySideAdPosition.LEFT ||
                        position == SideBySideAdPosition.RIGHT) {
                    w = (int) (w * percentScreenArea);
                    // TOP plus LEFT or RIGHT pins the container to that side. Its full-screen
                    // height makes it fill the whole edge.
                    gravity |= (position == SideBySideAdPosition.LEFT)
                            ? Gravity.LEFT : Gravity.RIGHT;
                } else {
                    h = (int) (h * percentScreenArea);

                    // TOP keeps the initial Gravity.TOP. BOTTOM, and a null position, switch to
                    // Gravity.BOTTOM.
                    if (position != SideBySideAdPosition.TOP) {
                        gravity = Gravity.BOTTOM;
                    }
                }

                // A later load replaces the previous container and AdView, so only one stays in
                // the layout for hide and destroy to remove.
                if (adContainer != null) {
                    mainFrameLayout.removeView(adContainer);
                }

                if (adView != null) {
                    adView.destroy();
                }

                // The container starts GONE, so nothing appears until show makes it visible. A
                // load while an ad is showing puts the new one in its place at once.
                adContainer = new FrameLayout(activity);
                adContainer.setClickable(false);
                adContainer.setVisibility(isAdVisible ? View.VISIBLE : View.GONE);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                // Kept for show, which subtracts them from the player size, and for the slide
                // distances in show and hide.
                adContainerWidthPx = w;
                adContainerHeightPx = h;
                params.gravity = gravity;
                mainFrameLayout.addView(adContainer, params);

                // The ad size is given in dp.
                float density = activity.getResources().getDisplayMetrics().density;
                // AdSize takes dp, so pixels are divided by the density and truncated. At density
                // 3.0, 360 px becomes 120 dp and 1080 px becomes 360 dp.
                AdSize adSize = new AdSize((int) (w / density), (int) (h / density));

                adView = new AdView(activity);
                adView.setAdUnitId(adUnitId);
                adView.setAdSize(adSize);
                // While INVISIBLE, the AdView is still laid out in the container but not drawn,
                // until show makes it VISIBLE.
                adView.setVisibility(isAdVisible ? View.VISIBLE : View.INVISIBLE);
                adView.setBackgroundColor(Color.BLACK);

                // WRAP_CONTENT with CENTER lets the AdView take its own size in the middle of the
                // container.
                FrameLayout.LayoutParams adParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

                adContainer.addView(adView, adParams);
                // Each callback starts a new thread, so the listener runs off the UI thread.
                // Separate threads give no ordering between callbacks, so for example onAdLoaded
                // and onAdImpression may reach the listener in either order.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAdClicked();
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAdClosed();
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAdFailedToLoad(adError);
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAdImpression();
                                    }
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onAdLoaded();
                                    }
                                }
                            }).start();
                        }
                    }
                });

                // Forwards the paid value in three parts: precision type, value in micros and
                // currency code. It runs on a new thread like the other callbacks.
                adView.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        if (listener != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onPaidEvent(adValue.getPrecisionType(),
                                                adValue.getValueMicros(),
                                                adValue.getCurrencyCode());
                                    }
                                }
                            }).start();
                        }
                    }
                });

                // The request is sent only after the AdView is attached and both listeners are
                // set.
                adView.loadAd(adRequest);
            }
        });
    }

    /**
     * Show the Side-by-side AdView instance if not already visible, animating it over the Unity
     * Player and resizing the player into the remaining space.
     *
     * @param enableCloseButton Whether or not to show the Close button when the ad is displayed.
     *                          This button allows the user to dismiss the ad early. The Close
     *                          button appears after a 3-second delay.
     */
    public void show(boolean enableCloseButton) {
        if (activity == null) {
            return;
        }

        // Ensure running on the UI thread.
        activity.runOnUiThread(() -> {
            // A second show while visible does nothing, so no second click blocker or close button
            // timer is added.
            if (isAdVisible) {
                return;
            }

            // All three come from loadAd. Calling show before loadAd, or after destroy, has no
            // effect.
            if (adContainer == null || adView == null || unityPlayerView == null) {
                return;
            }

            // Cancels the cleanup of a hide whose animations have not ended yet.
            handler.removeCallbacksAndMessages(null);

            // The target player size is the measured full size minus the container along the ad's
            // axis. For example, a 2400 px width with a 600 px RIGHT ad leaves 1800 px.
            int unityViewWidth = unityPlayerViewWidthPx;
            int unityViewHeight = unityPlayerViewHeightPx;
            // Gravity pins the player to the side away from the ad, so it shrinks away from it.
            // RIGHT and BOTTOM keep LEFT|TOP, LEFT pins to the right edge, and TOP pins to the
            // bottom.
            int gravity = Gravity.LEFT | Gravity.TOP;

            if (position == SideBySideAdPosition.LEFT || position == SideBySideAdPosition.RIGHT) {
                unityViewWidth -= adContainerWidthPx;

                if (position == SideBySideAdPosition.LEFT) {
                    gravity = Gravity.RIGHT | Gravity.TOP;
                }
            } else {
                unityViewHeight -= adContainerHeightPx;

                if (position == SideBySideAdPosition.TOP) {
                    gravity = Gravity.BOTTOM | Gravity.LEFT;
                }
            }

            // Made visible before the animations start, because a GONE view is neither laid out
            // nor drawn.
            adContainer.setVisibility(View.VISIBLE);

            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();
            }

            // Without resizing, the container just appears over the player at its edge, with no
            // slide and no layout change.
            if (resizeMainWindowEnabled) {
                // A new params copy carries the new gravity. The animator then changes its width
                // or height on each frame.
                FrameLayout.LayoutParams unityParams =
                        new FrameLayout.LayoutParams(
                                (ViewGroup.MarginLayoutParams) unityPlayerView.getLayoutParams());
                unityParams.gravity = gravity;

                unityPlayerView.setLayoutParams(unityParams);

                if (position == SideBySideAdPosition.LEFT
                        || position == SideBySideAdPosition.RIGHT) {
                    // Starts from the player's current width rather than the stored one, so the
                    // animation begins wherever the view is now.
                    ValueAnimator animator = ValueAnimator.ofInt(unityPlayerView.getWidth(),
                            unityViewWidth);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(animation -> {
                        if (unityPlayerView == null) {
                            return;
                        }

                        int w = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                        params.width = w;
                        unityPlayerView.setLayoutParams(params);
                    });
                    animator.start();

                    // Places the container one container-width beyond its edge, then slides it to
                    // 0, so it enters in step with the player shrinking.
                    adContainer.setTranslationX(position == SideBySideAdPosition.LEFT
                            ? -adContainerWidthPx : adContainerWidthPx);
                    adContainer
                            .animate()
                            .translationX(0)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                } else {
                    ValueAnimator animator = ValueAnimator.ofInt(
                            unityPlayerView.getHeight(), unityViewHeight);
                    animator.setDuration(ANIMATION_DURATION_MS);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(animation -> {
                        if (unityPlayerView == null) {
                            return;
                        }

                        int h = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams params = unityPlayerView.getLayoutParams();
                        params.height = h;
                        unityPlayerView.setLayoutParams(params);
                    });
                    animator.start();

                    // Same as the horizontal case: TOP starts above the screen and BOTTOM starts
                    // below it, then both slide to 0.
                    adContainer.setTranslationY(position == SideBySideAdPosition.TOP
                            ? -adContainerHeightPx : adContainerHeightPx);
                    adContainer
                            .animate()
                            .translationY(0)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                }
            }

            // Removes a blocker left by an earlier show whose timer has not fired, so the
            // container holds only one.
            if (clickBlocker != null) {
                if (adContainer != null) {
                    adContainer.removeView(clickBlocker);
                }
            }

            // Added after the AdView, so it sits on top and takes every tap until it is removed.
            clickBlocker = new View(activity);
            clickBlocker.setClickable(true);
            clickBlocker.setBackgroundColor(Color.TRANSPARENT);
            adContainer.addView(clickBlocker, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The null checks skip the removal when createCloseButton or destroy has already
            // removed the blocker. Hide cancels this timer.
            handler.postDelayed(() -> {
                if (adContainer != null) {
                    if (clickBlocker != null) {
                        adContainer.removeView(clickBlocker);
                        clickBlocker = null;
                    }
                }
            }, CLICK_BLOCKER_DELAY_MS);

            // Set before the delayed steps run, so hide works during the slide-in too.
            isAdVisible = true;

            if (enableCloseButton) {
                // createCloseButton runs later on the main looper, unless hide cancels it. It
                // checks the activity, the container and any existing button first, because
                // destroy may have run in between.
                handler.postDelayed(this::createCloseButton, CLOSE_BUTTON_DELAY_MS);
            }
        });
    }

    /**
     * Builds a round, translucent close button centered in a 48 dp touch area at the container's
     * top-left corner. It is only called from the handler, so it runs on the UI thread.
     */
    private void createCloseButton() {
        if (activity == null) {
            return;
        }

        if (adContainer == null) {
            return;
        }

        // One button per show. Hide nulls this field so the next show can add a new button.
        if (closeButtonContainer != null) {
            return;
        }

        // A blocker still present is removed so the close button and the ad below it can take
        // taps.
        if (clickBlocker != null) {
            adContainer.removeView(clickBlocker);
            clickBlocker = null;
        }

        closeButton = new ImageButton(activity);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.argb(204, 48, 48, 48));
        closeButton.setBackground(drawable);

        // 6 dp of padding around the icon inside the 36 dp circle. At density 2.0 that is 12 px
        // inside a 72 px button.
        int padding = dpToPx(6);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        try {
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setColorFilter(Color.argb(204, 242, 242, 242));
        } catch (RuntimeException e) {
            // The button still works without the icon.
        }

        // Hides the ad, then reports onAdClosed to the listener on a new thread, as the AdView
        // callbacks do.
        closeButton.setOnClickListener(v -> {
            hide();

            if (listener != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                }).start();
            }
        });

        // A 36 dp circle centered inside a 48 dp container, which gives a larger tap area than the
        // visible button.
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(dpToPx(36), dpToPx(36),
                Gravity.CENTER);

        closeButtonContainer = new FrameLayout(activity);
        closeButtonContainer.addView(closeButton, btnParams);

        FrameLayout.LayoutParams btnContainerParams = new FrameLayout.LayoutParams(dpToPx(48),
                dpToPx(48),
                Gravity.TOP | Gravity.LEFT);
        // Added after the AdView, and after any blocker is removed, so it draws on top and gets
        // taps.
        adContainer.addView(closeButtonContainer, btnContainerParams);
    }

    /**
     * Rounds dp times density. For example, 36 dp at density 2.75 gives 99 px. With no activity,
     * the dp value comes back unchanged.
     */
    private int dpToPx(int dp) {
        if (activity == null) {
            return dp;
        }

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Returns the display size in pixels. With no activity it returns (0, 0).
     */
    private Point getAdScreenSize() {
        Point size = new Point();

        if (activity == null) {
            return size;
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        size.x = metrics.widthPixels;
        size.y = metrics.heightPixels;

        return size;
    }
}
