/*
 * Holds one freight offer that Sugar ORM can persist and that Android can pass as a Parcelable by
 * packing its fields into a Bundle. The no-argument constructor fills ordem, company and hours
 * with empty objects, but the Parcel constructor takes them as stored, so after unparcelling any
 * of them may be null. Only fields that writeToParcel puts under a key survive a parcel;
 * carrier_id, order_id and owner_name have no key and return as 0 or null.
 */
package quarirel.commons.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.ArrayList;

public class Offer extends SugarRecord implements Parcelable{
    public long carrier_id;
    public long order_id;
    public String owner_name;
    public long id;
    public long offer_id;
    public double distance;
    public double price;
    public boolean active;
    public boolean featured;
    public double quantity;
    public boolean available;
    public String uuid;
    public Ordem ordem;
    public Company company;
    public String observation;
    public String restrictions;
    public String risk_managers;
    public boolean toll_included;
    public ArrayList<Hour> hours;
    public String trucks;
    public String bodies;
    /**
     * Starts the nested objects non-null so callers can set fields on them right away.
     */
    public Offer(){
        this.ordem = new Ordem();
        this.company = new Company();
        this.hours = new ArrayList<Hour>();
    }

    public Offer(Parcel in){
        Bundle bundle = in.readBundle();
        id =  bundle.getLong("id");
        offer_id =  bundle.getLong("offer_id");
        distance = bundle.getDouble("distance");
        price = bundle.getDouble("price");
        active = bundle.getBoolean("active");
        featured = bundle.getBoolean("featured");
        quantity = bundle.getDouble("quantity");
        available = bundle.getBoolean("available");
        uuid = bundle.getString("uuid");
        // The Ordem is stored under the key "order", not "ordem", so both sides have to keep that
        // exact key.
        ordem = (Ordem) bundle.getSerializable("order");
        company = (Company) bundle.getSerializable("company");
        restrictions = bundle.getString("restrictions");
        risk_managers = bundle.getString("risk_managers");
        toll_included = bundle.getBoolean("toll_included");
        // putParcelableArrayList accepts this list, so Hour is Parcelable; a null list is read
        // back as null.
        hours = bundle.getParcelableArrayList("hours");
        trucks = bundle.getString("trucks");
        bodies = bundle.getString("bodies");
        observation = bundle.getString("observation");
    }

    /**
     * Android rebuilds offers through the Parcel constructor via createFromParcel and sizes arrays
     * via newArray.
     */
    public static final Creator CREATOR = new Creator() {
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putLong("offer_id", offer_id);
        bundle.putDouble("distance",distance);
        bundle.putDouble("price", price);
        bundle.putBoolean("active", active);
        bundle.putBoolean("featured", featured);
        bundle.putDouble("quantity",quantity);
        bundle.putBoolean("available", available);
        bundle.putString("uuid", uuid);
        bundle.putSerializable("order",ordem);
        bundle.putSerializable("company",company);
        bundle.putString("restrictions", restrictions);
        bundle.putString("risk_managers", risk_managers);
        bundle.putBoolean("toll_included", toll_included);
        bundle.putParcelableArrayList("hours", hours);
        bundle.putString("trucks", trucks);
        bundle.putString("bodies", bodies);
        bundle.putString("observation", observation);
        // The bundle writes itself into the parcel as one unit, which the Parcel constructor reads
        // back with a single readBundle call.
        bundle.writeToParcel(parcel,i);
    }


}
