/*
 * A reusable dialog for creating or editing a Local, in one of two modes: a single city, or a
 * route with an origin and a destination. As the user types in a field, its TextWatcher queries
 * the CidadeEstado table. The matches fill that field's own adapter, with a "Estado" section
 * before a "Cidade" section. Tapping a suggestion writes the label into the field and stores the
 * CidadeEstado into the shared local. The caller must run one of the carregar... methods before
 * showing the dialog, because they install the listeners and set local. After that,
 * setOnClickListener wires the two buttons, and GetLocalFavorito returns local with the toggle
 * states copied into it.
 */
package quarirel.trucker.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.orm.query.Condition;
import com.orm.query.Select;

import quarirel.commons.bean.CidadeEstado;
import quarirel.commons.bean.Local;
import quarirel.trucker.R;
import quarirel.trucker.ui.adapters.PreferenciasLocalCidadeEstadoAdapter;

import java.util.ArrayList;

public class LocaisPreferidosDialog extends Dialog {

	/**
	 * The record being edited. It is null until carregarMensagemSimples assigns it. After that,
	 * suggestion clicks write its city, origin and destination, and GetLocalFavorito writes its
	 * flags.
	 */
	private Local local;
	
	private final TextView tvTitulo;
	private final ToggleButton imgvCheckAddRota;
	private final LinearLayout llAdicionarRota;
	private final EditText etAdicioneCidade;
	private final ToggleButton imgvCheckOrigem;
	private final ToggleButton imgvCheckDestino;
	
	private final LinearLayout llNaoAdicionarRota;
	private final EditText etAdicioneOrigem;
	private final EditText etAdicioneDestino;
	private final ToggleButton imgvCheckIdaVolta;
	
	private final Button btnCancelar;
	private final Button btnConfirmar;

	private final ListView lvCidade;
	/**
	 * Query results for the city field, split by cityid. They are rebuilt on each qualifying
	 * keystroke and then copied into cidadeAdapter.
	 */
	private ArrayList<CidadeEstado> cidadelistCidadeEstado;
	private ArrayList<CidadeEstado> estadolistCidadeEstado;
	
	/**
	 * Holds section headers and CidadeEstado rows for lvCidade. The origin and destination fields
	 * below repeat the same list, results and adapter pattern.
	 */
	private final PreferenciasLocalCidadeEstadoAdapter cidadeAdapter;

	private final ListView lvOrigem;
	private ArrayList<CidadeEstado> origemCidadelistCidadeEstado;
	private ArrayList<CidadeEstado> origemEstadolistCidadeEstado;
	private final PreferenciasLocalCidadeEstadoAdapter origemAdapter;

	private final ListView lvDestino;
	private ArrayList<CidadeEstado> destinoCidadelistCidadeEstado;
	private ArrayList<CidadeEstado> destinoEstadolistCidadeEstado;
	private final PreferenciasLocalCidadeEstadoAdapter destinoAdapter;
	
	/**
	 * Kept so hideSoftKeyboard can look up the input method service.
	 */
	private final Context appContext;
	
