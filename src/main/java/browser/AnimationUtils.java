package browser;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ViewSwitcher;

public final class AnimationUtils {
    /**
     * The switcher fades its views in and out over duration ms.
     */
    public static void setFadeAnimations(ViewSwitcher switcher, float from, float to, int duration) {
        AlphaAnimation in = new AlphaAnimation(from, to);
        in.setDuration(duration);
        AlphaAnimation out = new AlphaAnimation(to, from);
        out.setDuration(duration);
        switcher.setInAnimation(in);
        switcher.setOutAnimation(out);
    }

    /**
     * Moves the view sideways by distance px in duration ms, after startDelay ms.
     */
    public static ObjectAnimator createShakeAnimator(View view, int distance, int duration, int startDelay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, distance);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        return animator;
    }

    /**
     * Moves the view sideways to position px in duration ms.
     */
    public static ObjectAnimator createTranslateAnimator(View view, int position, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, position);
        animator.setDuration(duration);
        return animator;
    }
}
