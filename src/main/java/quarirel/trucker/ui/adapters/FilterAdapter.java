/*
 * A scrolling list of filter options, each row showing a label and an on/off toggle. The items
 * come in as one untyped list that can mix six bean types, and each row is drawn according to the
 * item's runtime type. Whether a toggle shows as on is decided by the row's position, looked up in
 * a separate list of selected positions. So the caller must keep that positions list in step with
 * the order of the items list. If binding fails, the error is logged and the row is still
 * returned.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import quarirel.commons.bean.Attribute;
import quarirel.commons.bean.CargoType;
import quarirel.commons.bean.RiskManager;
import quarirel.commons.bean.TollIncluded;
import quarirel.commons.bean.TruckModel;
import quarirel.commons.bean.TruckType;
import quarirel.trucker.R;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Items of any type are accepted, but only the six bean types tested in getView are drawn. An
	 * item of any other type leaves the row's views as they were.
	 */
	private final ArrayList<?> filtros;
	/**
	 * Holds positions in filtros, not the items themselves. In getView, contains(position) boxes
	 * the int and compares by value, so it is never read as an index.
	 */
	private final ArrayList<Integer> checkeds;
	
	public FilterAdapter(Context context, ArrayList<?> filtros, ArrayList<Integer> checkeds){
		this.context = context;
		this.filtros = filtros;
		this.checkeds = checkeds;
	}
	
	@Override
	public int getCount() {	
		return this.filtros.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.filtros.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the list order changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if(convertView == null) {
			// A new row is inflated only when there is no recycled view to reuse.
			convertView = View.inflate(context, R.layout.item_filter, null);
		}				
		
		// Any exception while binding, such as a missing view or a null field, is logged below,
		// and the row is still returned.
		try{
			TextView tvNomeFiltro = (TextView) convertView.findViewById(R.id.tvNomeFiltro);
			ToggleButton ivCheckFiltro = (ToggleButton) convertView.findViewById(R.id.ivCheckFiltro);	
			
			Object filtro = this.filtros.get(position);
			
			/*
			 * Aceita varios tipos de objeto e exibe
			 * cada um pelo seu nome e quantidade.
			 */
			if(filtro instanceof Attribute){
				Attribute attr = (Attribute) filtro;
				// The label is the description, the quantity in parentheses, and a trailing space;
				// for example "Refrigerated" with quantity 12 becomes "Refrigerated (12) ".
				tvNomeFiltro.setText(attr.description + " (" + String.valueOf(attr.quantity) + ") ");
				// The toggle is set both on and off, because a recycled row still carries the
				// previous item's toggle state.
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}
			else if(filtro instanceof RiskManager){
				RiskManager risk = (RiskManager) filtro;
				// RiskManager is labelled by its name field; the other types use description.
				tvNomeFiltro.setText(risk.name + " (" + String.valueOf(risk.quantity) + ") ");
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}
			else if(filtro instanceof TruckModel){
				TruckModel model = (TruckModel) filtro;
				tvNomeFiltro.setText(model.description + " (" + String.valueOf(model.quantity) + ") ");
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}
			else if(filtro instanceof TruckType){
				TruckType type = (TruckType) filtro;
				tvNomeFiltro.setText(type.description + " (" + String.valueOf(type.quantity) + ") ");
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}
			else if(filtro instanceof TollIncluded){
				TollIncluded toll = (TollIncluded) filtro;
				tvNomeFiltro.setText(toll.description + " (" + String.valueOf(toll.quantity) + ") ");
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}
			else if(filtro instanceof CargoType){
				CargoType cargo = (CargoType) filtro;
				tvNomeFiltro.setText(cargo.description + " (" + String.valueOf(cargo.quantity) + ") ");
				if(this.checkeds.contains(position)){
					ivCheckFiltro.setChecked(true);
				}
				else{
					ivCheckFiltro.setChecked(false);
				}
			}			
		}
		catch(Exception e){			
			// Log.e rejects a null message, so a null exception message is replaced with an empty
			// string.
			Log.e("FilterAdapter", e.getMessage() == null ? "" : e.getMessage());
		}

        // A clickable row would take touches itself. Keeping it non-clickable and non-focusable
        // leaves item clicks to the parent list, and this runs even after a binding error.
        convertView.setClickable(false);
        convertView.setFocusable(false);
		return convertView;
	}
}
