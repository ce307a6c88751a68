package by.pribevia.mybeltelecom.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import by.pribevia.mybeltelecom.R;

/**
 * Base of the app's small dialogs: inflates getLayoutId(), hands the view to initViews and passes
 * the user's answer to the listener.
 */
public abstract class BaseFragmentDialog extends DialogFragment {

    /**
     * Null until setOnResultListener is called; subclasses check it before reporting.
     */
    @SuppressWarnings("rawtypes")
    protected ResultListener listener;

    public interface ResultListener<T> {
        void onResult(T o);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        try {
            // The feature has to be requested before the dialog gets its content view.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.shape_dialog);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        initViews(view);
        return view;
    }

    public <T> BaseFragmentDialog setOnResultListener(ResultListener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the dialog tagged with its class name. A null manager (detached caller) shows nothing.
     */
    public BaseFragmentDialog show(FragmentManager fm) {
        if (fm != null) show(fm, getClass().getSimpleName());
        return this;
    }
}