	/**
	 * Builds the view tree and the three empty suggestion lists. The field listeners and the
	 * initial values are installed later by carregarMensagemSimples. The actvt parameter is not
	 * used here.
	 */
	public LocaisPreferidosDialog(Context context, Activity actvt) {
		
		super(context, R.style.CustomDialog);

		// Centres the dialog window horizontally. The vertical placement is left to the window
		// defaults.
		WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(wlmp);
		
		setTitle(null);
		// The back key and touches outside the dialog do not close it, so the buttons are the
		// intended way out.
		setCancelable(false);
		setOnCancelListener(null);

		View layout = getLayoutInflater().inflate(R.layout.dialog_locais_preferidos, null);
		
		tvTitulo = ((TextView)layout.findViewById(R.id.tvTitulo));

		final LinearLayout llLocalRota = ((LinearLayout)layout.findViewById(R.id.llLocalRota));
		
		final TextView tvSwitch = ((TextView)layout.findViewById(R.id.tvSwitch));
		imgvCheckAddRota = ((ToggleButton)layout.findViewById(R.id.imgvCheckAddRota));
		
		llAdicionarRota = ((LinearLayout)layout.findViewById(R.id.llAdicionarRota));
		
		final TextView tvAdicioneCidade = ((TextView)layout.findViewById(R.id.tvAdicioneCidade));
		etAdicioneCidade = ((EditText)layout.findViewById(R.id.etAdicioneCidade));
		
		final TextView tvOrigem = ((TextView)layout.findViewById(R.id.tvOrigem));
		imgvCheckOrigem = ((ToggleButton)layout.findViewById(R.id.imgvCheckOrigem));
		
		final TextView tvDestino = ((TextView)layout.findViewById(R.id.tvDestino));
		imgvCheckDestino = ((ToggleButton)layout.findViewById(R.id.imgvCheckDestino));

		llNaoAdicionarRota = ((LinearLayout)layout.findViewById(R.id.llNaoAdicionarRota));
		
		final TextView tvAdicioneOrigem = ((TextView)layout.findViewById(R.id.tvAdicioneOrigem));
		etAdicioneOrigem = ((EditText)layout.findViewById(R.id.etAdicioneOrigem));
		
		final TextView tvAdicioneDestino = ((TextView)layout.findViewById(R.id.tvAdicioneDestino));
		etAdicioneDestino = ((EditText)layout.findViewById(R.id.etAdicioneDestino));
		
		final TextView tvIdaVolta = ((TextView)layout.findViewById(R.id.tvIdaVolta));
		imgvCheckIdaVolta = ((ToggleButton)layout.findViewById(R.id.imgvCheckIdaVolta));
		
		btnCancelar = ((Button)layout.findViewById(R.id.btnCancelar));
		btnConfirmar = ((Button)layout.findViewById(R.id.btnConfirmar));

		lvCidade = ((ListView)layout.findViewById(R.id.lvCidade));
		cidadelistCidadeEstado = new ArrayList<CidadeEstado>();
		estadolistCidadeEstado = new ArrayList<CidadeEstado>();
		cidadeAdapter = new PreferenciasLocalCidadeEstadoAdapter(context);
		lvCidade.setAdapter(cidadeAdapter);
		
		lvOrigem = ((ListView)layout.findViewById(R.id.lvOrigem));
		origemCidadelistCidadeEstado = new ArrayList<CidadeEstado>();
		origemEstadolistCidadeEstado = new ArrayList<CidadeEstado>();
		origemAdapter = new PreferenciasLocalCidadeEstadoAdapter(context);
		lvOrigem.setAdapter(origemAdapter);

		lvDestino = ((ListView)layout.findViewById(R.id.lvDestino));
		destinoCidadelistCidadeEstado = new ArrayList<CidadeEstado>();
		destinoEstadolistCidadeEstado = new ArrayList<CidadeEstado>();
		destinoAdapter = new PreferenciasLocalCidadeEstadoAdapter(context);
		lvDestino.setAdapter(destinoAdapter);
		
		appContext = context;
		
		// The content is added with WRAP_CONTENT in both directions, so the dialog sizes itself to
		// the inflated layout.
		addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Runs after the whole layout is inflated, so every descendant view gets the
		// keyboard-hiding touch listener.
		setupUI(layout);
    }

	/**
	 * This uses the dialog's stored context and its window to close the soft keyboard, whether or
	 * not a view has focus.
	 */
	private static void hideSoftKeyboard(LocaisPreferidosDialog dialog) {
		InputMethodManager inputManager = (InputMethodManager) dialog.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With HIDE_NOT_ALWAYS, the keyboard stays open if it was shown with SHOW_FORCED.
		inputManager.hideSoftInputFromWindow(dialog.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// Hides the keyboard when touching anything other than input fields and lists
	private void setupUI(View view) {
		// Text fields, lists and spinners are skipped, so typing and list scrolling do not close
		// the keyboard. Because ListView is excluded here, the touch listeners set on the three
		// lists in carregarMensagemSimples are not replaced by this one.
		if(!(view instanceof EditText) && !(view instanceof ListView) && !(view instanceof Spinner)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override			
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(LocaisPreferidosDialog.this);
					// Returning false leaves the event unconsumed, so the touched view still
					// handles it normally.
					return false;
				}
			});
		}

