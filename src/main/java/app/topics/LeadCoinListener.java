/*
 * Listens to one coin's grow animation and forwards its events to the CoinAnimator's listener,
 * which it looks up afresh on each event through getListener. Only the instance built with index 0
 * reports onStarted, so a run announces its start once; end, cancel and repeat are forwarded from
 * any coin.
 */
package app.topics;

import android.animation.Animator;

import kotlin.jvm.internal.Intrinsics;

public final class LeadCoinListener implements Animator.AnimatorListener {
    LeadCoinListener(int index, CoinAnimator coinAnimator) {
        this.index = index;
        this.coinAnimator = coinAnimator;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        if (index == 0) {
            CoinAnimator.CoinAnimatorListener listener = CoinAnimator.getListener(coinAnimator);
            if (listener != null) {
                listener.onStarted();
            }
        }

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        // CoinAnimator removes this listener before it cancels the grow set on arrival, so this
        // forwarding does not run on that path.
        CoinAnimator.CoinAnimatorListener listener = CoinAnimator.getListener(coinAnimator);
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        CoinAnimator.CoinAnimatorListener listener = CoinAnimator.getListener(coinAnimator);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        Intrinsics.checkNotNullParameter(animation, "animation");
        CoinAnimator.CoinAnimatorListener listener = CoinAnimator.getListener(coinAnimator);
        if (listener != null) {
            listener.onRepeat();
        }

    }

    /**
     * The coin's index in launch order; only 0 triggers onStarted.
     */
    final int index;
    /**
     * The owner whose listener receives the forwarded events.
     */
    final CoinAnimator coinAnimator;
}
