/*
 * Serializable cargo record that points to its CargoType.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class Cargo implements Serializable {

    public long id;
    public String name;
    public CargoType cargoType;
    public boolean active;

}
