/*
 * Checks for and loads stored OrdemCarregamento rows by uuid.
 */
package quarirel.commons.model;

import android.util.Log;

import quarirel.commons.bean.OrdemCarregamento;

public class OrdemCarregamentoModel {

    public static boolean ordemCarregamentoExists(String uuid) {
        boolean retorno = false;
        try {
            // An empty result makes get(0) throw; the exception is logged and turned into false.
            OrdemCarregamento.find(OrdemCarregamento.class, "uuid = ?", new String[]{uuid}, "", "", "").get(0);
            retorno = true;
        } catch (Exception ex) {
            Log.e("OrdemCarregamentoModel", ex.getMessage());
            retorno = false;
        }
        return retorno;
    }

    public static OrdemCarregamento getOrdemCarregamento(String uuid) {
        // This method has no catch, so it throws when no row has the uuid.
        return OrdemCarregamento.find(OrdemCarregamento.class, "uuid = ?", new String[]{uuid}, "", "", "").get(0);
    }
}
