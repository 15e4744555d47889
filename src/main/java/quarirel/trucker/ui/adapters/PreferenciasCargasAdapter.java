/*
 * Lists cargo preference choices with a toggle per row, checked when the row's position is in the
 * checkeds list. Both lists are public and kept by reference, so the owner can change choices or
 * selection and the next redraw reflects them. Rows recycle through convertView, and each getView
 * call resets the label text, toggle state and label color.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import quarirel.trucker.R;

import java.util.ArrayList;

public class PreferenciasCargasAdapter extends BaseAdapter {

	/**
	 * Selected positions, matched against each row's int position.
	 */
	public ArrayList<Integer> checkeds;
	private final Context context;
    /**
     * Public so the caller can swap or edit the labels directly; getCount follows its current
     * size.
     */
    public ArrayList<String> choices;
    
	public PreferenciasCargasAdapter(Context context, ArrayList<String> values, ArrayList<Integer> checkeds) {
    	this.choices = values;
    	this.context = context;
    	this.checkeds = checkeds;
    }

	@Override
	public int getCount() {
		return choices.size();
	}

	@Override
	public String getItem(int position) {
        return choices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // New rows get the parent's layout params without being attached to it.
        if (convertView == null) {
        	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(R.layout.item_preferencias_cargas, parent, false);
        }
        
        final ToggleButton imgvCheck = (ToggleButton)convertView.findViewById(R.id.imgvCheck);
        final TextView tvCheck = (TextView)convertView.findViewById(R.id.tvCheck);
        
        final String stringChecked = choices.get(position);
        tvCheck.setText(stringChecked);
        
        
        // Checked rows use gray4 text and unchecked rows gray3; setting both branches clears state
        // left by a recycled row.
        if (this.checkeds.contains(position)) {
        	imgvCheck.setChecked(true);
    		tvCheck.setTextColor(context.getResources().getColor(R.color.gray4));
		} else {
			imgvCheck.setChecked(false);
    		tvCheck.setTextColor(context.getResources().getColor(R.color.gray3));
		}
		
		// The row view does not take clicks or focus itself, leaving item clicks to the list.
		convertView.setClickable(false);
		convertView.setFocusable(false);        
        
        return convertView;
	}
	
}
