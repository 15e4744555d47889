/*
 * Maps company JSON to Company beans and looks stored companies up by uuid. GetListJson feeds each
 * array element to GetObjectJson, which fills the bean field by field; companyExists and
 * getCompany run the same uuid query on the Company table and differ only in returning a boolean
 * or the first match.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Company;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyModel {

    public long id;

    public String name;

    public String imagePath;

    /**
     * GetObjectJson catches its own errors, so only a non-object element ends this loop, returning
     * the companies parsed before it.
     */
    public static ArrayList<Company> GetListJson(JSONArray array){
        ArrayList<Company> list = new ArrayList<Company>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Company bean = GetObjectJson(obj);
                list.add(bean);
            }
        }catch (Exception ex){
            Log.e("CompanyModel", ex.getMessage());
        }
        return list;
    }

    public static Company GetObjectJson(JSONObject obj){
        Company bean = new Company();
        try {
            // id is parsed first, so a missing or non-numeric id throws before any other field is
            // filled.
            bean.id = Long.parseLong(MyFunctions.parseStringJsonObject(obj, "id", ""));
            bean.avatar = MyFunctions.parseStringJsonObject(obj, "avatar", "");
            bean.username = MyFunctions.parseStringJsonObject(obj, "username", "");
            bean.razaosocial = MyFunctions.parseStringJsonObject(obj, "razaosocial", "");
            bean.nickname = MyFunctions.parseStringJsonObject(obj, "nickname", "");
            bean.zipcode = MyFunctions.parseStringJsonObject(obj, "zipcode", "");
            bean.state = MyFunctions.parseStringJsonObject(obj, "state", "");
            bean.number = MyFunctions.parseStringJsonObject(obj, "number", "");
            bean.rg = MyFunctions.parseStringJsonObject(obj, "rg", "");
            bean.type = MyFunctions.parseStringJsonObject(obj, "type", "");
            bean.pfpj = MyFunctions.parseStringJsonObject(obj, "pfpj", "");
            bean.cpf = MyFunctions.parseStringJsonObject(obj, "cpf", "");
            bean.city = MyFunctions.parseStringJsonObject(obj, "city", "");
            bean.complement = MyFunctions.parseStringJsonObject(obj, "complement", "");
            bean.name = MyFunctions.parseStringJsonObject(obj, "name", "");
            bean.uuid = MyFunctions.parseStringJsonObject(obj, "uuid", "");
            bean.rntrc = MyFunctions.parseStringJsonObject(obj, "rntrc", "");
            bean.rntrc_photo = MyFunctions.parseStringJsonObject(obj, "rntrc_photo", "");
            bean.address = MyFunctions.parseStringJsonObject(obj, "address", "");
            bean.rgEmissor = MyFunctions.parseStringJsonObject(obj, "rg_emissor", "");
            bean.district = MyFunctions.parseStringJsonObject(obj, "district", "");
            // Both flags are true for any value other than "0", ignoring case: "1" or "true" gives
            // true, and a missing key falls back to "0" and gives false.
            bean.notifiable = !MyFunctions.parseStringJsonObject(obj, "notifiable", "0").equalsIgnoreCase("0");
            bean.completed = !MyFunctions.parseStringJsonObject(obj, "completed", "0").equalsIgnoreCase("0");

            // virtual data
            bean.truck_quantity = -1;
        }catch(Exception ex){
            Log.e("CompanyModel", ex.getMessage());
        }
        return bean;
    }

    /**
     * True when at least one row has this uuid; an empty result makes get(0) throw, which is
     * logged and turned into false.
     */
    public static boolean companyExists(Company company){
        boolean retorno;
        try{
            Company.find(Company.class, "uuid = ?", new String[]{company.uuid}, "", "", "").get(0);
            retorno = true;
        }catch(Exception ex){
            Log.e("CompanyModel", ex.getMessage()==null?"":ex.getMessage());
            retorno = false;
        }
        return retorno;
    }

    /**
     * Returns the first stored row with this uuid, or null when none matches; with an empty order
     * argument, which duplicate comes first is left to the query.
     */
    public static Company getCompany(Company company){
        Company retorno = null;
        try{
            retorno = Company.find(Company.class, "uuid = ?", new String[]{company.uuid}, "", "", "").get(0);
        }catch(Exception ex){
            Log.e("CompanyModel", ex.getMessage()==null?"":ex.getMessage());
            retorno = null;
        }
        return retorno;
    }

}
