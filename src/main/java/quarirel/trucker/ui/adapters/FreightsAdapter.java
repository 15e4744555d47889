/*
 * A plain list adapter that shows one row per freight: origin city, destination city, day and
 * month, and cargo type. Each field is filled only when its source object is present. The chain
 * from freight through offer to ordem is followed without null checks, so those links must be set
 * on every non-null freight.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.Freight;
import quarirel.commons.utils.DateUtils;
import quarirel.trucker.R;

import java.util.ArrayList;

public class FreightsAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Public and not final, so the list can be replaced from outside. getCount and getView read
	 * this field on every call.
	 */
	public ArrayList<Freight> freights;
	
	public FreightsAdapter(Context context, ArrayList<Freight> freights){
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
		// The position serves as the id, so ids are not tied to a particular freight.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Passing the parent with attach set to false applies the parent's layout params
            // without adding the row; the list adds the row itself.
            convertView = layoutInflater.inflate( R.layout.item_child_fretes_ativos_expandable, parent, false );
		}
		
        TextView tvOrigem = (TextView) convertView.findViewById(R.id.tvOrigem);
    	TextView tvDestino = (TextView) convertView.findViewById(R.id.tvDestino);
    	TextView tvData = (TextView) convertView.findViewById(R.id.tvData);
    	TextView tvTipoCarga = (TextView) convertView.findViewById(R.id.tvTipoCarga);
    	
    	Freight frete = freights.get(position);    	
    	
    	// A null entry leaves the row exactly as it was inflated or recycled.
    	if(frete != null){    		
    		
    		// offer and ordem are used without a check, so only the date itself may be null.
    		if(frete.offer.ordem.date != null){
    			tvData.setText(DateUtils.getFormattedDiaMes(frete.offer.ordem.date));
    		}
    		
    		// One lot check guards both lines, so both addresses and their cities must be non-null
    		// whenever lot is present; for example, city name "Campinas" with uf "SP" shows as
    		// "Campinas - SP".
    		if(frete.offer.ordem.lot != null){
	    		tvOrigem.setText(frete.offer.ordem.lot.fromAdress.city.name + " - " + frete.offer.ordem.lot.fromAdress.city.uf);	    		
	    		tvDestino.setText(frete.offer.ordem.lot.toAddress.city.name + " - " + frete.offer.ordem.lot.toAddress.city.uf);
    		}
    		
    		// When cargo is present, its cargoType must be non-null.
    		if(frete.offer.ordem.lot != null && frete.offer.ordem.lot.cargo != null){
    			tvTipoCarga.setText(frete.offer.ordem.lot.cargo.cargoType.description);
    		}
    	}
    	
    	return convertView;
	}

}
