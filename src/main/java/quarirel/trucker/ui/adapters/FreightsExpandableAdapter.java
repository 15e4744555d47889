/*
 * Backs an expandable list with one fixed, unbound header group. Its children are every entry in
 * the freight list, including inactive ones. Child ids come from each freight's id, and stable ids
 * are declared, so a freight must keep the same id across refreshes. Row views are reused: each
 * child row is cleared first, then filled in getChildView.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import quarirel.commons.bean.Freight;
import quarirel.commons.utils.DateUtils;
import quarirel.trucker.R;

import java.util.List;

/**
 * Expandable list with exactly one group whose children are the freights. Only active freights get
 * their fields bound; other rows are shown blank.
 */
class FreightsExpandableAdapter extends BaseExpandableListAdapter{
	private final Context context;
	private final List<Freight> fretes;
	
	public FreightsExpandableAdapter(Context context, List<Freight> fretes){
		this.context = context;
		this.fretes = fretes;		
	}

	@Override
	public int getGroupCount() {		
		// Always exactly one group, so every method ignores groupPosition.
		return 1; 
	}

	@Override
	public int getChildrenCount(int groupPosition) {		
		// Every freight is counted, including inactive ones, which appear as blank rows.
		return this.fretes.size();
	}

	@Override
	public Object getGroup(int groupPosition) {		
		// A new, empty Freight on each call; the group carries no data.
		return new Freight();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		return this.fretes.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {		
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {		
		// Uses the freight's own id, so entries must be non-null here, although getChildView
		// tolerates null.
		return this.fretes.get(childPosition).id;
	}

	@Override
	public boolean hasStableIds() {		
		// Promises that the ids above identify the same freight across data changes.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null){
			// The header layout is returned as inflated; nothing is bound to it.
			convertView = View.inflate(this.context, R.layout.item_grupo_fretes_ativos_expandable, null);			
		}	
	         	
		return convertView;
	}
			
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = View.inflate(this.context, R.layout.item_child_fretes_ativos_expandable, null);			
		}
		
        TextView tvOrigem = (TextView) convertView.findViewById(R.id.tvOrigem);
    	TextView tvDestino = (TextView) convertView.findViewById(R.id.tvDestino);
    	TextView tvData = (TextView) convertView.findViewById(R.id.tvData);
    	TextView tvTipoCarga = (TextView) convertView.findViewById(R.id.tvTipoCarga);
    	
    	Freight frete = this.fretes.get(childPosition);
    	
    	// Inactive freights still take a child row, left blank, so a reused row shows no other
    	// freight's text.
    	tvOrigem.setText("");
    	tvDestino.setText("");
    	tvData.setText("");
    	tvTipoCarga.setText("");
    	if(frete != null && frete.active){    		
    		
    		// offer and ordem must be non-null for any active freight, since only the date is
    		// checked.
    		if(frete.offer.ordem.date != null){
    			tvData.setText(DateUtils.getFormattedDiaMes(frete.offer.ordem.date));
    		}
    		
    		// Both addresses and their cities are required once lot is present.
    		if(frete.offer.ordem.lot != null){
	    		tvOrigem.setText(frete.offer.ordem.lot.fromAdress.city.name + " - " + frete.offer.ordem.lot.fromAdress.city.uf);	    		
	    		tvDestino.setText(frete.offer.ordem.lot.toAddress.city.name + " - " + frete.offer.ordem.lot.toAddress.city.uf);
    		}
    		
    		if(frete.offer.ordem.lot != null && frete.offer.ordem.lot.cargo != null){
    			// cargoType must be non-null whenever cargo is set.
    			tvTipoCarga.setText(frete.offer.ordem.lot.cargo.cargoType.description);
    		}
    	}   	      	
             
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		// Every child is selectable, including the blank rows for inactive freights.
		return true;
	}

}