		// Walks the tree depth-first, so nested containers and their children are all covered.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
	
	/**
	 * Installs every listener, assigns local, and fills the widgets from it. The public
	 * carregar... methods all funnel into this one and return the dialog for chaining.
	 * localPreferido.city, destination and origin must be non-null, because their names are read.
	 */
	private LocaisPreferidosDialog carregarMensagemSimples(Local localPreferido) {

		lvCidade.setOnTouchListener(new View.OnTouchListener() {
		     @Override 
		     public boolean onTouch(View v, MotionEvent event) {
		         // Stops ancestor views from taking over the gesture, so the nested list can
		         // scroll by itself. Returning false lets the list still process the touch.
		         v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
		     }
		});
		lvCidade.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				// Only view type 0 is acted on; a click on a row of any other type does nothing.
				int rowType = cidadeAdapter.getItemViewType(position);
				
				if(rowType == 0) {
				
					CidadeEstado cidadeEstado = (CidadeEstado)cidadeAdapter.getItem(position);
		
					// When state_id equals city_id ignoring case, only the name is shown.
					// Otherwise the label is built as "name - state_id". That dash later tells the
					// watcher not to search again.
					if(cidadeEstado.state_id.equalsIgnoreCase(cidadeEstado.city_id)) {
						etAdicioneCidade.setText(cidadeEstado.name);
					}
					else {
						etAdicioneCidade.setText(cidadeEstado.name+" - "+cidadeEstado.state_id);
					}
					
					// This click is the only place the field's CidadeEstado is stored. Text typed
					// without picking a suggestion leaves local unchanged.
					local.city = cidadeEstado;
					
					// Must come after setText. setText fires the watcher synchronously, and for a
					// dash-free label the watcher may rebuild and show this list again; hiding and
					// clearing it here undoes that.
					lvCidade.setVisibility(View.GONE);
					cidadeAdapter.clearAdapter();
				}
			}
		});
		
		lvOrigem.setOnTouchListener(new View.OnTouchListener() {
		     @Override 
		     public boolean onTouch(View v, MotionEvent event) {
		         v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
		     }
		});
		
		lvOrigem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				int rowType = origemAdapter.getItemViewType(position);
				
				if(rowType == 0) {
				
					CidadeEstado cidadeEstado = (CidadeEstado)origemAdapter.getItem(position);
		
					if(cidadeEstado.state_id.equalsIgnoreCase(cidadeEstado.city_id)) {
						etAdicioneOrigem.setText(cidadeEstado.name);
					}
					else {
						etAdicioneOrigem.setText(cidadeEstado.name+" - "+cidadeEstado.state_id);
					}
					
					local.origin = cidadeEstado;
					
					lvOrigem.setVisibility(View.GONE);
					origemAdapter.clearAdapter();
				}
			}
		});

		lvDestino.setOnTouchListener(new View.OnTouchListener() {
		     @Override 
		     public boolean onTouch(View v, MotionEvent event) {
		         v.getParent().requestDisallowInterceptTouchEvent(true);
		         return false;
		     }
		});
		
		lvDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				int rowType = destinoAdapter.getItemViewType(position);
				
				if(rowType == 0) {
				
					CidadeEstado cidadeEstado = (CidadeEstado)destinoAdapter.getItem(position);
		
					if(cidadeEstado.state_id.equalsIgnoreCase(cidadeEstado.city_id)) {
						etAdicioneDestino.setText(cidadeEstado.name);
					}
					else {
						etAdicioneDestino.setText(cidadeEstado.name+" - "+cidadeEstado.state_id);
					}
					
					local.destination = cidadeEstado;
					
					lvDestino.setVisibility(View.GONE);
					destinoAdapter.clearAdapter();
				}
			}
		});
		
		// Unchecked shows llAdicionarRota, the city field. Checked shows llNaoAdicionarRota, the
		// origin, destination and round-trip fields. Either way, all suggestion lists, texts and
		// the three toggles are reset.
		imgvCheckAddRota.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == false) {
					llAdicionarRota.setVisibility(View.VISIBLE);
					llNaoAdicionarRota.setVisibility(View.GONE);
				}
				else {
					llAdicionarRota.setVisibility(View.GONE);
					llNaoAdicionarRota.setVisibility(View.VISIBLE);
				}
				
				lvCidade.setVisibility(View.GONE);
				cidadeAdapter.clearAdapter();
				lvOrigem.setVisibility(View.GONE);
				origemAdapter.clearAdapter();
				lvDestino.setVisibility(View.GONE);
				destinoAdapter.clearAdapter();
				
				// Each setText fires that field's watcher. The origin and destination watchers
				// hide their lists for empty text. The city watcher instead searches with "%".
				etAdicioneCidade.setText("");
				etAdicioneDestino.setText("");
				etAdicioneOrigem.setText("");
				
				imgvCheckDestino.setChecked(false);
				imgvCheckOrigem.setChecked(false);
				imgvCheckIdaVolta.setChecked(false);
			}
		});
		
		etAdicioneCidade.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {

				// A dash appears in labels built by a suggestion pick, as in "Curitiba - PR". The
				// watcher therefore hides the list and stops, instead of searching for the chosen
				// label. Typing a dash by hand has the same effect.
				if(etAdicioneCidade.getText().toString().contains("-")) {
					lvCidade.setVisibility(View.GONE);
					return;
				}
				
				try {
				
					cidadelistCidadeEstado.clear();
					estadolistCidadeEstado.clear();
					
					String query = "";
					
					// short input matches by prefix, longer input anywhere in the name
					if(etAdicioneCidade.getText().toString().length() <= 3) {
						query = etAdicioneCidade.getText().toString() + "%";
					}
					else {
						query = "%"+etAdicioneCidade.getText().toString()+"%";
					}
					
					// Matches either citycleanname or name, keeps only rows whose cityid is not
					// "0", sorts by name and caps the result at 100. Empty text yields the query
					// "%", which matches every row.
					cidadelistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.whereOr(Condition.prop("citycleanname").like(query),
									Condition.prop("name").like(query)).and(Condition.prop("cityid").notEq("0"))
							.orderBy("name asc").limit("100").list());
	
					// The same search restricted to cityid "0". These rows are listed under the
					// "Estado" header.
					estadolistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.whereOr(Condition.prop("citycleanname").like(query),
									Condition.prop("name").like(query)).and(Condition.prop("cityid").eq("0"))
							.orderBy("name asc").limit("100").list());
					
					// The adapter is emptied before refilling, so results from the previous
					// keystroke never mix with new ones.
					cidadeAdapter.clearAdapter();
					
					if(cidadelistCidadeEstado.isEmpty() && estadolistCidadeEstado.isEmpty()) {
						lvCidade.setVisibility(View.GONE);
					}
					else {
						etAdicioneCidade.setVisibility(View.VISIBLE);
						lvCidade.setVisibility(View.VISIBLE);
						
						// States come first, then cities, and a header is added only for a
						// non-empty group. Example: 2 states and 3 cities give Estado, two rows,
						// Cidade, three rows, for 7 adapter rows.
						boolean isFirstState = true;
						boolean isFirstCity = true;
						
						for(int i = 0; i < estadolistCidadeEstado.size(); i++) {
							CidadeEstado estado = estadolistCidadeEstado.get(i);
							
							if(isFirstState) {
								if(isFirstState) {
									isFirstState = false;
									cidadeAdapter.addSectionHeaderItem("Estado");									
								}

								cidadeAdapter.addItem(estado);
								continue;
							}
							
							cidadeAdapter.addItem(estado);
						}

						for(int i = 0; i < cidadelistCidadeEstado.size(); i++) {
							CidadeEstado cidade = cidadelistCidadeEstado.get(i);
							
							if(isFirstCity) {
								if(isFirstCity) {
									isFirstCity = false;
									cidadeAdapter.addSectionHeaderItem("Cidade");
								}

								cidadeAdapter.addItem(cidade);
								continue;
							}
							
							cidadeAdapter.addItem(cidade);
						}
						
						
						// A single notify after both loops redraws the list once per keystroke.
						cidadeAdapter.notifyDataSetChanged();
					}
				}
				catch (Exception e) {
				}
			}
		});
		
		etAdicioneDestino.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Origin and destination need at least 3 characters; shorter text or any dash only
				// hides the list. Example: "Sa" hides it, and "San" searches "%San%".
				if(etAdicioneDestino.getText().toString().length() < 3 || etAdicioneDestino.getText().toString().contains("-")) {
					lvDestino.setVisibility(View.GONE);
					return;
				}
				
				try {
					
					// Unlike the city field, this always matches anywhere in name. It does not
					// search citycleanname.
					String query = "%"+etAdicioneDestino.getText().toString()+"%";
					
					destinoCidadelistCidadeEstado.clear();
					destinoEstadolistCidadeEstado.clear();
					
					// There is no limit here, so every matching row is loaded into the adapter.
					destinoCidadelistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.where(Condition.prop("name").like(query), Condition.prop("cityid").notEq("0"))
							.orderBy("name asc").list());

					destinoEstadolistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.where(Condition.prop("name").like(query), Condition.prop("cityid").eq("0"))
							.orderBy("name asc").list());
					
					destinoAdapter.clearAdapter();
					
					if(destinoCidadelistCidadeEstado.isEmpty() && destinoEstadolistCidadeEstado.isEmpty()) {
						lvDestino.setVisibility(View.GONE);
					}
					else {
						etAdicioneCidade.setVisibility(View.VISIBLE);
						lvDestino.setVisibility(View.VISIBLE);
						
						boolean isFirstState = true;
						boolean isFirstCity = true;

						for(int i = 0; i < destinoEstadolistCidadeEstado.size(); i++) {
							CidadeEstado estado = destinoEstadolistCidadeEstado.get(i);
							
							if(isFirstState) {
								if(isFirstState) {
									isFirstState = false;
									destinoAdapter.addSectionHeaderItem("Estado");									
								}

								destinoAdapter.addItem(estado);
								continue;
							}
							
							destinoAdapter.addItem(estado);
						}

						for(int i = 0; i < destinoCidadelistCidadeEstado.size(); i++) {
							CidadeEstado cidade = destinoCidadelistCidadeEstado.get(i);
							
							if(isFirstCity) {
								if(isFirstCity) {
									isFirstCity = false;
									destinoAdapter.addSectionHeaderItem("Cidade");
								}

								destinoAdapter.addItem(cidade);
								continue;
							}
							
							destinoAdapter.addItem(cidade);
						}
						
						
						destinoAdapter.notifyDataSetChanged();
					}
				
				}
				catch (Exception e) {
				}
			}
		});
	
		etAdicioneOrigem.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// Same rules as the destination field: at least 3 characters and no dash,
				// otherwise the list is hidden.
				if(etAdicioneOrigem.getText().toString().length() < 3 || etAdicioneOrigem.getText().toString().contains("-")) {
					lvOrigem.setVisibility(View.GONE);
					return;
				}
				
				try {
				
					String query = "%"+etAdicioneOrigem.getText().toString()+"%";
				
					origemCidadelistCidadeEstado.clear();
					origemEstadolistCidadeEstado.clear();
				
					origemCidadelistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.where(Condition.prop("name").like(query), Condition.prop("cityid").notEq("0"))
							.orderBy("name asc").list());

					origemEstadolistCidadeEstado = new ArrayList<CidadeEstado>(Select.from(CidadeEstado.class)
							.where(Condition.prop("name").like(query), Condition.prop("cityid").eq("0"))
							.orderBy("name asc").list());
				
					origemAdapter.clearAdapter();
					
					if(origemCidadelistCidadeEstado.isEmpty() && origemEstadolistCidadeEstado.isEmpty()) {
						lvOrigem.setVisibility(View.GONE);
					}
					else {
						etAdicioneOrigem.setVisibility(View.VISIBLE);
						lvOrigem.setVisibility(View.VISIBLE);

						boolean isFirstState = true;
						boolean isFirstCity = true;

						for(int i = 0; i < origemEstadolistCidadeEstado.size(); i++) {
							CidadeEstado estado = origemEstadolistCidadeEstado.get(i);
							
							if(isFirstState) {
								if(isFirstState) {
									isFirstState = false;
									origemAdapter.addSectionHeaderItem("Estado");									
								}

								origemAdapter.addItem(estado);
								continue;
							}
							
							origemAdapter.addItem(estado);
						}

						for(int i = 0; i < origemCidadelistCidadeEstado.size(); i++) {
							CidadeEstado cidade = origemCidadelistCidadeEstado.get(i);
							
							if(isFirstCity) {
								if(isFirstCity) {
									isFirstCity = false;
									origemAdapter.addSectionHeaderItem("Cidade");
								}

								origemAdapter.addItem(cidade);
								continue;
							}
							
							origemAdapter.addItem(cidade);
						}
						
						
						origemAdapter.notifyDataSetChanged();
					}
				
				}
				catch (Exception e) {
				}
			}
		});
		
		// Assigned before the widgets are filled, because the watchers and click handlers
		// triggered below read and write local.
		this.local = localPreferido;
		
		// setChecked only fires the listener when the state actually changes. Setting the opposite
		// value first forces onCheckedChanged to run, so the matching panel is shown and the
		// fields are reset. The next call then applies the real value.
		imgvCheckAddRota.setChecked(!this.local.isRoute);
		imgvCheckAddRota.setChecked(this.local.isRoute);
		
		// These run after the reset above, so they are not wiped. Each setText also fires its
		// field's watcher.
		etAdicioneCidade.setText(localPreferido.city.name);
		etAdicioneDestino.setText(localPreferido.destination.name);
		etAdicioneOrigem.setText(localPreferido.origin.name);
		
		// The toggles are restored last, because the toggle listener above unchecks all three.
		imgvCheckDestino.setChecked(localPreferido.isDestiny);
		imgvCheckOrigem.setChecked(localPreferido.isOrigin);
		imgvCheckIdaVolta.setChecked(localPreferido.isBothDirection);
		
		if(localPreferido.isRoute) {
			tvTitulo.setText("Rotas Prefereridas");
		}
		else {
			tvTitulo.setText("Locais Prefereridos");
		}
		
		return this;
	}
	
	/**
	 * Starts a new single-place entry: isRoute false keeps the city panel visible.
	 */
	public LocaisPreferidosDialog carregarAdicionarLocalPreferidos() {
		Local localPreferido = new Local();
		localPreferido.isRoute = false;
		
		return carregarMensagemSimples(localPreferido);
	}

	/**
	 * Edits an existing place. The mode comes from the isRoute already stored in localPreferido.
	 */
	public LocaisPreferidosDialog carregarLocaisPreferidos(Local localPreferido) {
		return carregarMensagemSimples(localPreferido);
	}
	
	/**
	 * Starts a new route entry: isRoute true shows the origin and destination panel.
	 */
	public LocaisPreferidosDialog carregarAdicionarRotasPreferidas() {
		Local localPreferido = new Local();
		localPreferido.isRoute = true;
		
		return carregarMensagemSimples(localPreferido);
	}

	public LocaisPreferidosDialog carregarRotasPreferidas(Local localPreferido) {
		return carregarMensagemSimples(localPreferido);
	}
	
	/**
	 * One listener serves both buttons. It can tell them apart by getTag(): "negativo" for cancel
	 * and "positivo" for confirm. A null listener leaves the buttons untouched.
	 */
	public LocaisPreferidosDialog setOnClickListener(View.OnClickListener click) {
		if(click != null) {
			btnCancelar.setTag("negativo");
			btnCancelar.setOnClickListener(click);
			
			btnConfirmar.setTag("positivo");
			btnConfirmar.setOnClickListener(click);
		}

		return this;
	}

	/**
	 * Only the four toggle flags are read from the widgets here. City, origin and destination
	 * already hold whatever was last picked from a suggestion list. Must be called after a
	 * carregar... method, because local is null until then.
	 */
	public Local GetLocalFavorito() {
		
		local.isRoute = imgvCheckAddRota.isChecked();
		local.isDestiny = imgvCheckDestino.isChecked();
		local.isOrigin = imgvCheckOrigem.isChecked();
		local.isBothDirection = imgvCheckIdaVolta.isChecked();
		
		return this.local;
	}

	/**
	 * Only delegates to Dialog.show; the dialog is populated by the carregar... methods before
	 * this.
	 */
	@Override
	public void show() {
		super.show();
	}

	
}
