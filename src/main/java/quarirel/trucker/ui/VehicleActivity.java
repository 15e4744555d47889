/*
 * Shows a form for registering a new vehicle or editing an existing one, made of one main unit and
 * zero to three trailers whose sections appear according to the TruckType passed in the intent.
 * onCreate runs loadComponents, which binds the views, attaches input masks and reads the type,
 * model and optional Vehicle extras; then loadActions, which wires the buttons, city pickers,
 * photo pickers and tare watchers; then loadData, which shows the matching sections and fills them
 * when editing. Photo pickers start activities with request codes 1 to 10, and onActivityResult
 * uploads the chosen bitmap and stores the returned uuid in one of the idFoto fields. Saving
 * recomputes the capacity labels, then validarCampos checks the fields in order and builds a
 * Vehicle with its Truck and Trailer list, and enviarDadosVeiculo sends it as a create when no
 * Vehicle was passed in, or as an update otherwise.
 */
package quarirel.trucker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.ToggleButton;

import quarirel.commons.App;
import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.Trailer;
import quarirel.commons.bean.Truck;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.TruckModelModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.ImageUtil;
import quarirel.commons.utils.Mask;
import quarirel.commons.utils.Verificador;
import quarirel.trucker.R;
import quarirel.trucker.ui.dialogs.BuscarCidadeEstadoDialog;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;
import quarirel.trucker.ui.dialogs.OneChoiceDialog;
import quarirel.trucker.ui.dialogs.VerFotoDialog;

import java.io.FileDescriptor;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Uses context, app, api, progress, showProgress, dismissProgress and hideSoftKeyboard without
 * declaring them, so they are inherited through BaseActivity; app supplies the write right and the
 * company id, and api performs every upload and save.
 */
public class VehicleActivity extends BaseActivity {

	/**
	 * secaoNovoVeiculo is hidden when an existing Vehicle is edited; the three trailer sections
	 * start hidden in loadData and are shown one by one while truckType.trailer_qty exceeds 0, 1
	 * and 2.
	 */
	private RelativeLayout secaoNovoVeiculo, secaoCavaloCaminhao, secaoCarretaUm, secaoCarretaDois, secaoCarretaTres;
	/**
	 * Each llVerRenavam row and its matching btnAddRenavam button are toggled together by the
	 * mostrarVerImagemRenavam methods, so one of the pair is visible at a time. botaoSalvar is the
	 * save control and is hidden when the user lacks the write right.
	 */
	private LinearLayout llVerRenavamCavaloCaminhao, llVerRenavamCarretaUm, llVerRenavamCarretaDois, llVerRenavamCarretaTres,
			botaoSalvar;
	private Button btnBack, btnRemoveRenavamCavaloCaminhao, btnRemoveRenavamCarretaUm, btnRemoveRenavamCarretaDois,
			btnRemoveRenavamCarretaTres;
	private Button btnAddRenavamCavaloCaminhao, btnAddRenavamCarretaUm, btnAddRenavamCarretaDois, btnAddRenavamCarretaTres;
	/**
	 * tvSomaTarasValor, tvPBTValor and tvCapacidadeCargaValor are written only by calcCapacidade;
	 * tvCapacidadeCargaValor is also read back by validarCampos as the capacity to send when the
	 * model's unit is not litres.
	 */
	private TextView tvInstrucaoTipoVeiculo, tvTipoVeiculo, tvTipoCarroceria, tvDadosCavaloCaminhao, tvInstrucaoImagemCavaloCaminhao,
			tvSomaTarasValor, tvPBTValor, tvCapacidadeCargaValor, tvVerRenavamCavaloCaminhao, tvVerRenavamCarretaUm,
			tvVerRenavamCarretaDois, tvVerRenavamCarretaTres;

	/**
	 * etTaraConjunto is the only tare input calcCapacidade reads; the per-unit tare fields are
	 * sent with the vehicle but do not enter the capacity sum.
	 */
	private EditText etComprimentoVeiculo, etTaraConjunto;
	private EditText etApelidoCavaloCaminhao, etMarcaCavaloCaminhao, etModeloCavaloCaminhao, etAnoModeloCavaloCaminhao,
			etAnoFabricacaoCavaloCaminhao, etCorPredominanteCavaloCaminhao, etPlacaCavaloCaminhao, etAdicioneCidadeCavaloCaminhao,
			etChassiCavaloCaminhao, etRenavamCavaloCaminhao, etRastreadorCavaloCaminhao, etSeguroCavaloCaminhao,
			etTaraCavaloCaminhao;
	// "Carreta Um"
	private EditText etMarcaCarretaUm, etModeloCarretaUm, etAnoModeloCarretaUm, etAnoFabricacaoCarretaUm,
			etCorPredominanteCarretaUm, etPlacaCarretaUm, etAdicioneCidadeCarretaUm, etChassiCarretaUm, etRenavamCarretaUm,
			etSeguroCarretaUm, etTaraCarretaUm, etCapacidadeCargaLitros;
	// "Carreta Dois"
	private EditText etMarcaCarretaDois, etModeloCarretaDois, etAnoModeloCarretaDois, etAnoFabricacaoCarretaDois,
			etCorPredominanteCarretaDois, etPlacaCarretaDois, etAdicioneCidadeCarretaDois, etChassiCarretaDois,
			etRenavamCarretaDois, etSeguroCarretaDois, etTaraCarretaDois;
	// "Carreta Tres"
	private EditText etMarcaCarretaTres, etModeloCarretaTres, etAnoModeloCarretaTres, etAnoFabricacaoCarretaTres,
			etCorPredominanteCarretaTres,
			etPlacaCarretaTres, etAdicioneCidadeCarretaTres, etChassiCarretaTres, etRenavamCarretaTres, etSeguroCarretaTres,
			etTaraCarretaTres;
	/**
	 * Tapping ivPerfilCavaloCaminhao starts the photo choice with request codes 1 or 2; after the
	 * upload succeeds it shows the picked bitmap cropped into a circle.
	 */
	private ImageView ivPerfilCavaloCaminhao, ivIconeVeiculo;
	/**
	 * The toggle states are copied straight into has_tracker and has_insurance; the description
	 * fields beside them are sent whatever the toggle says.
	 */
	private ToggleButton tbRastreadorCavaloCaminhao, tbSeguroCavaloCaminhao, tbSeguroCarretaUm, tbSeguroCarretaTres,
			tbSeguroCarretaDois;
	/**
	 * truckType comes from the "TruckType" intent id; trailer_qty drives which trailer sections
	 * are shown and validated, truck_qty above 0 switches the wording between the two main-unit
	 * labels, pbt feeds calcCapacidade, and icon names the drawable shown in the header.
	 */
	private TruckType truckType;
	/**
	 * truckModel comes from the "TruckModel" intent id; a unit of "l", in any letter case, shows
	 * the litres field, makes it required and sends it as the capacity instead of the computed
	 * kilograms.
	 */
	private TruckModel truckModel;

	/**
	 * An empty photo id means none was chosen. Removing the truck's renavam photo sets its id back
	 * to empty; removing a trailer's sets it to null. Either value is sent as is.
	 */
	private String idFoto = "", idFotoRenavamCavaloCaminhao = "", idFotoRenavamCarretaUm = "", idFotoRenavamCarretaDois = "",
			idFotoRenavamCarretaTres = "";

	/**
	 * Null for a new vehicle; set from the "Vehicle" parcelable extra when editing, in which case
	 * its truck and trailer ids are copied onto the rebuilt Vehicle before an update is sent.
	 */
	private Vehicle vehicle;

	/**
	 * Label beside etCapacidadeCargaLitros; loadData shows or hides the two together.
	 */
	private TextView tvCapacidadeCargaLitros;

