/*
 * City or state row persisted through SugarRecord and Serializable. Equality and hashing use the
 * four descriptive fields only, so a database row and one parsed from JSON compare alike even when
 * their ids differ.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Objects;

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

    /**
     * Same city or state: the stored row and the one read from the server's JSON are equal
     * (CidadeEstadoModel.VerificarDadosBanco compares them so).
     */
    @Override
    public boolean equals(Object o) {
        // id is left out on purpose, because a freshly parsed object and a stored row carry
        // different ids.
        if (!(o instanceof CidadeEstado)) return false;
        CidadeEstado c = (CidadeEstado) o;
        return Objects.equals(city_id, c.city_id) && Objects.equals(name, c.name)
                && Objects.equals(state_id, c.state_id) && Objects.equals(city_clean_name, c.city_clean_name);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so objects that are equal hash alike
        // in HashSet and HashMap.
        return Objects.hash(city_id, name, state_id, city_clean_name);
    }
}
