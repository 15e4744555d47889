/*
 * Holds one freight record that Sugar ORM persists and that Android can pass between components as
 * a Parcelable. writeToParcel packs every field into a single Bundle under string keys, and the
 * Parcel constructor reads the same keys back. Because values are looked up by key, put and get
 * calls may run in any order, but the key names must match on both sides. Dates travel as text,
 * the nested Offer, Vehicle and Driver objects as Parcelables, and CompanyTruck as a Serializable.
 */
package quarirel.commons.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.Date;

public class Freight extends SugarRecord implements Parcelable {
    public long id;

    public long freight_id;

    public String uuid;

    public long offer_id;

    public double quantity;

    public long company_vehicle_id;

    public long driver_id;

    public long period_id;

    public long cancel_reason_id;

    public int status;

    public Date statud_date;

    public Date created_at;

    public Date updated_at;

    public Offer offer;

    public Vehicle vehicle;

    public Driver driver;

    public boolean active;

    public boolean available;

    public String contact_type;

    public String description;

    public long company_truck_id;

    public CompanyTruck companyTruck;

    public Freight() {
    }

    /**
     * Copies each argument straight into its field with no checks, so null references and zero ids
     * are kept exactly as given.
     */
    public Freight(long id, long freight_id, String uuid, long offer_id, double quantity, long company_vehicle_id, long driver_id, long period_id, long cancel_reason_id, int status, Date statud_date, Date created_at, Date updated_at, Offer offer, Vehicle vehicle, Driver driver, boolean active, boolean available, String contact_type, String description, long company_truck_id, CompanyTruck companyTruck) {
        this.id = id;
        this.freight_id = freight_id;
        this.uuid = uuid;
        this.offer_id = offer_id;
        this.quantity = quantity;
        this.company_vehicle_id = company_vehicle_id;
        this.driver_id = driver_id;
        this.period_id = period_id;
        this.cancel_reason_id = cancel_reason_id;
        this.status = status;
        this.statud_date = statud_date;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.offer = offer;
        this.vehicle = vehicle;
        this.driver = driver;
        this.active = active;
        this.available = available;
        this.contact_type = contact_type;
        this.description = description;
        this.company_truck_id = company_truck_id;
        this.companyTruck = companyTruck;
    }

    /**
     * Android calls createFromParcel to rebuild a Freight through the Parcel constructor below,
     * and newArray to size typed arrays; the raw Creator type leaves the element type set only by
     * these method bodies.
     */
    public static final Creator CREATOR = new Creator() {
        public Freight createFromParcel(Parcel in) {
            return new Freight(in);
        }

        public Freight[] newArray(int size) {
            return new Freight[size];
        }
    };

    // Parcelable
    public Freight(Parcel in) {
        // Reads the single Bundle written by writeToParcel, passing Freight's class loader so the
        // nested Parcelable and Serializable values stored inside can be resolved.
        Bundle bundle = in.readBundle(Freight.class.getClassLoader());
        id = bundle.getLong("id");
        freight_id = bundle.getLong("freight_id");
        uuid = bundle.getString("uuid");
        offer_id = bundle.getLong("offer_id");
        quantity = bundle.getDouble("quantity");
        company_vehicle_id = bundle.getLong("company_vehicle_id");
        driver_id = bundle.getLong("driver_id");
        period_id = bundle.getLong("period_id");
        cancel_reason_id = bundle.getLong("cancel_reason_id");
        status = bundle.getInt("status");
        // A null date was written as an empty string, so empty text here yields the current time
        // rather than null, and other text is parsed back from its toString form; for example, a
        // null updated_at on the sending side arrives as the moment of unparcelling.
        statud_date = bundle.getString("statud_date").equals("") ? new Date(): new Date(bundle.getString("statud_date"));
        created_at = bundle.getString("created_at").equals("")? new Date(): new Date(bundle.getString("created_at"));
        updated_at = bundle.getString("updated_at").equals("")? new Date(): new Date(bundle.getString("updated_at"));
        // getParcelable returns whatever was stored, so these three nested objects stay null if
        // they were null when written.
        offer = bundle.getParcelable("offer");
        vehicle = bundle.getParcelable("vehicle");
        driver = bundle.getParcelable("driver");
        active = bundle.getBoolean("active");
        available = bundle.getBoolean("available");
        contact_type = bundle.getString("contact_type");
        description = bundle.getString("description");
        company_truck_id = bundle.getLong("company_truck_id");
        // Stored with putSerializable, so it comes back as a Serializable that must be cast; a
        // null companyTruck stays null.
        companyTruck = (CompanyTruck) bundle.getSerializable("companyTruck");
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // If a key is renamed on one side only, the other side silently gets a default (0, false
        // or null) instead of the value.
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putLong("offer_id", offer_id);
        bundle.putDouble("quantity", quantity);
        bundle.putLong("company_vehicle_id", company_vehicle_id);
        bundle.putLong("driver_id", driver_id);
        bundle.putLong("period_id", period_id);
        bundle.putLong("cancel_reason_id", cancel_reason_id);
        bundle.putInt("status", status);
        // Null dates become an empty string because the reader calls equals on the text; otherwise
        // the toString output is what the reader parses back.
        bundle.putString("statud_date", statud_date == null ? "" : statud_date.toString());
        bundle.putString("created_at", created_at == null ? "" : created_at.toString());
        bundle.putString("updated_at", updated_at == null ? "" : updated_at.toString());
        bundle.putParcelable("offer", offer);
        bundle.putParcelable("vehicle", vehicle);
        bundle.putParcelable("driver", driver);
        bundle.putBoolean("active", active);
        bundle.putBoolean("available", available);
        bundle.putLong("id", id);
        bundle.putLong("freight_id", freight_id);
        bundle.putString("contact_type", contact_type);
        bundle.putString("description", description);
        bundle.putLong("company_truck_id", company_truck_id);
        // putSerializable accepts this field, so CompanyTruck is Serializable and its whole object
        // graph goes into the bundle.
        bundle.putSerializable("companyTruck", companyTruck);
        // Written as one unit to match the single readBundle call in the Parcel constructor.
        parcel.writeBundle(bundle);
    }

}
