/*
 * A parcelable hour-of-day entry with a checked flag. Equality and hashing use only the number, so
 * a collection can be searched with either an Hour or an Integer. The parcel constructor and
 * writeToParcel must keep the same field order.
 */
package quarirel.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An hour of the day an offer can be loaded at. Parcelable because Offer parcels its list.
 */
public class Hour implements Parcelable {

    public int number;

    public boolean checked;

    public Hour() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: the int first, then the flag as one
     * byte, where any non-zero byte is true. If one side changes and the other does not, every
     * later field is read wrongly.
     */
    protected Hour(Parcel in) {
        number = in.readInt();
        checked = in.readByte() != 0;
    }

    public static final Creator<Hour> CREATOR = new Creator<Hour>() {
        @Override
        public Hour createFromParcel(Parcel in) {
            return new Hour(in);
        }

        @Override
        public Hour[] newArray(int size) {
            return new Hour[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(number);
        parcel.writeByte((byte) (checked ? 1 : 0));
    }

    /**
     * The same hour: another Hour with this number, or the Integer number itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Hour) {
            return ((Hour) o).number == number;
        }
        // An Integer with value 5 matches an Hour whose number is 5. The checked flag never takes
        // part in the comparison.
        if (o instanceof Integer) {
            return ((Integer) o) == number;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is the number itself, so two Hours with equal numbers always give equal hashes,
        // as equals requires.
        return number;
    }
}
