/*
 * Shows the details of one freight, found by the uuid string passed in the launching intent under
 * the "frete" extra. onCreate looks up the views and attaches the click handlers. It then fills
 * the screen from the server through the api's fretesDetalheBuscar call when NetworkUtils reports
 * the device online, or from the local FreightModel store otherwise. Both load paths fill the same
 * text views and set the shared frete, transportadora, motorista and veiculo fields. The click
 * handlers read those fields to open the driver, company, vehicle and loading-order screens.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.bean.Company;
import quarirel.commons.bean.Driver;
import quarirel.commons.bean.Freight;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Builds on BaseActivity, which supplies the context and api fields and the showProgress and
 * dismissProgress calls used below.
 */
public class DetalhesFreteActivity extends BaseActivity {
    private LinearLayout botaoOrdemCarregamento;
    private TextView dadosTransportadora;
    private TextView dadosMotoristas;
    private TextView dadosVeiculo;
    private TextView observacoes;
    private TextView carroceria;
    private TextView caminhaoCavalo;
    private TextView tvOrigem;
    private TextView tvDestino;
    private TextView tvData;
    private TextView tvValor;
    private TextView carga;
    private Button btnMenu;

    /**
     * These four fields are filled from the loaded freight by loadData or loadDataOffline and stay
     * null until one of them succeeds; the handlers in loadActions read them.
     */
    private Vehicle veiculo;
    private Driver motorista;
    private Company transportadora;
    private Freight frete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_frete);

        // Views must be looked up before loadActions attaches listeners to them and before either
        // load path writes text into them.
        loadComponents();
        loadActions();

        // The data source is chosen once, here: online sends an asynchronous server request, while
        // offline reads the local store directly on this thread before onCreate returns.
        if (NetworkUtils.isOnline(this.context))
            loadData();
        else
            loadDataOffline();
    }

    /**
     * Caches every view this screen writes to or listens on; the ids must exist in
     * activity_detalhes_frete for the later setText and setOnClickListener calls to work.
     */
    private void loadComponents() {
        this.dadosMotoristas = (TextView)findViewById(R.id.dadosMotorista);
        this.dadosTransportadora = (TextView)findViewById(R.id.dadosTransportadora);
        this.dadosVeiculo = (TextView)findViewById(R.id.dadosVeiculo);
        this.botaoOrdemCarregamento = (LinearLayout)findViewById(R.id.botaoOrdemCarregamento);
        this.btnMenu = (Button)findViewById(R.id.btnMenu);
        this.tvOrigem = (TextView)findViewById(R.id.tvOrigem);
        this.tvDestino = (TextView)findViewById(R.id.tvDestino);
        this.tvData = (TextView)findViewById(R.id.tvData);
        this.tvValor = (TextView)findViewById(R.id.tvValor);
        TextView tvStatus = (TextView)findViewById(R.id.tvStatus);
        this.carroceria = (TextView)findViewById(R.id.carroceria);
        this.caminhaoCavalo = (TextView)findViewById(R.id.caminhaoCavalo);
        this.carga = (TextView)findViewById(R.id.carga);
        TextView tvExigencias = (TextView)findViewById(R.id.exigencias);
        this.observacoes = (TextView)findViewById(R.id.observacoes);
    }

    /**
     * Attaches the five tap handlers; apart from the menu button, each one depends on fields set
     * by a load, so a tap before loading finishes finds them null.
     */
    private void loadActions() {
        this.dadosMotoristas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a load has filled the screen there is no driver to show.
                if (motorista == null)
                    return;
                Intent dadosMotorista = new Intent(context, DadosMotoristaActivity.class);
                // Only the driver's uuid is passed, and the flag under the "historico" key comes
                // from frete.active, which is set by the same load that set motorista.
                dadosMotorista.putExtra("motorista", motorista.uuid);
                dadosMotorista.putExtra("historico", frete.active);
                App.EnviaHit(context, "DetalhesFreteScreen - Clicou em dados dos motoristas", "DetalhesFreteScreen - Clicou em dados dos motoristas");
                startActivity(dadosMotorista);
            }
        });

        this.dadosTransportadora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transportadora == null)
                    return;
                // The company screen receives separate string extras.
                Intent dadosTransportadora = new Intent(context, DadosTransportadoraActivity.class);
                dadosTransportadora.putExtra("logo", "");
                dadosTransportadora.putExtra("nome", transportadora.name);
                dadosTransportadora.putExtra("cnpj", transportadora.cpf);
                // The address is joined as "address, number, complement - city"; for example "Rua
                // A", 10, "Sala 2" and "Cidade" give "Rua A, 10, Sala 2 - Cidade", and any null
                // part appears as the text "null".
                dadosTransportadora.putExtra("endereco", transportadora.address + ", " + transportadora.number + ", " + transportadora.complement + " - " + transportadora.city);
                dadosTransportadora.putExtra("telefone", "");
                dadosTransportadora.putExtra("contato", "");

                App.EnviaHit(context, "DetalhesFreteScreen - Clicou em dados da transportadora", "DetalhesFreteScreen - Clicou em dados da transportadora");
                startActivity(dadosTransportadora);
            }
        });

        this.dadosVeiculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vehicle screen opens only when a vehicle is loaded and has a truck;
                // otherwise the tap does nothing.
                if (veiculo != null && veiculo.truck != null) {
                    Intent dadosVeiculo = new Intent(context, VehicleActivity.class);
                    // The whole Vehicle object goes into the intent, so putExtra only accepts it
                    // because Vehicle is Serializable or Parcelable; the model and type ids are
                    // passed alongside it.
                    dadosVeiculo.putExtra("Vehicle", veiculo);
                    dadosVeiculo.putExtra("TruckModel", veiculo.truck_model_id);
                    dadosVeiculo.putExtra("TruckType", veiculo.truck_type_id);
                    dadosVeiculo.putExtra("historico", frete.status);
                    App.EnviaHit(context, "DetalhesFreteScreen - Clicou em dados do veiculo", "DetalhesFreteScreen - Clicou em dados do veiculo");
                    startActivity(dadosVeiculo);
                }
            }
        });

        this.botaoOrdemCarregamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built first but started only when both the freight and its uuid
                // exist; both failure branches show the same message through erro, which closes
                // this screen once OK is tapped.
                Intent dadosOrdemCarregamento = new Intent(context, OrdemCarregamentoActivity.class);
                if (frete != null)
                    if (frete.uuid != null) {
                        dadosOrdemCarregamento.putExtra("frete", frete.uuid);
                        App.EnviaHit(context, "DetalhesFreteScreen - Abrir ordem de carregamento - Sucesso", "DetalhesFreteScreen - Abrir ordem de carregamento - Sucesso");
                        startActivity(dadosOrdemCarregamento);
                    } else {
                        erro("Houve um problema ao buscar dados deste frete.");
                        App.EnviaHit(context, "DetalhesFreteScreen - Abrir ordem de carregamento - Erro", "DetalhesFreteScreen - Abrir ordem de carregamento - Erro");
                    }
                else {
                    erro("Houve um problema ao buscar dados deste frete.");
                    App.EnviaHit(context, "DetalhesFreteScreen - Abrir ordem de carregamento - Erro", "DetalhesFreteScreen - Abrir ordem de carregamento - Erro");
                }
            }
        });

        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows a modal message and finishes the activity when the user confirms, so it suits errors
     * after which the screen cannot be used.
     */
    private void erro(String mensagem) {
        new OKDialog(this.context).alert(mensagem).then(new OKDialogCallback() {
            @Override
            public void done() {
                finish(); //fecha activity caso aperte ok
            }
        });
    }

    private void loadCarroceriaCaminhaoCavalo(String uuid) {
    }

    /**
     * Rebuilds the freight from the local store, using a Freight that carries only the uuid as the
     * lookup key. Any exception along the long property chains below is caught and shown in a
     * plain alert that does not close the screen. Without the "frete" extra nothing is loaded.
     */
    private void loadDataOffline() {
        if (getIntent().hasExtra("frete")) {
            String uuid = getIntent().getStringExtra("frete");
            try {
                Freight f = new Freight();
                f.uuid = uuid;
                this.frete = FreightModel.getFreight(f);

                // Type and model descriptions are looked up by id in their local models instead of
                // being read from the freight itself.
                this.caminhaoCavalo.setText(TruckTypeModel.GetTruckTypeById(this.frete.vehicle.truck_type_id).description);
                this.carroceria.setText(TruckModelModel.GetTruckModelById(this.frete.vehicle.truck_model_id).description);
                this.tvOrigem.setText(this.frete.offer.ordem.lot.fromAdress.city.fullName());
                this.tvDestino.setText(this.frete.offer.ordem.lot.toAddress.city.fullName());
                this.tvData.setText(DateUtils.getLongDate(this.frete.offer.ordem.date));
                // The price is prefixed with "R$ " and formatted by CurrencyUtils with thousand
                // and decimal grouping.
                this.tvValor.setText("R$ " + CurrencyUtils.getThousandWithDecimalStringFormatted(this.frete.offer.ordem.lot.price));
                // A lot without cargo shows empty text instead of dereferencing a null cargo.
                this.carga.setText(this.frete.offer.ordem.lot.cargo == null ? "" : this.frete.offer.ordem.lot.cargo.cargoType.description);
                this.observacoes.setText(this.frete.offer.ordem.lot.observation);

                // These fields are assigned only after every view is filled, so if any step above
                // throws, they keep their earlier values (null on first load) and the handlers
                // that check them stay inert.
                this.transportadora = this.frete.offer.company;
                this.motorista = this.frete.driver;
                this.veiculo = this.frete.vehicle;

                App.EnviaHit(this.context, "DetalhesFreteScreen - Carregar dados offline - Sucesso");
            } catch (Exception e) {
                new OKDialog(this.context).alert(e.getMessage());
            }
        }
    }

    /**
     * Fetches the freight from the server asynchronously; the progress indicator shown here is
     * dismissed first thing in both callbacks, so it never stays up after a reply.
     */
    private void loadData() {
        if (getIntent().hasExtra("frete")) {
            String uuid = getIntent().getStringExtra("frete");

            showProgress();
            this.api.fretesDetalheBuscar(uuid, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject json) {
                    dismissProgress();
                    try {
                        // The response must hold a "freight" object; getJSONObject throws
                        // JSONException otherwise, which falls into the catch below and is shown
                        // as an alert.
                        frete = FreightModel.GetObjectJson(json.getJSONObject("freight"));

                        // Fills the views in the same order and with the same lookups as the
                        // offline path, so both sources produce an identical screen.
                        caminhaoCavalo.setText(TruckTypeModel.GetTruckTypeById(frete.vehicle.truck_type_id).description);
                        carroceria.setText(TruckModelModel.GetTruckModelById(frete.vehicle.truck_model_id).description);
                        tvOrigem.setText(frete.offer.ordem.lot.fromAdress.city.fullName());
                        tvDestino.setText(frete.offer.ordem.lot.toAddress.city.fullName());
                        tvData.setText(DateUtils.getLongDate(frete.offer.ordem.date));
                        tvValor.setText("R$ " + CurrencyUtils.getThousandWithDecimalStringFormatted(frete.offer.ordem.lot.price));
                        carga.setText(frete.offer.ordem.lot.cargo == null ? "" : frete.offer.ordem.lot.cargo.cargoType.description);
                        observacoes.setText(frete.offer.ordem.lot.observation);

                        // As offline, the shared fields come last, so a failure while filling
                        // views leaves the handlers without data.
                        transportadora = frete.offer.company;
                        motorista = frete.driver;
                        veiculo = frete.vehicle;
                    } catch (Exception e) {
                        new OKDialog(context).alert(e.getMessage());
                    }
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();
                    // Shows the first message sent back by the server and closes the screen on OK,
                    // in the same way erro does for local failures.
                    new OKDialog(context).alert(errmsg.get(0)).then(new OKDialogCallback() {
                        @Override
                        public void done() {
                            finish(); //fecha activity caso aperte ok
                        }
                    });
                }
            });
        }
    }
}
