/*
 * Shows the company's drivers in a list split into an "Ativos" section and an "Inativos" section,
 * and lets the user open, add, activate or deactivate them. Each onResume fetches the list with
 * api.motoristasBuscar. That fetch and an activation change through api.motoristaAtivar both end
 * in parseSuccessResult, which stores the drivers on app and rebuilds the adapter. Long taps are
 * handled only when app.right.my_drivers_write is set, and they confirm before a driver is
 * toggled.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import quarirel.commons.App;
import quarirel.commons.bean.Driver;
import quarirel.commons.model.DriverModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.MotoristaSectionAdapter;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyDriversActivity extends BaseActivity {

	private Button btnMenu;

	private LinearLayout botaoNovoMotorista;
	private ListView listaMotoristas;
	private MotoristaSectionAdapter motoristasAdapter;
	
	private CancelarConfirmarDialog removerDialog;
	
	/**
	 * drivers holds the result of DriverModel.GetAll(), and the other two hold the active and
	 * inactive subsets that fill the adapter's two sections.
	 */
	private ArrayList<Driver> drivers;
	private ArrayList<Driver> driversAtivos;
	private ArrayList<Driver> driversInativos;
	
	/**
	 * True until the first empty result. The first empty list opens the new-driver screen, and a
	 * list still empty on a later load closes this screen, for example when the user returns
	 * without adding one and onResume reloads.
	 */
	private boolean isFirstTimeEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drivers = new ArrayList<Driver>();
		driversAtivos = new ArrayList<Driver>();
		driversInativos = new ArrayList<Driver>();
		isFirstTimeEmpty = true;
		
		setContentView(R.layout.activity_motoristas);
		loadComponents();
		loadActions();

		// The write right is read only at creation: it hides the add button here and, in
		// loadActions, decides whether long taps get a listener.
		if(!app.right.my_drivers_write){
			botaoNovoMotorista.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadList();
	}

	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);
		botaoNovoMotorista = (LinearLayout) findViewById(R.id.btNovoMotorista);
		listaMotoristas = (ListView) findViewById(R.id.listaMotoristas);
		motoristasAdapter = new MotoristaSectionAdapter(context);
		listaMotoristas.setAdapter(motoristasAdapter);
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		botaoNovoMotorista.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DriverActivity.class);
				startActivity(intent);
			}
		});

		listaMotoristas.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows of view type 0 are cast to Driver, so taps on rows of any other type
				// do nothing.
				int rowType = motoristasAdapter.getItemViewType(position);

				if (rowType == 0) {
					Driver driver = (Driver) motoristasAdapter.getItem(position);

					// A case-insensitive uuid match with the logged-in user opens the own-profile
					// screen with just the uuid. Any other driver is passed whole to
					// DriverActivity under the same "Driver" key.
					if (app.user.uuid.equalsIgnoreCase(driver.uuid)) {
						Intent intent = new Intent(context, MyProfileActivity.class);
						intent.putExtra("Driver", driver.uuid);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, DriverActivity.class);
						intent.putExtra("Driver", driver);
						startActivity(intent);
					}
				}
			}
		});

		if(app.right.my_drivers_write){
			listaMotoristas.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					boolean result = false;

					int rowType = motoristasAdapter.getItemViewType(position);

					if (rowType == 0) {
						final Driver driver = (Driver) motoristasAdapter.getItem(position);

						// The user's own row gets no dialog, so it can't be toggled from here.
						// Which dialog is offered depends on the driver's current active flag.
						if (!app.user.uuid.equalsIgnoreCase(driver.uuid)) {
							if(driver.active){
								removerDialog = new CancelarConfirmarDialog(context);
								removerDialog.carregarInativarMotorista().setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(View v) {
										if(v.getTag().equals("positivo")){
											ativarMotorista(driver, false);
										}
	
										removerDialog.dismiss();
									}
								}).show();
							}else{
								removerDialog = new CancelarConfirmarDialog(context);
								removerDialog.carregarAtivarMotorista().setOnClickListener(new OnClickListener() {
	
									@Override
									public void onClick(View v) {
										if(v.getTag().equals("positivo")){
											ativarMotorista(driver, true);
										}
	
										removerDialog.dismiss();
									}
								}).show();
							}
							result = true;
						}
					}

					// True only when a dialog was shown, which consumes the long press so no
					// ordinary item click follows it.
					return result;
				}
			});
		}
	}

	/**
	 * The local flag is set before the request. On success the list is rebuilt from the server's
	 * response, which moves the driver to the other section.
	 */
	private void ativarMotorista(final Driver driver, boolean active) {
		driver.active = active;
		
		showProgress();

		api.motoristaAtivar(driver, active, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				dismissProgress();
				parseSuccessResult(j);
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				// Only the first message is shown, so errmsg is expected to hold at least one
				// entry.
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

	/**
	 * Example: with 2 active drivers and 1 inactive, the adapter ends with 5 rows, in order
	 * "Ativos", the two active drivers, "Inativos", then the inactive one. A section with no
	 * drivers gets no header.
	 */
	private void parseSuccessResult(JSONObject j) {
		try {
			app.drivers = DriverModel.GetListJson(j.getJSONArray("drivers"));
			this.drivers = DriverModel.GetAll();
			// The empty check doesn't return, so after the click or finish the adapter is still
			// cleared and rebuilt with no rows.
			if (this.drivers.isEmpty()) {
				if (isFirstTimeEmpty) {
					isFirstTimeEmpty = false;
					botaoNovoMotorista.performClick();
				} else {
					finish();
				}
			}

			motoristasAdapter.clearAdapter();
			this.driversAtivos.clear();
			this.driversInativos.clear();
			this.driversAtivos = DriverModel.GetActives();
			this.driversInativos = DriverModel.GetInactives();

			Driver driver;
			boolean isFirstActive = true;
			boolean isFirstInactive = true;

			for (int i = 0; i < this.driversAtivos.size(); i++) {
				driver = this.driversAtivos.get(i);

				if (isFirstActive) {
					isFirstActive = false;
					motoristasAdapter.addSectionHeaderItem("Ativos");
				}
				motoristasAdapter.addItem(driver);
			}

			for (int i = 0; i < this.driversInativos.size(); i++) {
				driver = this.driversInativos.get(i);

				if (isFirstInactive) {
					isFirstInactive = false;
					motoristasAdapter.addSectionHeaderItem("Inativos");
				}
				motoristasAdapter.addItem(driver);
			}

			motoristasAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// Any exception, such as a response without a "drivers" array, is only logged. If it
			// happens before clearAdapter, the previous rows stay on screen.
			Log.e("MyDriversActivity", e.getMessage());
		}
	}

	/**
	 * On failure, a connection-problem dialog lets the user leave with "negativo" or retry with
	 * "positivo". A retry calls this method again, so each attempt shows its own progress.
	 */
	private void loadList() {
		showProgress();

		api.motoristasBuscar(new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				dismissProgress();
				parseSuccessResult(j);
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				
				App.EnviaHit(context,
						"MotoristasScreen - Carregar Motorista - Erro",
						"MotoristasScreen - Carregar Motorista - Erro");

				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(
						context);

				dialog.carregarProblemasConexao().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (v.getTag().equals("negativo")) {
									dialog.dismiss();
									finish();
								} else if (v.getTag().equals("positivo")) {
									dismissProgress();
									dialog.dismiss();
									loadList();
								}
							}
						}).show();
			}
		});
	}
}
