package quarirel.commons.bean;

import com.orm.SugarRecord;

/**
 * Keeps a freight's raw JSON keyed by uuid in the Sugar ORM database for offline use.
 */
public class DetailedFreightOffline extends SugarRecord {

    public long id;
    public String uuid;
    public String json;

    public DetailedFreightOffline() {}

    public DetailedFreightOffline(long id, String uuid, String json) {

        super();
        this.id = id;
        this.uuid = uuid;
        this.json = json;

    }

}
