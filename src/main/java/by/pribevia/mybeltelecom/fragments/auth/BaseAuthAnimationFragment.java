/*
 * Base for screens whose icon view spins while work is in progress. Subclasses bind the icon
 * through initViews, then call startAnimationForIcon and stopAnimationForIcon around the work. The
 * loaded animation is kept in a field so the stop call can cancel it.
 */
package by.pribevia.mybeltelecom.fragments.auth;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.media.R;

import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.ui.BackPressedListener;

public abstract class BaseAuthAnimationFragment extends BaseAnimatedFragment implements BackPressedListener {

    protected View icon;
    private Animation animation;

    @Override
    protected void initViews(View view) {
        icon = view.findViewById(R.id.icon);

    }

    /**
     * Loads the rotation animation again on each call and stores it. If the animation resource is
     * missing, the exception is logged and the icon stays still.
     */
    protected void startAnimationForIcon() {
        try {
            animation = AnimationUtils.loadAnimation(getBaseActivity(), by.pribevia.mybeltelecom.R.anim.rotation);
            icon.startAnimation(animation);
        } catch (Resources.NotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancels the stored animation if one was started, then clears any animation the icon holds.
     * Any exception here is logged and swallowed.
     */
    protected void stopAnimationForIcon() {
        try {
            if (animation != null) {
                animation.cancel();
            }
            icon.clearAnimation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
