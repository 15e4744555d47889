/*
 * Renders saved location preferences, each either a route between two places or a single place, as
 * one HTML-styled line per row. getView builds the title string from the Local at that position
 * and converts it to spans with Html.fromHtml. The public locais list is kept by reference, so the
 * owner's changes show on the next redraw.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.Local;
import quarirel.trucker.R;

import java.util.ArrayList;

public class PreferenciasLocalAdapter extends BaseAdapter {

	private final Context context;
    /**
     * Public and shared with the caller; getCount and getView read its current contents.
     */
    public ArrayList<Local> locais;
    
	public PreferenciasLocalAdapter(Context context, ArrayList<Local> values) {
    	this.locais = values;
    	this.context = context;
    }

	@Override
	public int getCount() {
		return locais.size();
	}

	@Override
	public Local getItem(int position) {
        return locais.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when none is recycled, giving it parent's layout params without
        // attaching it.
        if (convertView == null) {
        	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(R.layout.item_preferencias, parent, false);
        }

        final TextView tvPreferencia = (TextView)convertView.findViewById(R.id.tvPreferencia);
        
        final Local local = locais.get(position);
		String title;

		// Routes show origin and destination; non-routes show the single city field.
		if (local.isRoute) {
			// Same origin and destination names, ignoring case, collapse to just the origin place.
			if (local.origin.name.equalsIgnoreCase(local.destination.name)) {
				// A city_id of "0" marks a state-wide entry, shown as name plus " (Estado)";
				// otherwise as name, hyphen, state_id, e.g. name "X" and state_id "Y" give "X-Y".
				title = "<b><font color=#ff3c3f42>" +
						(local.origin.city_id.equalsIgnoreCase("0") ? local.origin.name + " (Estado)" : local.origin.name + "-" + local.origin.state_id) +
						"</font></b>";
			} else {
				// Different places are joined with " > " from origin to destination, each
				// formatted by the same city_id rule.
				title = "<b><font color=#ff3c3f42>" +
						(local.origin.city_id.equalsIgnoreCase("0") ? local.origin.name + " (Estado)" : local.origin.name + "-" + local.origin.state_id) +
						" > " +
						(local.destination.city_id.equalsIgnoreCase("0") ? local.destination.name + " (Estado)" : local.destination.name + "-" + local.destination.state_id) +
						"</font></b>";
			}

			// Round-trip routes get " (ida e volta)" appended outside the bold tag, in a second
			// color.
			if (local.isBothDirection) {
				title += "<font color=#ffb1b1b1> (ida e volta)</font>";
			}
			
    	} else {
    		title = "<b><font color=#ff3c3f42>" +
					(local.city.city_id.equalsIgnoreCase("0") ? local.city.name + " (Estado)" : local.city.name + "-" + local.city.state_id) +
					"</font></b>";
		}
        
        // Html.fromHtml turns the b and font tags into styled spans shown in the TextView.
        tvPreferencia.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
        
		convertView.setClickable(false);
		convertView.setFocusable(false);        
        
        return convertView;
	}
}