	/**
	 * The three steps must run in this order: loadActions and loadData use the views bound in
	 * loadComponents, and loadData relies on vehicle, truckType and truckModel read there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_veiculo);

		loadComponents();
		loadActions();
		loadData();
	}

	private void loadComponents() {
		// getLongExtra returns 0 when an extra is absent, so a missing id is looked up as 0.
		truckModel = TruckModelModel.GetTruckModelById(getIntent().getLongExtra("TruckModel", 0l));
		truckType = TruckTypeModel.GetTruckTypeById(getIntent().getLongExtra("TruckType", 0l));

		btnBack = (Button) findViewById(R.id.btnBack);
		tvInstrucaoTipoVeiculo = (TextView) findViewById(R.id.tvInstrucaoTipoVeiculo);
		ivIconeVeiculo = (ImageView) findViewById(R.id.ivIconeVeiculo);
		tvTipoCarroceria = (TextView) findViewById(R.id.tvTipoCarroceria);
		tvTipoVeiculo = (TextView) findViewById(R.id.tvTipoVeiculo);
		etComprimentoVeiculo = (EditText) findViewById(R.id.etComprimentoVeiculo);
		etTaraConjunto = (EditText) findViewById(R.id.etTaraConjunto);

		secaoNovoVeiculo = (RelativeLayout) findViewById(R.id.secaoNovoVeiculo);

		secaoCavaloCaminhao = (RelativeLayout) findViewById(R.id.secaoCavaloCaminhao);
		tvDadosCavaloCaminhao = (TextView) findViewById(R.id.tvDadosCavaloCaminhao);
		ivPerfilCavaloCaminhao = (ImageView) findViewById(R.id.ivPerfilCavaloCaminhao);
		tvInstrucaoImagemCavaloCaminhao = (TextView) findViewById(R.id.tvInstrucaoImagemCavaloCaminhao);
		etApelidoCavaloCaminhao = (EditText) findViewById(R.id.etApelidoCavaloCaminhao);
		etMarcaCavaloCaminhao = (EditText) findViewById(R.id.etMarcaCavaloCaminhao);
		etModeloCavaloCaminhao = (EditText) findViewById(R.id.etModeloCavaloCaminhao);
		etAnoModeloCavaloCaminhao = (EditText) findViewById(R.id.etAnoModeloCavaloCaminhao);
		etAnoFabricacaoCavaloCaminhao = (EditText) findViewById(R.id.etAnoFabricacaoCavaloCaminhao);
		etCorPredominanteCavaloCaminhao = (EditText) findViewById(R.id.etCorPredominanteCavaloCaminhao);
		etPlacaCavaloCaminhao = (EditText) findViewById(R.id.etPlacaCavaloCaminhao);
		etAdicioneCidadeCavaloCaminhao = (EditText) findViewById(R.id.etAdicioneCidadeCavaloCaminhao);
		etChassiCavaloCaminhao = (EditText) findViewById(R.id.etChassiCavaloCaminhao);

		etRenavamCavaloCaminhao = (EditText) findViewById(R.id.etRenavamCavaloCaminhao);
		llVerRenavamCavaloCaminhao = (LinearLayout) findViewById(R.id.llVerRenavamCavaloCaminhao);
		tvVerRenavamCavaloCaminhao = (TextView) findViewById(R.id.tvVerRenavamCavaloCaminhao);
		btnRemoveRenavamCavaloCaminhao = (Button) findViewById(R.id.btnRemoveRenavamCavaloCaminhao);
		btnAddRenavamCavaloCaminhao = (Button) findViewById(R.id.btnAddRenavamCavaloCaminhao);

		etTaraCavaloCaminhao = (EditText) findViewById(R.id.etTaraCavaloCaminhao);
		tbRastreadorCavaloCaminhao = (ToggleButton) findViewById(R.id.tbRastreadorCavaloCaminhao);
		etRastreadorCavaloCaminhao = (EditText) findViewById(R.id.etRastreadorCavaloCaminhao);
		tbSeguroCavaloCaminhao = (ToggleButton) findViewById(R.id.tbSeguroCavaloCaminhao);
		etSeguroCavaloCaminhao = (EditText) findViewById(R.id.etSeguroCavaloCaminhao);

		secaoCarretaUm = (RelativeLayout) findViewById(R.id.secaoCarretaUm);
		etMarcaCarretaUm = (EditText) findViewById(R.id.etMarcaCarretaUm);
		etModeloCarretaUm = (EditText) findViewById(R.id.etModeloCarretaUm);
		etAnoModeloCarretaUm = (EditText) findViewById(R.id.etAnoModeloCarretaUm);
		etAnoFabricacaoCarretaUm = (EditText) findViewById(R.id.etAnoFabricacaoCarretaUm);
		etCorPredominanteCarretaUm = (EditText) findViewById(R.id.etCorPredominanteCarretaUm);
		etPlacaCarretaUm = (EditText) findViewById(R.id.etPlacaCarretaUm);
		etAdicioneCidadeCarretaUm = (EditText) findViewById(R.id.etAdicioneCidadeCarretaUm);
		etChassiCarretaUm = (EditText) findViewById(R.id.etChassiCarretaUm);
		etRenavamCarretaUm = (EditText) findViewById(R.id.etRenavamCarretaUm);

		llVerRenavamCarretaUm = (LinearLayout) findViewById(R.id.llVerRenavamCarretaUm);
		tvVerRenavamCarretaUm = (TextView) findViewById(R.id.tvVerRenavamCarretaUm);
		btnRemoveRenavamCarretaUm = (Button) findViewById(R.id.btnRemoveRenavamCarretaUm);
		btnAddRenavamCarretaUm = (Button) findViewById(R.id.btnAddRenavamCarretaUm);

		etTaraCarretaUm = (EditText) findViewById(R.id.etTaraCarretaUm);
		tbSeguroCarretaUm = (ToggleButton) findViewById(R.id.tbSeguroCarretaUm);
		etSeguroCarretaUm = (EditText) findViewById(R.id.etSeguroCarretaUm);

		secaoCarretaDois = (RelativeLayout) findViewById(R.id.secaoCarretaDois);
		etMarcaCarretaDois = (EditText) findViewById(R.id.etMarcaCarretaDois);
		etModeloCarretaDois = (EditText) findViewById(R.id.etModeloCarretaDois);
		etAnoModeloCarretaDois = (EditText) findViewById(R.id.etAnoModeloCarretaDois);
		etAnoFabricacaoCarretaDois = (EditText) findViewById(R.id.etAnoFabricacaoCarretaDois);
		etCorPredominanteCarretaDois = (EditText) findViewById(R.id.etCorPredominanteCarretaDois);
		etPlacaCarretaDois = (EditText) findViewById(R.id.etPlacaCarretaDois);
		etAdicioneCidadeCarretaDois = (EditText) findViewById(R.id.etAdicioneCidadeCarretaDois);
		etChassiCarretaDois = (EditText) findViewById(R.id.etChassiCarretaDois);
		etRenavamCarretaDois = (EditText) findViewById(R.id.etRenavamCarretaDois);

		llVerRenavamCarretaDois = (LinearLayout) findViewById(R.id.llVerRenavamCarretaDois);
		tvVerRenavamCarretaDois = (TextView) findViewById(R.id.tvVerRenavamCarretaDois);
		btnRemoveRenavamCarretaDois = (Button) findViewById(R.id.btnRemoveRenavamCarretaDois);
		btnAddRenavamCarretaDois = (Button) findViewById(R.id.btnAddRenavamCarretaDois);

		etTaraCarretaDois = (EditText) findViewById(R.id.etTaraCarretaDois);

		etTaraCarretaDois = (EditText) findViewById(R.id.etTaraCarretaDois);
		tbSeguroCarretaDois = (ToggleButton) findViewById(R.id.tbSeguroCarretaDois);
		etSeguroCarretaDois = (EditText) findViewById(R.id.etSeguroCarretaDois);

		secaoCarretaTres = (RelativeLayout) findViewById(R.id.secaoCarretaTres);
		etMarcaCarretaTres = (EditText) findViewById(R.id.etMarcaCarretaTres);
		etModeloCarretaTres = (EditText) findViewById(R.id.etModeloCarretaTres);
		etAnoModeloCarretaTres = (EditText) findViewById(R.id.etAnoModeloCarretaTres);
		etAnoFabricacaoCarretaTres = (EditText) findViewById(R.id.etAnoFabricacaoCarretaTres);
		etCorPredominanteCarretaTres = (EditText) findViewById(R.id.etCorPredominanteCarretaTres);
		etPlacaCarretaTres = (EditText) findViewById(R.id.etPlacaCarretaTres);
		etAdicioneCidadeCarretaTres = (EditText) findViewById(R.id.etAdicioneCidadeCarretaTres);
		etChassiCarretaTres = (EditText) findViewById(R.id.etChassiCarretaTres);
		etRenavamCarretaTres = (EditText) findViewById(R.id.etRenavamCarretaTres);

		llVerRenavamCarretaTres = (LinearLayout) findViewById(R.id.llVerRenavamCarretaTres);
		tvVerRenavamCarretaTres = (TextView) findViewById(R.id.tvVerRenavamCarretaTres);
		btnRemoveRenavamCarretaTres = (Button) findViewById(R.id.btnRemoveRenavamCarretaTres);
		btnAddRenavamCarretaTres = (Button) findViewById(R.id.btnAddRenavamCarretaTres);

		etTaraCarretaTres = (EditText) findViewById(R.id.etTaraCarretaTres);
		tbSeguroCarretaTres = (ToggleButton) findViewById(R.id.tbSeguroCarretaTres);
		etSeguroCarretaTres = (EditText) findViewById(R.id.etSeguroCarretaTres);

		tvSomaTarasValor = (TextView) findViewById(R.id.tvSomaTarasValor);
		tvCapacidadeCargaValor = (TextView) findViewById(R.id.tvCapacidadeCargaValor);
		tvPBTValor = (TextView) findViewById(R.id.tvPBTValor);

		etCapacidadeCargaLitros = (EditText) findViewById(R.id.etCapacidadeCargaLitros);
		tvCapacidadeCargaLitros = (TextView) findViewById(R.id.tvCapacidadeCargaLitros);

		// Renavam fields take an eleven-position mask and a numeric keyboard; each mask watcher is
		// built for its own field.
		etRenavamCavaloCaminhao.addTextChangedListener(Mask.insert("###########", etRenavamCavaloCaminhao));
		etRenavamCavaloCaminhao.setInputType(InputType.TYPE_CLASS_NUMBER);
		etRenavamCarretaUm.addTextChangedListener(Mask.insert("###########", etRenavamCarretaUm));
		etRenavamCarretaUm.setInputType(InputType.TYPE_CLASS_NUMBER);
		etRenavamCarretaDois.addTextChangedListener(Mask.insert("###########", etRenavamCarretaDois));
		etRenavamCarretaDois.setInputType(InputType.TYPE_CLASS_NUMBER);
		etRenavamCarretaTres.addTextChangedListener(Mask.insert("###########", etRenavamCarretaTres));
		etRenavamCarretaTres.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Year fields take a four-position mask and numeric input; only the model year is later
		// required by validarCampos, while the build year is sent unchecked.
		etAnoModeloCavaloCaminhao.addTextChangedListener(Mask.insert("####", etAnoModeloCavaloCaminhao));
		etAnoModeloCavaloCaminhao.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoModeloCarretaUm.addTextChangedListener(Mask.insert("####", etAnoModeloCarretaUm));
		etAnoModeloCarretaUm.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoModeloCarretaDois.addTextChangedListener(Mask.insert("####", etAnoModeloCarretaDois));
		etAnoModeloCarretaDois.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoModeloCarretaTres.addTextChangedListener(Mask.insert("####", etAnoModeloCarretaTres));
		etAnoModeloCarretaTres.setInputType(InputType.TYPE_CLASS_NUMBER);

		etAnoFabricacaoCavaloCaminhao.addTextChangedListener(Mask.insert("####", etAnoFabricacaoCavaloCaminhao));
		etAnoFabricacaoCavaloCaminhao.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoFabricacaoCarretaUm.addTextChangedListener(Mask.insert("####", etAnoFabricacaoCarretaUm));
		etAnoFabricacaoCarretaUm.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoFabricacaoCarretaDois.addTextChangedListener(Mask.insert("####", etAnoFabricacaoCarretaDois));
		etAnoFabricacaoCarretaDois.setInputType(InputType.TYPE_CLASS_NUMBER);
		etAnoFabricacaoCarretaTres.addTextChangedListener(Mask.insert("####", etAnoFabricacaoCarretaTres));
		etAnoFabricacaoCarretaTres.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Plates use Mask.insertPlate2 and get no input type here, so the layout decides the
		// keyboard; validarCampos also runs Verificador.isValidPlate on each plate it requires.
		etPlacaCavaloCaminhao.addTextChangedListener(Mask.insertPlate2("###-####", etPlacaCavaloCaminhao));
		etPlacaCarretaUm.addTextChangedListener(Mask.insertPlate2("###-####", etPlacaCarretaUm));
		etPlacaCarretaDois.addTextChangedListener(Mask.insertPlate2("###-####", etPlacaCarretaDois));
		etPlacaCarretaTres.addTextChangedListener(Mask.insertPlate2("###-####", etPlacaCarretaTres));

		// Chassis fields get a seventeen-position mask; validarCampos copies them without any
		// check.
		etChassiCavaloCaminhao.addTextChangedListener(Mask.insert("#################", etChassiCavaloCaminhao));
		etChassiCarretaUm.addTextChangedListener(Mask.insert("#################", etChassiCarretaUm));
		etChassiCarretaDois.addTextChangedListener(Mask.insert("#################", etChassiCarretaDois));
		etChassiCarretaTres.addTextChangedListener(Mask.insert("#################", etChassiCarretaTres));

		// Tare fields receive three patterns; calcCapacidade strips every non-digit before
		// parsing, so any separator the mask leaves in the text does not change the computed
		// value.
		etTaraCavaloCaminhao.addTextChangedListener(Mask.insert("###", "#.###", "##.###", etTaraCavaloCaminhao));
		etTaraCavaloCaminhao.setInputType(InputType.TYPE_CLASS_NUMBER);
		etTaraCarretaUm.addTextChangedListener(Mask.insert("###", "#.###", "##.###", etTaraCarretaUm));
		etTaraCarretaUm.setInputType(InputType.TYPE_CLASS_NUMBER);
		etTaraCarretaDois.addTextChangedListener(Mask.insert("###", "#.###", "##.###", etTaraCarretaDois));
		etTaraCarretaDois.setInputType(InputType.TYPE_CLASS_NUMBER);
		etTaraCarretaTres.addTextChangedListener(Mask.insert("###", "#.###", "##.###", etTaraCarretaTres));
		etTaraCarretaTres.setInputType(InputType.TYPE_CLASS_NUMBER);

		etTaraConjunto.addTextChangedListener(Mask.insert("###", "#.###", "##.###", etTaraConjunto));
		etTaraConjunto.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The length mask takes two patterns containing a comma; the text is later sent trimmed
		// but otherwise as typed.
		etComprimentoVeiculo.addTextChangedListener(Mask.insert("#,##", "##,##", etComprimentoVeiculo));
		etComprimentoVeiculo.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		// The litres field has no mask; its text is sent as the capacity exactly as typed.
		etCapacidadeCargaLitros.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		botaoSalvar = (LinearLayout) findViewById(R.id.botaoSalvar);

		// Without the my_trucks_write right the save control is hidden, so validarCampos and
		// enviarDadosVeiculo cannot be reached from this screen, although the fields stay
		// editable.
		if (!app.right.my_trucks_write) {
			botaoSalvar.setVisibility(View.GONE);
		}

		// The presence of the "Vehicle" extra is what switches the screen into edit mode; loadData
		// repeats the same hiding and title text when vehicle is non-null.
		if (getIntent().hasExtra("Vehicle")) {
			vehicle = getIntent().getParcelableExtra("Vehicle");
			secaoNovoVeiculo.setVisibility(View.GONE);
			tvInstrucaoTipoVeiculo.setText("Configuração do veículo:");
		}

	}

	private void loadActions() {

		// Leaves without saving; nothing typed is kept.
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// calcCapacidade runs first so that tvCapacidadeCargaValor reflects the current tare
		// before validarCampos reads it as the capacity to send.
		botaoSalvar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calcCapacidade();
				validarCampos();
			}
		});

		// Opens a two-option dialog. Choosing "Camera", compared ignoring case, starts image
		// capture with code 1, and any other choice opens a gallery chooser with code 2;
		// onActivityResult maps both codes to idFoto.
		ivPerfilCavaloCaminhao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the button tagged "positivo" with an option chosen starts an
						// activity; any other button, or no choice at all, just closes the dialog.
						if (v.getTag().equals("positivo")) {
							if (dialog.getCheked() != null) {
								if (dialog.getCheked().equalsIgnoreCase("Camera")) {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePictureIntent, 1);
								} else {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									// The chooser title depends on truck_qty, using the same rule
									// loadData uses for the section heading.
									if (truckType.truck_qty > 0)
										startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para o caminhão"), 2);
									else
										startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para o cavalo"), 2);
								}
							}
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		// Same picker for the main unit's renavam photo, with code 3 for the camera and 4 for the
		// gallery; onActivityResult stores the result in idFotoRenavamCavaloCaminhao.
		btnAddRenavamCavaloCaminhao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("positivo")) {
							if (dialog.getCheked() != null) {
								if (dialog.getCheked().equalsIgnoreCase("Camera")) {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePictureIntent, 3);
								} else {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a Renavam"), 4);
								}
							}
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		// First trailer's renavam picker, with codes 5 and 6; the result is stored in
		// idFotoRenavamCarretaUm.
		btnAddRenavamCarretaUm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("positivo")) {
							if (dialog.getCheked() != null) {
								if (dialog.getCheked().equalsIgnoreCase("Camera")) {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePictureIntent, 5);
								} else {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a Renavam"), 6);
								}
							}
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		// Second trailer's renavam picker, with codes 7 and 8; the result is stored in
		// idFotoRenavamCarretaDois.
		btnAddRenavamCarretaDois.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("positivo")) {
							if (dialog.getCheked() != null) {
								if (dialog.getCheked().equalsIgnoreCase("Camera")) {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePictureIntent, 7);
								} else {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a Renavam"), 8);
								}
							}
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		// Third trailer's renavam picker, with codes 9 and 10. Any new code must keep the
		// odd-for-camera, even-for-gallery pairing, because onActivityResult picks the decoding
		// path by parity.
		btnAddRenavamCarretaTres.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final OneChoiceDialog dialog = new OneChoiceDialog(context);
				dialog.carregarEscolhaGaleria().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("positivo")) {
							if (dialog.getCheked() != null) {
								if (dialog.getCheked().equalsIgnoreCase("Camera")) {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									startActivityForResult(takePictureIntent, 9);
								} else {
									Intent intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem para a Renavam"), 10);
								}
							}
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		// The city field is filled through BuscarCidadeEstadoDialog: this touch listener opens it
		// when the finger lifts, and the focus listener below opens it when the field gains focus.
		etAdicioneCidadeCavaloCaminhao.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event except ACTION_UP returns true and is consumed here, keeping it from
				// the field's own touch handling; ACTION_UP opens the dialog and returns false, so
				// the field also handles the release.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// On confirm, a chosen city is written as name, " - " and state_id, so
							// a name "X" with state_id "Y" gives "X - Y"; confirming with nothing
							// chosen empties the field. Any other button closes the dialog and
							// keeps the old text.
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCavaloCaminhao.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCavaloCaminhao.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
					return false;
				}
				return true;
			}

		});
		// Opens the same picker whenever the field gains focus, for example when focus moves to it
		// from a neighbouring field; losing focus does nothing.
		etAdicioneCidadeCavaloCaminhao.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCavaloCaminhao.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCavaloCaminhao.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
				}
			}
		});

		// Same touch and focus pair for the first trailer's city, writing into
		// etAdicioneCidadeCarretaUm.
		etAdicioneCidadeCarretaUm.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaUm.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaUm.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
					return false;
				}
				return true;
			}

		});
		etAdicioneCidadeCarretaUm.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaUm.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaUm.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
				}
			}
		});

		// Same touch and focus pair for the second trailer's city.
		etAdicioneCidadeCarretaDois.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaDois.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaDois.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}

							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
					return false;
				}
				return true;
			}

		});
		etAdicioneCidadeCarretaDois.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {

					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaDois.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaDois.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
				}
			}
		});

		// Same touch and focus pair for the third trailer's city.
		etAdicioneCidadeCarretaTres.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaTres.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaTres.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();

					return false;
				}
				return true;
			}

		});
		etAdicioneCidadeCarretaTres.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					final BuscarCidadeEstadoDialog dialog = new BuscarCidadeEstadoDialog(context);
					dialog.carregarBuscarApenasCidades().setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag().equals("positivo")) {
								CidadeEstado cidadeEstado = dialog.GetCidadeEstadoEscolhido();
								if (cidadeEstado != null) {
									etAdicioneCidadeCarretaTres.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
								} else {
									etAdicioneCidadeCarretaTres.setText("");
								}
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
							hideSoftKeyboard(VehicleActivity.this);
						}

					}).show();
				}
			}
		});

		// Builds the URL from the current id on each tap, so after a new upload the link opens the
		// new photo.
		tvVerRenavamCavaloCaminhao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarFoto(Api.getPhotoUrl(idFotoRenavamCavaloCaminhao));
			}
		});

		// In the confirmation dialog, "negativo" only closes it, while "positivo" clears
		// idFotoRenavamCavaloCaminhao and swaps the view row for the add button. No request is
		// made here; only the id sent with the next save changes.
		btnRemoveRenavamCavaloCaminhao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("negativo")) {
							dialog.cancel();
						} else if (v.getTag().equals("positivo")) {
							idFotoRenavamCavaloCaminhao = "";
							mostrarVerImagemRenavamCavaloCaminhao(false);
							dialog.cancel();
						}
					}
				});
				dialog.show();
			}
		});

		tvVerRenavamCarretaUm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarFoto(Api.getPhotoUrl(idFotoRenavamCarretaUm));
			}
		});

		// Same confirmation for the first trailer's renavam photo; nothing is sent until the form
		// is saved.
		btnRemoveRenavamCarretaUm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("negativo")) {
							dialog.cancel();
						} else if (v.getTag().equals("positivo")) {
							idFotoRenavamCarretaUm = null;
							mostrarVerImagemRenavamCarretaUm(false);
							dialog.cancel();
						}
					}
				});
				dialog.show();
			}
		});

		tvVerRenavamCarretaDois.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarFoto(Api.getPhotoUrl(idFotoRenavamCarretaDois));
			}
		});

		// Same confirmation for the second trailer's renavam photo.
		btnRemoveRenavamCarretaDois.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("negativo")) {
							dialog.cancel();
						} else if (v.getTag().equals("positivo")) {
							idFotoRenavamCarretaDois = null;
							mostrarVerImagemRenavamCarretaDois(false);
							dialog.cancel();
						}
					}
				});
				dialog.show();
			}
		});

		tvVerRenavamCarretaTres.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarFoto(Api.getPhotoUrl(idFotoRenavamCarretaTres));
			}
		});

		// Same confirmation for the third trailer's renavam photo.
		btnRemoveRenavamCarretaTres.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				dialog.carregarRemoverImagem().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("negativo")) {
							dialog.cancel();
						} else if (v.getTag().equals("positivo")) {
							idFotoRenavamCarretaTres = null;
							mostrarVerImagemRenavamCarretaTres(false);
							dialog.cancel();
						}
					}
				});
				dialog.show();
			}
		});

		// Each call adds a watcher that reruns calcCapacidade after any edit. The result depends
		// only on truckType.pbt and etTaraConjunto, so edits to the per-unit tares refresh the
		// labels without changing their values.
		onchangecalculate(etTaraCavaloCaminhao);
		onchangecalculate(etTaraCarretaUm);
		onchangecalculate(etTaraCarretaTres);
		onchangecalculate(etTaraCarretaDois);
		onchangecalculate(etTaraCavaloCaminhao);
		onchangecalculate(etTaraConjunto);
	}

	/**
	 * Passing true shows the view and remove row and hides the add button; false does the reverse,
	 * so the add button is the only way to start an upload for that slot.
	 */
	private void mostrarVerImagemRenavamCavaloCaminhao(boolean mostrar) {
		if (mostrar) {
			llVerRenavamCavaloCaminhao.setVisibility(View.VISIBLE);
			btnAddRenavamCavaloCaminhao.setVisibility(View.GONE);
		} else {
			llVerRenavamCavaloCaminhao.setVisibility(View.GONE);
			btnAddRenavamCavaloCaminhao.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same toggle for the first trailer's renavam slot.
	 */
	private void mostrarVerImagemRenavamCarretaUm(boolean mostrar) {
		if (mostrar) {
			llVerRenavamCarretaUm.setVisibility(View.VISIBLE);
			btnAddRenavamCarretaUm.setVisibility(View.GONE);
		} else {
			llVerRenavamCarretaUm.setVisibility(View.GONE);
			btnAddRenavamCarretaUm.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same toggle for the second trailer's renavam slot.
	 */
	private void mostrarVerImagemRenavamCarretaDois(boolean mostrar) {
		if (mostrar) {
			llVerRenavamCarretaDois.setVisibility(View.VISIBLE);
			btnAddRenavamCarretaDois.setVisibility(View.GONE);
		} else {
			llVerRenavamCarretaDois.setVisibility(View.GONE);
			btnAddRenavamCarretaDois.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same toggle for the third trailer's renavam slot.
	 */
	private void mostrarVerImagemRenavamCarretaTres(boolean mostrar) {
		if (mostrar) {
			llVerRenavamCarretaTres.setVisibility(View.VISIBLE);
			btnAddRenavamCarretaTres.setVisibility(View.GONE);
		} else {
			llVerRenavamCarretaTres.setVisibility(View.GONE);
			btnAddRenavamCarretaTres.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens VerFotoDialog loading the given URL; its single click handler closes it.
	 */
	private void mostrarFoto(final String urlFoto) {
		final VerFotoDialog dialog = new VerFotoDialog(context);
		dialog.carregarFotoURL(urlFoto).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Runs the checks from the top of the form down and returns at the first one that fails, so
	 * nothing is sent until every check passes. The Vehicle, Truck and Trailer objects are built
	 * as the checks proceed and are discarded on any early return.
	 */
	private void validarCampos() {
		// These suffixes are passed to check and notValidValue to tell the user which trailer a
		// message refers to; the main unit's checks pass none.
		String tailCarretaUm = "a carreta um";
		String tailCarretaDois = "a carreta dois";
		String tailCarretaTres = "a carreta três";

		final Vehicle newVehicle = new Vehicle();
		// Length is checked first here, and checked again just before it is copied near the end.
		if (!check(etComprimentoVeiculo, "Comprimento total do conjunto")) {
			return;
		}

		// The litres field is required only for models whose unit is "l".
		if (truckModel.unit.equalsIgnoreCase("l")) {
			if (!check(etCapacidadeCargaLitros, "Capacidade do tanque")) {
				return;
			}
		}

		if (!check(etApelidoCavaloCaminhao, "Apelido")) {
			return;
		}

		if (!check(etMarcaCavaloCaminhao, "Marca")) {
			return;
		}
		if (!check(etModeloCavaloCaminhao, "Modelo")) {
			return;
		}
		if (!check(etAnoModeloCavaloCaminhao, "Ano")) {
			return;
		}
		if (!check(etCorPredominanteCavaloCaminhao, "Cor")) {
			return;
		}
		if (!check(etPlacaCavaloCaminhao, "Placa")) {
			return;
		}

		// Once the plate is known to be filled, Verificador.isValidPlate must accept its masked
		// text; a rejected plate is reported through notValidValue and stops the save.
		if (!Verificador.isValidPlate(etPlacaCavaloCaminhao.getText().toString())) {
			new OKDialog(context).notValidValue(etPlacaCavaloCaminhao, "Placa", null);
			return;
		}

		if (!check(etAdicioneCidadeCavaloCaminhao, "Cidade")) {
			return;
		}
		if (!check(etRenavamCavaloCaminhao, "Renavam")) {
			return;
		}

		// For litre models the typed litres are sent. Otherwise the label written by
		// calcCapacidade is turned back into digits, so a label such as "29.500 kg" gives "29500".
		if (truckModel.unit.equalsIgnoreCase("l"))
			newVehicle.capacity = etCapacidadeCargaLitros.getText().toString();
		else
			newVehicle.capacity = tvCapacidadeCargaValor.getText().toString().replace(" kg", "").replace(".", "");
			
		// company_id is taken from app.company, not from any field on the form.
		newVehicle.company_id = app.company.id;
		newVehicle.truck_type_id = truckType.id;
		newVehicle.truck_model_id = truckModel.id;

		// idFoto and idFotoRenavamCavaloCaminhao hold the uuids returned by the uploads in
		// onActivityResult or loaded by loadData when editing.
		final Truck newTruck = new Truck();

		newTruck.photo = idFoto;
		newTruck.alias = etApelidoCavaloCaminhao.getText().toString();
		newTruck.brand = etMarcaCavaloCaminhao.getText().toString();
		newTruck.brandmodel = etModeloCavaloCaminhao.getText().toString();
		newTruck.model_year = etAnoModeloCavaloCaminhao.getText().toString();
		newTruck.build_year = etAnoFabricacaoCavaloCaminhao.getText().toString();
		newTruck.color = etCorPredominanteCavaloCaminhao.getText().toString();
		newTruck.plate = etPlacaCavaloCaminhao.getText().toString();
		newTruck.city = etAdicioneCidadeCavaloCaminhao.getText().toString();
		newTruck.renavam = etRenavamCavaloCaminhao.getText().toString();
		newTruck.renavam_photo = idFotoRenavamCavaloCaminhao;
		// The tracker and insurance descriptions are sent even when their toggles are off.
		newTruck.has_tracker = tbRastreadorCavaloCaminhao.isChecked();
		newTruck.tracker_description = etRastreadorCavaloCaminhao.getText().toString();
		newTruck.has_insurance = tbSeguroCavaloCaminhao.isChecked();
		newTruck.insurance_description = etSeguroCavaloCaminhao.getText().toString();
		newTruck.chassi = etChassiCavaloCaminhao.getText().toString();
		newTruck.weight = etTaraCavaloCaminhao.getText().toString();
		newVehicle.truck = newTruck;
		ArrayList<Trailer> newTrailers = new ArrayList<Trailer>();
		// Trailer checks nest by trailer_qty: a value of 1 validates and builds the first trailer,
		// 2 adds the second, and 3 or more adds the third; with 0 the list stays empty. A type
		// with more than three trailers still gets three.
		if (truckType.trailer_qty > 0) {
			if (!check(etMarcaCarretaUm, "Marca", tailCarretaUm)) {
				return;
			}
			if (!check(etModeloCarretaUm, "Modelo", tailCarretaUm)) {
				return;
			}
			if (!check(etAnoModeloCarretaUm, "Ano", tailCarretaUm)) {
				return;
			}
			if (!check(etCorPredominanteCarretaUm, "Cor", tailCarretaUm)) {
				return;
			}
			if (!check(etPlacaCarretaUm, "Placa", tailCarretaUm)) {
				return;
			}

			if (!Verificador.isValidPlate(etPlacaCarretaUm.getText().toString())) {
				new OKDialog(context).notValidValue(etPlacaCarretaUm, "Placa", tailCarretaUm);
				return;
			}

			if (!check(etAdicioneCidadeCarretaUm, "Cidade", tailCarretaUm)) {
				return;
			}
			if (!check(etRenavamCarretaUm, "Renavam", tailCarretaUm)) {
				return;
			}

			// Each trailer is built from its own section's fields and added in order, which is the
			// order enviarDadosVeiculo uses to pair them with saved trailers.
			Trailer newTrailer = new Trailer();

			newTrailer.brand = etMarcaCarretaUm.getText().toString();
			newTrailer.brandmodel = etModeloCarretaUm.getText().toString();
			newTrailer.model_year = etAnoModeloCarretaUm.getText().toString();
			newTrailer.build_year = etAnoFabricacaoCarretaUm.getText().toString();
			newTrailer.color = etCorPredominanteCarretaUm.getText().toString();
			newTrailer.plate = etPlacaCarretaUm.getText().toString();
			newTrailer.city = etAdicioneCidadeCarretaUm.getText().toString();
			newTrailer.renavam = etRenavamCarretaUm.getText().toString();
			newTrailer.renavam_photo = idFotoRenavamCarretaUm;
			newTrailer.has_insurance = tbSeguroCarretaUm.isChecked();
			newTrailer.insurance_description = etSeguroCarretaUm.getText().toString();
			newTrailer.chassi = etChassiCarretaUm.getText().toString();
			newTrailer.weight = etTaraCarretaUm.getText().toString();

			newTrailers.add(newTrailer);

			// The second trailer is handled only when trailer_qty is 2 or more; the first trailer
			// is already in the list, but an early return here discards it along with everything
			// else.
			if (truckType.trailer_qty > 1) {
				if (!check(etMarcaCarretaDois, "Marca", tailCarretaDois)) {
					return;
				}
				if (!check(etModeloCarretaDois, "Modelo", tailCarretaDois)) {
					return;
				}
				if (!check(etAnoModeloCarretaDois, "Ano", tailCarretaDois)) {
					return;
				}
				if (!check(etCorPredominanteCarretaDois, "Cor", tailCarretaDois)) {
					return;
				}
				if (!check(etPlacaCarretaDois, "Placa", tailCarretaDois)) {
					return;
				}

				if (!Verificador.isValidPlate(etPlacaCarretaDois.getText().toString())) {
					new OKDialog(context).notValidValue(etPlacaCarretaDois, "Placa", tailCarretaDois);
					return;
				}

				if (!check(etAdicioneCidadeCarretaDois, "Cidade", tailCarretaDois)) {
					return;
				}
				if (!check(etRenavamCarretaDois, "Renavam", tailCarretaDois)) {
					return;
				}

				newTrailer = new Trailer();

				newTrailer.brand = etMarcaCarretaDois.getText().toString();
				newTrailer.brandmodel = etModeloCarretaDois.getText().toString();
				newTrailer.model_year = etAnoModeloCarretaDois.getText().toString();
				newTrailer.build_year = etAnoFabricacaoCarretaDois.getText().toString();
				newTrailer.color = etCorPredominanteCarretaDois.getText().toString();
				newTrailer.plate = etPlacaCarretaDois.getText().toString();
				newTrailer.city = etAdicioneCidadeCarretaDois.getText().toString();
				newTrailer.renavam = etRenavamCarretaDois.getText().toString();
				newTrailer.renavam_photo = idFotoRenavamCarretaDois;
				newTrailer.has_insurance = tbSeguroCarretaDois.isChecked();
				newTrailer.insurance_description = etSeguroCarretaDois.getText().toString();
				newTrailer.chassi = etChassiCarretaDois.getText().toString();
				newTrailer.weight = etTaraCarretaDois.getText().toString();

				newTrailers.add(newTrailer);

				// The third trailer is handled only when trailer_qty exceeds 2.
				if (truckType.trailer_qty > 2) {
					if (!check(etMarcaCarretaTres, "Marca", tailCarretaTres)) {
						return;
					}
					if (!check(etModeloCarretaTres, "Modelo", tailCarretaTres)) {
						return;
					}
					if (!check(etAnoModeloCarretaTres, "Ano", tailCarretaTres)) {
						return;
					}
					if (!check(etCorPredominanteCarretaTres, "Cor", tailCarretaTres)) {
						return;
					}
					if (!check(etPlacaCarretaTres, "Placa", tailCarretaTres)) {
						return;
					}

					if (!Verificador.isValidPlate(etPlacaCarretaTres.getText().toString())) {
						new OKDialog(context).notValidValue(etPlacaCarretaTres, "Placa", tailCarretaTres);
						return;
					}

					if (!check(etAdicioneCidadeCarretaTres, "Cidade", tailCarretaTres)) {
						return;
					}
					if (!check(etRenavamCarretaTres, "Renavam", tailCarretaTres)) {
						return;
					}

					newTrailer = new Trailer();

					newTrailer.brand = etMarcaCarretaTres.getText().toString();
					newTrailer.brandmodel = etModeloCarretaTres.getText().toString();
					newTrailer.model_year = etAnoModeloCarretaTres.getText().toString();
					newTrailer.build_year = etAnoFabricacaoCarretaTres.getText().toString();
					newTrailer.color = etCorPredominanteCarretaTres.getText().toString();
					newTrailer.plate = etPlacaCarretaTres.getText().toString();
					newTrailer.city = etAdicioneCidadeCarretaTres.getText().toString();
					newTrailer.renavam = etRenavamCarretaTres.getText().toString();
					newTrailer.renavam_photo = idFotoRenavamCarretaTres;
					newTrailer.has_insurance = tbSeguroCarretaTres.isChecked();
					newTrailer.insurance_description = etSeguroCarretaTres.getText().toString();
					newTrailer.chassi = etChassiCarretaTres.getText().toString();
					newTrailer.weight = etTaraCarretaTres.getText().toString();
					newTrailers.add(newTrailer);
				}
			}
		}

		// Length and the set's tare are checked last, after all unit checks, and both are copied
		// trimmed.
		if (!check(etComprimentoVeiculo, "Comprimento total do conjunto")) {
			return;
		} else {
			newVehicle.length = etComprimentoVeiculo.getText().toString().trim();
		}

		if (!check(etTaraConjunto, "Tara total do conjunto")) {
			return;
		} else {
			newVehicle.weight = etTaraConjunto.getText().toString().trim();
		}

		// The list is set even when empty, so a vehicle with no trailers sends an empty list.
		newVehicle.trailers = newTrailers;

		enviarDadosVeiculo(newVehicle);

	}

	/**
	 * Chooses between creating and updating by whether a vehicle was passed in. Both branches show
	 * progress before the request and dismiss it in both callbacks.
	 */
	private void enviarDadosVeiculo(final Vehicle newVehicle) {

		if (vehicle == null) {
			showProgress();
			// Create request; on success a dialog is shown, and when it is closed
			// MyVehiclesActivity is started.
			api.enviarDadosNovoVeiculo(newVehicle, new ApiResponseHandler() {

				@Override
				public void onSuccess(JSONObject j) {
					dismissProgress();
					try {
						new OKDialog(context).carregarSalvarDadosVeiculoSucesso(new OKDialogCallback() {

							@Override
							public void done() {
								Intent intent = new Intent(context, MyVehiclesActivity.class);
								// With FLAG_ACTIVITY_CLEAR_TOP, if MyVehiclesActivity is already
								// in the task, the activities above it, this screen included, are
								// removed; FLAG_ACTIVITY_TASK_ON_HOME makes Back from that task
								// return to the home screen.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
								startActivity(intent);
							}
						});
					} catch (Exception e) {
						Log.e("NovoVeiculoActivity", e.getMessage());
					}

					// The hit is sent as soon as the response arrives, whether or not the dialog
					// has been closed.
					App.EnviaHit(context, "VeiculoScreen - Salvar veiculo - Sucesso");

				}

				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					dismissProgress();
					// The first server message is shown, and the form keeps its contents so the
					// user can correct it and save again.
					new OKDialog(context).alert(errmsg.get(0));
				}
			});
		} else {
			// The rebuilt Truck has no id or uuid of its own, so both are copied from the vehicle
			// passed in before the update is sent.
			newVehicle.truck.id = vehicle.truck.id;
			newVehicle.truck.uuid = vehicle.truck.uuid;

			if (vehicle.trailers != null) {
				// Trailers are paired by position, so the i-th saved trailer's id and uuid go to
				// the i-th trailer rebuilt from the form; saved trailers beyond the form's are not
				// sent.
				for (int i = 0; i < vehicle.trailers.size() && i < newVehicle.trailers.size(); i++) {
					newVehicle.trailers.get(i).id = vehicle.trailers.get(i).id;
					newVehicle.trailers.get(i).uuid = vehicle.trailers.get(i).uuid;
				}
			}
			showProgress();
			// Update request; on success the confirming dialog's callback finishes this screen,
			// returning to whichever activity opened it.
			api.enviarDadosVeiculo(newVehicle, new ApiResponseHandler() {

				@Override
				public void onSuccess(JSONObject j) {
					try {
						dismissProgress();
						new OKDialog(context).carregarSalvarDadosVeiculoSucesso(new OKDialogCallback() {

							@Override
							public void done() {
								finish();
							}
						});
					} catch (Exception e) {
						Log.e("NovoVeiculo  Activity", e.getMessage());
					}
					App.EnviaHit(context, "VeiculoScreen - Salvar novo veiculo - Sucesso");
				}

				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					dismissProgress();
					new OKDialog(context).alert(errmsg.get(0));
				}
			});
		}

	}

	/**
	 * Capacity is the PBT minus the set's tare, with both reduced to their digits first. For
	 * example, a pbt of "45.000 kg" gives 45000 and a tare text of "15.500" gives 15500, so the
	 * capacity is 29500. An empty text counts as 0, a tare larger than the PBT gives a negative
	 * capacity, and a digit run beyond the int range makes parseInt throw.
	 */
	private void calcCapacidade() {
		String pbt = truckType.pbt.replaceAll("[^0-9]", "");
		String taraConjunto = etTaraConjunto.getText().toString().replaceAll("[^0-9]", "");
		int pbtValue = pbt.isEmpty() ? 0 : Integer.parseInt(pbt);
		int taraValue = taraConjunto.isEmpty() ? 0 : Integer.parseInt(taraConjunto);

		int capacidade = pbtValue - taraValue;
		// All three labels are formatted by CurrencyUtils and get a " kg" suffix, which
		// validarCampos strips again when it reads the capacity.
		tvCapacidadeCargaValor.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(capacidade) + " kg");
		tvPBTValor.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(pbtValue) + " kg");
		tvSomaTarasValor.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(taraValue) + " kg");

	}

	/**
	 * Fills the headers, chooses which sections and fields are visible, copies the edited vehicle
	 * into the form, and then computes the capacity labels.
	 */
	private void loadData() {
		if (truckType != null) {
			// Html.fromHtml renders the description in bold with a fixed colour, and the text is
			// set as spannable so that styling is kept.
			tvTipoVeiculo.setText(Html.fromHtml("Tipo: <b><font color=#44484C>" + truckType.description + "</font></b>"),
					BufferType.SPANNABLE);
		}

		if (truckModel != null) {
			tvTipoCarroceria.setText(
					Html.fromHtml("Carroceria: <b><font color=#44484C>" + truckModel.description + "</font></b>"),
					BufferType.SPANNABLE);
		}

		// The icon is looked up by name at run time, so an icon value "x" resolves to drawable/x
		// in this package.
		String uri = "drawable/" + truckType.icon;

		try {

			// getIdentifier returns 0 for an unknown name and getDrawable(0) then throws, so a
			// missing icon is only logged and the icon view keeps its layout visibility.
			int imageResource = getResources().getIdentifier(uri, null, getPackageName());

			Drawable image = getResources().getDrawable(imageResource);

			ivIconeVeiculo.setImageDrawable(image);
			ivIconeVeiculo.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			Log.e("VehicleActivity", "icon " + uri + " not found");
		}

		// The main unit section is always shown; its heading and image hint use the same truck_qty
		// rule as the chooser title.
		secaoCavaloCaminhao.setVisibility(View.VISIBLE);
		tvDadosCavaloCaminhao.setText("DADOS DO " + (truckType.truck_qty > 0 ? "CAMINHÃO" : "CAVALO"));
		tvInstrucaoImagemCavaloCaminhao.setText("Adicione uma imagem ao " + (truckType.truck_qty > 0 ? "caminhão" : "cavalo"));

		// All trailer sections are hidden first so that only the count allowed by trailer_qty
		// becomes visible; the same nesting bounds the checks in validarCampos.
		secaoCarretaUm.setVisibility(View.GONE);
		secaoCarretaDois.setVisibility(View.GONE);
		secaoCarretaTres.setVisibility(View.GONE);

		if (truckType.trailer_qty > 0) {
			secaoCarretaUm.setVisibility(View.VISIBLE);

			if (truckType.trailer_qty > 1) {
				secaoCarretaDois.setVisibility(View.VISIBLE);

				if (truckType.trailer_qty > 2) {
					secaoCarretaTres.setVisibility(View.VISIBLE);
				}
			}

		}
		
		// The litres field is shown only for unit "l"; otherwise it is hidden, and validarCampos
		// neither requires nor reads it.
		if(truckModel.unit.equalsIgnoreCase("l")) {
			etCapacidadeCargaLitros.setVisibility(View.VISIBLE);
			tvCapacidadeCargaLitros.setVisibility(View.VISIBLE);
		}
		else {
			etCapacidadeCargaLitros.setVisibility(View.GONE);
			tvCapacidadeCargaLitros.setVisibility(View.GONE);
		}
		
		// Every renavam slot starts with the add button visible; the edit branch below switches a
		// slot to the view row only when its saved photo id is non-empty.
		mostrarVerImagemRenavamCavaloCaminhao(false);
		mostrarVerImagemRenavamCarretaUm(false);
		mostrarVerImagemRenavamCarretaDois(false);
		mostrarVerImagemRenavamCarretaTres(false);

		// In edit mode, each setText on a masked field passes through that field's mask watcher,
		// and on a tare field also through the calcCapacidade watcher.
		if (vehicle != null) {
			secaoNovoVeiculo.setVisibility(View.GONE);
			tvInstrucaoTipoVeiculo.setText("Configuração do veículo:");

			etComprimentoVeiculo.setText(vehicle.length);
			etTaraConjunto.setText(vehicle.weight);

			// A non-empty saved photo becomes idFoto, so saving without picking a new one sends
			// the same id again; the thumbnail is fetched into the profile image with a
			// placeholder.
			if (!vehicle.truck.photo.isEmpty()) {
				idFoto = vehicle.truck.photo;
				api.getThumbnail(Api.getThumbPhotoUrl(vehicle.truck.photo), ivPerfilCavaloCaminhao,
						R.drawable.meusfretes_placeholderveiculo_caminhao);
			}

			etApelidoCavaloCaminhao.setText(vehicle.truck.alias);
			etMarcaCavaloCaminhao.setText(vehicle.truck.brand);
			etModeloCavaloCaminhao.setText(vehicle.truck.brandmodel);
			etAnoModeloCavaloCaminhao.setText(vehicle.truck.model_year);
			etAnoFabricacaoCavaloCaminhao.setText(vehicle.truck.build_year);
			etAdicioneCidadeCavaloCaminhao.setText(vehicle.truck.city);
			etCorPredominanteCavaloCaminhao.setText(vehicle.truck.color);
			etPlacaCavaloCaminhao.setText(vehicle.truck.plate);
			// A non-empty renavam_photo is kept as the slot's id and the view row is shown; an
			// empty one leaves the id at its initial empty value.
			if (!vehicle.truck.renavam_photo.isEmpty()) {
				idFotoRenavamCavaloCaminhao = vehicle.truck.renavam_photo;
				mostrarVerImagemRenavamCavaloCaminhao(true);
			} else {
				mostrarVerImagemRenavamCavaloCaminhao(false);
			}

			etChassiCavaloCaminhao.setText(vehicle.truck.chassi);
			etRenavamCavaloCaminhao.setText(vehicle.truck.renavam);
			etTaraCavaloCaminhao.setText(vehicle.truck.weight);
			tbSeguroCavaloCaminhao.setChecked(vehicle.truck.has_insurance);
			etSeguroCavaloCaminhao.setText(vehicle.truck.insurance_description);
			tbRastreadorCavaloCaminhao.setChecked(vehicle.truck.has_tracker);
			etRastreadorCavaloCaminhao.setText(vehicle.truck.tracker_description);

			// Trailers fill the sections by position, only as far as the saved list goes; a
			// section with no saved trailer stays empty even if it is shown.
			if (vehicle.trailers != null && vehicle.trailers.size() > 0) {
			Trailer	trailer = vehicle.trailers.get(0);
				etMarcaCarretaUm.setText(trailer.brand);
				etModeloCarretaUm.setText(trailer.brandmodel);
				etAnoModeloCarretaUm.setText(trailer.model_year);
				etAnoFabricacaoCarretaUm.setText(trailer.build_year);
				etAdicioneCidadeCarretaUm.setText(trailer.city);
				etCorPredominanteCarretaUm.setText(trailer.color);
				etPlacaCarretaUm.setText(trailer.plate);
				if (!trailer.renavam_photo.isEmpty()) {
					idFotoRenavamCarretaUm = trailer.renavam_photo;
					mostrarVerImagemRenavamCarretaUm(true);
				} else {
					mostrarVerImagemRenavamCarretaUm(false);
				}
				etChassiCarretaUm.setText(trailer.chassi);
				etRenavamCarretaUm.setText(trailer.renavam);
				etTaraCarretaUm.setText(trailer.weight);
				tbSeguroCarretaUm.setChecked(trailer.has_insurance);
				etSeguroCarretaUm.setText(trailer.insurance_description);

				if (vehicle.trailers.size() > 1) {
				trailer = vehicle.trailers.get(1);
					etMarcaCarretaDois.setText(trailer.brand);
					etModeloCarretaDois.setText(trailer.brandmodel);
					etAnoModeloCarretaDois.setText(trailer.model_year);
					etAnoFabricacaoCarretaDois.setText(trailer.build_year);
					etAdicioneCidadeCarretaDois.setText(trailer.city);
					etCorPredominanteCarretaDois.setText(trailer.color);
					etPlacaCarretaDois.setText(trailer.plate);
					if (!trailer.renavam_photo.isEmpty()) {
						idFotoRenavamCarretaDois = trailer.renavam_photo;
						mostrarVerImagemRenavamCarretaDois(true);
					} else {
						mostrarVerImagemRenavamCarretaDois(false);
					}
					etRenavamCarretaDois.setText(trailer.renavam);
					etChassiCarretaDois.setText(trailer.chassi);
					etTaraCarretaDois.setText(trailer.weight);
					tbSeguroCarretaDois.setChecked(trailer.has_insurance);
					etSeguroCarretaDois.setText(trailer.insurance_description);

					if (vehicle.trailers.size() > 2) {
						trailer = vehicle.trailers.get(2);
						etMarcaCarretaTres.setText(trailer.brand);
						etModeloCarretaTres.setText(trailer.brandmodel);
						etAnoModeloCarretaTres.setText(trailer.model_year);
						etAnoFabricacaoCarretaTres.setText(trailer.build_year);
						etAdicioneCidadeCarretaTres.setText(trailer.city);
						etCorPredominanteCarretaTres.setText(trailer.color);
						etPlacaCarretaTres.setText(trailer.plate);
						if (!trailer.renavam_photo.isEmpty()) {
							idFotoRenavamCarretaTres = trailer.renavam_photo;
							mostrarVerImagemRenavamCarretaTres(true);
						} else {
							mostrarVerImagemRenavamCarretaTres(false);
						}
						etRenavamCarretaTres.setText(trailer.renavam);
						etChassiCarretaTres.setText(trailer.chassi);
						etTaraCarretaTres.setText(trailer.weight);
						tbSeguroCarretaTres.setChecked(trailer.has_insurance);
						etSeguroCarretaTres.setText(trailer.insurance_description);
					}
				}
			}
		} else {
			tvInstrucaoTipoVeiculo.setText("Configuração do novo veículo:");
		}
		// Runs once more after filling, so the labels are set even for a new vehicle, where no
		// field text changed.
		calcCapacidade();
	}

	/**
	 * Handles the results for codes 1 to 10; any result other than RESULT_OK, such as a cancelled
	 * pick, is ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Bitmap imagem = null;
			// even request codes come from the gallery, odd ones from the camera
			if (requestCode % 2 == 0) {
				try {

					Uri uriImagemGaleria = data.getData();
					// Below API 19 the gallery Uri is resolved to a file path through getPath.
					// From API 19 on, the image is read through a read-only descriptor from the
					// ContentResolver, which also works for Uris with no file path.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						imagem = BitmapFactory.decodeFile(getPath(uriImagemGaleria));
					} else {
						ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uriImagemGaleria, "r");
						FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
						imagem = BitmapFactory.decodeFileDescriptor(fileDescriptor);
						parcelFileDescriptor.close();
					}

				} catch (Exception e) {
					// The failure alert is skipped while the progress dialog is showing; in either
					// case imagem stays null and the method returns below.
					if (progress == null || !progress.isShowing())
						new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
				}
			} else if (requestCode % 2 == 1) {
				try {
					// The camera intent is started without an output Uri, so the result carries a
					// small Bitmap under the "data" extra.
					Bundle extras = data.getExtras();
					imagem = (Bitmap) extras.get("data");
				} catch (Exception e) {
					if (progress == null || !progress.isShowing())
						new OKDialog(context).alert("Não foi possível capturar a imagem. Tente com outro aplicativo.");
				}
			}
			// No image could be read: there is nothing to upload.
			if (imagem == null)
				return;
			showProgress();

			final int request = requestCode;
			final Bitmap imagemFoto = imagem;
			// The bitmap is uploaded with the "avatar" label whatever slot it is for; the callback
			// picks the slot from the request code.
			api.enviarFoto(imagemFoto, "avatar", new ApiResponseHandler() {

				@Override
				public void onSuccess(JSONObject j) {
					// Codes pair by slot: 1 and 2 are the profile image, 3 and 4 the main unit's
					// renavam, and 5 to 10 the three trailers' renavam in order. The uuid is read
					// from the "up" object of the response; if that fails, the old id stays but
					// the slot is still shown as filled.
					if (request == 1 || request == 2) {
						try {
							idFoto = j.getJSONObject("up").getString("uuid");
						} catch (Exception e) {
							Log.e("GetImage", e.getMessage());
						}

						// setBackground exists only from API 16, so older versions use
						// setBackgroundDrawable; clearing the background leaves only the circular
						// bitmap visible.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							ivPerfilCavaloCaminhao.setBackgroundDrawable(null);
						} else {
							ivPerfilCavaloCaminhao.setBackground(null);
						}
						// Shows the picked bitmap locally as a circle with a purple border of
						// width 1, without fetching it back from the server.
						ivPerfilCavaloCaminhao.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(imagemFoto, 1,
								getResources().getColor(R.color.purple)));

					} else if (request == 3 || request == 4) {
						try {
							idFotoRenavamCavaloCaminhao = j.getJSONObject("up").getString("uuid");
						} catch (Exception e) {
							Log.e("GetImage", e.getMessage());
						}

						mostrarVerImagemRenavamCavaloCaminhao(true);
					} else if (request == 5 || request == 6) {
						try {
							idFotoRenavamCarretaUm = j.getJSONObject("up").getString("uuid");
						} catch (Exception e) {
							Log.e("GetImage", e.getMessage());
						}

						mostrarVerImagemRenavamCarretaUm(true);
					} else if (request == 7 || request == 8) {
						try {
							idFotoRenavamCarretaDois = j.getJSONObject("up").getString("uuid");
						} catch (Exception e) {
							Log.e("GetImage", e.getMessage());
						}

						mostrarVerImagemRenavamCarretaDois(true);
					} else if (request == 9 || request == 10) {
						try {
							idFotoRenavamCarretaTres = j.getJSONObject("up").getString("uuid");
						} catch (Exception e) {
							Log.e("GetImage", e.getMessage());
						}

						mostrarVerImagemRenavamCarretaTres(true);
					}
					dismissProgress();
				}

				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					// An upload failure shows the first server message; the slot's id and view are
					// left as they were.
					dismissProgress();
					new OKDialog(context).alert(errmsg.get(0));
				}
			});
		}
	}

	/**
	 * Resolves a content Uri to a file path by querying the MediaStore DATA column and reading the
	 * first row. When the query gives no cursor the Uri's own path is returned, and a null Uri
	 * gives null. It is called only below API 19.
	 */
	private String getPath(Uri uri) {
		String result = null;
		if (uri != null) {

			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				result = cursor.getString(column_index);
			} else {
				result = uri.getPath();
			}
		}
		return result;
	}

	/**
	 * Attaches a watcher whose afterTextChanged reruns calcCapacidade; the other two callbacks do
	 * nothing.
	 */
	private void onchangecalculate(EditText et) {
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				calcCapacidade();
			}
		});
	}

}
