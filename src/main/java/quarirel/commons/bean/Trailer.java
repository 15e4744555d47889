/*
 * Serializable trailer description covering plate, years, registration data, brand, colour,
 * insurance and weight. Every field except the id and the insurance flag is held as text.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class Trailer implements Serializable {
    public long id;

    public String uuid;

    public String plate;

    public String model_year;

    public String build_year;

    public String chassi;

    public String renavam;

    public String brand;

    public String brandmodel;

    public String color;

    public String renavam_photo;

    public boolean has_insurance;

    public String insurance_description;

    public String city;

    public String weight;

}
