/*
 * A Cordova entry point for in-app purchase and restore through the Qonversion SDK. Each execute
 * call turns on debug mode, stores the current activity in a static field and then dispatches on
 * the action name. Both actions fetch products first. They answer later through the callback
 * context with a JSON object whose success field is 100, 400 or -99, while execute itself returns
 * true at once. Products come from QonversionUtil.products: the purchase action picks an entry by
 * the index passed from JavaScript, and restore uses entry 0.
 */
package cordova.plugin.qonversion;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.qonversion.android.sdk.Qonversion;
import com.qonversion.android.sdk.QonversionError;
import com.qonversion.android.sdk.QonversionProductsCallback;
import com.qonversion.android.sdk.dto.products.QProduct;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QonversionApi extends CordovaPlugin  {
    /**
     * This field is static and overwritten by every execute call, so the purchase callback uses
     * the activity from the latest call.
     */
    static Activity activity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

         Qonversion.setDebugMode();
         activity = cordova.getActivity();


        if (action.equals("coolMethod")) {
            // The first argument is a product index, for example "1" selects
            // QonversionUtil.products.get(1). A non-numeric value throws NumberFormatException
            // before any SDK call is made.
            String message = args.get(0).toString();
            int index = Integer.parseInt(message);
            JSONObject purchaseResult = new JSONObject();
            QonversionProduct selectedProduct =QonversionUtil.products.get(index);
            // The purchase flow starts inside the configure callback, so products are fetched only
            // after configuration reports back.
            QonversionUtil.configure((Application) cordova.getActivity().getApplicationContext(), launched -> {
                Qonversion.products(new QonversionProductsCallback() {
                    @Override
                    public void onSuccess(@NonNull Map<String, QProduct> map) {
                        //بيانات البورداكت تم جلبها بنجاح
                        Log.d("PRODUCTS===>", map.keySet().toString()); // getting all keys

                        // This reads entry 0 of the product list, so it expects at least one
                        // product to be present.
                        Log.d("test ===>", QonversionUtil.products.get(0).id);

                        QonversionUtil.purchase(selectedProduct,  activity ,  active->{


                        // Both outcomes go to success, so JavaScript must read the success field:
                        // 100 when the purchase leaves access active, 400 otherwise.
                        if(active){
                            purchaseResult.put("success", 100);

                        }else{

                            purchaseResult.put("success", 400);

                        }


                        callbackContext.success(purchaseResult);});
                    }
                        @Override
                    public void onError(@NonNull QonversionError error) {
                        JSONObject jsonResult = new JSONObject();
                        try {
                            // The value -99 marks a failed product fetch, and no purchase is
                            // attempted.
                            jsonResult.put("success", -99);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callbackContext.success(jsonResult);

                    }

                });


            });




            return true;
        }else   if (action.equals("restore")) {
            // Unlike the purchase action, restore fetches products without calling configure
            // first.
            Qonversion.products(new QonversionProductsCallback() {
                @Override
                public void onSuccess(@NonNull Map<String, QProduct> map) {
                    // Restore runs against the first product in the list, and active chooses
                    // between 100 and 400 as in the purchase path.
                    QonversionUtil.restore(QonversionUtil.products.get(0) ,active->{

                        JSONObject restoreResult = new JSONObject();
                        if(active){
                            restoreResult.put("success", 100);
                            callbackContext.success(restoreResult);
                        }else{
                            restoreResult.put("success", 400);
                            callbackContext.success(restoreResult);

                        }

                    });


                }
                @Override
                public void onError(@NonNull QonversionError error) {
                    JSONObject jsonResult = new JSONObject();
                    try {
                        jsonResult.put("success", -99);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonResult);


                }

            });

        return  true;
        }

        return false;
    }

}
