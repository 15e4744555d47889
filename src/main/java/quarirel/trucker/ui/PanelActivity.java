/*
 * Shows a paged list of freight offers from the server, lets the user sort it, search by route,
 * date and truck, and filter by category, and keeps a banner telling the user what is still
 * missing before they can take a freight. Every change of sort, search or filter goes through
 * refreshOffers, which resets paging and empties the list, and then loadOffers, which asks
 * api.offers for one page with the current fields and rebuilds the adapter. Each response also
 * carries the filter categories with counts, which loadOffers keeps so that FilterActivity can be
 * opened with them and its returned positions turned back into ids. Scrolling to the bottom asks
 * for the next page, guarded by the loadingMore and reachEnd flags. While the activity is resumed,
 * a broadcast refetches the user data and redraws the banner.
 */
package quarirel.trucker.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quarirel.commons.App;
import quarirel.commons.bean.Attribute;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.Offer;
import quarirel.commons.bean.RiskManager;
import quarirel.commons.bean.TollIncluded;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.model.AttributeModel;
import quarirel.commons.model.CargoTypeModel;
import quarirel.commons.model.OfferModel;
import quarirel.commons.model.RiskManagerModel;
import quarirel.commons.model.TollIncludedModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.MyFunctions;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.PanelListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanelActivity extends TruckerBaseActivity {
	private static final String TAG = SignupActivity.class.getSimpleName();
	
	/**
	 * Reset by refreshOffers and set again from each response's "custom" and "geo" flags. On page
	 * 0 their combination decides which section header is placed, and geo is also sent back with
	 * the next request.
	 */
	private boolean geo;
	private boolean custom;
	
	/**
	 * Date from the search screen, sent as is to api.offers; the empty string means no date, and a
	 * non-empty date switches the order to date.
	 */
	private String apartirData;
	
	/**
	 * Zero-based page sent with each request. Scrolling adds one, refreshOffers sets it to 0, and
	 * a response reporting page 0 also sets it to 0.
	 */
	private int pagina;
	private ListView items;
	private ArrayList<Offer> listOffers;
	private PanelListAdapter panelAdapter;
	private PanelActivity me;
	
	/**
	 * Origin and destination sent with every request. With no place chosen they hold only "name"
	 * set to JSON null; otherwise they hold name, id and state_id from the search screen.
	 */
	private JSONObject jsonOrigem;
	private JSONObject jsonDestino;
	/**
	 * -1 means no truck was chosen in the search; after a search they take the returned extras, or
	 * 0 when an extra is absent.
	 */
	private long truck_type_id;
	private long truck_model_id;
	private TruckType truckType;
	private TruckModel truckModel;
	/**
	 * Index in listOffers before which the exact or approximate section header is drawn; -1
	 * matches no index, so no header is added.
	 */
	private int countExato;
	private int countAproximado;
	/**
	 * Sort key sent to the server: "gps", "order.date", "order.lot.distance", one of the price
	 * expressions from the menu, or empty.
	 */
	private String orderBy;
	/**
	 * loadingMore is true while a request is in flight, so scroll events start no second one.
	 * reachEnd turns true when a page comes back with no offers, and is cleared on resume and on
	 * every activity result.
	 */
	private boolean loadingMore, reachEnd;
	/**
	 * For each category, a JSON array string of the ids picked in FilterActivity, or null when
	 * that category is not filtered; each goes straight to api.offers.
	 */
	private String filter_truck_type, filter_truck_body, filter_attribute, filter_toll_included, filter_cargo_type, filter_risck_manager;
	/**
	 * Only ever set to false in this class; while it is true, the scroll listener would load no
	 * further pages.
	 */
	private boolean filtrado;
	/**
	 * Each category has four lists kept in step: labels and counts rebuilt from each response, a
	 * Global list of parsed beans at the same positions, and the selected ids, which outlive
	 * reloads and are saved with the instance state.
	 */
	private ArrayList<String> arrayFilterAttribute;	
	private ArrayList<Integer> arrayFilterSelecionadosAttribute;
	private ArrayList<Attribute> attributesGlobal;
	private ArrayList<Integer> arrayFilterQuantidadeAttribute;
	private ArrayList<String> arrayFilterBody;
	private ArrayList<Integer> arrayFilterSelecionadosBody;
	private ArrayList<TruckModel> bodiesGlobal;
	private ArrayList<Integer> arrayFilterQuantidadeBody;

	private ArrayList<String> arrayFilterCargos;
	private ArrayList<Integer> arrayFilterSelecionadosCargos;
	private ArrayList<CargoType> cargoTypesGlobal;
	private ArrayList<Integer> arrayFilterQuantidadeCargos;
	private ArrayList<String> arrayFilterRiskManager;
	private ArrayList<Integer> arrayFilterSelecionadosRiskManager;
	private ArrayList<RiskManager> riskManagersGlobal;
	private ArrayList<Integer> arrayFilterQuantidadeRiskManager;
	private ArrayList<String> arrayFilterTollIncluded;
	private ArrayList<Integer> arrayFilterSelecionadosTollIncluded;
	private ArrayList<TollIncluded> tollIncludedGlobal;
	private ArrayList<Integer> arrayFilterQuantidadeTollIncluded;
	private ArrayList<String> arrayFilterType;
	private ArrayList<Integer> arrayFilterSelecionadosType;
	private ArrayList<Integer> arrayFilterQuantidadeType;
	
	private ArrayList<TruckType> typesGlobal;
	
	
	private Button btnMenu;
	private Button btnFiltro;
	private Button btnFiltroNovo;
	private Button btnPesquisar;
	private Button btnMapa; 
	private ImageView upView;
	private RelativeLayout secaoCompletarCadastro;
	private TextView tvInstrucaoAviso;
	private LinearLayout llSemOferta;
	
	private String filtroName;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		needGPS = true;
		loadingMore = false;
		reachEnd = false;
		filtrado = false;
		setContentView(R.layout.activity_panel);
		
		// Views must be looked up and the listeners set before the code below touches upView, the
		// list and the adapter.
		loadComponents();
		loadActions();
		
		// Both ends start with a null name, the form api.offers is given whenever no place is
		// chosen.
		try
	    {
			jsonOrigem = new JSONObject();
			jsonOrigem.put("name",JSONObject.NULL);
			jsonDestino = new JSONObject();
			jsonDestino.put("name",JSONObject.NULL);
	    }
	    catch(Exception ex)
	    {
	    	Log.e("PanelActivity",ex.getMessage());
	    }
		
		// Start with no date and no truck, then pick the first order from whether a latitude has
		// been stored.
		apartirData="";
		truck_type_id=-1;
		truck_model_id=-1;
		verificarPertoDeMim();
		// The selected-id lists are created before the first load because FilterActivity and
		// onSaveInstanceState read them; the first request then fetches page 0.
		arrayFilterSelecionadosAttribute = new ArrayList<Integer>();
		arrayFilterSelecionadosBody = new ArrayList<Integer>();
		arrayFilterSelecionadosCargos = new ArrayList<Integer>();
		arrayFilterSelecionadosRiskManager = new ArrayList<Integer>();
		arrayFilterSelecionadosTollIncluded = new ArrayList<Integer>();
		arrayFilterSelecionadosType = new ArrayList<Integer>();
		refreshOffers();
		loadOffers();
		
		upView.setVisibility(View.GONE);
		
		// When started with an "offer" extra, the detail screen opens at once on top, while the
		// list keeps loading behind it.
		if(getIntent().hasExtra("offer")){
			Intent intent = new Intent(context, DetalhesOfertaActivity.class);
			intent.putExtra("offer",getIntent().getExtras().getString("offer"));
			startActivity(intent);
		}
		checkGPSPermissions();
	}	
	
	

	/**
	 * Asks for fine location only when it is not granted and the system does not say a rationale
	 * should be shown; in that other case nothing is requested here. Request code 123 is the one
	 * onRequestPermissionsResult checks.
	 */
	void checkGPSPermissions(){
		if (ContextCompat.checkSelfPermission(context, 
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Request the fine location permission
				ActivityCompat.requestPermissions(me, new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, 123);
			} 
		}
	}
	
	
	/**
	 * The receiver is registered only between onResume and onPause, so broadcasts sent while the
	 * activity is paused are not received; keeping the pairing also avoids unregistering a
	 * receiver that is not registered.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("quarirel.commons.action.broadcast");
		registerReceiver(receiver, filter);
		
		// Coming back clears reachEnd, so scrolling to the bottom may try the next page again.
		reachEnd = false;
		
		showTicker();
	}
	
	/**
	 * Reacts only to the app's own broadcast action, by refetching the user data and then
	 * redrawing the banner.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			if (i != null && i.getAction().equals("quarirel.commons.action.broadcast")) {
				Log.d(TAG, "reload ticker");
				reloadTicker();
			}
		}
	};
	
	/**
	 * The response goes to meusDadosBuscarCallback before showTicker, so the banner reads the
	 * updated data; no error handler is overridden here.
	 */
	private void reloadTicker(){
		api.meusDadosBuscar(new ApiResponseHandler(){

			@Override
			public void onSuccess(JSONObject json) {
				api.meusDadosBuscarCallback(json);
				showTicker();
			}
		});
	}
	
	/**
	 * The banner is hidden only when the company is completed, the user is validated and the
	 * company has at least one truck. Otherwise the text names the first unmet condition, checked
	 * in that order. With a null company nothing changes, and the null check keeps a null message
	 * out of the log call.
	 */
	private void showTicker() {

		try{
		if (app.company != null) {
			if (app.company.completed && app.user.isValidated() && app.company.truck_quantity > 0) {
				secaoCompletarCadastro.setVisibility(View.GONE);
			} else {
				secaoCompletarCadastro.setVisibility(View.VISIBLE);
				if (!app.company.completed) {
					tvInstrucaoAviso.setText("Complete seu cadastro para realizar transações");
				} else if (!app.user.isValidated()) {
					tvInstrucaoAviso.setText("Você precisa confirmar seu email. Clique aqui para enviarmos um novo email de confirmação.");
				} else if (app.company.truck_quantity < 1) {
					// The text mentions adding a vehicle only with the write right, as the
					// banner's click handler opens the vehicles screen only with that right.
					if (!app.right.my_trucks_write) {
						tvInstrucaoAviso.setText("Você precisa possuir um veículo para aceitar um frete.");
					} else {
						tvInstrucaoAviso.setText("Você precisa possuir um veículo para aceitar um frete. Clique aqui para adicionar um veículo!");
					}
				}
			}
		}
		}
		catch(Exception ex){
			Log.e("Panel",ex.getMessage() == null ? "" : ex.getMessage() ); 
		}
	}
	
	/**
	 * With no stored latitude, offers are ordered by date; with one, the "gps" order is used. The
	 * value returned by getParam must not be null for isEmpty to run.
	 */
	private void verificarPertoDeMim(){
		if(App.getParam(context, "latitude").isEmpty())
			orderBy = "order.date";
    else
    	orderBy = "gps";        	    	
	}
	
	/**
	 * Every option resets paging, sets orderBy and loads page 0; refreshOffers does not touch
	 * orderBy, so setting it after the reset still applies to the request. The default branch
	 * reloads with no order and returns false, reporting the item as not handled.
	 */
	private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	boolean ret = true;
            	switch(item.getItemId()){
            	case R.id.action_preferencias:
            		try
                    {
                    	refreshOffers();
                		orderBy = "";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    				
    			case R.id.action_perto:
    				try
                    {
                    	refreshOffers();
                		// Checks the stored latitude again, so this option falls back to date
                		// order when there is none.
                		verificarPertoDeMim();
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    			case R.id.action_data:
    				try
                    {
                    	refreshOffers();
                		orderBy = "order.date";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    			case R.id.action_distancia:
    				try
                    {
                    	refreshOffers();
                		orderBy = "order.lot.distance";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    			case R.id.action_preco_tonelada:
    				try
                    {
                    	refreshOffers();
                		// The three price options differ only in the price type number inside the
                		// key, which the server receives as is.
                		orderBy = "!order.lot.price_type_id=1,!price";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    			case R.id.action_preco_viagem:
    				try
                    {
                    	refreshOffers();
                		orderBy = "!order.lot.price_type_id=2,!price";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;
    			case R.id.action_preco_cubico:
    				try
                    {
                    	refreshOffers();
                		orderBy = "!order.lot.price_type_id=3,!price";
                		loadOffers();
                     }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				break;  
    			default:
    				try
                    {
                    	refreshOffers();
                		orderBy = "";
                		loadOffers();
                    }
                    catch(Exception ex){
                    	Log.e("PanelActivity",ex.getMessage());
                    }
    				ret = false;
    				break;
            	}
            	return ret;
            }
        });

        popup.inflate(R.menu.panel);
        popup.show();
    }
	
	/**
	 * The list and the empty-state view stay hidden until the first response decides which one to
	 * show.
	 */
	private void loadComponents(){
		btnMenu = (Button)findViewById(R.id.btnMenu);
		btnFiltro = (Button)findViewById(R.id.btnFiltro);
		btnFiltroNovo = (Button)findViewById(R.id.btnFiltroNovo);
		btnPesquisar = (Button)findViewById(R.id.btnPesquisar);
		btnMapa = (Button)findViewById(R.id.btnMapa);
		upView = (ImageView)findViewById(R.id.upView);
		secaoCompletarCadastro = (RelativeLayout) findViewById(R.id.secaoCompletarCadastro);
		tvInstrucaoAviso = (TextView) findViewById(R.id.tvInstrucaoAviso);
		llSemOferta = (LinearLayout) findViewById(R.id.llSemOferta);
		items = (ListView) findViewById(R.id.items);
		llSemOferta.setVisibility(View.GONE);
		items.setVisibility(View.GONE);
		listOffers = new ArrayList<Offer>();
		
		panelAdapter = new PanelListAdapter(context);
		upView.setVisibility(View.INVISIBLE);
		upView.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// A tap scrolls to the top and hides the button until the next scroll event.
	        	upView.setVisibility(View.INVISIBLE);
	        	items.smoothScrollToPosition(0);
	        }

	    });
		
		items.setAdapter(panelAdapter);
		items.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    // Loads the next page when the last visible row is the last item. Example: first 10,
		    // visible 5, total 15 gives lastItem 15, which equals the total, so page goes up by
		    // one. An empty list, a load in flight or a reached end stops it.
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        final int lastItem = firstVisibleItem + visibleItemCount;
		        if(lastItem == totalItemCount)
		        {
		            if(totalItemCount != 0&&!filtrado)
		            {
		            	if(!loadingMore && !reachEnd){
		            pagina = pagina +1;
		    		loadOffers();
		            	}
		            }	
		        }
		        // Any scroll callback shows the button again, including one at the bottom that
		        // loads a page.
		        upView.setVisibility(View.VISIBLE);
		     }
		});
		
		items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows of view type 0 are cast to Offer and opened; rows of any other type
				// are ignored.
				if(items.getAdapter().getItemViewType(position) == 0){
					Intent intent = new Intent(context, DetalhesOfertaActivity.class);
					intent.putExtra("offer",((Offer) items.getAdapter().getItem(position)).uuid);
					startActivity(intent);
				}
			}
		});
	}
	
	private void loadActions(){
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu button closes this screen.
				finish();
			}
		});
		
		btnFiltro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMenu(view);
			}
		});
		// Sends labels, counts and selected ids for every category. The screen returns positions
		// into these label lists, not ids, under request code 5678.
		btnFiltroNovo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FilterActivity.class);
				intent.putExtra("exigencias", arrayFilterAttribute);
				intent.putExtra("quantidadeExigencias",arrayFilterQuantidadeAttribute);
				intent.putExtra("exigenciasSelecionados",arrayFilterSelecionadosAttribute);
				intent.putExtra("veiculos",arrayFilterType);
				intent.putExtra("quantidadeVeiculos",arrayFilterQuantidadeType);
				intent.putExtra("veiculosSelecionados",arrayFilterSelecionadosType);
				intent.putExtra("carrocerias",arrayFilterBody);
				intent.putExtra("quantidadeCarrocerias",arrayFilterQuantidadeBody);
				intent.putExtra("carroceriasSelecionados",arrayFilterSelecionadosBody);
				intent.putExtra("tiposCarga",arrayFilterCargos);
				intent.putExtra("quantidadeTiposCarga",arrayFilterQuantidadeCargos);
				intent.putExtra("tiposCargaSelecionados",arrayFilterSelecionadosCargos);
				intent.putExtra("gerenciadorasRisco",arrayFilterRiskManager);
				intent.putExtra("quantidadeGerenciadorasRisco",arrayFilterQuantidadeRiskManager);
				intent.putExtra("gerenciadorasRiscoSelecionados",arrayFilterSelecionadosRiskManager);
				intent.putExtra("pedagioIncluso",arrayFilterTollIncluded);
				intent.putExtra("quantidadePedagioIncluso",arrayFilterQuantidadeTollIncluded);
				intent.putExtra("pedagioInclusoSelecionados",arrayFilterSelecionadosTollIncluded);
				App.EnviaHit(context, "PanelScreen - Chamar tela filtro de ofertas", "PanelScreen - Chamar tela filtro de ofertas");
				startActivityForResult(intent,5678);
				
				
			}
		});
		btnPesquisar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PesquisarNovaOfertaActivity.class);
				App.EnviaHit(context, "PanelScreen - Chamar tela pesquisa nova oferta", "PanelScreen - Chamar tela pesquisa nova oferta");
				// The search result comes back under request code 1234 and is read in
				// onActivityResult.
				startActivityForResult(intent,1234);
			}
		});
		btnMapa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PanelGeneralMapActivity.class);
				// The map screen reads the offers through app.offers, which now refers to this
				// same list object, so later reloads change what it sees.
				app.offers = listOffers;
				startActivity(intent);
			}
		});
		
		// A click does what the banner asks, checking conditions in the same order as showTicker:
		// with a null or incomplete company it opens the profile, and if a confirmation email
		// fails to send it shows the first error message.
		secaoCompletarCadastro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((app.company == null) || (!app.company.completed)) {
					Intent intent = new Intent(context,	MyProfileActivity.class);
					startActivity(intent);
					
				} else if (!app.user.isValidated()) {
					showProgress();
					api.enviarValidarEmail(new ApiResponseHandler() {
	
						@Override
						public void onSuccess(JSONObject j) {

	
							dismissProgress();
							new OKDialog(context)
									.carregarReenviarValidarEmail();
						}
	
						@Override
						public void onError(int errno,
								ArrayList<String> errmsg) {
							dismissProgress();
							new OKDialog(context).alert(errmsg.get(0));
						}
					});
				} else if (app.company.truck_quantity < 1 && app.right.my_trucks_write) {             
					Intent intent = new Intent(context, MyVehiclesActivity.class);
					startActivity(intent);
				}
	
			}
		});
	}
	
	/**
	 * Resets paging state and clears both the list and the adapter. It leaves orderBy, the search
	 * fields, the filters and loadingMore alone, so callers set those themselves and then call
	 * loadOffers.
	 */
	private void refreshOffers()
    {
		pagina = 0;
    	countExato=-1;
        countAproximado=-1;
        geo=false;
        custom=false;
        upView.setVisibility(View.INVISIBLE);
        listOffers.clear();
        panelAdapter.clearAll();
        panelAdapter.notifyDataSetChanged();
    }
	
	/**
	 * If a request is already in flight the call does nothing. Otherwise the page, order, search
	 * fields and filters are read at this moment, and the callback both appends the offers and
	 * rebuilds the filter lists.
	 */
	private void loadOffers() 
    {  
		upView.setVisibility(View.INVISIBLE);
		if(!loadingMore){
			loadingMore = true;
		showProgress();
        api.offers(jsonOrigem, jsonDestino, apartirData,truck_type_id,truck_model_id,orderBy,pagina,geo,filter_cargo_type,filter_truck_type,filter_truck_body, filter_risck_manager, filter_attribute, filter_toll_included,new ApiResponseHandler() 
	        {
	            @Override
	            public void onSuccess(JSONObject json)
	            {
	            	// The flag is cleared before parsing, so a malformed response does not block
	            	// later loads.
	            	loadingMore = false;
	            	try
	            	{ 
	            		// The adapter is rebuilt from all of listOffers on each response rather
	            		// than adding only the new page.
	            		panelAdapter.clearAll();
			            panelAdapter.notifyDataSetChanged();
			    
				        custom = MyFunctions.parseIsTrueJsonObject(json, "custom", false);
				        geo = MyFunctions.parseIsTrueJsonObject(json, "geo", false);
				        
                        // A missing "filters" object or category throws and jumps to the catch,
                        // leaving the offers unchanged; the spinner is still dismissed after it.
                        JSONObject jsonfilter= json.getJSONObject("filters");
                        //array geral
                        JSONArray jsoncargos = jsonfilter.getJSONArray("cargos");
                        JSONArray jsonrisk_managers = jsonfilter.getJSONArray("risk_managers");
                        JSONArray jsonattributes = jsonfilter.getJSONArray("attributes");
                        
                        JSONArray jsonbodies = jsonfilter.getJSONArray("bodies");
                        JSONArray jsontypes = jsonfilter.getJSONArray("types"); 
                        JSONArray jsontolls_included = jsonfilter.getJSONArray("toll_included");
                        cargoTypesGlobal = CargoTypeModel.GetListJson(jsoncargos);
                        riskManagersGlobal = RiskManagerModel.GetListJson(jsonrisk_managers);
                        attributesGlobal = AttributeModel.GetListJson(jsonattributes);                        	
                    	// bodiesGlobal is parsed from "types" and typesGlobal from "bodies". The
                    	// labels for "veiculos" also come from "types" and those for "carrocerias"
                    	// from "bodies", so a returned position points to the same entry in both.
                    	bodiesGlobal = quarirel.commons.model.TruckModel.GetListJsonFilter(jsontypes);
                    	typesGlobal = TruckTypeModel.GetListJson(jsonbodies);
                    	tollIncludedGlobal = TollIncludedModel.GetListJson(jsontolls_included);	
                        
				        // The label and count lists are rebuilt in server order, so position i in
				        // each matches position i of the Global list parsed from the same array.
				        arrayFilterCargos = new ArrayList<String>();
						arrayFilterQuantidadeCargos = new ArrayList<Integer>();
				
						arrayFilterRiskManager = new ArrayList<String>();
						arrayFilterQuantidadeRiskManager = new ArrayList<Integer>();
						
						arrayFilterAttribute = new ArrayList<String>();
						arrayFilterQuantidadeAttribute = new ArrayList<Integer>();
						
						
						arrayFilterBody = new ArrayList<String>();
						arrayFilterQuantidadeBody = new ArrayList<Integer>();
						
						arrayFilterType = new ArrayList<String>();
						arrayFilterQuantidadeType = new ArrayList<Integer>();
						
						arrayFilterTollIncluded = new ArrayList<String>();
						arrayFilterQuantidadeTollIncluded = new ArrayList<Integer>();
						
						for(int i=0;i<jsoncargos.length();i++){
							JSONObject jsoncargosScroll = jsoncargos.getJSONObject(i);
							
							arrayFilterCargos.add(jsoncargosScroll.getString("description"));
							arrayFilterQuantidadeCargos.add(jsoncargosScroll.getInt("qty"));
						}
						
						for(int i=0;i<jsonrisk_managers.length();i++){
							JSONObject jsonrisk_managersScroll = jsonrisk_managers.getJSONObject(i);
							
							arrayFilterRiskManager.add(jsonrisk_managersScroll.getString("name"));
							arrayFilterQuantidadeRiskManager.add(jsonrisk_managersScroll.getInt("qty"));
						}
						
						for(int i=0;i<jsonattributes.length();i++){
							JSONObject jsonattributesScroll = jsonattributes.getJSONObject(i);
							
							arrayFilterAttribute.add(jsonattributesScroll.getString("description"));
							arrayFilterQuantidadeAttribute.add(jsonattributesScroll.getInt("qty"));
						}
						
						for(int i=0;i<jsonbodies.length();i++){
							JSONObject jsonbodiesScroll = jsonbodies.getJSONObject(i);
							
							arrayFilterBody.add(jsonbodiesScroll.getString("description"));
							arrayFilterQuantidadeBody.add(jsonbodiesScroll.getInt("qty"));
						}
						for(int i=0;i<jsontypes.length();i++){
							JSONObject jsontypesScroll = jsontypes.getJSONObject(i);
							
							arrayFilterType.add(jsontypesScroll.getString("description"));
							arrayFilterQuantidadeType.add(jsontypesScroll.getInt("qty"));
						}
						for(int i=0;i<jsontolls_included.length();i++){
							JSONObject jsontollScroll = jsontolls_included.getJSONObject(i);
							
							arrayFilterTollIncluded.add(jsontollScroll.getString("description"));
							arrayFilterQuantidadeTollIncluded.add(jsontollScroll.getInt("qty"));
						}
						
						// A "page" that is missing or not a number makes parseInt throw, and the
						// response is dropped by the catch. On page 0, custom without geo puts the
						// exact header before index 0. Custom with geo sets countAproximado to the
						// list size before this page is appended, which is 0 after a refresh.
						if (Integer.parseInt(MyFunctions.parseStringJsonObject(json, "page", "")) == 0) {
				        	if(custom && !geo)
				        	{
				        		countExato = 0;
				        	}
				        	else if(custom && geo)
				        	{
				        		countAproximado = listOffers.size();
				        	}
				        	pagina = 0;
				        }
						
						// Offers are appended only after the header positions are set, so those
						// positions refer to earlier offers.
						listOffers.addAll(OfferModel.GetListJson(json.getJSONArray("result")));
	                	
						// reachEnd is true when this page returned no offers; the array is parsed
						// a second time for this.
						reachEnd = OfferModel.GetListJson(json.getJSONArray("result")).size() == 0;
						 
						if(listOffers.isEmpty())
				        {
							llSemOferta.setVisibility(View.VISIBLE);
							items.setVisibility(View.GONE);
				        }
						else{
							llSemOferta.setVisibility(View.GONE);
							items.setVisibility(View.VISIBLE);
							 
						// A header is added before the offer whose index equals its count.
						// Example: countAproximado 0 puts the approximate header above the first
						// offer, while -1 adds none.
						for (int i=0; i<listOffers.size(); i++)
							{
								if (i == countExato)
								{
									panelAdapter.addSectionHeaderItem("Resultados exatos para sua busca");
								}
								if (i == countAproximado)
								{
									panelAdapter.addSectionHeaderItem("Resultados aproximados para sua busca");
								}
								Offer offer =  listOffers.get(i);
								panelAdapter.addItem(offer);
							}
							panelAdapter.notifyDataSetChanged();
						}                	
	            	}
	            	catch(Exception ex)
	            	{
	            		 Log.e("PanelActivity",ex.getMessage());
	            	}
	            	// Outside the try, so the spinner closes even when parsing fails.
	            	dismissProgress();
	            }
	
	            @Override
	            public void onError(int errno, ArrayList<String> errmsg)
	            {
	            	// Clears the flag so scrolling or a reload can retry, then shows the first
	            	// message sent by the server.
	            	loadingMore = false;
	            	dismissProgress();
	                new OKDialog(context).alert(errmsg.get(0));
	            }
	        });
		}
    }
	
	/**
	 * reachEnd is cleared for every result, even a cancelled one, so paging can resume.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        reachEnd = false;
        if (resultCode == RESULT_OK && requestCode==1234) 
        {
            if (data != null && data.getExtras() != null) 
            {
            	try
            	{
                	// "tudo" equal to 1 clears the route, date and truck back to their defaults
                	// and reloads; orderBy is kept.
                	if(data.getIntExtra("tudo", 0)==1)
                	{
                		jsonOrigem = new JSONObject();
            			jsonOrigem.put("name",JSONObject.NULL);
            			jsonDestino = new JSONObject();
            			jsonDestino.put("name",JSONObject.NULL);
            			apartirData="";
            			truck_type_id=-1;
            			truck_model_id=-1;
                		refreshOffers();
                		loadOffers();                		
                	}
                	else
                	{
                		String origem = data.getStringExtra("origem");
                    	String idOrigem = data.getStringExtra("idOrigem");
                    	String idStateOrigem = data.getStringExtra("idStateOrigem");                    	
                    	String destino = data.getStringExtra("destino");
                    	String idDestino = data.getStringExtra("idDestino");
                    	String idStateDestino = data.getStringExtra("idStateDestino");
                    	// An absent extra gives 0 here, not the -1 used for no truck.
                    	truck_type_id = data.getLongExtra("caminhao", 0);
                    	truck_model_id = data.getLongExtra("carroceria", 0);
                    	apartirData = data.getStringExtra("data");
                    	
                    	// A non-empty date forces date order; with no date, the previous order
                    	// stays.
                    	if(!apartirData.isEmpty()){
                    	orderBy = "order.date";
                    	}
                    	
                    	// Whether an origin was chosen is decided by its name alone; the ids are
                    	// copied as received.
                    	if(origem!=null)
                    	{
                    		jsonOrigem=new JSONObject();
                    		jsonOrigem.put("name", origem);
                    		jsonOrigem.put("id", idOrigem);
                    		jsonOrigem.put("state_id", idStateOrigem);
                    	}
                    	else
                    	{
                    		jsonOrigem=new JSONObject();
                    		jsonOrigem.put("name",JSONObject.NULL);
                    	}
                    	if(destino!=null)
                    	{
                    		jsonDestino=new JSONObject();
                    		jsonDestino.put("name",destino);
                    		jsonDestino.put("id",idDestino);
                    		jsonDestino.put("state_id",idStateDestino);
                    	}
                    	else
                    	{
                    		jsonDestino=new JSONObject();
                    		jsonDestino.put("name",JSONObject.NULL);
                    	}
                    	refreshOffers();
                    	loadOffers();                		
                	}
                }
                catch(Exception ex)
                {
                	Log.e("PanelActivity",ex.getMessage());
                }
            }
        }
        else if (resultCode == RESULT_OK && requestCode==5678)
        {
        	// A filter result replaces every earlier filter: a category it leaves out is cleared.
        	filter_attribute = filter_truck_body = filter_truck_type = filter_risck_manager = filter_cargo_type = filter_toll_included = null;
        	arrayFilterSelecionadosAttribute.clear();
        	arrayFilterSelecionadosBody.clear();
        	arrayFilterSelecionadosType.clear();
        	arrayFilterSelecionadosRiskManager.clear();
        	arrayFilterSelecionadosCargos.clear();
        	arrayFilterSelecionadosTollIncluded.clear();
        	// With no "filtros" bundle, every category stays cleared and the reload runs
        	// unfiltered.
        	Bundle filtros = data.getBundleExtra("filtros");                
			if(filtros !=null)
			{	
				if(filtros.containsKey("exigencias"))
				{
					// Returned positions are turned into ids through the Global lists of the
					// latest response. Example: attribute ids 4, 8, 15 and positions [0, 2] give
					// filter_attribute ["4","15"] and selected ids [4, 15].
					ArrayList<Integer> listaExigencias = filtros.getIntegerArrayList("exigencias");
					JSONArray arrayExigencias = new JSONArray();
	        		for(Integer i: listaExigencias)
	        		{
	        			arrayExigencias.put(String.valueOf(attributesGlobal.get(i).id));
	        			arrayFilterSelecionadosAttribute.add((int) attributesGlobal.get(i).id);
	        		}
	        		filter_attribute = arrayExigencias.toString();    		
	    		}
				if(filtros.containsKey("veiculos"))
				    {
					    ArrayList<Integer> listaVeiculos = filtros.getIntegerArrayList("veiculos");
		        		JSONArray arrayVeiculos = new JSONArray();
		        		for(Integer i: listaVeiculos)
		        		{	
		        			// Here a position that fails, for instance one out of range, is
		        			// skipped; the other categories have no such guard.
		        			try
				    		{
		        			arrayVeiculos.put(String.valueOf(bodiesGlobal.get(i).id));
		        			arrayFilterSelecionadosBody.add((int) bodiesGlobal.get(i).id);
				    		}
				    		catch(Exception e)
				    		{
				    			
				    		}
		        		}
		        		filter_truck_body = arrayVeiculos.toString();   
				    }
				if(filtros.containsKey("carrocerias"))
			    {
				    // "carrocerias" positions are mapped through typesGlobal, which was parsed
				    // from the "bodies" array.
				    ArrayList<Integer> listaCarrocerias = filtros.getIntegerArrayList("carrocerias");
	        		JSONArray arrayCarrocerias = new JSONArray();
	        		for(Integer i: listaCarrocerias)
	        		{
	        			arrayCarrocerias.put(String.valueOf(typesGlobal.get(i).id));
	        			arrayFilterSelecionadosType.add((int) typesGlobal.get(i).id);
	        		}      		
	        		filter_truck_type = arrayCarrocerias.toString();    		
			    }
				
				if(filtros.containsKey("gerenciadorasRisco"))
			    {
					ArrayList<Integer> listaGerenciadorasRisco = filtros.getIntegerArrayList("gerenciadorasRisco");
	        		JSONArray arrayGerenciadorasRisco = new JSONArray();
	        		for(Integer i: listaGerenciadorasRisco)
	        		{
	        			arrayGerenciadorasRisco.put(String.valueOf(riskManagersGlobal.get(i).id));
	        			arrayFilterSelecionadosRiskManager.add((int) riskManagersGlobal.get(i).id);
	        		}
	        		filter_risck_manager = arrayGerenciadorasRisco.toString();

			    }
	    		
				if(filtros.containsKey("tiposCarga"))
			    {
					ArrayList<Integer> listaTiposCarga = filtros.getIntegerArrayList("tiposCarga");
	        		JSONArray arrayTiposCarga = new JSONArray();
	        		for(Integer i: listaTiposCarga)
	        		{
	        			arrayTiposCarga.put(String.valueOf(cargoTypesGlobal.get(i).id));
	        			arrayFilterSelecionadosCargos.add((int) cargoTypesGlobal.get(i).id);
	        		}
	        		
	        		
	        		filter_cargo_type = arrayTiposCarga.toString();
			    }  
				if(filtros.containsKey("pedagioIncluso"))
			    {
					ArrayList<Integer> listaPedagioIncluso = filtros.getIntegerArrayList("pedagioIncluso");
	        		JSONArray arrayPedagioIncluso = new JSONArray();
	        		for(Integer i: listaPedagioIncluso)
	        		{
	        			
	        			arrayPedagioIncluso.put(String.valueOf(tollIncludedGlobal.get(i).id));
	        			arrayFilterSelecionadosTollIncluded.add((int) tollIncludedGlobal.get(i).id);
	        		}
	        		
	        		
	        		filter_toll_included = arrayPedagioIncluso.toString();
			    }  
			}
				
           // The filtered offers replace the loaded ones, from page 0.
           refreshOffers();
           loadOffers();            
        }
    }
	
	/**
	 * Matches the request code used by checkGPSPermissions; neither outcome changes any state
	 * here.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		  if (requestCode == 123 && grantResults.length > 0) {
		    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		      // Permission granted
		    } 
		  }
		}
	
	/**
	 * Reads the selected ids under the keys onSaveInstanceState writes; a missing key leaves that
	 * list null.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		arrayFilterSelecionadosAttribute = savedInstanceState.getIntegerArrayList("exigencias");
		arrayFilterSelecionadosRiskManager = savedInstanceState.getIntegerArrayList("gerenciadorasRisco");
		arrayFilterSelecionadosCargos = savedInstanceState.getIntegerArrayList("tiposCarga");
		arrayFilterSelecionadosBody = savedInstanceState.getIntegerArrayList("carrocerias");
		arrayFilterSelecionadosType = savedInstanceState.getIntegerArrayList("vaiculos");
		arrayFilterSelecionadosTollIncluded = savedInstanceState.getIntegerArrayList("pedagioIncluso");
	}
	
	/**
	 * Only the selected ids are saved; the search, the order and the loaded offers are not.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntegerArrayList("exigencias", arrayFilterSelecionadosAttribute);
		outState.putIntegerArrayList("gerenciadorasRisco", arrayFilterSelecionadosRiskManager);
		outState.putIntegerArrayList("tiposCarga", arrayFilterSelecionadosCargos);
		outState.putIntegerArrayList("carrocerias", arrayFilterSelecionadosBody);
		outState.putIntegerArrayList("vaiculos", arrayFilterSelecionadosType);
		outState.putIntegerArrayList("pedagioIncluso", arrayFilterSelecionadosTollIncluded);
	}
}
