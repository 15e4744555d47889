/*
 * Groups a list of vehicles under a name and photo string.
 */
package quarirel.commons.bean;

import java.util.List;

public class VehicleHeader {
    public String name;
    public String photo;
    public List<Vehicle> vehicles;
}
