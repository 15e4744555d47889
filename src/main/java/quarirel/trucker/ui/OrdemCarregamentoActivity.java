/*
 * Shows the loading order of a freight that the driver has won. The freight id arrives in the
 * "frete" intent extra. loadData fetches the details from the API when online, or from the offline
 * store otherwise, and processJson fills every view from the parsed Freight bean and the raw JSON.
 * The popup menu saves a JPEG snapshot of the whole layout under mPath + nomeArquivo, records that
 * path for the freight, and offers to open it in a viewer. The other buttons email the order
 * through the API or open the freight's message thread. onCreate must bind the views and attach
 * the listeners before loadData runs, because processJson writes into those views.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import quarirel.commons.bean.Freight;
import quarirel.commons.bean.OrdemCarregamento;
import quarirel.commons.bean.TruckType;
import quarirel.commons.model.AddressModel;
import quarirel.commons.model.FreightModel;
import quarirel.commons.model.FreightOfflineModel;
import quarirel.commons.model.OrdemCarregamentoModel;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.commons.utils.MyFunctions;
import quarirel.commons.utils.NetworkUtils;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, api, showProgress and dismissProgress are not declared here, so they come from
 * BaseActivity.
 */
public class OrdemCarregamentoActivity extends BaseActivity {
    /**
     * Holds the raw freight JSON. When online it is the "freight" child of the API response;
     * offline it is the stored object itself. processJson reads offer, driver and order from it.
     */
    private JSONObject jsonFrete = null;

    private TextView tvResultadoParabens, status, tvDia, tvMes, tvHora, tvOrigem, tvDestino, tvEnderecoCarregamento,
            tvEnderecoDescarga, tvCarga, tvData, tvQuantidade, tvCarrocerias, tvCaminhaoCavalo,
            tvExigencias, tvObservacao, tvPreco,
            tvNomeTransportadora, tvEndereco, tvTelefone, tvPlacaCavalo, tvRenavamCavalo, tvChassiCavalo, tvCapacidadeCargaCavalo,
            tvRastreadorCavalo, tvMarcaModeloCavalo, tvSeguroCavalo, tvRenavamCarreta, tvChassiCarreta,
            tvSeguroCarreta, tvMarcaModeloCarreta2, tvPlacaCarreta2, tvRenavamCarreta2, tvChassiCarreta2,
            tvSeguroCarreta2, tvMarcaModeloCarreta3, tvPlacaCarreta3, tvRenavamCarreta3, tvChassiCarreta3,
            tvSeguroCarreta3, tvNomeMotorista,
            tvEmailMotorista, tvCpfMotorista, tvCnhMotorista, tvTelefoneMotorista, tvEnderecoMotorista,
            tvTipoVeiculoCavalo, tvApelidoCavalo, tvMarcaModeloCarreta, tvPlacaCarreta,
            tvCnpj, tvCNPJTitulo, tvComprimentoVeiculo;
    private Button btnMenu;
    private ImageButton ibActionMenu;
    private ImageView ivLogoTransportadora, botaoNovaMensagem;
    private LinearLayout botaoEnviarMensagem, llHour;
    private RelativeLayout layoutDadosCarretaUm, layoutDadosCarretaDois, layoutDadosCarretaTres;

