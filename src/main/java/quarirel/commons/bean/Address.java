/*
 * Serializable postal address with a label and coordinates. Its nested City is Serializable too,
 * so the whole object graph serializes.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class Address implements Serializable {

    public long id;
    public String alias;
    public String zipcode;
    public String address;
    public String number;
    public String complement;
    public String district;
    public double latitude;
    public double longitude;

    public City city;

}
