/*
 * Group heading with a name and photo over a list of drivers.
 */
package quarirel.commons.bean;

import java.util.List;

public class DriverHeader {
    public String name;
    public String photo;
    public List<Driver> drivers;
}