    /**
     * Stays null until processJson parses it, which is why the email button checks it first.
     */
    private Freight freight;
    /**
     * frete is the freight uuid taken from the intent; it keys the API call, the offline lookup,
     * the messages extra and the saved record. nomeArquivo is fixed once per activity instance, so
     * every save made on this screen writes to the same file.
     */
    private String frete, mPath, nomeArquivo;
    private String uuid, company_vehicle_id, driver_id, offer_id, period_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ordem_carregamento);

        // Listeners are attached to the fields bound here, so loadActions would fail with a
        // NullPointerException if it ran first.
        loadComponents();
        loadActions();

        // The name is the creation time in milliseconds; for example, 123456789 ms gives
        // "123456789.jpg".
        nomeArquivo = String.valueOf(new Date().getTime()) + ".jpg";

        // The trailing slash is required because the file name is appended by plain string
        // concatenation in TakeScreenshot and showMenu.
        mPath = Environment.getExternalStorageDirectory().toString() + "/Quarirel/Recibos/";

        // Without a non-empty freight id there is nothing to load, so the screen closes straight
        // away.
        if ( getIntent().hasExtra("frete") ) {
            frete = getIntent().getStringExtra("frete");
            if (frete != null && !frete.equals("")) {
                loadData();
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Binds every view field from activity_ordem_carregamento, so it needs setContentView to have
     * run first.
     */
    private void loadComponents() {
        btnMenu = (Button) findViewById(R.id.btnMenu);
        ibActionMenu = (ImageButton) findViewById(R.id.ibActionMenu);
        botaoEnviarMensagem = (LinearLayout) findViewById(R.id.botaoEnviarMensagem);

        tvResultadoParabens = (TextView) findViewById(R.id.tvResultadoParabens);
        status = (TextView) findViewById(R.id.status);
        tvDia = (TextView) findViewById(R.id.tvDia);
        tvMes = (TextView) findViewById(R.id.tvMes);
        tvHora = (TextView) findViewById(R.id.tvHora);
        llHour = (LinearLayout) findViewById(R.id.llHour);
        tvOrigem = (TextView) findViewById(R.id.tvOrigem);
        tvDestino = (TextView) findViewById(R.id.tvDestino);
        tvEnderecoCarregamento = (TextView) findViewById(R.id.tvEnderecoCarregamento);
        tvEnderecoDescarga = (TextView) findViewById(R.id.tvEnderecoDescarga);
        tvCarga = (TextView) findViewById(R.id.tvCarga);
        tvData = (TextView) findViewById(R.id.tvData);
        tvQuantidade = (TextView) findViewById(R.id.tvQuantidade);
        tvCarrocerias = (TextView) findViewById(R.id.tvCarrocerias);
        tvCaminhaoCavalo = (TextView) findViewById(R.id.tvCaminhaoCavalo);
        tvExigencias = (TextView) findViewById(R.id.tvExigencias);
        tvObservacao = (TextView) findViewById(R.id.tvObservacao);
        tvPreco = (TextView) findViewById(R.id.tvPreco);

        ivLogoTransportadora = (ImageView) findViewById(R.id.ivLogoTransportadora);
        tvNomeTransportadora = (TextView) findViewById(R.id.tvNomeTransportadora);
        tvCNPJTitulo = (TextView) findViewById(R.id.tvCNPJTitulo);
        tvCnpj = (TextView) findViewById(R.id.tvCnpj);
        tvEndereco = (TextView) findViewById(R.id.tvEndereco);
        tvTelefone = (TextView) findViewById(R.id.tvTelefone);

        tvComprimentoVeiculo = (TextView) findViewById(R.id.tvComprimentoVeiculo);
        tvTipoVeiculoCavalo = (TextView) findViewById(R.id.tvTipoVeiculoCavalo);
        tvApelidoCavalo = (TextView) findViewById(R.id.tvApelidoCavalo);
        tvMarcaModeloCavalo = (TextView) findViewById(R.id.tvMarcaModeloCavalo);
        tvPlacaCavalo = (TextView) findViewById(R.id.tvPlacaCavalo);
        tvRenavamCavalo = (TextView) findViewById(R.id.tvRenavamCavalo);
        tvChassiCavalo = (TextView) findViewById(R.id.tvChassiCavalo);
        tvCapacidadeCargaCavalo = (TextView) findViewById(R.id.tvCapacidadeCargaCavalo);
        tvRastreadorCavalo = (TextView) findViewById(R.id.tvRastreadorCavalo);
        tvSeguroCavalo = (TextView) findViewById(R.id.tvSeguroCavalo);

        tvMarcaModeloCarreta = (TextView) findViewById(R.id.tvMarcaModeloCarreta);
        tvPlacaCarreta = (TextView) findViewById(R.id.tvPlacaCarreta);
        tvRenavamCarreta = (TextView) findViewById(R.id.tvRenavamCarreta);
        tvRenavamCarreta = (TextView) findViewById(R.id.tvRenavamCarreta);
        tvChassiCarreta = (TextView) findViewById(R.id.tvChassiCarreta);
        tvSeguroCarreta = (TextView) findViewById(R.id.tvSeguroCarreta);

        tvMarcaModeloCarreta2 = (TextView) findViewById(R.id.tvMarcaModeloCarreta2);
        tvPlacaCarreta2 = (TextView) findViewById(R.id.tvPlacaCarreta2);
        tvRenavamCarreta2 = (TextView) findViewById(R.id.tvRenavamCarreta2);
        tvChassiCarreta2 = (TextView) findViewById(R.id.tvChassiCarreta2);
        tvSeguroCarreta2 = (TextView) findViewById(R.id.tvSeguroCarreta2);

        tvMarcaModeloCarreta3 = (TextView) findViewById(R.id.tvMarcaModeloCarreta3);
        tvPlacaCarreta3 = (TextView) findViewById(R.id.tvPlacaCarreta3);
        tvRenavamCarreta3 = (TextView) findViewById(R.id.tvRenavamCarreta3);
        tvChassiCarreta3 = (TextView) findViewById(R.id.tvChassiCarreta3);
        tvSeguroCarreta3 = (TextView) findViewById(R.id.tvSeguroCarreta3);

        tvNomeMotorista = (TextView) findViewById(R.id.tvNomeMotorista);
        tvEmailMotorista = (TextView) findViewById(R.id.tvEmailMotorista);
        tvCpfMotorista = (TextView) findViewById(R.id.tvCpfMotorista);
        tvCnhMotorista = (TextView) findViewById(R.id.tvCnhMotorista);
        tvTelefoneMotorista = (TextView) findViewById(R.id.tvTelefoneMotorista);
        tvEnderecoMotorista = (TextView) findViewById(R.id.tvEnderecoMotorista);

        botaoNovaMensagem = (ImageView) findViewById(R.id.botaoNovaMensagem);

        layoutDadosCarretaUm = (RelativeLayout) findViewById(R.id.layoutDadosCarretaUm);
        layoutDadosCarretaDois = (RelativeLayout) findViewById(R.id.layoutDadosCarretaDois);
        layoutDadosCarretaTres = (RelativeLayout) findViewById(R.id.layoutDadosCarretaTres);

    }

    private void loadActions() {
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button only closes this screen and returns to the previous one.
                finish();
            }
        });

        ibActionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        botaoEnviarMensagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses freight.uuid, which is only set once processJson has run; until then the tap
                // does nothing.
                if (freight == null)
                    return;
                // The progress indicator is shown before the asynchronous call, and both callbacks
                // dismiss it.
                showProgress();
                api.enviarOrdemPorEmail(OrdemCarregamentoActivity.this.freight.uuid, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject j) {
                        dismissProgress();

                        new OKDialog(context).carregarRecuperarEnviarOrdem();
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        dismissProgress();

                        // Only the first message in the error list is shown.
                        new OKDialog(context).alert(errmsg.get(0));
                    }
                });
            }
        });

        botaoNovaMensagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessagesDetailActivity.class);
                // Passes the uuid string that came in the intent, not the parsed bean, so this
                // works even before the data has loaded.
                intent.putExtra("freight_uuid", frete);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds a popup anchored to the tapped view. The listener is set before the menu is inflated
     * and shown. Only action_salvar is handled; any other item returns false, so the click is not
     * consumed.
     */
    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu( this , v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_salvar:
            /* COPIA O CONTEUDO DO CONTAINER PARA EXTERNAL STORAGE */
                        TakeScreenshot();

            /* INICIA DIALOG QUE AVISA QUE O ARQUIVO FOI SALVO */
                        CancelarConfirmarDialog dialog = new CancelarConfirmarDialog( context );

                        // TakeScreenshot catches its own errors, so this dialog appears whether or
                        // not the file was written.
                        dialog.carregarVisualizarOrdemCarregamento().setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The dialog's buttons are told apart by their tag strings; a
                                // click whose tag matches neither value leaves the dialog open.
                                if (v.getTag().equals("positivo")) {
                                    Intent intent = new Intent(context, OrdemCarregamentoViewerActivity.class);
                                    // The viewer receives the same path that TakeScreenshot wrote,
                                    // because both are built from mPath + nomeArquivo.
                                    intent.putExtra("OrdemCarregamento", mPath + nomeArquivo);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                                else if (v.getTag().equals("negativo")) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                        return true;

                    default:
                        return false;
                }
            }

        });

        popup.inflate(R.menu.ordem_carregamento);
        popup.show();
    }

    /**
     * Renders the layoutTudo container into an ARGB_8888 bitmap sized to its current width and
     * height, then writes it as a JPEG at quality 100. If the view has not been laid out yet, its
     * size is zero and createBitmap throws, which ends in the toast below.
     */
    private void TakeScreenshot() {
        try {

            File dir = new File( mPath );

            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders of the path.
                dir.mkdirs();
            }

            LinearLayout layout = (LinearLayout) findViewById(R.id.layoutTudo);
            getWindowManager().getDefaultDisplay();

            // The drawing cache is switched on only around the draw and switched off again
            // afterwards.
            layout.setDrawingCacheEnabled(true);
            layout.buildDrawingCache();

            Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // draw paints the whole view hierarchy onto the canvas, so the bitmap holds everything
            // in the container, not only what is visible on screen.
            layout.draw(canvas);

            layout.setDrawingCacheEnabled(false);

            File imageFile = new File( mPath + nomeArquivo );

            // FileOutputStream replaces any file already at this path, so a second save on the
            // same screen overwrites the first image.
            OutputStream out = new FileOutputStream(imageFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

            // SE A ORDEM AINDA NAO EXISTE, SALVA O CAMINHO
            if ( quarirel.commons.model.OrdemCarregamentoModel.ordemCarregamentoExists( frete ) == false ) {

                // When no record exists for this freight id, a new record links the id to the
                // image path.
                OrdemCarregamento model = new OrdemCarregamento();
                model.uuid = frete;
                model.caminho = mPath+nomeArquivo;
                model.save();

            }
        }
        catch (Exception ex) {
            // Any failure, from creating the folder to saving the record, ends here as a long
            // toast with the exception message.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the visibility of the first trailer block 1000 ms later, through a Handler bound to
     * the Looper of the calling thread. GONE also removes the block from the layout space, not
     * only from view.
     */
    private void mostrarCarretaUm(final boolean mostrar) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( mostrar )
                    layoutDadosCarretaUm.setVisibility(View.VISIBLE);
                else
                    layoutDadosCarretaUm.setVisibility(View.GONE);
            }
        }, 1000);

    }

    /**
     * Same delayed toggle as mostrarCarretaUm, applied to the second trailer block.
     */
    private void mostrarCarretaDois(final boolean mostrar) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( mostrar )
                    layoutDadosCarretaDois.setVisibility(View.VISIBLE);
                else
                    layoutDadosCarretaDois.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Same delayed toggle, applied to the third trailer block.
     */
    private void mostrarCarretaTres(final boolean mostrar) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( mostrar )
                    layoutDadosCarretaTres.setVisibility(View.VISIBLE);
                else
                    layoutDadosCarretaTres.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Online input is the API wrapper holding a "freight" key; offline input is the freight object
     * itself. Both paths parse through FreightModel.GetObjectJson. A single outer catch covers the
     * whole method, so any missing key or null stops the filling at that point: views filled
     * earlier keep their text, and an alert shows the error.
     */
    private void processJson(JSONObject j, boolean isOnline) {
        try {
            if ( isOnline ) {
                jsonFrete = j.getJSONObject("freight");
            }

            if ( isOnline )
                freight = FreightModel.GetObjectJson(jsonFrete);
            else {
                freight = FreightModel.GetObjectJson(j);
                jsonFrete = j;
            }
        /*
        * frete.status = 1 = Não concluído
        */

            String mensagem = "PARABÉNS! O FRETE " + freight.uuid.substring(0, 8).toUpperCase() + " É SEU!";
            // Takes the first 8 characters of the uuid in upper case; for example, "a1b2c3d4-..."
            // becomes "A1B2C3D4".
            tvResultadoParabens.setText(mensagem);

            // Any value other than 1, including 0, is shown as "Concluído".
            if (freight.status == 1) {
                status.setText("Não Concluído");
            } else {
                status.setText("Concluído");
            }

            // getJSONObject throws a JSONException when a key is absent, and the outer catch
            // handles it.
            JSONObject jsonOffer = jsonFrete.getJSONObject("offer");
            JSONObject jsonDriver = jsonFrete.getJSONObject("driver");
            JSONObject jsonOrder = jsonOffer.getJSONObject("order");

            // The date is read by character position: characters 0–3 are the year, 5–6 the month
            // and 8–9 the day, so the string must start in year-month-day form.
            String dia = jsonOrder.getString("date").substring(8, 10);
            String mes = jsonOrder.getString("date").substring(5, 7);
            String ano = jsonOrder.getString("date").substring(0, 4);

            tvDia.setText(dia);
            // The month is turned into a zero-based index before the lookup: "03" becomes 3, and 3
            // − 1 = 2 is passed to getNomeMonth.
            tvMes.setText(DateUtils.getNomeMonth(Integer.parseInt(mes) - 1));
            // An empty observation is shown as " - ".
            tvObservacao.setText(freight.offer.ordem.lot.observation.isEmpty() ? " - " : freight.offer.ordem.lot.observation);
            // The price-type description is appended directly after the formatted price; for
            // example, "/ton" gives "R$ <price>/ton".
            tvPreco.setText("R$ " + CurrencyUtils.getThousandWithDecimalStringFormatted(freight.offer.ordem.lot.price) + freight.offer.ordem.lot.priceType.description);
            // The quantity is multiplied by 1000 before formatting, and the unit is the price-type
            // description with its slashes removed. "ton", in any case, is shown as "kg": 2.5
            // becomes 2500 followed by "kg". Any other description, such as "/un", is shown as
            // "un".
            tvQuantidade.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(freight.quantity*1000.0) + " " + (freight.offer.ordem.lot.priceType.description.replace("/","").equalsIgnoreCase("ton") ? "kg" : freight.offer.ordem.lot.priceType.description.replace("/","")));

            // The order's period_id decides the layout. With 1, the hour row is shown, using the
            // freight's own period_id plus "h". With any other value, the hour row is hidden and
            // only the date is shown.
            if (freight.offer.ordem.period_id != 1) {
                llHour.setVisibility(View.GONE);
                tvData.setText(dia + "/" + mes + "/" + ano);
            } else {
                llHour.setVisibility(View.VISIBLE);
                tvHora.setText(freight.period_id + "h");
                tvData.setText(dia + "/" + mes + "/" + ano + " às " + freight.period_id + "h");
            }

            // The raw lot object is used only to read the attributes below.
            JSONObject jsonLot = jsonOrder.getJSONObject("lot");

            // CABEÇALHO
            tvOrigem.setText(freight.offer.ordem.lot.fromAdress.city.name + " - " + freight.offer.ordem.lot.fromAdress.city.uf);
            // Shows the city name followed by the state, such as "City - UF", for the destination.
            tvDestino.setText(freight.offer.ordem.lot.toAddress.city.name + " - " + freight.offer.ordem.lot.toAddress.city.uf);
            // The full loading and unloading addresses are formatted by AddressModel.
            tvEnderecoCarregamento.setText(AddressModel.returnFormattedAddress(freight.offer.ordem.lot.fromAdress));
            tvEnderecoDescarga.setText(AddressModel.returnFormattedAddress(freight.offer.ordem.lot.toAddress));

            // DETALHES DA CARGA
            if (freight.companyTruck.truck_type_id > 0)
                tvCaminhaoCavalo.setText(TruckTypeModel.GetTruckTypeById(freight.companyTruck.truck_type_id).description);
            // When no truck model exists for the id, an empty string is shown.
            tvCarrocerias.setText((TruckModelModel.GetTruckModelById(freight.companyTruck.truck_model_id) != null) ? TruckModelModel.GetTruckModelById(freight.companyTruck.truck_model_id).description : "");
            tvCarga.setText(freight.offer.ordem.lot.cargo.cargoType.description + " / " + freight.offer.ordem.lot.cargo.name);
            // This inner try lets bad or missing attributes be ignored, so the rest of the screen
            // still fills and tvExigencias keeps its layout text.
            try {
                // Each attribute value is a string that holds JSON, so it is parsed again to read
                // its description. Descriptions are joined with ", " in key-iteration order, and
                // the last two characters are cut: "A" and "B" give "A, B".
                Iterator<?> keys = jsonLot.getJSONObject("attributes").keys();
                String key = "";
                String exigencias = "";
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    String attributevalor = jsonLot.getJSONObject("attributes").getString(key);

                    JSONObject attribute = new JSONObject(attributevalor);

                    exigencias += attribute.getString("description") + ", ";
                }
                if (!exigencias.isEmpty())
                    tvExigencias.setText(exigencias.substring(0, exigencias.length() - 2));
            } catch (JSONException e) {

            }

            // The logo is requested only when the carrier has a "master" object. The placeholder
            // resource is handed to getThumbnail along with the image view.
            if (jsonFrete.getJSONObject("offer").getJSONObject("carrier").has("master"))
                api.getThumbnail(Api.getThumbPhotoUrl(jsonOffer.getJSONObject("carrier").getJSONObject("master").getString("photo")),
                        ivLogoTransportadora, R.drawable.meusdados_placeholderempresa);

            tvNomeTransportadora.setText(freight.offer.company.name);
            // The value always comes from the company's cpf field; only the label changes, and it
            // reads "CPF" when pfpj equals "F" in any case, otherwise "CNPJ".
            tvCnpj.setText(freight.offer.company.cpf);//cpf
            tvCNPJTitulo.setText((freight.offer.company.pfpj.equalsIgnoreCase("F") ? "CPF" : "CNPJ"));
            // Empty number, district or zipcode fields are skipped together with their comma. For
            // example, address "R", an empty number, district "D", an empty zipcode, city "C" and
            // state "S" give "R, D, C - S".
            tvEndereco.setText(freight.offer.company.address + ", " +
                            (freight.offer.company.number.isEmpty() ? "" : freight.offer.company.number + ", ") +
                            (freight.offer.company.district.isEmpty() ? "" : freight.offer.company.district + ", ") +
                            (freight.offer.company.zipcode.isEmpty() ? "" : freight.offer.company.zipcode + ", ") +
                            freight.offer.company.city + " - " + freight.offer.company.state
            );

            // Both phones come from the carrier's master object, with "" as the fallback when the
            // key or the master object is absent.
            String telefone1 = (jsonFrete.getJSONObject("offer").getJSONObject("carrier").has("master")) ?
                    MyFunctions.parseStringJsonObject(jsonFrete.getJSONObject("offer").getJSONObject("carrier").getJSONObject("master"), "phone", "") : "";
            String telefone2 = (jsonFrete.getJSONObject("offer").getJSONObject("carrier").has("master")) ?
                    MyFunctions.parseStringJsonObject(jsonFrete.getJSONObject("offer").getJSONObject("carrier").getJSONObject("master"), "cellphone", "") : "";

            // The field is cleared first. Both phones are joined with " / ", a single phone is
            // shown alone, and with none the field stays empty.
            tvTelefone.setText("");
            if ( !telefone1.isEmpty() && !telefone2.isEmpty() )
                tvTelefone.setText(telefone1 + " / " + telefone2);
            else if ( !telefone1.isEmpty() )
                tvTelefone.setText(telefone1);
            else if ( !telefone2.isEmpty() )
                tvTelefone.setText(telefone2);

            // May be null when the id has no matching type; it is used only to choose the vehicle
            // label below.
            final TruckType truckType = TruckTypeModel.GetTruckTypeById(freight.companyTruck.truck_type_id);

            // valor padrão
            tvComprimentoVeiculo.setText(freight.companyTruck.total_length+" m");

            // A type with truck_qty above 0 is labelled "Caminhão", otherwise "Cavalo". When the
            // type and its model exist, the next statement replaces this text with "type/model".
            if ( truckType != null ) {
                if ( truckType.truck_qty > 0 )
                    tvTipoVeiculoCavalo.setText("Caminhão");
                else
                    tvTipoVeiculoCavalo.setText("Cavalo");
            }

            // When both the type and the model exist, "type/model" replaces the "Caminhão" or
            // "Cavalo" label set just above.
            if ( TruckTypeModel.GetTruckTypeById(freight.companyTruck.truck_type_id) != null && TruckModelModel.GetTruckModelById(freight.companyTruck.truck_model_id) != null )
                tvTipoVeiculoCavalo.setText(TruckTypeModel.GetTruckTypeById(freight.companyTruck.truck_type_id).description + "/" + TruckModelModel.GetTruckModelById(freight.companyTruck.truck_model_id).description);

            tvApelidoCavalo.setText(freight.companyTruck.truck.alias);
            tvMarcaModeloCavalo.setText(freight.companyTruck.truck.brand + " - " + freight.companyTruck.truck.brandmodel);
            tvPlacaCavalo.setText(freight.companyTruck.truck.plate + " / " + freight.companyTruck.truck.city);
            tvRenavamCavalo.setText(freight.companyTruck.truck.renavam);
            tvChassiCavalo.setText(freight.companyTruck.truck.chassi);
            // The capacity is shown as stored, followed by " kg".
            tvCapacidadeCargaCavalo.setText(freight.companyTruck.capacity + " kg");
            // Boolean flags are shown as "Sim" or "Não".
            tvRastreadorCavalo.setText((freight.companyTruck.truck.has_tracker) ? "Sim" : "Não");
            tvSeguroCavalo.setText((freight.companyTruck.truck.has_insurance) ? "Sim" : "Não");

            // Up to three trailers are displayed, and each block is filled only when the list has
            // that many entries. Any trailer after the third is not shown.
            if (freight.companyTruck.trailers.size() > 0) {
                tvMarcaModeloCarreta.setText(freight.companyTruck.trailers.get(0).brand + " - " + freight.companyTruck.trailers.get(0).brandmodel);
                tvPlacaCarreta.setText(freight.companyTruck.trailers.get(0).plate + " / " + freight.companyTruck.trailers.get(0).city);
                tvRenavamCarreta.setText(freight.companyTruck.trailers.get(0).renavam);
                tvChassiCarreta.setText(freight.companyTruck.trailers.get(0).chassi);
                tvSeguroCarreta.setText((freight.companyTruck.trailers.get(0).has_insurance) ? "Sim" : "Não");
                // The block becomes visible one second after this call, through the delayed post
                // in mostrarCarretaUm.
                mostrarCarretaUm(true);
            } else {
                mostrarCarretaUm(false);
            }

            // The second trailer is at index 1 and needs at least two entries.
            if (freight.companyTruck.trailers.size() > 1) {
                tvMarcaModeloCarreta2.setText(freight.companyTruck.trailers.get(1).brand + " - " + freight.companyTruck.trailers.get(1).brandmodel);
                tvPlacaCarreta2.setText(freight.companyTruck.trailers.get(1).plate + " / " + freight.companyTruck.trailers.get(1).city);
                tvRenavamCarreta2.setText(freight.companyTruck.trailers.get(1).renavam);
                tvChassiCarreta2.setText(freight.companyTruck.trailers.get(1).chassi);
                tvSeguroCarreta2.setText((freight.companyTruck.trailers.get(1).has_insurance) ? "Sim" : "Não");
                mostrarCarretaDois(true);
            } else {
                mostrarCarretaDois(false);
            }

            // The third trailer is at index 2 and needs at least three entries.
            if (freight.companyTruck.trailers.size() > 2) {
                tvMarcaModeloCarreta3.setText(freight.companyTruck.trailers.get(2).brand + " - " + freight.companyTruck.trailers.get(2).brandmodel);
                tvPlacaCarreta3.setText(freight.companyTruck.trailers.get(2).plate + " / " + freight.companyTruck.trailers.get(2).city);
                tvRenavamCarreta3.setText(freight.companyTruck.trailers.get(2).renavam);
                tvChassiCarreta3.setText(freight.companyTruck.trailers.get(2).chassi);
                tvSeguroCarreta3.setText((freight.companyTruck.trailers.get(2).has_insurance) ? "Sim" : "Não");
                mostrarCarretaTres(true);
            } else {
                mostrarCarretaTres(false);
            }

            // Driver data comes from the parsed bean, not from the raw jsonDriver object.
            tvNomeMotorista.setText(freight.driver.name);
            tvEmailMotorista.setText(freight.driver.email);
            tvCpfMotorista.setText(freight.driver.cpf);
            tvCnhMotorista.setText(freight.driver.cnh);
            tvTelefoneMotorista.setText(freight.driver.cellphone);
            // Built the same way as the company address, skipping empty number, district and
            // zipcode.
            tvEnderecoMotorista.setText(freight.driver.address + ", " +
                            (freight.driver.number.isEmpty() ? "" : freight.driver.number + ", ") +
                            (freight.driver.district.isEmpty() ? "" : freight.driver.district + ", ") +
                            (freight.driver.zipcode.isEmpty() ? "" : freight.driver.zipcode + ", ") +
                            freight.driver.city + " - " + freight.driver.state
            );
        } catch (Exception ex) {
            // Shows the message of whatever exception stopped the filling.
            new OKDialog(context).alert(ex.getMessage());
        }
    }

    /**
     * When online, fetches asynchronously with a progress indicator. When offline, reads the
     * stored freight synchronously and passes it to processJson as a bare freight object.
     */
    private void loadData() {

        if ( NetworkUtils.isOnline( context ) )
        {
            showProgress();

            api.fretesDetalheBuscar(frete, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    // processJson catches its own exceptions, so dismissProgress still runs after
                    // a parsing failure.
                    processJson(j,true);
                    dismissProgress();
                }

                @Override
                public void onError(int errno, ArrayList<String> errmsg) {
                    dismissProgress();

                    new OKDialog(context).alert(errmsg.get(0));
                }
            });
        }
        else
        {
            // No progress indicator is shown here because the offline read happens immediately on
            // this thread.
            processJson(FreightOfflineModel.obterFrete(frete), false);
        }
    }
}
