/*
 * Builds AlertDialogs through one private builder and shows them from two public entry points.
 * showDialog sets title, message, cancelability and up to two buttons whose labels are looked up
 * by key in the app's local data. Each public method then calls show() on the result and returns
 * the dialog.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import by.pribevia.mybeltelecom.AppKt;

/**
 * Static helpers that build and show AlertDialogs. Each call returns the dialog it built; no
 * dialog is kept between calls.
 */
public class DialogInternetUtils {

    private static AlertDialog showDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setCancelable(cancelable);
        // A button is added only when its listener is non-null, so passing null for both gives a
        // dialog with no buttons.
        if (okListener != null) builder.setPositiveButton(AppKt.getLocalData().getStringForLayoutByKey("repeat"), okListener);
        if (cancelListener != null) builder.setNegativeButton(AppKt.getLocalData().getStringForLayoutByKey("ios.popup_cencel_button"), cancelListener);
        AlertDialog alertDialog = builder.create();
        if (context != null) {
            try{
                if (alertDialog.isShowing()) alertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return alertDialog;
    }

    /**
     * Shows a single-button dialog: the cancel listener is null, so only the positive button is
     * added.
     */
    public static AlertDialog showOkDialog(Context context, String title, String message, boolean cancelable) {
        // The listener dismisses the dialog whose button was clicked.
        AlertDialog alertDialog = showDialog(context, title, message, cancelable, (dialog, which) -> dialog.dismiss(), null);
        alertDialog.show();
        return alertDialog;
    }

    public static AlertDialog showOkDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = null;
        try {
            // The same listener backs both buttons, so it must tell them apart by its which
            // argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). If the listener is null, neither
            // button is added.
            alertDialog = showDialog(context, title, message, cancelable, onClickListener, onClickListener);
            alertDialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null if building or showing threw, so callers must check the result.
        return alertDialog;
    }

}
