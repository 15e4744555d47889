/*
 * Orders offers ascending by their ordem's date through that value's compareTo; a null ordem or
 * date throws.
 */
package quarirel.trucker.ui.custom;

import quarirel.commons.bean.Offer;

import java.util.Comparator;

class PorDataComparator  implements Comparator<Offer>{
    @Override
    public int compare(Offer lhs, Offer rhs) {
        return lhs.ordem.date.compareTo(rhs.ordem.date);
    }
}
