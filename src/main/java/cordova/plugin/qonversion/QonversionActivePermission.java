/*
 * A mutable holder that pairs an id string with a Qonversion permission; initQActivePermissions
 * sets both together.
 */
package cordova.plugin.qonversion;

import com.qonversion.android.sdk.dto.QPermission;

public class QonversionActivePermission {
    String id = "";
    QPermission permission = null;

    public void initQActivePermissions(String id, QPermission permission){
        this.id = id;
        this.permission = permission;
    }
}
