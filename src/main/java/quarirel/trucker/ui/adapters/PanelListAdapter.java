/*
 * Feeds a list of freight offers grouped under header rows, storing headers and Offer objects in
 * one ArrayList and header positions in a TreeSet. Callers add headers and offers in display
 * order, and clearAll resets both collections together. getView picks the header or offer layout
 * from getItemViewType, and for offers picks a featured or normal layout, then fills route, owner,
 * cargo, price, date and toll text from the offer's nested order and lot fields.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import quarirel.commons.bean.Offer;
import quarirel.commons.utils.CurrencyUtils;
import quarirel.commons.utils.DateUtils;
import quarirel.trucker.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class PanelListAdapter extends BaseAdapter {

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;

    private final ArrayList<Object> mData = new ArrayList<Object>();
    /**
     * Indices of header rows in mData; cleared together with mData so stale positions never mark
     * offers as headers.
     */
    private final TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

    private final LayoutInflater mInflater;

    public PanelListAdapter(Context context) {
    	mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    public void clearAll()
    {
    	mData.clear();
    	sectionHeader.clear();
    	notifyDataSetChanged();
    }

    public void addItem(final Object item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final Object item) {
        mData.add(item);
        // Records the index just appended; e.g. header, two offers, header gives {0, 3}.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for offers and 1 for headers, matching getItemViewType.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View v, ViewGroup parent) {
        int rowType = getItemViewType(position);
        
        switch (rowType) {
        	case TYPE_ITEM:
        		// Any position not in sectionHeader must hold an Offer, or this cast fails.
        		Offer offer = (Offer)mData.get(position);
        		
        		// The row is inflated fresh each call, choosing the featured layout when
        		// offer.featured is true; v passed in is never reused.
        		if (offer.featured) {
					v = mInflater.inflate(R.layout.item_panel_destaque, null);
        		} else {
					v = mInflater.inflate(R.layout.item_panel, null);
				}
        		
        		LinearLayout llOwner = (LinearLayout)v.findViewById(R.id.llOwner);
        		
        		// The owner block is hidden entirely when owner_name is empty and shown otherwise.
        		if (offer.owner_name.isEmpty()) {
					llOwner.setVisibility(View.GONE);
				} else {
					llOwner.setVisibility(View.VISIBLE);
				}
        		
        	    final TextView tvFromAddress = (TextView)v.findViewById(R.id.tvFromAddress);
        	    final TextView tvToAddress = (TextView)v.findViewById(R.id.tvToAddress);
        	    final TextView tvOwner = (TextView)v.findViewById(R.id.tvOwner);
        	    final TextView tvCargo = (TextView)v.findViewById(R.id.tvCargo);
        	    final TextView tvDate = (TextView)v.findViewById(R.id.tvDate);
        	    final TextView tvPrice = (TextView)v.findViewById(R.id.tvPrice);
        	    final TextView tvToll = (TextView)v.findViewById(R.id.tvToll);
        	    
        	    // Origin and destination are each shown as "city - uf" from the lot's addresses.
        	    tvFromAddress.setText(offer.ordem.lot.fromAdress.city.name + " - " + offer.ordem.lot.fromAdress.city.uf);
        	    tvToAddress.setText(offer.ordem.lot.toAddress.city.name + " - " + offer.ordem.lot.toAddress.city.uf);
        	    tvOwner.setText(offer.owner_name);
        	    // Cargo text is the cargo type description, a slash, then the cargo name.
        	    tvCargo.setText(offer.ordem.lot.cargo.cargoType.description + " / " + offer.ordem.lot.cargo.name);
        	    // The formatted price is followed directly by the lot's price type description,
        	    // with no separator added here.
        	    tvPrice.setText(CurrencyUtils.getThousandWithDecimalStringFormatted(offer.price) + offer.ordem.lot.priceType.description);
        	    tvDate.setText(DateUtils.getFormattedDateForOffer(offer.ordem.date));
        	    // Shows "com pedágio" (toll included) or "sem pedágio" (toll not included) from
        	    // toll_included.
        	    tvToll.setText(offer.toll_included ? "com pedágio" : "sem pedágio") ;
        	
        		break;
        	case TYPE_SEPARATOR:
        		v = mInflater.inflate(R.layout.section_offer, null);
        		// Only an exact String header sets the separator text; any other header object
        		// leaves the layout's own text in place.
        		if(mData.get(position).getClass().equals(String.class)) {
        			String textSection = (String) mData.get(position);
    			
        			TextView textSeparator = (TextView) v.findViewById(R.id.textSeparator);
        			textSeparator.setText(textSection);
        		}
    		break;
        }
		
		return v;
	}
}
