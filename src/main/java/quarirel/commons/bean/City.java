/*
 * Serializable city with its state code (uf) and coordinates. fullName joins the city and uf, so
 * "Santos" and "SP" give "Santos - SP".
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class City implements Serializable {

    public long id;
    public String name;
    public boolean flag;
    public String uf;
    public double latitude;
    public double longitude;

    public String fullName() {

        return this.name + " - " + uf;

    }

}
