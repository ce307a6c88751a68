package by.pribevia.mybeltelecom.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import by.pribevia.mybeltelecom.AppKt;

/**
 * Static helpers that build and show AlertDialogs. The most recent dialog is kept in one static
 * field shared by all calls.
 */
public class DialogInternetUtils {

    private static AlertDialog mAlertDialog;

    private static AlertDialog showDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        builder.setCancelable(cancelable);
        // Buttons are added only for non-null listeners. Their labels come from localized keys,
        // not literal text.
        if (okListener != null) builder.setPositiveButton(AppKt.getLocalData().getStringForLayoutByKey("repeat"), okListener);
        if (cancelListener != null) builder.setNegativeButton(AppKt.getLocalData().getStringForLayoutByKey("ios.popup_cencel_button"), cancelListener);
        mAlertDialog = builder.create();
        if (context != null) {
            try{
                if (mAlertDialog.isShowing()) mAlertDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return mAlertDialog;
    }

    public static AlertDialog showOkDialog(Context context, String title, String message, boolean cancelable) {
        // The listener reads mAlertDialog when clicked, so it dismisses whichever dialog was built
        // last.
        mAlertDialog = showDialog(context, title, message, cancelable, (dialog, which) -> mAlertDialog.dismiss(), null);
        mAlertDialog.show();
        return mAlertDialog;
    }

    public static AlertDialog showOkDialog(Context context, String title, String message, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        try {
            // The same listener serves both buttons; it tells them apart by the "which" argument.
            mAlertDialog = showDialog(context, title, message, cancelable, onClickListener, onClickListener);
            mAlertDialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return mAlertDialog;
    }

}
