/*
 * Holds an order linked to a lot and a period, with a price and a date, persisted by Sugar ORM and
 * serializable. Besides the single quantity field it keeps twenty-four numbered int slots, and
 * nothing here derives one value from the others.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Date;

public class Ordem extends SugarRecord implements Serializable {
    public long id;

    public String uuid;

    public long order_id;

    public long lot_id;

    public long period_id;

    public boolean active;

    public Date created_at;

    public Date updated_at;

    public Lot lot;

    public Period period;

    public double price;

    /**
     * Slots quantity_0 to quantity_23 each start at 0 until assigned.
     */
    public int quantity_0;
    public int quantity_1;
    public int quantity_2;
    public int quantity_3;
    public int quantity_4;
    public int quantity_5;
    public int quantity_6;
    public int quantity_7;
    public int quantity_8;
    public int quantity_9;
    public int quantity_10;
    public int quantity_11;
    public int quantity_12;
    public int quantity_13;
    public int quantity_14;
    public int quantity_15;
    public int quantity_16;
    public int quantity_17;
    public int quantity_18;
    public int quantity_19;
    public int quantity_20;
    public int quantity_21;
    public int quantity_22;
    public int quantity_23;

    public Date date;

    public int quantity;

    public boolean hasCadencia;

    public Ordem(){

    }
}
