/*
 * Serializable option with an id, a description and a quantity.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class TollIncluded implements Serializable {

    public long id;

    public String description;

    public int quantity;

}
