/*
 * Lets the user narrow a freight-offer search by six filter categories and hands the chosen list
 * positions back to the caller. On creation it asks the API for offers with no filters and fills
 * six list views from the "filters" object of the response. Each tap on a row flips that row's
 * toggle and updates both the category's checked-position list and its JSON array of selected ids.
 * It then queries again with every category's ids, so all six option lists are rebuilt. The filter
 * button packs the non-empty position lists into a Bundle under "filtros" and finishes with
 * RESULT_OK, while the menu button just finishes.
 */
package quarirel.trucker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import quarirel.commons.bean.Attribute;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.RiskManager;
import quarirel.commons.bean.TollIncluded;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.commons.model.AttributeModel;
import quarirel.commons.model.CargoTypeModel;
import quarirel.commons.model.RiskManagerModel;
import quarirel.commons.model.TollIncludedModel;
import quarirel.commons.model.TruckTypeModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.MyFunctions;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.FilterAdapter;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilterActivity extends BaseActivity {
	private Button btnMenu;
	private LinearLayout botaoFiltrarResultados;
	/**
	 * Selected ids for a category as a JSON array, sent to the API in string form. Each of these
	 * arrays stays null until its list is first tapped, so an untouched category is sent as null,
	 * while a touched one that has been emptied again is sent as "[]".
	 */
	private JSONArray arrayExigencias;
	/**
	 * List positions of the checked rows in this category; each checkeds* list follows the same
	 * rule and is both what the filter button returns and what that category's FilterAdapter is
	 * given.
	 */
	private ArrayList<Integer> checkedsExigencias;
	private JSONArray arrayVeiculos;
	private ArrayList<Integer> checkedsVeiculos;
	private JSONArray arrayCarrocerias;
	private ArrayList<Integer> checkedsCarrocerias;
	private JSONArray arrayTiposCarga;
	private ArrayList<Integer> checkedsTiposCarga;
	private JSONArray arrayGerenciadorasRisco;
	private ArrayList<Integer> checkedsGerenciadorasRisco;
	private JSONArray arrayPedagioIncluso;
	private ArrayList<Integer> checkedsPedagioIncluso;
	private ArrayList<Integer> arrayFilterSelecionadosAttribute;
	private ArrayList<Integer> arrayFilterSelecionadosBody;
	private ArrayList<Integer> arrayFilterSelecionadosCargos;
	private ArrayList<Integer> arrayFilterSelecionadosRiskManager;
	private ArrayList<Integer> arrayFilterSelecionadosTollIncluded;
	private ArrayList<Integer> arrayFilterSelecionadosType;
	private ListView listaExigencias;
	private ListView listaVeiculos;
	private ListView listaCarrocerias;
	private ListView listaTiposCarga;
	private ListView listaGerenciadorasRisco;
	private ListView listaPedagioIncluso;
	/**
	 * Origin and destination passed to every offers query, each holding only a JSON null name.
	 */
	private JSONObject jsonOrigem;
	private JSONObject jsonDestino;
	/**
	 * Options from the latest response, indexed by row position; the tap listeners map a position
	 * to an id through these, so they must be loaded before a row tap can be handled.
	 */
	private ArrayList<Attribute> exigencias;
	private ArrayList<TruckType> veiculos;
	private ArrayList<TruckModel> carrocerias;
	private ArrayList<CargoType> tiposCarga;
	private ArrayList<RiskManager> gerenciadorasRisco;
	private ArrayList<TollIncluded> pedagioIncluso;
	private FilterAdapter adapterExigencias;
	private FilterAdapter adapterVeiculos;
	private FilterAdapter adapterCarrocerias;
	private FilterAdapter adapterTiposCarga;
	private FilterAdapter adapterGerenciadorasRisco;
	private FilterAdapter adapterPedagioIncluso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		// JSONObject.put declares a checked JSONException, hence the try.
		try {
			jsonOrigem = new JSONObject();
			jsonOrigem.put("name", JSONObject.NULL);

			jsonDestino = new JSONObject();
			jsonDestino.put("name", JSONObject.NULL);
		}
		catch(Exception ex) {
			Log.e("FilterActivity", ex.getMessage());
		}

		// Created before loadActions and loadData because both the listeners and the adapters
		// built on each response use these lists.
		checkedsExigencias = new ArrayList<Integer>();
		checkedsVeiculos = new ArrayList<Integer>();
		checkedsCarrocerias = new ArrayList<Integer>();
		checkedsTiposCarga = new ArrayList<Integer>();
		checkedsGerenciadorasRisco = new ArrayList<Integer>();
		checkedsPedagioIncluso = new ArrayList<Integer>();
		
		// loadComponents must run first, since loadActions attaches listeners to the views it
		// looks up; loadData comes last so the first response finds the list views and checked
		// lists ready.
		loadComponents();
		loadActions();
		loadData();
	}

	private void loadComponents() {
		botaoFiltrarResultados = (LinearLayout) findViewById(R.id.botaoFiltrarResultados);
		listaVeiculos = (ListView) findViewById(R.id.listaVeiculos);
		listaCarrocerias = (ListView) findViewById(R.id.listaCarrocerias);
		listaTiposCarga = (ListView) findViewById(R.id.listaTiposCarga);
		listaGerenciadorasRisco = (ListView) findViewById(R.id.listaGerenciadorasRisco);
		listaExigencias = (ListView) findViewById(R.id.listaExigencias);
		listaPedagioIncluso = (ListView) findViewById(R.id.listaPedagioIncluso);
		btnMenu = (Button) findViewById(R.id.btnMenu);
	}

	private void loadActions() {
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Only categories with at least one checked row get a key, so the caller finds no key at
		// all, rather than an empty list, for a category that was not used.
		botaoFiltrarResultados.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();

				if(checkedsExigencias.size() > 0) {
					bundle.putIntegerArrayList("exigencias", checkedsExigencias);
				}

				// The panel reads vehicle-type positions under "carrocerias" and body positions
				// under "veiculos".
				if(checkedsVeiculos.size() > 0) {
					bundle.putIntegerArrayList("carrocerias", checkedsVeiculos);
				}

				if(checkedsCarrocerias.size() > 0) {
					bundle.putIntegerArrayList("veiculos", checkedsCarrocerias);
				}

				if(checkedsGerenciadorasRisco.size() > 0) {
					bundle.putIntegerArrayList("gerenciadorasRisco", checkedsGerenciadorasRisco);
				}

				if(checkedsTiposCarga.size() > 0) {
					bundle.putIntegerArrayList("tiposCarga", checkedsTiposCarga);
				}

				if(checkedsPedagioIncluso.size() > 0) {
					bundle.putIntegerArrayList("pedagioIncluso", checkedsPedagioIncluso);
				}

				// Reuses the intent that started this activity as the result and adds the bundle
				// to it as the "filtros" extra.
				Intent retorno = getIntent();

				retorno.putExtra("filtros", bundle);

				// When the activity is hosted inside a parent activity, the result is set on the
				// parent instead of on this activity.
				if(getParent() == null) {
					setResult(RESULT_OK, retorno);
				}
				else {
					getParent().setResult(RESULT_OK, retorno);
				}

				// finish runs only after the result is set, so the result is in place when the
				// activity closes.
				finish();
			}
		});

		// Same pattern as the other five listeners: flip the row, update positions and ids, then
		// query again.
		listaExigencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					// The row's own toggle is flipped here, and its new state decides whether the
					// row is being selected or cleared.
					check.setChecked(!check.isChecked());

					if(arrayExigencias == null) {
						arrayExigencias = new JSONArray();
					}

					if(check.isChecked()) {
						// Keeps a position from being added twice if the row is reported as
						// checked again.
						if(!checkedsExigencias.contains(position)) {
							checkedsExigencias.add(position);
						}

						arrayExigencias.put(exigencias.get(position).id);
					}
					else {
						if(checkedsExigencias.contains(position)) {
							// Removes by the index found through indexOf because remove(int) takes
							// an index. With checked positions [3, 0], unchecking position 0 finds
							// index 1 and leaves [3], whereas remove(0) would drop the 3.
							checkedsExigencias.remove(checkedsExigencias.indexOf(position));
						}

						// Finds the id's index in the JSON array through MyFunctions.asList, then
						// replaces the field with the array that MyFunctions.remove returns.
						arrayExigencias = MyFunctions.remove(MyFunctions.asList(arrayExigencias).indexOf(exigencias.get(position).id), arrayExigencias);
					}

					// Sends every category's current ids, not just this one's, so the refreshed
					// options reflect the whole selection.
					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					// getMessage can return null, so an empty string is logged in that case.
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		listaVeiculos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					check.setChecked(!check.isChecked());

					if(arrayVeiculos == null) {
						arrayVeiculos = new JSONArray();
					}

					if(check.isChecked()) {
						if(!checkedsVeiculos.contains(position)) {
							checkedsVeiculos.add(position);
						}

						arrayVeiculos.put(veiculos.get(position).id);
					}
					else {
						if(checkedsVeiculos.contains(position)) {
							checkedsVeiculos.remove(checkedsVeiculos.indexOf(position));
						}

						arrayVeiculos = MyFunctions.remove(MyFunctions.asList(arrayVeiculos).indexOf(veiculos.get(position).id), arrayVeiculos);
					}

					// Argument order follows buscarDaApi's parameters: cargo type, truck type,
					// truck body, risk manager, attribute, toll included. Here veiculos ids go as
					// truck_type and carrocerias ids as truck_body.
					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		listaCarrocerias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					check.setChecked(!check.isChecked());

					if(arrayCarrocerias == null) {
						arrayCarrocerias = new JSONArray();
					}

					if(check.isChecked()) {
						if(!checkedsCarrocerias.contains(position)) {
							checkedsCarrocerias.add(position);
						}

						arrayCarrocerias.put(carrocerias.get(position).id);
					}
					else {
						if(checkedsCarrocerias.contains(position)) {
							checkedsCarrocerias.remove(checkedsCarrocerias.indexOf(position));
						}

						arrayCarrocerias = MyFunctions.remove(MyFunctions.asList(arrayCarrocerias).indexOf(carrocerias.get(position).id), arrayCarrocerias);
					}

					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		listaTiposCarga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					check.setChecked(!check.isChecked());

					if(arrayTiposCarga == null) {
						arrayTiposCarga = new JSONArray();
					}

					if(check.isChecked()) {
						if(!checkedsTiposCarga.contains(position)) {
							checkedsTiposCarga.add(position);
						}

						arrayTiposCarga.put(tiposCarga.get(position).id);
					}
					else {
						if(checkedsTiposCarga.contains(position)) {
							checkedsTiposCarga.remove(checkedsTiposCarga.indexOf(position));
						}

						arrayTiposCarga = MyFunctions.remove(MyFunctions.asList(arrayTiposCarga).indexOf(tiposCarga.get(position).id), arrayTiposCarga);
					}

					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		listaPedagioIncluso.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					check.setChecked(!check.isChecked());

					if(arrayPedagioIncluso == null) {
						arrayPedagioIncluso = new JSONArray();
					}

					if(check.isChecked()) {
						if(!checkedsPedagioIncluso.contains(position)) {
							checkedsPedagioIncluso.add(position);
						}

						arrayPedagioIncluso.put(pedagioIncluso.get(position).id);
					}
					else {
						if(checkedsPedagioIncluso.contains(position)) {
							checkedsPedagioIncluso.remove(checkedsPedagioIncluso.indexOf(position));
						}

						arrayPedagioIncluso = MyFunctions.remove(MyFunctions.asList(arrayPedagioIncluso).indexOf(pedagioIncluso.get(position).id), arrayPedagioIncluso);
					}

					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});

		listaGerenciadorasRisco.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					ToggleButton check = (ToggleButton) view.findViewById(R.id.ivCheckFiltro);

					check.setChecked(!check.isChecked());

					if(arrayGerenciadorasRisco == null) {
						arrayGerenciadorasRisco = new JSONArray();
					}

					if(check.isChecked()) {
						if(!checkedsGerenciadorasRisco.contains(position)) {
							checkedsGerenciadorasRisco.add(position);
						}

						arrayGerenciadorasRisco.put(gerenciadorasRisco.get(position).id);
					}
					else {
						if(checkedsGerenciadorasRisco.contains(position)) {
							checkedsGerenciadorasRisco.remove(checkedsGerenciadorasRisco.indexOf(position));
						}

						arrayGerenciadorasRisco = MyFunctions.remove(MyFunctions.asList(arrayGerenciadorasRisco).indexOf(gerenciadorasRisco.get(position).id), arrayGerenciadorasRisco);
					}

					buscarDaApi(
						(arrayTiposCarga == null ? null : arrayTiposCarga.toString()),
						(arrayVeiculos == null ? null : arrayVeiculos.toString()),
						(arrayCarrocerias == null ? null : arrayCarrocerias.toString()),
						(arrayGerenciadorasRisco == null ? null : arrayGerenciadorasRisco.toString()),
						(arrayExigencias == null ? null : arrayExigencias.toString()),
						(arrayPedagioIncluso == null ? null : arrayPedagioIncluso.toString())
					);
				}
				catch(Exception ex) {
					Log.e("FilterActivity", (ex.getMessage() == null ? "" : ex.getMessage()));
				}
			}
		});
	}

	/**
	 * Initial query with every category filter null.
	 */
	private void loadData() {
		buscarDaApi(null, null, null, null, null, null);
	}

	/**
	 * Each parameter is the string form of a JSON array of selected ids, or null. The call shows
	 * progress, queries offers, and on success rebuilds all six option lists and their adapters.
	 */
	private void buscarDaApi(String cargo_type, String truck_type, String truck_body, String risk_manager, String attribute, String toll_included) {	
		// Dismissed on both paths of onSuccess and in onError.
		showProgress();

		api.offers(
			jsonOrigem,
			jsonDestino,
			"",
			-1L,
			-1L,
			"gps",
			0,
			false,
			cargo_type,
			truck_type,
			truck_body,
			risk_manager,
			attribute,
			toll_included,
			new ApiResponseHandler() {
				@Override
				public void onSuccess(JSONObject j) {
					try {
						// getJSONObject and getJSONArray throw if a key is missing or holds
						// another type. The throw lands in the catch, which dismisses progress and
						// shows the message in a dialog.
						JSONObject filters = j.getJSONObject("filters");
						JSONArray cargos = filters.getJSONArray("cargos");
						JSONArray risk_managers = filters.getJSONArray("risk_managers");
						JSONArray attributes = filters.getJSONArray("attributes");
						JSONArray bodies = filters.getJSONArray("bodies");
						JSONArray types = filters.getJSONArray("types");
						JSONArray tolls_included = filters.getJSONArray("toll_included");

						// Each response replaces all six option lists, so positions tapped
						// afterwards index into the newest lists.
						tiposCarga = CargoTypeModel.GetListJson(cargos);
						gerenciadorasRisco = RiskManagerModel.GetListJson(risk_managers);
						exigencias = AttributeModel.GetListJson(attributes);
						// carrocerias is built from the "types" array through
						// TruckModel.GetListJsonFilter and veiculos from "bodies"; the ids in
						// these lists are what the tap listeners send back.
						carrocerias = quarirel.commons.model.TruckModel.GetListJsonFilter(types);
						veiculos = TruckTypeModel.GetListJson(bodies);
						pedagioIncluso = TollIncludedModel.GetListJson(tolls_included);

						// A new adapter replaces the old one on every response, and each adapter
						// is given the category's checked-position list alongside its options.
						adapterExigencias = new FilterAdapter(context, exigencias, checkedsExigencias);
						listaExigencias.setAdapter(adapterExigencias);

						adapterCarrocerias = new FilterAdapter(context, carrocerias, checkedsCarrocerias);
						listaCarrocerias.setAdapter(adapterCarrocerias);

						adapterGerenciadorasRisco = new FilterAdapter(context, gerenciadorasRisco, checkedsGerenciadorasRisco);
						listaGerenciadorasRisco.setAdapter(adapterGerenciadorasRisco);

						adapterPedagioIncluso = new FilterAdapter(context, pedagioIncluso, checkedsPedagioIncluso);
						listaPedagioIncluso.setAdapter(adapterPedagioIncluso);

						adapterTiposCarga = new FilterAdapter(context, tiposCarga, checkedsTiposCarga);
						listaTiposCarga.setAdapter(adapterTiposCarga);

						adapterVeiculos = new FilterAdapter(context, veiculos, checkedsVeiculos);
						listaVeiculos.setAdapter(adapterVeiculos);

						dismissProgress();
					}
					catch(Exception ex) {
						dismissProgress();
						new OKDialog(context).alert(ex.getMessage());
					}
				}
	
				// Only delegates to the base handler.
				@Override
				public void onFailure(int statusCode,Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
				}
				
				// Shows only the first error message in a dialog after dismissing progress.
				@Override
				public void onError(int errno, ArrayList<String> errmsg) {
					dismissProgress();
					new OKDialog(context).alert(errmsg.get(0));
				}
			}
		);
	}
}
