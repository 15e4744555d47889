/*
 * Builds a Writer from a login JSON object: its flags, last login, hash and profile fields, plus a
 * User parsed from the same object by UserModel.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Writer;
import quarirel.commons.utils.MyFunctions;

import java.util.Date;

import org.json.JSONObject;

public class WriterModel {
    public static Writer getWriter(JSONObject obj){
        Writer writer = new Writer();
        try {
            // getBoolean and getString throw when a key is missing, and the catch then skips every
            // later field, user included.
            writer.active = obj.getBoolean("active");
            writer.is_driver = obj.getBoolean("is_driver");
            // A missing or unreadable last_login is replaced by the current time.
            writer.last_login = MyFunctions.parseDateJsonObject(obj, "last_login", new Date());
            writer.login_hash = obj.getString("login_hash");
            writer.validated = obj.getBoolean("validated");
            writer.profile_fields = obj.getString("profile_fields");
            writer.user = UserModel.GetObjectJson(obj);
        }catch (Exception ex){
            Log.e("WriterModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return writer;
    }
}
