/*
 * Maps a server JSON object to a User and keeps a local offline copy of login credentials in the
 * User table. GetObjectJson fills a fresh User field by field, and one failure stops the rest of
 * the parse. saveUserOffline first asks isUserOfflineExists, and both compare the stored value
 * with hashPassword, so a save and a later check of the same trimmed username and password always
 * agree. getUserGroup and isMe read that local state back, from the User table and from the
 * "quarirel" shared preferences.
 */
package quarirel.commons.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import quarirel.commons.bean.User;
import quarirel.commons.utils.MyFunctions;

import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public class UserModel {
    private static Bitmap bitmap;

    public static User GetObjectJson(JSONObject obj){
        User user = new User();
        try {
            // The id is parsed before every other field, so a missing or non-numeric id throws
            // here and the outer catch returns a User with none of the later fields set.
            user.id = Long.parseLong(MyFunctions.parseStringJsonObject(obj,"id",""));
            user.phone = MyFunctions.parseStringJsonObject(obj,"phone", "");
            user.photo = MyFunctions.parseStringJsonObject(obj,"photo", "");
            user.username = MyFunctions.parseStringJsonObject(obj,"username", "");
            user.cnh = MyFunctions.parseStringJsonObject(obj,"cnh", "");
            user.cnh_photo = MyFunctions.parseStringJsonObject(obj,"cnh_photo", "");
            user.email = MyFunctions.parseStringJsonObject(obj,"email", "");
            user.cellphone = MyFunctions.parseStringJsonObject(obj, "cellphone", "");
            // This inner try makes a missing or non-numeric validation time fall back to 0 without
            // stopping the parse of the fields after it.
            try {
                user.cellphone_validated_at = Long.parseLong(MyFunctions.parseStringJsonObject(obj, "cellphone_validated_at", ""));
            }catch (Exception ex){
                user.cellphone_validated_at = 0L;
            }
            user.name = MyFunctions.parseStringJsonObject(obj,"name", "");
            user.lastname = MyFunctions.parseStringJsonObject(obj,"lastname", "");
            user.cpf = MyFunctions.parseStringJsonObject(obj,"cpf", "");
            user.rg = MyFunctions.parseStringJsonObject(obj,"rg", "");
            user.rg_emissor = MyFunctions.parseStringJsonObject(obj,"rg_emissor", "");
            user.uuid = MyFunctions.parseStringJsonObject(obj,"uuid", "");
            // The JSON key is "group" but the value lands in grupo, the same field that
            // saveUserOffline and getUserGroup use.
            user.grupo= MyFunctions.parseStringJsonObject(obj, "group", "");
            user.validated= MyFunctions.parseIsTrueJsonObject(obj, "validated", false);
            user.isDriver= MyFunctions.parseIsTrueJsonObject(obj, "is_driver", false);
            user.active= MyFunctions.parseIsTrueJsonObject(obj, "active", false);
            user.address= MyFunctions.parseStringJsonObject(obj, "address", "");
            user.complement = MyFunctions.parseStringJsonObject(obj, "complement", "");
            user.zipcode = MyFunctions.parseStringJsonObject(obj, "zipcode", "");
            user.number = MyFunctions.parseStringJsonObject(obj, "number", "");
            user.district = MyFunctions.parseStringJsonObject(obj, "district", "");
            user.state = MyFunctions.parseStringJsonObject(obj, "state", "");
            user.city = MyFunctions.parseStringJsonObject(obj, "city", "");
        }catch (Exception ex){
            Log.e("UserModel", ex.getMessage());
        }
        return user;
    }


    public static void saveUserOffline(String username, String password, String grupo){
        username = username.trim();
        password = password.trim();
        // Nothing is written when the username is empty after trimming, or when a row with the
        // same username and hash already exists.
        if(username.isEmpty() == false && isUserOfflineExists(username, password) == false){
            try {
                // Older rows for this username are removed first, so after a password change only
                // one row remains.
                User.deleteAll(User.class, "username = ?", username);
                User uso = new User();
                uso.username = username;
                uso.password = hashPassword(username, password);
                uso.grupo = grupo;
                // Offline rows get id 0 and new creation and last-use dates, not values from the
                // server.
                uso.id = 0L;
                uso.dataCriacao = new Date();
                uso.dataUltimoUso = new Date();
                uso.save();
            }catch (Exception ex){
                Log.e("UserModel", ex.getMessage() == null ? "" : ex.getMessage());
            }
        }
    }

    public static boolean isUserOfflineExists(String username, String password){
        username = username.trim();
        password = password.trim();
        boolean retorno = false;
        try {
            String where = "username = ? and password = ?";
            // The hash is rebuilt from the trimmed input, so it matches what saveUserOffline
            // stored for the same pair.
            String[] parms = new String[]{username, hashPassword(username, password)};
            List<User> users = User.find(User.class, where, parms,"", "", "");
            // An empty result makes get(0) throw, and the catch then leaves retorno false, so
            // false means either no match or a failed lookup.
            User usoItem = users.get(0);
            Log.d("UserModel", usoItem.toString());
            retorno = true;
        }catch (Exception ex){
            Log.e("UserModel", ex.getMessage());
        }
        return retorno;
    }

    /**
     * The offline copy keeps no password, only this PBKDF2 hash of it salted with the username.
     */
    private static String hashPassword(String username, String password) throws Exception {
        // The PBKDF2 run uses 10000 iterations and a 256-bit output, which Base64 with NO_WRAP
        // turns into a 44-character string with no line breaks.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), username.getBytes("UTF-8"), 10000, 256);
        return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Returns the group of the first stored row for this username, or an empty string when there
     * is no row or the lookup fails.
     */
    public static String getUserGroup(String username){
        String grupo = "";
        try{
            String where = "username = ?";
            String[] params = new String[]{username};
            List<User> users = User.find(User.class, where, params, "", "", "");
            User user = users.get(0);
            grupo = user.grupo;
        }catch (Exception ex){
            Log.e("UserModel", ex.getMessage());
        }
        return  grupo;
    }

    /**
     * Compares the username saved in the "quarirel" preferences with user.username and ignores
     * case.
     */
    public static Boolean isMe(Context ctx, User user){
        String username = ctx.getSharedPreferences("quarirel", 0).getString("username", "");
        return username.equalsIgnoreCase(user.username);
    }
}
