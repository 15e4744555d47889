/*
 * Truck record for Sugar ORM and Java serialization, with its identification, photos, tracker and
 * insurance details, and its owning company. Years and weight are held as strings, not numbers.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;

public class Truck extends SugarRecord implements Serializable {
    public long id;

    public String uuid;

    public String alias;

    public String plate;

    public String model_year;

    public String build_year;

    public String chassi;

    public String renavam;

    public String brand;

    public String brandmodel;

    public String color;

    public String photo;

    public String renavam_photo;

    public boolean has_tracker;

    public String tracker_description;

    public boolean has_insurance;

    public String insurance_description;

    public String city;

    public String weight;

    public Company company;
}
