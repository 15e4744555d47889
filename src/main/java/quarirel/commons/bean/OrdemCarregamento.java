/*
 * Sugar ORM row linking a uuid to a caminho string; the constructor takes caminho before uuid,
 * unlike the field order.
 */
package quarirel.commons.bean;

import com.orm.SugarRecord;

public class OrdemCarregamento extends SugarRecord {
    public long id;
    public String uuid;
    public String caminho;

    public OrdemCarregamento() {
    }

    public OrdemCarregamento(long id, String caminho, String uuid) {
        this.id = id;
        this.caminho = caminho;
        this.uuid = uuid;
    }
}
