/*
 * Static helpers that swap a fragment into a container view, using the fragment's simple class
 * name as both the transaction tag and the back-stack name. The checked variants first try to pop
 * the back stack to an entry with that name, and they commit a new replace only when nothing was
 * popped and no fragment with that tag is attached. A single static listener, set through
 * setMainContainerListener, is told the direction before the transaction whenever a direction
 * other than NONE is passed. All commits use commitAllowingStateLoss.
 */
package by.pribevia.mybeltelecom.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentUtils {

    /**
     * Direction codes handed to MainContainerListener.startFragmentTransaction; only the public
     * five-argument replaceFragment lets a caller pass them.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    /**
     * Means "no direction": the listener is skipped, and every shorter public overload passes this
     * value.
     */
    private static final int NONE = 0;

    /**
     * Process-wide and shared by every caller; it stays set until setMainContainerListener
     * replaces it, possibly with null.
     */
    private static MainContainerListener mainContainerListener;

    public static void replaceFragment(int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack) {
        replaceFragment(container, fragment, fragmentManager, addToBackStack, NONE);
    }

    public static void replaceFragmentShared(View sharedView, String transitionName, int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack) {
        replaceFragmentShared(sharedView, transitionName, container, fragment, fragmentManager, addToBackStack, NONE);
    }

    public static void replaceFragmentWithTarget(BaseFragment fragmentTarget, int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack) {
        replaceFragmentWithTarget(fragmentTarget, container, fragment, fragmentManager, addToBackStack, NONE);
    }

    /**
     * Any two instances of the same class share a tag, so opening a second instance of a class
     * already on the back stack pops back to the first one and never commits the new instance.
     */
    public static void replaceFragment(int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack, int direction) {
        if (mainContainerListener != null && direction != NONE)
            mainContainerListener.startFragmentTransaction(direction);
        String tag = fragment.getClass().getSimpleName();

        boolean popBackStackResult = false;
        try {
            // Flag 0 pops only the entries above the named one and leaves it on top; the result is
            // true if anything was popped. Any exception, including one from a null manager, is
            // printed and treated as "not popped".
            popBackStackResult = fragmentManager.popBackStackImmediate(tag, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The tag lookup also blocks a duplicate when a fragment of this class is attached but was
        // never put on the back stack.
        if (!popBackStackResult && fragmentManager != null && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(container, fragment, tag);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            // Commits even after the host has saved its state, so this change can be lost if the
            // activity is later restored.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same flow as replaceFragment, but first makes fragmentTarget the target of the new fragment
     * so that results can be sent back to it.
     */
    private static void replaceFragmentWithTarget(BaseFragment fragmentTarget, int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack, int direction) {
        if (mainContainerListener != null && direction != NONE)
            mainContainerListener.startFragmentTransaction(direction);
        String tag = fragment.getClass().getSimpleName();

        boolean popBackStackResult = false;
        try {
            popBackStackResult = fragmentManager.popBackStackImmediate(tag, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before the duplicate check, so the target and request code 2001 are set on the
        // instance even when it is never committed.
        fragment.setTargetFragment(fragmentTarget, 2001);

        if (!popBackStackResult && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(container, fragment, tag);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same flow as replaceFragment, but also maps sharedView to transitionName for a
     * shared-element transition into the new fragment.
     */
    private static void replaceFragmentShared(View sharedView, String transitionName, int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack, int direction) {
        if (mainContainerListener != null && direction != NONE)
            mainContainerListener.startFragmentTransaction(direction);
        String tag = fragment.getClass().getSimpleName();

        boolean popBackStackResult = false;
        try {
            popBackStackResult = fragmentManager.popBackStackImmediate(tag, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!popBackStackResult && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(container, fragment, tag);
            if (addToBackStack)
                transaction.addToBackStack(tag);

            transaction.addSharedElement(sharedView, transitionName);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Skips the pop and the duplicate check: every call commits a new replace, so repeated calls
     * can stack several entries with the same tag.
     */
    public static void simpleReplaceFragment(int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack) {
        simpleReplaceFragment(container, fragment, fragmentManager, addToBackStack, NONE);
    }

    private static void simpleReplaceFragment(int container, Fragment fragment, FragmentManager fragmentManager, boolean addToBackStack, int direction) {
        if (mainContainerListener != null && direction != NONE)
            mainContainerListener.startFragmentTransaction(direction);
        String tag = fragment.getClass().getSimpleName();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(container, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Replaces the single static listener used by all of the replace methods.
     */
    public static void setMainContainerListener(MainContainerListener mainContainerListener) {
        FragmentUtils.mainContainerListener = mainContainerListener;
    }

    /**
     * Callback that lets the host react to LEFT or RIGHT before a fragment transaction starts.
     */
    public interface MainContainerListener {
        void startFragmentTransaction(int direction);
    }

}
