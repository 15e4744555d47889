/*
 * Converts vehicles between server JSON and Vehicle beans, and gives filtered views of the vehicle
 * list held by App. GetObjectJson reads a record, including nested truck, trailer and company
 * data, through the sibling models. GetVehicleJson builds the outgoing JSON and asks
 * TruckTypeModel how many trucks and trailers the type needs. The lookup methods query the local
 * Vehicle table by vehicle_id, and GetAll, GetActives and GetInactives read
 * App.getInstance().veiculos.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.App;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.utils.MyFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehicleModel {
    public static ArrayList<Vehicle> GetListJson(JSONArray jsonArray){
        ArrayList<Vehicle> veiculos = new ArrayList<Vehicle>();
        try{
            // A failing element stops the loop, and the vehicles parsed before it are still
            // returned.
            for(int i = 0; i<jsonArray.length(); i++){
                veiculos.add(GetObjectJson(jsonArray.getJSONObject(i)));
            }
        }catch(Exception ex){
            Log.e("VehicleModel", ex.getMessage());
        }
        return veiculos;
    }

    public static Vehicle GetObjectJson(JSONObject obj){
        Vehicle bean = new Vehicle();
        try{
            bean.id = MyFunctions.parseLongJsonObject(obj,"id", 0L);
            bean.description = MyFunctions.parseStringJsonObject(obj,"description","");
            // Both type and body ids need the nested "vehicle" object. Without it getJSONObject
            // throws, and every field from here on keeps its default.
            bean.truck_type_id = MyFunctions.parseLongJsonObject(obj.getJSONObject("vehicle"),"vehicle_type_id", 0L);
            bean.truck_model_id = MyFunctions.parseLongJsonObject(obj.getJSONObject("vehicle"),"vehicle_body_id", 0L);
            bean.company_id = MyFunctions.parseLongJsonObject(obj,"company_id", 0L);
            bean.length = MyFunctions.parseStringJsonObject(obj,"total_length","");
            bean.weight = MyFunctions.parseStringJsonObject(obj,"weight","");
            // The length is kept with a decimal comma. "18" becomes "18,00" and "18,5" stays as it
            // is. GetVehicleJson turns the comma back into a dot.
            if(!bean.length.contains(",")){
                bean.length = bean.length + ",00";
            }
            bean.capacity = MyFunctions.parseStringJsonObject(obj,"capacity","");
            bean.active = MyFunctions.parseIsTrueJsonObject(obj,"active", false);


            if (obj.has("truck"))
                bean.truck = TruckModel.GetObjectJson(obj.getJSONObject("truck"));

            // The trailer and id fields are set only when their key is present, so absent keys
            // keep whatever value Vehicle starts with.
            if(obj.has("trailer1_id"))
                bean.trailer1_id = MyFunctions.parseStringJsonObject(obj,"trailer1_id","0");

            if(obj.has("trailer2_id"))
                bean.trailer2_id = MyFunctions.parseStringJsonObject(obj,"trailer2_id","0");

            if(obj.has("trailer3_id"))
                bean.trailer3_id = MyFunctions.parseStringJsonObject(obj,"trailer3_id","0");

            bean.trailers = TrailerModel.GetListJson(obj);
            if (obj.has("vehicle_id"))
                bean.vehicle_id = MyFunctions.parseStringJsonObject(obj,"vehicle_id","0");

            if (obj.has("truck_id"))
                bean.truck_id = MyFunctions.parseStringJsonObject(obj,"truck_id","0");


            if (obj.has("company"))
                bean.company = CompanyModel.GetObjectJson(obj.getJSONObject("company"));

            if (obj.has("tractor_id"))
                bean.tractor_id = MyFunctions.parseStringJsonObject(obj,"tractor_id","0");
        }catch (Exception ex){
            Log.e("VehicleModel", ex.getMessage());
        }

        return bean;

    }

    public static JSONObject GetVehicleJson(Vehicle veiculo){
        JSONObject mainObj = new JSONObject();
        try{
            // The local id goes out under "vehicle_id" and again as "id" inside the nested vehicle
            // object.
            mainObj.put("vehicle_id", veiculo.id);
            mainObj.put("total_length", veiculo.length.replace(",","."));
            mainObj.put("weight", veiculo.weight);
            mainObj.put("capacity", veiculo.capacity);
            mainObj.put("company_id", veiculo.company_id);
            // Truck and trailer ids are written only when the truck has a uuid. The type's
            // truck_qty picks the key: above zero gives "truck_id", otherwise "tractor_id".
            if (veiculo.truck.uuid != null) {
                if (TruckTypeModel.GetTruckTypeById(veiculo.truck_type_id).truck_qty > 0)
                    mainObj.put("truck_id", veiculo.truck.id);
                else
                    mainObj.put("tractor_id", veiculo.truck.id);

                // trailer_qty sets how many trailer ids are sent. With trailer_qty 2, trailers 0
                // and 1 go out as trailer1_id and trailer2_id. A trailers list shorter than that
                // throws, and the catch skips every later key.
                if (TruckTypeModel.GetTruckTypeById(veiculo.truck_type_id).trailer_qty > 0) {
                    mainObj.put("trailer1_id", veiculo.trailers.get(0).id);
                    if (TruckTypeModel.GetTruckTypeById(veiculo.truck_type_id).trailer_qty > 1) {
                        mainObj.put("trailer2_id", veiculo.trailers.get(1).id);
                        if (TruckTypeModel.GetTruckTypeById(veiculo.truck_type_id).trailer_qty > 2)
                            mainObj.put("trailer3_id", veiculo.trailers.get(2).id);
                    }

                }
            }

            JSONObject vehicleObj = new JSONObject();
            vehicleObj.put("id", veiculo.id);
            vehicleObj.put("vehicle_body_id", veiculo.truck_model_id);
            vehicleObj.put("vehicle_type_id", veiculo.truck_type_id);

            // The full type and body JSON are nested so the result also carries their details, not
            // just the ids.
            vehicleObj.put("type", TruckTypeModel.GetTruckTypeJson(veiculo.truck_type_id));
            vehicleObj.put("body", TruckModelModel.GetTruckModelJson(veiculo.truck_model_id));


            mainObj.put("vehicle",vehicleObj);
            mainObj.put("vehicle_type_id", veiculo.truck_type_id);
            mainObj.put("vehicle_body_id", veiculo.truck_model_id);

            mainObj.put("truck", TruckModel.GetTruckJson(veiculo.truck));

            mainObj.put("trailers",  TrailerModel.GetTrailersJson(veiculo.trailers));
            // The active flag goes out as the string "1" or "0", not as a JSON boolean.
            mainObj.put("active",veiculo.active ? "1" : "0");
            mainObj.put("icon",TruckTypeModel.GetTruckTypeById(veiculo.truck_type_id).icon);
        }catch (Exception ex){
            Log.e("LocalModel",ex.getMessage());
        }

        return mainObj;
    }

    public static ArrayList<String> GetListStringFromArray(List<Vehicle> veiculos){
        ArrayList<String> retorno = new ArrayList<String>();
        // The output follows the input order, so index i in the result is the description of
        // vehicles.get(i).
        for(int i = 0; i< veiculos.size(); i++){
            retorno.add(veiculos.get(i).description);
        }

        return retorno;
    }

    public static boolean vehicleExists(Vehicle vehicle){
        boolean retorno = false;
        try {
            String where = "vehicle_id = ?";
            String[] params = new String[]{vehicle.vehicle_id};
            // The row itself is not used. An empty result makes get(0) throw, so the method
            // returns false for no match and for a failed query.
            Vehicle.find(Vehicle.class, where, params, "", "", "").get(0);
            retorno = true;
        }catch (Exception ex){
            Log.e("VehicleModel", ex.getMessage() == null ? "" : ex.getMessage());
        }
        return retorno;
    }

    public static Vehicle getVehicle(Vehicle vehicle){
        Vehicle retorno = null;
        try {
            String where = "vehicle_id = ?";
            String[] params = new String[]{vehicle.vehicle_id};
            // Returns the first row with the same vehicle_id, or null when none matches or the
            // query fails.
            retorno = Vehicle.find(Vehicle.class, where, params, "", "", "").get(0);
        }catch (Exception ex){
            Log.e("VehicleModel", ex.getMessage() == null ? "" : ex.getMessage());
        }

        return retorno;
    }


    public static ArrayList<Vehicle> GetAll(){
        // Returns the App list itself, so changes made by the caller change the shared list.
        return App.getInstance().veiculos;
    }

    public static ArrayList<Vehicle> GetActives(){
        ArrayList<Vehicle> veiculos = App.getInstance().veiculos;

        // GetActives and GetInactives build new lists and keep the App order. Together they split
        // every vehicle by its active flag.
        ArrayList<Vehicle> onlyActives = new ArrayList<>();

        for (int i = 0; i < veiculos.size(); i++) {
            if (veiculos.get(i).active) {
                onlyActives.add(veiculos.get(i));
            }
        }

        return onlyActives;
    }

    public static ArrayList<Vehicle> GetInactives(){
        ArrayList<Vehicle> veiculos = App.getInstance().veiculos;

        ArrayList<Vehicle> onlyInactives = new ArrayList<>();

        for (int i = 0; i < veiculos.size(); i++) {
            if (!veiculos.get(i).active) {
                onlyInactives.add(veiculos.get(i));
            }
        }

        return onlyInactives;
    }


}
