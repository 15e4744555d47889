/*
 * Parses message types (a numeric id and a description) from a JSON array, and pulls out their
 * descriptions as plain strings.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.MessageType;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTypeModel {
    public static ArrayList<MessageType> GetListJson(JSONArray array) {
        ArrayList<MessageType> arrayList = new ArrayList<MessageType>();

        try {
            // GetObjectJson catches its own errors, so only a non-object element ends the loop
            // early.
            for (int i = 0; i < array.length(); i++) {
                arrayList.add(MessageTypeModel.GetObjectJson(array.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e("MessageTypeModel", ex.getMessage());
        }

        return arrayList;
    }

    public static MessageType GetObjectJson(JSONObject object) {
        MessageType bean = new MessageType();

        try {
            // A missing or non-numeric id makes Long.parseLong throw, so the description is left
            // unset too.
            bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(object, "id", ""));
            bean.description = MyFunctions.parseStringJsonObject(object, "description", "");
        } catch (Exception ex) {
            Log.e("MessageTypeModel", ex.getMessage());
        }
        return bean;
    }

    public static ArrayList<String> GetListStringFromArray(ArrayList<MessageType> arrayList) {
        ArrayList<String> onlyString = new ArrayList<>();
        // Descriptions keep the list order, so position i in the result matches position i in
        // arrayList; an empty list gives an empty result.
        for (int i = 0; i < arrayList.size(); i++) {
            onlyString.add(arrayList.get(i).description);
        }

        return onlyString;
    }
}
