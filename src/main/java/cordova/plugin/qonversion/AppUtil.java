/*
 * Static helpers for the plugin: a shared subscription flag, plus a pair of calls that open a
 * progress dialog and later close it if it is still showing.
 */
package cordova.plugin.qonversion;

import android.app.ProgressDialog;
import android.content.Context;

public class AppUtil {

    public static Boolean isSubscriped = false;

    public static ProgressDialog onShowProgressDialog(Context context, String message, boolean isCancelable) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.show();
        mProgressDialog.setCancelable(isCancelable);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(message);
        return mProgressDialog;
    }

    public static void onDismissProgressDialog(ProgressDialog mProgressDialog) {
        // A null or already hidden dialog is ignored, so this may be called more than once for the
        // same dialog.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
