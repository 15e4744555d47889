/*
 * Static helpers that start, stop and check the cities loading service, whose work comes from the
 * commons CitiesService. Every start passes the extra NOW with the value "NOW".
 */
package quarirel.trucker.services;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import quarirel.commons.App;
import quarirel.commons.model.CidadeEstadoModel;

public class CitiesService extends quarirel.commons.services.CitiesService {

    public static void stopNow(Context context) {
        if (App.isServiceRunning(context, CitiesService.class)) {
            Intent sIntent = new Intent(context, CitiesService.class);
            context.stopService(sIntent);
        }
    }

    public static void runNow(Context context) {

        Intent intent = new Intent(context, CitiesService.class);
        intent.putExtra("NOW", "NOW");
        context.startService(intent);
    }

    /**
     * Warns the user by toast while the city list is still loading. When loading is not running
     * and did not complete, it warns and starts the service again to reprocess.
     */
    public static void verificaCargaServico(Context ctx) {
        if(CidadeEstadoModel.CitiesIsUpdating(ctx)) {
            Toast.makeText(ctx, "Ainda estamos carregando as cidades. Pode ser que sua busca não traga todos os resultados.", Toast.LENGTH_LONG).show();
        } else {
            if (!CidadeEstadoModel.CitiesIsUpdated(ctx)) {
                Toast.makeText(ctx, "Houve um problema ao carregar todas as cidades. O serviço interno está reprocessando. Sua busca pode não trazer todos os resultados.", Toast.LENGTH_LONG).show();
                Intent cit = new Intent(ctx, CitiesService.class);
                cit.putExtra("NOW", "NOW");
                ctx.startService(cit);
            }
        }
    }
}
