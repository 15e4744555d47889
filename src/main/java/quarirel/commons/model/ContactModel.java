/*
 * Converts the "contacts" array of a server response into Contact beans. The nested truck goes to
 * TruckModel and the driver fields go to DriverModel. Date and optional text fields are read
 * through MyFunctions helpers that fall back to defaults.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Contact;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactModel {
    public static ArrayList<Contact> getContacts(JSONObject jsonObject){
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        try{

            // getJSONArray throws when "contacts" is missing, so that case lands in the catch and
            // yields an empty list.
            JSONArray arrayContatos = jsonObject.getJSONArray("contacts");
            if(arrayContatos.length() > 0){
                for(int i = 0; i < arrayContatos.length(); i++){
                    Contact contato = new Contact();
                    // Required fields here and below use getInt or getString, which throw on a
                    // missing or mistyped key. The catch then ends the loop, so a failure at entry
                    // 3 returns only entries 0 to 2.
                    contato.company_truck = TruckModel.GetObjectJson(arrayContatos.getJSONObject(i).getJSONObject("company_truck"));
                    contato.company_truck_id = arrayContatos.getJSONObject(i).getInt("company_truck_id");
                    contato.driver_id = arrayContatos.getJSONObject(i).getInt("driver_id");
                    contato.Id = arrayContatos.getJSONObject(i).getInt("id");
                    contato.offer_id = arrayContatos.getJSONObject(i).getInt("offer_id");
                    contato.quantity = arrayContatos.getJSONObject(i).getInt("quantity");
                    contato.status = arrayContatos.getJSONObject(i).getInt("status");
                    // A missing or unparsable date falls back to the time of parsing, not to null;
                    // the same holds for created_at and status_date below.
                    contato.updated_at = MyFunctions.parseDateJsonObject(arrayContatos.getJSONObject(i), "updated_at", new Date());
                    contato.uuid = arrayContatos.getJSONObject(i).getString("uuid");
                    contato.description = MyFunctions.parseStringJsonObject(arrayContatos.getJSONObject(i), "description", "");
                    contato.created_at = MyFunctions.parseDateJsonObject(arrayContatos.getJSONObject(i), "created_at", new Date());
                    // The driver is built from the contact entry's own top-level keys, not from a
                    // nested object.
                    contato.driver = DriverModel.GetObjectJson(arrayContatos.getJSONObject(i));
                    contato.status_date = MyFunctions.parseDateJsonObject(arrayContatos.getJSONObject(i), "status_date", new Date());
                    contato.contact_type = MyFunctions.parseStringJsonObject(arrayContatos.getJSONObject(i), "contact_type", "");
                    contacts.add(contato);
                }
            }
        }catch(Exception ex){
            Log.e("ContactModel", ex.getMessage() == null? "" : ex.getMessage());
        }
        return contacts;
    }
}
