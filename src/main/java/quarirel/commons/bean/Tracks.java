/*
 * Sugar ORM record with title and edition text; neither constructor sets any other state.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

public class Tracks extends SugarRecord {
    public String title;
    public String edition;

    public Tracks(){
    }

    public Tracks(String title, String edition) {
        this.title = title;
        this.edition = edition;
    }
}
