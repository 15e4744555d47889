/*
 * Describes a lot of cargo between two addresses over a date range, with quantity limits, a price
 * and its price type, persisted by Sugar ORM and serializable.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Date;

public class Lot extends SugarRecord implements Serializable{
    public long id;

    public String uuid;

    public long lot_id;

    public long company_id;

    public long from_address_id;

    public long to_address_id;

    public long cargo_id;

    public Date startDate;

    public Date endDate;

    /**
     * quantity and max_quantity are independent doubles; nothing here keeps quantity within
     * max_quantity.
     */
    public double quantity;

    public double max_quantity;

    public long price_type_id;

    public double price;

    public String observation;

    public boolean active;

    public Date created_at;

    public Date updated_at;

    public Address fromAdress;

    public Address toAddress;

    public Cargo cargo;

    public Company company;

    public PriceType priceType;

    public double distance;

}
