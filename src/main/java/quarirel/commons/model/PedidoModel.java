/*
 * Reads the array under "result" into Pedido beans and sorts lists of them by start date. The
 * nested cargo, company and address objects go to CargoModel, CompanyModel and AddressModel.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.Pedido;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedidoModel {

    public static List<Pedido> GetFromJson(JSONObject jsonObject) {
        List<Pedido> pedidos = new ArrayList<Pedido>();
        try {
            // When there is no result array, getJSONArray throws and the empty list is returned.
            JSONArray arrayPedidos = jsonObject.getJSONArray("result");

            // Errors are not caught per element: the first one ends the loop, and the list keeps
            // only the pedidos built before it.
            for(int i=0;i<arrayPedidos.length();i++){
                JSONObject object = arrayPedidos.getJSONObject(i);
                Pedido pedido = new Pedido();
                pedido.active = MyFunctions.parseIntegerJsonObject(object, "active", 0);
                pedido.allow_overflow = MyFunctions.parseIntegerJsonObject(object, "allow_overflow", 0);
                // cargo, company, from_address and to_address are required objects; getJSONObject
                // throws when any of them is absent.
                pedido.cargo = CargoModel.GetObjectJson(object.getJSONObject("cargo"));
                pedido.cargo_id = MyFunctions.parseIntegerJsonObject(object, "cargo_id", 0);
                pedido.company = CompanyModel.GetObjectJson(object.getJSONObject("company"));
                pedido.company_id = MyFunctions.parseIntegerJsonObject(object, "company_id", 0);
                // Each date field passes the current time as its default.
                pedido.created_at = MyFunctions.parseDateJsonObject(object, "created_at",new Date());
                pedido.distance = MyFunctions.parseIntegerJsonObject(object, "distance", 0);
                pedido.end_date = MyFunctions.parseDateJsonObject(object, "end_date",new Date());
                pedido.from_address = AddressModel.GetObjectJson(object.getJSONObject("from_address"));
                pedido.from_address_id = MyFunctions.parseIntegerJsonObject(object, "from_address_id", 0);
                pedido.id = MyFunctions.parseIntegerJsonObject(object, "id", 0);
                pedido.observation = MyFunctions.parseStringJsonObject(object, "observation", "");
                pedido.owner_id = MyFunctions.parseIntegerJsonObject(object, "owner_id", 0);
                pedido.price = MyFunctions.parseDoubleJsonObject(object, "price", 0.0);
                pedido.price_type_id = MyFunctions.parseIntegerJsonObject(object, "price_type_id", 0);
                pedido.quantity = MyFunctions.parseIntegerJsonObject(object, "quantity", 0);
                pedido.start_date = MyFunctions.parseDateJsonObject(object, "start_date",new Date());
                pedido.to_address = AddressModel.GetObjectJson(object.getJSONObject("to_address"));
                pedido.to_address_id = MyFunctions.parseIntegerJsonObject(object, "to_address_id", 0);
                pedido.toll_included = MyFunctions.parseIntegerJsonObject(object, "toll_included", 0);
                pedido.updated_at = MyFunctions.parseDateJsonObject(object, "updated_at",new Date());
                pedido.uuid = MyFunctions.parseStringJsonObject(object, "uuid","");

                pedidos.add(pedido);
            }

        }catch (Exception ex){
            Log.e("PedidoModel", ex.getMessage() == null ? "" : ex.getMessage());
        }

        return pedidos;
    }

    /**
     * Sorts the given list in place by start_date and returns that same list object, reversing it
     * afterwards when the flag is true. A null start_date in any item makes compareTo throw, and a
     * null flag throws when it is unboxed.
     */
    public static ArrayList<Pedido> orderPedido(ArrayList<Pedido> arrayList, Boolean ascending) {
        Collections.sort(arrayList,new Comparator<Pedido>() {
            @Override
            public int compare(Pedido p1, Pedido p2) {
                return p1.start_date.compareTo(p2.start_date); // Ascending
            }
        });
        if (ascending){
            Collections.reverse(arrayList);
        }
        return arrayList;
    }
}
