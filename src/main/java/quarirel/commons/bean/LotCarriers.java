/*
 * Links a carrier company to a lot with a maximum quantity and timestamps, and prints as the
 * carrier's name.
 */
package quarirel.commons.bean;

import java.io.Serializable;
import java.util.Date;

public class LotCarriers implements Serializable {

    public int max_quantity;

    public Date updated_at;

    public int id;

    public int lot_id;

    public int carrier_id;

    public Date created_at;

    public Company carrier;

    public LotCarriers(){

    }

    public LotCarriers(int max_quantity,Date updated_at,int id,int lot_id,int carrier_id,Date created_at,Company carrier){
        this.max_quantity = max_quantity;
        this.updated_at = updated_at;
        this.id = id;
        this.lot_id = lot_id;
        this.carrier_id = carrier_id;
        this.created_at = created_at;
        this.carrier = carrier;
    }

    @Override
    public String toString(){

        // Falls back to the numeric id when no carrier is set, e.g. id 7 without a carrier gives
        // "7"; a carrier whose name is null makes this return null.
        if (carrier!=null){
            return this.carrier.name;
        }else{
            return String.valueOf(this.id);
        }
    }
}
