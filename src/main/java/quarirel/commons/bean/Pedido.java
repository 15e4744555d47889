/*
 * Serializable order request linking a company, an owner, two addresses and a cargo over a date
 * range. active, allow_overflow and toll_included are ints rather than booleans, so any test on
 * them must compare numbers.
 */
package quarirel.commons.bean;

import java.io.Serializable;
import java.util.Date;

public class Pedido implements Serializable {
    public int id;

    public String uuid;

    public int company_id;

    public int owner_id;

    public int from_address_id;

    public int to_address_id;

    public int cargo_id;

    public Date start_date;

    public Date end_date;

    public int distance;

    public int quantity;

    public int price_type_id;

    public int active;

    public double price;

    public int allow_overflow;

    public String observation;

    public int toll_included;

    public Date created_at;

    public Date updated_at;

    public Company company;

    public Address from_address;

    public Address to_address;

    public Cargo cargo;
}
