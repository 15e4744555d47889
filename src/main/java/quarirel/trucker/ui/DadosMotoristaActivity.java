/*
 * Shows one driver's details, using the uuid passed in the "motorista" extra, and fills a spinner
 * with the active drivers. loadData must run before loadDriver because the driver request and the
 * spinner selection both use that uuid. The driver list is only requested after the single driver
 * has been parsed and shown. If the driver cannot be read, an alert says there is no driver and
 * the screen closes when it is dismissed.
 */
package quarirel.trucker.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.bean.Driver;
import quarirel.commons.model.DriverModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.MotoristasAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DadosMotoristaActivity extends BaseActivity {

	private String uuid;

	private Button btnMenu;
	private Spinner motoristas;
	private TextView email;
	private TextView cpf;
	private TextView cnh;
	private TextView telefone;
	private TextView endereco;
	private TextView cidade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dados_motorista);

		loadComponents();
		loadData();
		loadActions();
		
		loadDriver();
	}

	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);
		motoristas = (Spinner) findViewById(R.id.motoristas);
		email = (TextView) findViewById(R.id.email);
		cpf = (TextView) findViewById(R.id.cpf);
		cnh = (TextView) findViewById(R.id.cnh);
		telefone = (TextView) findViewById(R.id.telefone);
		endereco = (TextView) findViewById(R.id.endereco);
		cidade = (TextView) findViewById(R.id.cidade);
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		motoristas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void loadDriver() {
		showProgress();
		api.dadosMotoristaBuscar(uuid, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				dismissProgress();
				
				// driver stays null when "driver" is missing or cannot be parsed, and the catch is
				// empty, so any parse failure takes the no-driver path below.
				Driver driver = null;
				try {
					driver = DriverModel.GetObjectJson(response.getJSONObject("driver"));
				} catch (Exception e) {
					
				}
 				if(driver != null){
 					email.setText(driver.email);
 					cpf.setText(driver.cpf);
 					cnh.setText(driver.cnh);
 					telefone.setText(driver.phone);
 					endereco.setText(driver.address);
 					cidade.setText(driver.city);
 					
					// The spinner is filled only after the detail fields are set, so a failed
					// detail load never requests the driver list.
					DadosMotoristaActivity.this.loadDrivers();
					App.EnviaHit(context, "DadosMotoristaScreen - Carga de motoristas");
				} else {
					new OKDialog(context).alert("Você não tem motorista cadastrado").then(new OKDialogCallback() {
						
						@Override
						public void done() {
							finish();
						}
					});
				}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void loadDrivers() {
		showProgress();
		api.dadosMotorista(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				dismissProgress();
				try {
					JSONArray arrayDrivers = response.getJSONArray("drivers");
					// The parsed list is stored on the shared app object, and the spinner adapter
					// is built from DriverModel.GetActives().
					app.drivers = DriverModel.GetListJson(arrayDrivers);

					MotoristasAdapter adapter = new MotoristasAdapter(context,
							DriverModel.GetActives());
					motoristas.setAdapter(adapter);

					// Caso tenha somente um motorista não espere o usuario
					// selecionar
					if (DriverModel.GetActives().size() == 1) {
						motoristas.setSelection(0);
					} else {
						for (int i = 0; i < DriverModel.GetActives().size(); i++) {
							if (uuid.equals(((Driver) motoristas.getAdapter().getItem(i)).uuid)) {
								motoristas.setSelection(i);
							}
						}
					}
				} catch (Exception e) {
					// Any failure while reading the list or matching uuids closes the screen
					// instead of leaving it half filled.
					finish();
				}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	private void loadData() {
		// May be null if the caller did not put the "motorista" extra.
		uuid = getIntent().getStringExtra("motorista");
	}

}
