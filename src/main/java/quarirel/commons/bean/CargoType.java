/*
 * Serializable cargo category with active, favorite and quantity values. The full constructor sets
 * all five fields in declaration order.
 */
package quarirel.commons.bean;

import java.io.Serializable;

public class CargoType implements Serializable {

        public long id;
        public String description;
        public boolean active;
        public boolean favorite;
        public int quantity;

    public CargoType() {
        super();
    }

    public CargoType(long id, String description, boolean active, boolean favorite, int quantity) {
        super();
        this.id = id;
        this.description = description;
        this.active = active;
        this.favorite = favorite;
        this.quantity = quantity;
    }

}
