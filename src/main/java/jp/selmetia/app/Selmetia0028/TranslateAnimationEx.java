/*
 * Moves a view with a translate animation, then lays it out at the end point so the move lasts
 * after the animation is cleared. The instance listens to itself: on start it places the view at
 * the start point and blocks input, and on end it relocates the view, detaches the animation and
 * restores input. Each event is then forwarded to an optional second listener.
 */
package jp.selmetia.app.Selmetia0028;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationEx extends TranslateAnimation implements Animation.AnimationListener {
    private View mView;
    private int mFromX;
    private int mFromY;
    private int mToX;
    private int mToY;

    private AnimationListener mListener;

    /**
     * Starts from the view's current left and top, with toX and toY as offsets. For example, left
     * 50 and toX 100 end at left 150.
     */
    public TranslateAnimationEx(View view, int duration, int toX, int toY) {
        super(0, toX, 0, toY);
        setDuration(duration);

        mView = view;
        mFromX = mView.getLeft();
        mFromY = mView.getTop();
        mToX = toX;
        mToY = toY;

        setAnimationListener(this);
    }

    public TranslateAnimationEx(View view, int duration, int fromX, int toX, int fromY, int toY) {
        // Absolute from and to coordinates are turned into offsets from the start, where
        // onAnimationStart lays the view out. Example: from 0, to 200 animates from 0 to 200.
        super(0, toX - fromX, 0, toY - fromY);
        setDuration(duration);

        mView = view;
        mFromX = fromX;
        mFromY = fromY;
        mToX = toX - fromX;
        mToY = toY - fromY;

        setAnimationListener(this);
    }

    /**
     * Hands this animation to the view, and the start callback then positions the view and
     * disables it.
     */
    public void animate() {
        mView.startAnimation(this);
    }

    /**
     * Only this instance is registered with the base class. Any other listener is stored,
     * replacing an earlier one, and called from the callbacks below; null throws because equals is
     * called on it.
     */
    public void setAnimationListener(AnimationListener listener) {
        if (listener.equals(this)) {
            super.setAnimationListener(listener);
        } else {
            mListener = listener;
        }
    }

    public void onAnimationEnd(Animation animation) {
        int newLeft = mFromX + mToX;
        int newTop = mFromY + mToY;

        // The final position is the start plus the offset, with the width and height kept.
        mView.layout(newLeft, newTop, newLeft + mView.getWidth(), newTop + mView.getHeight());
        mView.setAnimation(null);
        mView.setClickable(true);
        mView.setEnabled(true);
        mView.setFocusable(true);

        if (mListener != null) {
            mListener.onAnimationEnd(animation);
        }
    }

    public void onAnimationRepeat(Animation animation) {
        if (mListener != null) {
            mListener.onAnimationRepeat(animation);
        }
    }

    public void onAnimationStart(Animation animation) {
        mView.setVisibility(View.VISIBLE);
        mView.layout(mFromX, mFromY, mFromX + mView.getWidth(), mFromY + mView.getHeight());
        mView.setClickable(false);
        mView.setEnabled(false);
        mView.setFocusable(false);

        if (mListener != null) {
            mListener.onAnimationStart(animation);
        }
    }
}
