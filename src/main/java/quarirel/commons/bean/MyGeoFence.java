package quarirel.commons.bean;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * Stores a geofence point tied to a freight uuid, with creation, completion and freight dates, a
 * done flag and type codes, persisted by Sugar ORM.
 */
public class MyGeoFence extends SugarRecord {
    public long id;
    public String uuid;
    public double latitude;
    public double longitude;
    public Date data_criacao_fence;
    public int procedencia;
    public Date data_fence_feito; // Data no qual o fence foi completado
    public boolean feito;
    public Date data_frete;
    public int tipo;
    public int period;
    public String freightUuid;
}
