// A small stand-in for the Android support library's Fragment, written for this project; it is not the
// real library. It is the framework's android.app.Fragment plus onCreateAnimation, which the screens override.
package android.support.v4.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;

public class Fragment extends android.app.Fragment {

    /**
     * The slide for a transition; null means none. The framework never calls this itself:
     * onCreateAnimator below asks for it.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /**
     * Starts the Animation that onCreateAnimation gives on the fragment's view, and hands the framework
     * an empty Animator of the same length, so that a leaving view stays in its container until the
     * slide has ended and the framework's own default transition does not run as well.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animation animation = onCreateAnimation(transit, enter, nextAnim);
        if (animation == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        View view = getView();
        if (view != null) {
            view.startAnimation(animation);
        }
        ValueAnimator keeper = ValueAnimator.ofFloat(0f, 1f);
        keeper.setDuration(view != null ? animation.computeDurationHint() : 0);
        return keeper;
    }
}
