/*
 * Sugar ORM record holding a price type's id, description and type text.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;

public class PriceType extends SugarRecord implements Serializable{
    public long id;

    public String description;

    public String type;
}
