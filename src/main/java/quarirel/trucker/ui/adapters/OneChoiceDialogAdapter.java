/*
 * Shows a list of string choices with a toggle per row, checked when the row's position is in
 * checkeds, using the one-choice row layout. The checkeds list is public and held by reference, so
 * whoever owns it controls which rows appear selected on the next redraw. Recycled rows from
 * convertView are reused, and each call rewrites the label and toggle.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import quarirel.trucker.R;

import java.util.ArrayList;

public class OneChoiceDialogAdapter extends BaseAdapter {

	/**
	 * Positions of selected rows; the class itself neither adds nor removes entries.
	 */
	public ArrayList<Integer> checkeds;
	private final Context context;
    private final ArrayList<String> choices;
    
	public OneChoiceDialogAdapter(Context context, ArrayList<String> values, ArrayList<Integer> checkeds) {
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
        // Inflates only for a new row, attaching layout params from parent without adding the view
        // to it.
        if (convertView == null) {
        	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	convertView = inflater.inflate(R.layout.item_dialog_one_choice, parent, false);
        }
        
        final ToggleButton imgvCheck = (ToggleButton)convertView.findViewById(R.id.imgvCheck);
        final TextView tvCheck = (TextView)convertView.findViewById(R.id.tvCheck);
        
        final String stringChecked = choices.get(position);
        tvCheck.setText(stringChecked);
        
        
        // The toggle is set in both branches so a recycled row never keeps another row's state;
        // the label color is white in either case.
        if (this.checkeds.contains(position)) {
        	imgvCheck.setChecked(true);
    		tvCheck.setTextColor(Color.WHITE);
		} else {
			imgvCheck.setChecked(false);
    		tvCheck.setTextColor(Color.WHITE);
		}
		
		// Row view is left non-clickable and non-focusable so the list handles item clicks.
		convertView.setClickable(false);
		convertView.setFocusable(false);        
        
        return convertView;
	}
	
}
