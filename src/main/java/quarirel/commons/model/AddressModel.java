/*
 * Builds Address objects from JSON and renders one as a single display line. GetListJson passes
 * each array element to GetObjectJson, which fills the fields in order and hands the nested city
 * to CityModel. A failure is logged and returns whatever was filled so far, so callers can receive
 * partly filled objects or a shortened list. returnFormattedAddress then joins the parsed fields
 * into text.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Address;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressModel {

    public static ArrayList<Address> GetListJson(JSONArray ar){
        ArrayList<Address> Address = new ArrayList<>();
        try {
            // If an element is not a JSON object, the loop stops there and the list keeps only the
            // addresses converted before it.
            for (int i = 0; i < ar.length(); i++)
                Address.add(AddressModel.GetObjectJson(ar.getJSONObject(i)));
        } catch (Exception e) {
            Log.e("AddressModel", e.getMessage());
        }
        return Address;
    }

    public static Address GetObjectJson(JSONObject obj){
        Address Address = new Address();
        try {
            // If the id text is not a whole number, parseLong throws and every later field of this
            // Address stays unset.
            Address.id         = Long.parseLong(MyFunctions.parseStringJsonObject(obj, "id", ""));
            Address.number     = MyFunctions.parseStringJsonObject(obj, "number", "");
            Address.complement = MyFunctions.parseStringJsonObject(obj, "complement", "");
            Address.zipcode    = MyFunctions.parseStringJsonObject(obj, "zipcode", "");
            Address.alias      = MyFunctions.parseStringJsonObject(obj, "alias", "");
            Address.address    = MyFunctions.parseStringJsonObject(obj, "address", "");
            Address.district   = MyFunctions.parseStringJsonObject(obj, "district", "");
            // If lat or lng is not a number, the coordinates after it and the city are left unset.
            Address.latitude   = Double.parseDouble(MyFunctions.parseStringJsonObject(obj, "lat", ""));
            Address.longitude  = Double.parseDouble(MyFunctions.parseStringJsonObject(obj, "lng", ""));
            Address.city     = CityModel.GetObjectJson(obj.getJSONObject(      "city"));
        } catch (Exception e) {
            Log.e("AddressModel", e.getMessage());
        }
        return Address;
    }

    public static String returnFormattedAddress(Address address){
        String addressFormatted = "";
        addressFormatted += address.address;
        addressFormatted += ", ";
        // Empty parts are skipped together with their separator, but the street is always followed
        // by ", ". For example, street "Main St", number "10", empty complement, district
        // "Centro", empty zipcode, city "X" and uf "SP" give "Main St, 10, Centro, X - SP". The
        // method expects number, complement, district, zipcode and city to be non-null.
        addressFormatted += address.number.isEmpty()     ? "" : address.number+", ";
        addressFormatted += address.complement.isEmpty() ? "" : address.complement+", ";
        addressFormatted += address.district.isEmpty()   ? "" : address.district+", ";
        addressFormatted += address.zipcode.isEmpty()   ? "" : address.zipcode+", ";
        addressFormatted += address.city.name;
        addressFormatted += " - ";
        addressFormatted += address.city.uf;
        return addressFormatted;
    }


}
