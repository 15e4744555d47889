/*
 * Records one location fix with coordinates, an event time, checkin and origin codes, and a
 * freight uuid, persisted by Sugar ORM.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.util.Date;

public class Location extends SugarRecord {
    public long id;
    public String uuid;
    public double latitude;
    public double longitude;
    public Date dataHoraEvento;
    public int checkin;
    public int origin;
    public String freightUuid;

    public Location() {
        // Stamps the current time so a fix built this way always has an event time; the full
        // constructor takes the time as given, null included.
        dataHoraEvento = new Date();
    }

    public Location(long id, String uuid, double latitude, double longitude, Date dataHoraEvento, int checkin, int origin, String freight_uuid) {
        this.id = id;
        this.uuid = uuid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.dataHoraEvento = dataHoraEvento;
        this.checkin = checkin;
        this.origin = origin;
        this.freightUuid = freight_uuid;
    }

}
