/*
 * One timestamped latitude and longitude point.
 */
package quarirel.commons.bean;

import java.util.Date;

public class Track {
    public Date date;
    public double lat;
    public double lng;
}
