/*
 * Orders Hour objects ascending by their number field, boxing the left value to use Integer
 * comparison.
 */
package quarirel.trucker.ui.custom;

import quarirel.commons.bean.Hour;

import java.util.Comparator;

public class HourComparator implements Comparator<Hour>{

    @Override
    public int compare(Hour lhs, Hour rhs) {
        return Integer.valueOf(lhs.number).compareTo(rhs.number);

    }
}
