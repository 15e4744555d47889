/*
 * Checks that Parcelable beans survive writeToParcel followed by their CREATOR reading the same
 * Parcel. It covers a Freight with a nested Vehicle and Driver, and a Contact with only a uuid
 * set.
 */
package quarirel.commons.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beans that travel between screens as Parcelables, written and read back as an Intent would. */
@RunWith(RobolectricTestRunner.class)
public class ParcelsTest {

    static Object roundTrip(Parcelable bean, Parcelable.Creator<?> creator) {
        Parcel p = Parcel.obtain();
        bean.writeToParcel(p, 0);
        // Writing leaves the position at the end, so it is rewound to read the bean back from its
        // first byte.
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    @Test
    public void freightKeepsVehicleAndDriver_contactWithoutDates() {
        Freight f = new Freight();
        f.uuid = "f-1";
        f.vehicle = new Vehicle();
        f.driver = new Driver();
        f.driver.name = "Pedro";
        Freight back = (Freight) roundTrip(f, Freight.CREATOR);
        // An empty Vehicle still comes back as an object, not null.
        assertNotNull(back.vehicle);
        assertEquals("Pedro", back.driver.name);

        Contact c = new Contact();
        c.uuid = "c-1";
        assertEquals("c-1", ((Contact) roundTrip(c, Contact.CREATOR)).uuid);
    }
}
