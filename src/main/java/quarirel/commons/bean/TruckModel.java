package quarirel.commons.bean;

import java.io.Serializable;

/**
 * Serializable truck model with a description, an active flag, a quantity and a unit.
 */
public class TruckModel implements Serializable {

    public boolean active;

    public String description;

    public long id;

    public int quantity;

    public String unit;
}
