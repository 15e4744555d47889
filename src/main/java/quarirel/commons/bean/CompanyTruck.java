/*
 * Serializable vehicle set owned by a company: its id links to model and type, the tractor, truck
 * and up to three trailer ids, its capacity and its total length. toString gives only the id, so
 * id 42 prints as "42".
 */
package quarirel.commons.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CompanyTruck implements Serializable {

    public long id;
    public long company_id;
    public long truck_model_id;
    public long truck_type_id;
    public String tractor_id;
    public String truck_id;
    public String vehicle_id;
    public String trailer1_id;
    public String trailer2_id;
    public String trailer3_id;
    public String description;
    public String capacity;
    public boolean active;
    public Double total_length;
    public Truck truck;
    public Company company;
    public ArrayList<Trailer> trailers;

    @Override
    public String toString() {

        return String.valueOf(this.id);

    }

}
