/*
 * Backs a list of vehicle rows grouped under header rows, keeping headers and Vehicle objects in
 * one ArrayList and header indices in a TreeSet. Callers append in display order with
 * addSectionHeaderItem and addItem, and clearAdapter empties both together. getView reads
 * getItemViewType to choose between a header layout filled from a String and a vehicle layout
 * filled from the vehicle's truck and active flag. Every mutator calls notifyDataSetChanged so the
 * list updates after each add.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quarirel.commons.bean.Vehicle;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.LazyImage.LazyImage;
import quarirel.trucker.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class VehicleSectionAdapter extends BaseAdapter {
	private final Context context;

	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final ArrayList<Object> mData = new ArrayList<Object>();
	/**
	 * Positions of header rows; kept in step with mData so a header index always points to a
	 * String.
	 */
	private final TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private final LayoutInflater mInflater;

	public VehicleSectionAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void clearAdapter() {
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
		// Stores the appended index; e.g. header, two vehicles, header gives {0, 3}.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, 0 for vehicles and 1 for headers, matching getItemViewType.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final int rowType = getItemViewType(position);

		switch (rowType) {
		case TYPE_ITEM:
			// Inflates a new row on every call, so nothing from a previously shown vehicle
			// survives.
			convertView = mInflater.inflate(R.layout.item_veiculos, null);

			final ImageView ivPerfil = (ImageView) convertView.findViewById(R.id.ivPerfil);
			final TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);
			final TextView tvPlaca = (TextView) convertView.findViewById(R.id.tvPlaca);

			// Non-header positions must hold Vehicle objects for this cast to succeed.
			Vehicle vehicle = (Vehicle)mData.get(position);

			// Without a truck, name and plate keep the layout's own text; only the colors below
			// are still applied.
			if (vehicle.truck != null) {
				// An empty photo skips the image request, leaving ivPerfil as the layout defines
				// it.
				if(!vehicle.truck.photo.isEmpty()) {
					LazyImage.getInstance(context).DisplayImage(Api.getThumbPhotoUrl(vehicle.truck.photo), ivPerfil, R.drawable.meusfretes_placeholderveiculo_caminhao);
				}
				
				tvNome.setText(vehicle.truck.alias);
				tvPlaca.setText(vehicle.truck.plate);
			}
			
			// Active vehicles use purple for alias and plate, inactive ones gray4.
			if (vehicle.active){
				tvNome.setTextColor(context.getResources().getColor(R.color.purple));
				tvPlaca.setTextColor(context.getResources().getColor(R.color.purple));
			} else {
				tvNome.setTextColor(context.getResources().getColor(R.color.gray4));
				tvPlaca.setTextColor(context.getResources().getColor(R.color.gray4));
			}

			break;
		case TYPE_SEPARATOR:
			convertView = mInflater.inflate(R.layout.section_offer, null);
			// Header positions must hold a String, used as the separator label.
			String textSection = (String) mData.get(position);
			TextView textSeparator = (TextView) convertView.findViewById(R.id.textSeparator);
			textSeparator.setText(textSection);
			break;
		}
		return convertView;
	}
	
	
}
