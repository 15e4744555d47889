package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Persisted through Sugar ORM and also Serializable. The city and state identifiers are stored as
 * strings, not numbers.
 */
public class CidadeEstado extends SugarRecord implements Serializable {

    public long id;
    public String city_id;
    public String name;
    public String state_id;
    public String city_clean_name;

    public CidadeEstado() {}

    public CidadeEstado(long id, String city_id, String name, String state_id, String city_clean_name) {
        super();
        this.id = id;
        this.city_id = city_id;
        this.name = name;
        this.state_id = state_id;
        this.city_clean_name = city_clean_name;
    }

}
