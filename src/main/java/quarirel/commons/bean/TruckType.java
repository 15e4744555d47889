/*
 * Describes a truck type with its truck, tractor and trailer counts, an icon and a pbt text, and
 * supports both Java serialization and Android parcelling. Parcelling packs the nine fields into a
 * Bundle under their own names. Because of that, the write and read sides can list fields in
 * different orders, as they do here, as long as each key matches.
 */
package quarirel.commons.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TruckType implements Serializable, Parcelable {

    public long id;
    public String description;
    public boolean active;

    public int truck_qty;
    public int tractor_qty;
    public int trailer_qty;

    public String icon;

    public String pbt;

    public int quantity;

    public TruckType() {

    }

    /**
     * active comes before description in this signature, unlike the field order, so positional
     * calls must follow the signature.
     */
    public TruckType(long id, boolean active, String description, int truck_qty, int tractor_qty, int trailer_qty, String icon, String pbt, int quantity) {
        this.id = id;
        this.active = active;
        this.description = description;

        this.truck_qty = truck_qty;
        this.tractor_qty = tractor_qty;
        this.trailer_qty = trailer_qty;

        this.icon = icon;

        this.pbt = pbt;
        this.quantity = quantity;

    }

    // region Parcelable
    public static final Creator CREATOR = new Creator() {
        public TruckType createFromParcel(Parcel in) {
            return new TruckType(in);
        }

        public TruckType[] newArray(int size) {
            return new TruckType[size];
        }
    };

    /**
     * Rebuilds the object from the Bundle written by writeToParcel; a key that is absent yields 0,
     * false or null instead of failing.
     */
    public TruckType(Parcel in) {
        Bundle bundle = in.readBundle();
        this.id = bundle.getLong("id");
        this.active = bundle.getBoolean("active");
        this.description = bundle.getString("description");

        this.truck_qty = bundle.getInt("truck_qty");
        this.tractor_qty = bundle.getInt("tractor_qty");
        this.trailer_qty = bundle.getInt("trailer_qty");

        this.icon = bundle.getString("icon");
        this.pbt = bundle.getString("pbt");
        this.quantity = bundle.getInt("quantity");
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", this.id);
        bundle.putString("description", this.description);
        bundle.putBoolean("active", this.active);
        bundle.putInt("truck_qty", this.truck_qty);
        bundle.putInt("tractor_qty", this.tractor_qty);
        bundle.putInt("trailer_qty", this.trailer_qty);
        bundle.putString("icon", this.icon);
        bundle.putString("pbt", this.pbt);
        bundle.putInt("quantity", this.quantity);
        // One bundle per object, read back by the single readBundle call in the Parcel
        // constructor.
        parcel.writeBundle(bundle);
    }
    // endregion
}
