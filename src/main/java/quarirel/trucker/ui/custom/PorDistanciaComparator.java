/*
 * Orders offers ascending by distance, using the sign of the difference after it is cast to int.
 */
package quarirel.trucker.ui.custom;

import quarirel.commons.bean.Offer;

import java.util.Comparator;

class PorDistanciaComparator  implements Comparator<Offer> {
    @Override
    public int compare(Offer lhs, Offer rhs) {
        return (int) (lhs.distance - rhs.distance);
    }

}
