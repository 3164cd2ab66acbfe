/*
 * Runs a coin-burst animation. startFlight clones the template coin view up to twenty times into
 * the activity's decor view and scatters the clones on a ring around the screen centre. It then
 * grows and spins each clone and flies it along a curved path to the target's top-right corner.
 * The configured duration is split evenly between the grow and flight phases, and per-coin delays
 * stagger both. A listener is told about the start, each arrival, cancellation and completion, and
 * one counter per run lets the last arrival trigger onFinished. setDuration affects only runs
 * started afterwards, while the listener is read each time an event fires.
 */
package app.topics;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.random.Random;

public final class CoinAnimator {
    public static final CoinAnimatorCompanion Companion = new CoinAnimatorCompanion(null);
    private final View coinView;
    private final int coinCount;
    private final float radius;
    private final View targetView;
    /**
     * Total run time in milliseconds, 800 by default; startFlight gives half to the grow phase and
     * half to the flight.
     */
    private long duration;
    /**
     * Holds the clones of the current run; it is cleared when startFlight begins and again when
     * the last coin arrives.
     */
    private final List<View> coins;
    /**
     * May stay null; every place that notifies checks for null first.
     */
    private CoinAnimatorListener listener;

    public CoinAnimator(View coinView, View targetView, int coinCount, float radius) {
        Intrinsics.checkNotNullParameter(coinView, "coinView");
        Intrinsics.checkNotNullParameter(targetView, "targetView");
        this.coinView = coinView;
        this.targetView = targetView;
        this.coinCount = coinCount;
        this.radius = radius;
        this.coins = new ArrayList<>();
        this.duration = 800L;
    }

    /**
     * Static accessors to private state; LeadCoinListener reads the listener through getListener.
     */
    public static final List<View> getCoins(CoinAnimator animator) {
        return animator.coins;
    }

    public static final CoinAnimatorListener getListener(CoinAnimator animator) {
        return animator.listener;
    }

    public static final int getCoinCount(CoinAnimator animator) {
        return animator.coinCount;
    }

    public final CoinAnimator setListener(CoinAnimator.CoinAnimatorListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        return this;
    }

    /**
     * Read on the next startFlight, where integer halving drops an odd millisecond, e.g. 801 gives
     * 400 ms per phase.
     */
    public final CoinAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    /**
     * The ring is centred on the whole display, from display metrics, not on any view.
     */
    public final void startFlight() {
        int widthPixels = this.coinView.getContext().getResources().getDisplayMetrics().widthPixels;
        int heightPixels = this.coinView.getContext().getResources().getDisplayMetrics().heightPixels;
        float centerX = widthPixels / 2.0F;
        float centerY = heightPixels / 2.0F;
        int[] location = new int[]{0, 0};
        this.targetView.getLocationOnScreen(location);
        // Moving to the target's right edge and subtracting the template's width lines the coin's
        // right edge up with the target's, and its top with the target's top.
        location[0] += this.targetView.getWidth();
        float targetX = (float) location[0] - this.coinView.getWidth();
        float targetY = (float) location[1];
        this.coins.clear();
        // At most twenty clones are made whatever coinCount is; each later count check repeats
        // this same min so the arrival total matches the clones made.
        int leadCnt = Math.min(this.coinCount, 20);
        for (int index = 0; index < leadCnt; ++index) {
            View coin = createCoinView();
            this.coins.add(coin);
            this.placeCoin(coin, centerX, centerY, index);
            // Clones start at scale zero so they are invisible until the grow animation scales
            // them up.
            coin.setScaleX(0.0F);
            coin.setScaleY(0.0F);
        }

        long flightDuration = this.duration;
        // With the default 800 ms, growDuration and flightDuration both become 400 ms.
        long growDuration = flightDuration / 2L;
        flightDuration /= 2L;
        // One counter is shared by every flight listener of this call, and a new one is made on
        // each call.
        final Ref.IntRef arrivedCount = new Ref.IntRef();

        for (int i = 0; i < coins.size(); ++i) {
            final View coin = coins.get(i);
            AnimatorSet growSet = new AnimatorSet();
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(coin, "scaleX", new float[]{0.0F, 2.0F});
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(coin, "scaleY", new float[]{0.0F, 2.0F});
            scaleUpX.setDuration(growDuration);
            scaleUpY.setDuration(growDuration);
            AnimatorSet flightSet = new AnimatorSet();
            // Read after placeCoin has moved the coin, so the path begins at its ring position.
            float startX = coin.getX();
            float startY = coin.getY();
            Path path = new Path();
            path.moveTo(startX, startY);
            // The control point lies midway in x and 200 px below the start, so the coin bends
            // downward before curving to the target.
            path.quadTo((startX + targetX) / 2.0F, startY + 200.0F, targetX, targetY);
            ObjectAnimator flight = ObjectAnimator.ofFloat(coin, View.X, View.Y, path);
            flight.setDuration(flightDuration);
            flight.setInterpolator(new AccelerateDecelerateInterpolator());
            // During the flight the coin shrinks from double size back to its normal scale.
            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(coin, "scaleX", new float[]{2.0F, 1.0F});
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(coin, "scaleY", new float[]{2.0F, 1.0F});
            scaleDownX.setDuration(flightDuration);
            scaleDownY.setDuration(flightDuration);
            ObjectAnimator rotation = ObjectAnimator.ofFloat(coin, "rotation", new float[]{0.0F, 360.0F});
            int leadCnt2 = Math.min(this.coinCount, 20);
            // With five coins and 800 ms the base is 4*50 + 400 + 400 = 1000 ms, so coin i takes
            // 1000 + 140*i ms per full turn.
            long rotationBase = (leadCnt2 - 1) * 50L + growDuration + flightDuration;
            rotation.setDuration((long) i * 140L + rotationBase);
            // Repeats until the coin arrives, when its grow set is cancelled.
            rotation.setRepeatCount(-1);
            rotation.setInterpolator(new LinearInterpolator());

            AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
            scaleUpX.setInterpolator(interpolator);
            scaleUpY.setInterpolator(interpolator);
            scaleDownX.setInterpolator(interpolator);
            scaleDownY.setInterpolator(interpolator);
            growSet.play(scaleUpX)
                    .with(scaleUpY).with(rotation);
            // Coins appear 50 ms apart: coin 0 at once, coin 4 after 200 ms.
            growSet.setStartDelay((long) i * 50L);
            // With five coins and 800 ms, coin i leaves at 600 + 140*i ms and lands 400 ms later,
            // so coin 0 arrives at 1000 ms.
            flightSet.play(flight).with(scaleDownX).with(scaleDownY);
            // Flights start once every coin has appeared, staggered per coin
            flightSet.setStartDelay((Math.min(this.coinCount, 20) - 1) * 50L + growDuration + (long) i * 140L);
            // This listener reports the start; the grow set never ends by itself, and its cancel on
            // arrival comes after the listener is removed, so onFinished comes only from the flights.
            growSet.addListener(new LeadCoinListener(i, this));
            final int coinIndex = i;
            flightSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                    // The grow set's listener goes first, so its cancel reports no end to the caller.
                    growSet.removeAllListeners();
                    growSet.cancel();

                    CoinAnimator animator = CoinAnimator.this;
                    int arrivedIndex = coinIndex;
                    View arrivedCoin = coin;
                    Ref.IntRef counter = arrivedCount;
                    // The animator's monitor is held while the block notifies, detaches the coin
                    // and updates the shared counter.
                    synchronized (animator) {
                        CoinAnimator.CoinAnimatorListener coinListener = animator.listener;
                        if (coinListener != null) {
                            coinListener.onCoinArrived(arrivedIndex);
                        }

                        // A clone that was never attached, because no Activity was found, has no
                        // parent and is skipped here.
                        ViewParent parent = arrivedCoin.getParent();
                        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                        if (group != null) {
                            group.removeView(arrivedCoin);
                        }

                        // The last coin to arrive finishes the whole run
                        ++counter.element;
                        int leadCnt2 = Math.min(animator.coinCount, 20);
                        if (counter.element == leadCnt2) {
                            CoinAnimator.CoinAnimatorListener finishListener = animator.listener;
                            if (finishListener != null) {
                                finishListener.onFinished();
                            }
                            // Resetting the counter and emptying the list leave the animator ready
                            // for another run.
                            counter.element = 0;
                            animator.coins.clear();
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                    // Each cancelled flight reports separately, so cancelling several coins gives
                    // several onCancelled calls.
                    CoinAnimator.CoinAnimatorListener coinListener = CoinAnimator.this.listener;
                    if (coinListener != null) {
                        coinListener.onCancelled();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                    CoinAnimator.CoinAnimatorListener coinListener = CoinAnimator.this.listener;
                    if (coinListener != null) {
                        coinListener.onRepeat();
                    }
                }
            });
            // Raises the clone above its siblings so it draws over the other content.
            coin.bringToFront();
            // Both sets start at once; only their start delays make each coin grow first and fly
            // afterwards.
            growSet.start();
            flightSet.start();
        }

    }

