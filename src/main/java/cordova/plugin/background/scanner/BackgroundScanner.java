/*
 * Cordova entry point that dispatches JavaScript actions by name and shares state with the rest of
 * the package through static fields. Each execute call overwrites activity and callbackIonic and
 * builds a fresh BackgroundActivity, so the service helpers always use the latest Cordova
 * activity. infectedApp is written by ResolveReceiver when the user taps Resolve, and is read or
 * cleared here. An unmatched action returns false, which Cordova reports to the caller as an
 * invalid action.
 */
package cordova.plugin.background.scanner;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundScanner extends CordovaPlugin {
    public static Activity activity;
    public static CallbackContext callbackIonic;
    private BackgroundActivity backgroundActivity;
    public static JSONObject infectedApp;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        activity = cordova.getActivity();
        callbackIonic = callbackContext;
        backgroundActivity = new BackgroundActivity();

        if (action.equals("coolMethod")) {
            // args.getString(0) throws JSONException when there is no first argument, and execute
            // passes it on to Cordova.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("initService")) {
            String message = args.getString(0);
            this.initService(message, callbackContext);
            return true;
        } else if (action.equals("getInfectedApp")) {
            this.getInfectedApp(callbackContext);
            return true;
        } else if (action.equals("resetInfectedApp")) {
            infectedApp = null;
            callbackContext.success("infectedApp = null");
            return true;
        } else if (action.equals("stopService")) {
            backgroundActivity.stop();
            callbackContext.success("Stopping service");
            return true;
        }
        return false;
    }

    private void initService(String message, CallbackContext callbackContext) {
        backgroundActivity.start();
        callbackContext.success("Background Service initialized");
    }

    private void getInfectedApp(CallbackContext callbackContext) {
        System.out.println("GET INFECTED APP:");
        System.out.println(infectedApp);
        // With nothing stored, the success callback gets the literal string "null" instead of an
        // error, so the caller must test for that text.
        if (infectedApp != null) {
            callbackContext.success(infectedApp);
        } else {
            callbackContext.success("null");
        }
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Null and empty strings both go to the error callback; any other string is echoed back
        // unchanged.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

}
