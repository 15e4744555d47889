/*
 * Sugar ORM row that stores an id together with a JSON string.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

public class FreightOffline extends SugarRecord {
    public long id;
    public String json;

    public FreightOffline() {
    }

    public FreightOffline(long id, String json) {
        this.id = id;
        this.json = json;
    }
}
