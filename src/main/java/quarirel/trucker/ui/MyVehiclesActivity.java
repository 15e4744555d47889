/*
 * Lists the company's vehicles in "Ativos" and "Inativos" sections and lets the user open, add,
 * activate or deactivate them. Each onResume fetches the list with api.veiculosBuscar. That fetch
 * and a toggle through api.veiculoAtivar both end in parseSuccessResult, which stores the vehicles
 * on app, updates the company's truck count and rebuilds the adapter. Long taps are handled only
 * when app.right.my_trucks_write is set, and isFirstTimeEmpty decides whether an empty result
 * opens the add flow or closes the screen.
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
import quarirel.commons.bean.Vehicle;
import quarirel.commons.model.VehicleModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.VehicleSectionAdapter;
import quarirel.trucker.ui.dialogs.CancelarConfirmarDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyVehiclesActivity extends BaseActivity {

	private Button btnMenu;
	
	private LinearLayout btNovoVeiculo;
	
	private ListView listaVeiculos;
	private VehicleSectionAdapter vehicleAdapter;
	
	private CancelarConfirmarDialog removerDialog;
		
	/**
	 * veiculos holds the result of VehicleModel.GetAll(), and the other two hold the active and
	 * inactive subsets shown in the adapter's two sections.
	 */
	private ArrayList<Vehicle> veiculos;
	private ArrayList<Vehicle> veiculosAtivos;
	private ArrayList<Vehicle> veiculosInativos;
	
	/**
	 * True until the first empty result. The first empty list starts the add flow, and a list
	 * still empty when onResume reloads later closes this screen.
	 */
	private boolean isFirstTimeEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_meus_veiculos);
		
		this.veiculos = new ArrayList<Vehicle>();
		this.veiculosAtivos = new ArrayList<Vehicle>();
		this.veiculosInativos = new ArrayList<Vehicle>();
		this.isFirstTimeEmpty = true;
		
		loadComponents();
		loadActions();

		if(!app.right.my_trucks_write){
			btNovoVeiculo.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		
		loadList();
	}
	
	private void loadComponents() {
		btnMenu = (Button) findViewById(R.id.btnMenu);

		listaVeiculos = (ListView) findViewById(R.id.listaVeiculos);
		btNovoVeiculo = (LinearLayout) findViewById(R.id.btNovoVeiculo);
		
		vehicleAdapter = new VehicleSectionAdapter(this.context);
		listaVeiculos.setAdapter(vehicleAdapter);
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btNovoVeiculo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding a vehicle starts at the vehicle-type screen, not at VehicleActivity.
				Intent intent = new Intent(context, TipoVeiculoActivity.class);
				startActivity(intent);
			}
		});
		
		listaVeiculos.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int rowType = vehicleAdapter.getItemViewType(position);
				
				// Only rows of view type 0 are cast to Vehicle. Besides the whole vehicle, its
				// model id and type id go as their own extras.
				if (rowType == 0){
					Vehicle vehicle = (Vehicle)vehicleAdapter.getItem(position);
					
					Intent intent = new Intent(context, VehicleActivity.class);
					intent.putExtra("Vehicle", vehicle);
					intent.putExtra("TruckModel", vehicle.truck_model_id);
					intent.putExtra("TruckType", vehicle.truck_type_id);
					
					startActivity(intent);
				}
			}
		});
		

		// The long-tap setup checks app.right for null, and any exception while installing the
		// listener is logged with an empty text when it has no message.
		try {
			if(this.app.right != null){
				if(this.app.right.my_trucks_write){
					listaVeiculos.setOnItemLongClickListener(new OnItemLongClickListener() {
						
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view,
								int position, long id) {
							boolean result = false;
							
							int rowType = vehicleAdapter.getItemViewType(position);
							
							if (rowType == 0){
								final Vehicle vehicle = (Vehicle)vehicleAdapter.getItem(position);
								
								// Unlike the drivers screen there is no own-row check, so every
								// vehicle row offers a dialog, and the dialog offered depends on
								// the current active flag.
								if(vehicle.active){
									removerDialog = new CancelarConfirmarDialog(context);
									removerDialog.carregarInativarVeículo().setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if(v.getTag().equals("positivo")){
												ativarVeiculo(vehicle, false);
											}
											
											removerDialog.dismiss();
										}
									}).show();
								}else{
									removerDialog = new CancelarConfirmarDialog(context);
									removerDialog.carregarAtivarVeículo().setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											if(v.getTag().equals("positivo")){
												ativarVeiculo(vehicle, true);
											}
											
											removerDialog.dismiss();
										}
									}).show();
								}
								
								// Returning true consumes the long press so no ordinary item click
								// follows it.
								result = true;
							}
							
							return result;
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e("MeusVeiculos", ex.getMessage() == null ? "" : ex.getMessage());
		}
	}

	/**
	 * The local flag is set before the request. On success the list is rebuilt from the server's
	 * answer, which moves the vehicle to the other section.
	 */
	private void ativarVeiculo(final Vehicle vehicle, boolean active) {
		vehicle.active = active;
		showProgress();
		api.veiculoAtivar(vehicle, active, new ApiResponseHandler() {

			@Override
			public void onSuccess(JSONObject j) {
				try {
					dismissProgress();
					parseSuccessResult(j);
					
					// parseSuccessResult catches its own exceptions, so this hit is sent even when
					// the response couldn't be parsed.
					App.EnviaHit(context,
							"MeusVeiculosScreen - Ativar veiculo - Sucesso",
							"MeusVeiculosScreen - Ativar veiculo - Sucesso");
				} catch (Exception e) {
					Log.e("NovoVeiculoActivity", e.getMessage());
				}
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
	 * Example: with 3 vehicles, 2 active and 1 inactive, truck_quantity becomes 3 and the adapter
	 * gets 5 rows: "Ativos", two vehicles, "Inativos", one vehicle. A section with no vehicles
	 * gets no header.
	 */
	private void parseSuccessResult(JSONObject j) {
		try {
			this.app.veiculos = VehicleModel.GetListJson(j.getJSONArray("trucks"));
			this.veiculos = VehicleModel.GetAll();
			
			//Atualiza a quantidade de veiculos da empresa
			app.company.truck_quantity = this.veiculos.size();
			
			// The empty check doesn't return, so after the click or finish the adapter is still
			// cleared and rebuilt empty.
			if (this.veiculos.isEmpty()) {
				if (isFirstTimeEmpty) {
					this.isFirstTimeEmpty = false;
					btNovoVeiculo.performClick();
				} else {
					finish();
				}
			}

			this.vehicleAdapter.clearAdapter();
			this.veiculosAtivos.clear();
			this.veiculosInativos.clear();
			this.veiculosAtivos = VehicleModel.GetActives();
			this.veiculosInativos = VehicleModel.GetInactives();

			Vehicle vehicle;
			boolean isFirstActive = true;
			boolean isFirstInactive = true;

			for (int i = 0; i < this.veiculosAtivos.size(); i++) {
				vehicle = this.veiculosAtivos.get(i);
				
				if(isFirstActive){
					isFirstActive = false;
					vehicleAdapter.addSectionHeaderItem("Ativos");
				}
				
				this.vehicleAdapter.addItem(vehicle);
			}
			
			for (int i = 0; i < this.veiculosInativos.size(); i++) {
				vehicle = this.veiculosInativos.get(i);
				
				if(isFirstInactive){
					isFirstInactive = false;
					this.vehicleAdapter.addSectionHeaderItem("Inativos");
				}
				
				this.vehicleAdapter.addItem(vehicle);
			}
			
			this.vehicleAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// Any exception, such as a response without a "trucks" array, is only logged. When it
			// happens before clearAdapter, the old rows stay on screen.
			Log.e("PreferenciasActivity", e.getMessage());
		}
	}

	/**
	 * On failure, a connection-problem dialog lets the user leave with "negativo" or retry with
	 * "positivo", and a retry calls this method again with fresh progress.
	 */
	private void loadList(){
		showProgress();			
		api.veiculosBuscar(new ApiResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject j) {		
				dismissProgress();
				
				// Errors from parsing are dropped here without logging.
				try{
					parseSuccessResult(j);
				}catch(Exception ex){}
			}
			
			@Override
			public void onError(int errno, ArrayList<String> errmsg) {		
				dismissProgress();
				
				final CancelarConfirmarDialog dialog = new CancelarConfirmarDialog(context);
				
				dialog.carregarProblemasConexao().setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(v.getTag().equals("negativo")){
							dialog.dismiss();
							finish();
						}else if(v.getTag().equals("positivo")){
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
