/*
 * Holds a product id and its permission id; the package-private constructor and initQProducts both
 * set the pair together.
 */
package cordova.plugin.qonversion;

public class QonversionProduct {
    String id = "";
    String permissionId = "";

     QonversionProduct(String id, String permissionId) {
        this.id = id;
        this.permissionId = permissionId;
    }

    public void initQProducts(String id, String permissionId){
        this.id = id;
        this.permissionId = permissionId;
    }
}
