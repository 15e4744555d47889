/*
 * Converts JSON into Attribute objects. The list method runs each array element through the object
 * method, and both log any failure and return what was built up to that point.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Attribute;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeModel {

    public static ArrayList<Attribute> GetListJson(JSONArray ar){
        ArrayList<Attribute> Attributes = new ArrayList<>();
        try {
            for (int i = 0; i < ar.length(); i++)
                Attributes.add(AttributeModel.GetObjectJson(ar.getJSONObject(i)));
        } catch (Exception e) {
            Log.e("AttributeModel", e.getMessage());
        }
        return Attributes;
    }

    public static Attribute GetObjectJson(JSONObject obj){
        Attribute Attribute = new Attribute();
        try {
            Attribute.id          = Long.parseLong(MyFunctions.parseStringJsonObject(obj,"id",""));
            Attribute.description = MyFunctions.parseStringJsonObject(obj,"description", "");
            // Any value other than "0", compared case-insensitively, counts as default. So "1" and
            // "true" give true, while "0" and the fallback "0" give false.
            Attribute.isDefault   = ! MyFunctions.parseStringJsonObject(obj,"is_default","0")
                                      .equalsIgnoreCase("0");
            Attribute.quantity    = MyFunctions.parseIntegerJsonObject(obj,"qty",0);
        } catch (Exception e) {
            Log.e("AttributeModel", e.getMessage());
        }
        return Attribute;
    }

}
