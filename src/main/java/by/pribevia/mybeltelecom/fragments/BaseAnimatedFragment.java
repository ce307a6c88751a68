/*
 * Base fragment that picks vertical slide animations for fragment transactions and receives
 * back-button callbacks from the host activity while started. Going forward, the new fragment
 * enters from the top and the old one exits to the bottom; on a back transition both directions
 * flip. isBackTransition is set by a back press or a back-stack jump and is read and reset by
 * onCreateAnimation.
 */
package by.pribevia.mybeltelecom.fragments;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.ui.BackPressedListener;

public abstract class BaseAnimatedFragment extends BaseFragment implements BackPressedListener{

    /**
     * Set by back navigation and read by onCreateAnimation; it becomes true after an exit
     * animation and is cleared after an enter animation.
     */
    protected boolean isBackTransition = false;
    protected boolean isInitViewStack = true;

    /**
     * Global switch: while it is true, onCreateAnimation returns null, so transitions run without
     * these custom animations.
     */
    public static boolean DISABLE_ALL_ANIMATION = true;

    public void setInitViewStack(boolean initViewStack) {
        isInitViewStack = initViewStack;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment acts as the activity's back listener only between onStart and onStop.
        getBaseActivity().setBackPressedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBaseActivity().setBackPressedListener(null);
    }

    protected boolean isAnimatedForFirstInsert() {
        return true;
    }

    protected boolean isAnimatedForAllInserts() {
        return true;
    }

    protected boolean isDisabledAnimationForExit() {
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (DISABLE_ALL_ANIMATION) {
            return null;
        }

        Animation resultAnimation;

        // Subclasses opt out through the two hooks below; opting out also clears the initial-stack
        // flag, so later inserts are not treated as the first one.
        if (isInitViewStack && !isAnimatedForFirstInsert()) {
            isInitViewStack = false;
            return null;

        } else {

            if (!isAnimatedForAllInserts()) { // if not animated all inserts.
                isInitViewStack = false;
                return null;
            }

            if (enter) { // is it an animation of entering a new fragment?
                // load corresponding animation
                if(isBackTransition) {
                    resultAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom);
                } else {
                    resultAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_top);
                }

            } else { // here comes an exit animation.

                // load corresponding animation
                if(isBackTransition) {
                    resultAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_top);
                } else {
                    resultAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom);
                }
            }

            // Lets a subclass suppress only the exit animation while still flagging the next enter
            // as a back transition.
            if(isDisabledAnimationForExit() && !enter) {
                isBackTransition = !enter;
                return null;
            }

            if(enter == false) {
                isBackTransition = !enter;
                return resultAnimation;
            } else {
                isBackTransition = false;
                return resultAnimation;
            }
        }

    }

    @Override
    public Boolean isBackCanBePressed() {
        // Returning true lets the back press proceed, and the flag makes the resulting animations
        // run in reverse.
        isBackTransition = true;
        return true;
    }

    public void setBackTransition(boolean isBackTransition) {
        this.isBackTransition = isBackTransition;
    }

    @Override
    public void moveToFragmentInBackStack(String fragmentTag) {
        setBackTransition(true);
        super.moveToFragmentInBackStack(fragmentTag);
    }
}