    /**
     * The template's class needs a public constructor taking just a Context; a reflection failure
     * is rethrown unchanged through sneakyThrow.
     */
    private View createCoinView() {
        try {
            View coin = (View) this.coinView.getClass().getConstructor(Context.class).newInstance(this.coinView.getContext());
            Intrinsics.checkNotNull(coin);
            CoinViews.copyViewState(this.coinView, coin);
            Context context = this.coinView.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            Activity activity = CoinViews.findActivity(context);
            Window window;
            View decorView;
            // Without an Activity or window the clone is returned unattached.
            if (activity != null && (window = activity.getWindow()) != null) {
                decorView = window.getDecorView();
            } else {
                decorView = null;
            }

            ViewGroup root = decorView instanceof ViewGroup ? (ViewGroup) decorView : null;
            if (root != null) {
                root.addView(coin);
            }

            return coin;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Places the coin at a random point on a ring around the given center
    private void placeCoin(View coin, float centerX, float centerY, int index) {
        Random.Default random = Random.Default;
        // The angle is uniform over 0 to 2π radians.
        double angle = (double) (random.nextFloat() * (float) 2) * 3.141592653589793;
        float shrink = random.nextFloat() * 0.2F;
        // The distance falls between 80% and 100% of radius, e.g. radius 100 gives 80 to 100 px.
        float distance = this.radius * (1.0F - shrink);
        float offsetX = (float) Math.cos(angle) * distance;
        float offsetY = distance * (float) Math.sin(angle);
        // Subtracting half the width and height centres the coin on the ring point.
        coin.setX(centerX - coin.getWidth() / 2.0F + offsetX);
        coin.setY(centerY - coin.getHeight() / 2.0F + offsetY);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so a checked exception passes through undeclared; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    public interface CoinAnimatorListener {

        /**
         * id is the coin's index in launch order, from 0 up to at most 19.
         */
        void onCoinArrived(int id);

        void onFinished();

        void onRepeat();

        void onCancelled();

        /**
         * Sent by LeadCoinListener only for coin 0, so it fires once per run.
         */
        void onStarted();
    }

    public static final class CoinAnimatorCompanion {
        private CoinAnimatorCompanion() {
        }

        public CoinAnimatorCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
