/*
 * Holds a vehicle record that SugarRecord persists and that Android passes between components as a
 * Parcelable. writeToParcel packs every field into one Bundle keyed by the field's name, and the
 * Parcel constructor reads that Bundle back under the same keys. A field added to the class must
 * be put and read under an identical key in both places, or it arrives with its default value. The
 * nested company, truck and trailers travel inside the Bundle as Serializable values. CREATOR is
 * the entry point Android uses to rebuild instances, and it hands each Parcel to the Parcel
 * constructor.
 */
package quarirel.commons.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.ArrayList;

public class Vehicle extends SugarRecord implements Parcelable{
    public String     description;
    public String     length;
    public long       truck_model_id;
    public String     weight;
    public String     capacity;
    public String     trailer1_id;
    public String     trailer2_id;
    public String     trailer3_id;
    public long       id;
    public String     truck_id;
    public String     tractor_id;
    public String     vehicle_id;
    public long       company_id;
    public long       truck_type_id;
    public Company    company;
    public Truck truck;
    public boolean    active;

    public ArrayList<Trailer> trailers;

    public Vehicle(){}
    /**
     * Expects the single Bundle written by writeToParcel. A key absent from it yields 0, null or
     * false for that field rather than an error, as Bundle getters do.
     */
    public Vehicle(Parcel in){
        Bundle bundle = in.readBundle();
        this.id                          = bundle.getLong("id");
        this.description                 = bundle.getString("description");
        this.length                      = bundle.getString("length");
        this.capacity                    = bundle.getString("capacity");
        this.weight                      = bundle.getString("weight");
        this.company_id                  = bundle.getLong("company_id");
        // The cast is unchecked, so an object stored under "trailers" that is not an ArrayList
        // fails only here. A null stored on the write side comes back as null.
        this.trailers                    = (ArrayList<Trailer>)bundle.getSerializable("trailers");
        this.truck                       = (Truck)bundle.getSerializable("truck");
        this.truck_model_id              = bundle.getLong("truck_model_id");
        this.truck_type_id               = bundle.getLong("truck_type_id");
        this.trailer1_id                 = bundle.getString("trailer1_id");
        this.trailer2_id                 = bundle.getString("trailer2_id");
        this.trailer3_id                 = bundle.getString("trailer3_id");
        this.truck_id                    = bundle.getString("truck_id");
        this.company                     = (Company)bundle.getSerializable("company");
        this.tractor_id                  = bundle.getString("tractor_id");
        this.vehicle_id                  = bundle.getString("vehicle_id");
        this.active                      = bundle.getBoolean("active");
    }

    @Override
    public int describeContents() {return 0;}
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(); //Separate a bundle of Vehicle from another vehicle.
        bundle.putLong("id",id);
        bundle.putString("description",description);
        bundle.putString("length",length);
        bundle.putString("capacity",capacity);
        bundle.putString("weight",weight);
        bundle.putLong("company_id",company_id);
        bundle.putSerializable("trailers",trailers);
        bundle.putSerializable("truck",truck);
        bundle.putLong("truck_model_id",truck_model_id);
        bundle.putLong("truck_type_id",truck_type_id);
        bundle.putString("trailer1_id",trailer1_id);
        bundle.putString("trailer2_id",trailer2_id);
        bundle.putString("trailer3_id",trailer3_id);
        bundle.putString("truck_id",truck_id);
        bundle.putSerializable("company",company);
        bundle.putString("tractor_id",tractor_id);
        bundle.putString("vehicle_id",vehicle_id);
        bundle.putBoolean("active",active);
        // Only this one Bundle goes into the Parcel, so the reading side depends on the keys and
        // not on the order of the puts.
        dest.writeBundle(bundle);
    }
    /**
     * Raw Creator type; Android finds it through the public static field named CREATOR.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override public Vehicle createFromParcel(Parcel source) {return new Vehicle(source);}
        @Override public Vehicle[] newArray(int size) {return new Vehicle[size];}
    };
}
