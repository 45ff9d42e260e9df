package cordova.plugin.qonversion;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qonversion.android.sdk.Qonversion;
import com.qonversion.android.sdk.QonversionError;
import com.qonversion.android.sdk.QonversionLaunchCallback;
import com.qonversion.android.sdk.QonversionPermissionsCallback;
import com.qonversion.android.sdk.dto.QPermission;

import org.json.JSONException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The app's subscriptions and its calls into the billing SDK; every answer is whether the
 * product's permission is active.
 */
public class QonversionUtil {
    private static final String TAG = "QonversionUtil";

    // Both subscriptions unlock the same permission.
    public static List<QonversionProduct> products = Arrays.asList(
            new QonversionProduct("subscription_monthly", "premium"),
            new QonversionProduct("subscription_yearly", "premium"));

    // The application the SDK was launched for, so it is launched once per app process.
    private static Application launchedFor;

    public interface ResultCallback {
        void onResult(boolean result) throws JSONException;
    }

    public static void configure(Application application, ResultCallback callback) {
        // A repeat call for the same application answers true without calling the SDK. A failed
        // launch leaves launchedFor as it was, so the next call tries again.
        if (application == launchedFor) {
            answer(callback, true);
            return;
        }
        Qonversion.launch(application, new QonversionLaunchCallback() {
            @Override
            public void onSuccess() {
                // Set only once the launch succeeds.
                launchedFor = application;
                answer(callback, true);
            }

            @Override
            public void onError(QonversionError error) {
                Log.w(TAG, "launch failed: " + error.getDescription());
                answer(callback, false);
            }
        });
    }

    public static void purchase(QonversionProduct product, Activity activity, ResultCallback callback) {
        Qonversion.purchase(activity, product.id, permissionCallback(product, callback));
    }

    public static void restore(QonversionProduct product, ResultCallback callback) {
        Qonversion.restore(permissionCallback(product, callback));
    }

    private static QonversionPermissionsCallback permissionCallback(QonversionProduct product, ResultCallback callback) {
        return new QonversionPermissionsCallback() {
            @Override
            public void onSuccess(Map<String, QPermission> permissions) {
                // Permissions are keyed by permission id; a missing one counts as not subscribed.
                QPermission permission = permissions.get(product.permissionId);
                subscribed(callback, permission != null && permission.isActive());
            }

            @Override
            public void onError(QonversionError error) {
                Log.w(TAG, product.id + ": " + error.getDescription());
                // An error also clears the subscribed flag.
                subscribed(callback, false);
            }
        };
    }

    private static void subscribed(ResultCallback callback, boolean active) {
        // Set before the callback runs, so the callback already sees the new value.
        AppUtil.isSubscriped = active;
        answer(callback, active);
    }

    private static void answer(ResultCallback callback, boolean result) {
        try {
            callback.onResult(result);
        } catch (JSONException e) {
            // The callers only put fixed keys, so this is a fault in them; swallowed, it would leave
            // the web layer waiting with no trace.
            throw new IllegalStateException("billing answer could not be written", e);
        }
    }
}
