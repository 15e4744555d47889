/*
 * Contact between a company truck, a driver and an offer, made Parcelable by packing every field
 * into one Bundle. Dates cross the parcel as "dd/MM/yyyy HH:mm:ss" text, and the Parcel
 * constructor rebuilds them field by field with Calendar. The nested Truck goes in as Serializable
 * and the Driver as Parcelable. writeToParcel and the Parcel constructor must use the same keys. A
 * date whose key is missing or whose text is shorter than 19 characters makes the read throw.
 */
package quarirel.commons.bean;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Contact implements Parcelable {

        public int Id;
        public Date updated_at;
        public int offer_id;
        public int company_truck_id;
        public int status;
        public int driver_id;
        public int quantity;
        public String uuid;
        public Truck company_truck;
        public String description;
        public Date created_at;
        public Driver driver;
        public Date status_date;
        public String contact_type;

    public Contact() {}

    /**
     * period_id is accepted but not stored in any field.
     */
    public Contact(int Id, int period_id, Date updated_at, int offer_id, int company_truck_id,
                   int status, int driver_id, int quantity, String uuid, Truck company_truck,
                   String description, Date created_at, Driver driver, Date status_date,
                   String contact_type) {


            this.Id = Id;
            this.updated_at = updated_at;
            this.offer_id = offer_id;
            this.company_truck_id = company_truck_id;
            this.status = status;
            this.driver_id = driver_id;
            this.quantity = quantity;
            this.uuid = uuid;
            this.company_truck = company_truck;
            this.description = description;
            this.created_at = created_at;
            this.driver = driver;
            this.status_date = status_date;
            this.contact_type = contact_type;

    }

    /**
     * Passing Contact's class loader lets the Bundle rebuild the nested Truck and Driver.
     */
    public Contact(Parcel in) {

        // Dates arrive as "dd/MM/yyyy HH:mm:ss" strings
        Bundle data =in.readBundle(Contact.class.getClassLoader());
        this.Id = data.getInt("Id");
        // Each date starts from the current time. Day, month, year, hour, minute and second are
        // then overwritten, so any field not set here keeps its value from that moment.
        Calendar now = Calendar.getInstance();
        // Fixed positions in "dd/MM/yyyy HH:mm:ss": 0-2 day, 3-5 month, 6-10 year, 11-13 hour,
        // 14-16 minute, 17-19 second.
        now.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.getString("updated_at").substring(0,2)));
        // Calendar months start at zero, so the month 03 in the text becomes index 2.
        now.set(Calendar.MONTH, Integer.parseInt(data.getString("updated_at").substring(3,5)) - 1);
        now.set(Calendar.YEAR, Integer.parseInt(data.getString("updated_at").substring(6,10)));
        now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(data.getString("updated_at").substring(11,13)));
        now.set(Calendar.MINUTE, Integer.parseInt(data.getString("updated_at").substring(14,16)));
        now.set(Calendar.SECOND, Integer.parseInt(data.getString("updated_at").substring(17,19)));
        this.updated_at = now.getTime();
        this.offer_id = data.getInt("offer_id");
        this.company_truck_id = data.getInt("company_truck_id");
        this.status = data.getInt("status");
        this.driver_id = data.getInt("driver_id");
        this.quantity = data.getInt("quantity");
        this.uuid = data.getString("uuid");
        this.company_truck = (Truck) data.getSerializable("company_truck");
        this.description = data.getString("description");

        // A new Calendar is used so that nothing from the updated_at values carries over.
        now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.getString("created_at").substring(0,2)));
        now.set(Calendar.MONTH, Integer.parseInt(data.getString("created_at").substring(3,5)) - 1);
        now.set(Calendar.YEAR, Integer.parseInt(data.getString("created_at").substring(6,10)));
        now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(data.getString("created_at").substring(11,13)));
        now.set(Calendar.MINUTE, Integer.parseInt(data.getString("created_at").substring(14,16)));
        now.set(Calendar.SECOND, Integer.parseInt(data.getString("created_at").substring(17,19)));
        this.created_at = now.getTime();
        this.driver = data.getParcelable("driver");

        now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data.getString("status_date").substring(0,2)));
        now.set(Calendar.MONTH, Integer.parseInt(data.getString("status_date").substring(3,5)) - 1);
        now.set(Calendar.YEAR, Integer.parseInt(data.getString("status_date").substring(6,10)));
        now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(data.getString("status_date").substring(11,13)));
        now.set(Calendar.MINUTE, Integer.parseInt(data.getString("status_date").substring(14,16)));
        now.set(Calendar.SECOND, Integer.parseInt(data.getString("status_date").substring(17,19)));
        this.status_date = now.getTime();
        this.contact_type = data.getString("contact_type");

    }

    /**
     * Android calls this to rebuild instances from a parcel. The raw Creator type drops generic
     * checking.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public Contact createFromParcel(Parcel in) {

            return new Contact(in);

        }

        @Override
        public Contact[] newArray(int size) {

            return new Contact[size];

        }

    };

    @Override
    public String toString() {

        return this.uuid;

    }

    @Override
    public int describeContents() {

        return 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        Bundle data = new Bundle();
        data.putInt("Id", this.Id);
        Calendar now = Calendar.getInstance();
        // A null date is written as the current time.
        now.setTime(this.updated_at == null ? new Date() : this.updated_at);
        // Uses the device's default locale and time zone, as the Calendar on the read side does,
        // so the round trip on one device keeps whole seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        data.putString("updated_at", formatter.format(now.getTime()));
        data.putInt("offer_id", this.offer_id);
        data.putInt("company_truck_id", this.company_truck_id);
        data.putInt("status", this.status);
        data.putInt("driver_id", this.driver_id);
        data.putInt("quantity", this.quantity);
        data.putString("uuid", uuid);
        // putSerializable needs Truck to be Serializable. Its fields are copied through Java
        // serialization rather than Parcelable.
        data.putSerializable("company_truck", this.company_truck);
        data.putString("description", this.description);
        now.setTime(this.created_at == null ? new Date() : this.created_at);
        data.putString("created_at", formatter.format(now.getTime()));
        data.putParcelable("driver", this.driver);
        now.setTime(this.status_date == null ? new Date() : this.status_date);
        data.putString("status_date", formatter.format(now.getTime()));
        data.putString("contact_type", this.contact_type);

        // The whole contact is written as one Bundle, which the Parcel constructor reads back with
        // readBundle.
        data.writeToParcel(dest, flags);

    }

}
