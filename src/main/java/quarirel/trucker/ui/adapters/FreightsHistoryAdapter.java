/*
 * A list adapter for past freights, binding the same four fields as the active-freight rows into
 * the history layout. All binding runs inside a try block: a missing link in the freight's object
 * chain is logged, and the row is returned with whatever was filled before the failure.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.Freight;
import quarirel.commons.utils.DateUtils;
import quarirel.trucker.R;

import java.util.ArrayList;

public class FreightsHistoryAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Public and not final, so the list can be swapped from outside; it is read again on each
	 * call.
	 */
	public ArrayList<Freight> freights;
	
	public FreightsHistoryAdapter(Context context, ArrayList<Freight> freights){
		this.context = context;
		this.freights = freights;		
	}

	@Override
	public int getCount() {    
		return freights.size();
	}

	@Override
	public Freight getItem(int position) {
		return freights.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not the freight's id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if(convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // The row is inflated against the parent without attaching it, so the parent's layout
            // params apply.
            convertView = layoutInflater.inflate( R.layout.item_child_historico_frete_expandable, parent, false );
		}
			
        TextView tvOrigem = (TextView) convertView.findViewById(R.id.tvOrigem);
    	TextView tvDestino = (TextView) convertView.findViewById(R.id.tvDestino);
    	TextView tvData = (TextView) convertView.findViewById(R.id.tvData);
    	TextView tvTipoCarga = (TextView) convertView.findViewById(R.id.tvTipoCarga);
    	
    	// Any exception from here on is logged. Fields set before the exception stay on the row.
    	try{ 	
	    	Freight frete = freights.get(position);   	    	
	    	
	    	if(frete != null){   		    		
	    		
	    		if(frete.offer.ordem.date != null){
	    			tvData.setText(DateUtils.getFormattedDiaMes(frete.offer.ordem.date));
	    		}
	    		
	    		if(frete.offer.ordem.lot != null){
		    		tvOrigem.setText(frete.offer.ordem.lot.fromAdress.city.name + " - " + frete.offer.ordem.lot.fromAdress.city.uf);	    		
		    		tvDestino.setText(frete.offer.ordem.lot.toAddress.city.name + " - " + frete.offer.ordem.lot.toAddress.city.uf);
	    		}
	    		
	    		// lot is not checked again here, so a freight with no lot ends in the catch below,
	    		// and the date set above remains.
	    		if(frete.offer.ordem.lot.cargo != null){
	    			tvTipoCarga.setText(frete.offer.ordem.lot.cargo.cargoType.description);
	    		}
	    	}   	   
    	}
    	catch(Exception ex){
    		// Log.e would reject a null message, so an empty string is logged instead.
    		Log.e("FreightHistoryAdapter" , ex.getMessage() == null ? "" : ex.getMessage());
    	}
    	
    	return convertView;
	}
}
