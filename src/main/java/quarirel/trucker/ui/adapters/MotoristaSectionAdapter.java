/*
 * Backs a list that mixes header rows and driver rows in one flat ArrayList, with a separate set
 * of indices marking which positions are headers. Callers build the list in display order with
 * addSectionHeaderItem and addItem, and clearAdapter empties both structures together.
 * getItemViewType reads the index set, and getView uses that type to pick a layout and to decide
 * whether the stored object is cast to Driver or to String. Each mutator calls
 * notifyDataSetChanged, so the list redraws after every single add.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import quarirel.commons.bean.Driver;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.LazyImage.LazyImage;
import quarirel.trucker.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class MotoristaSectionAdapter extends BaseAdapter {
	private final Context context;

	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;
	private final ArrayList<Object> mData = new ArrayList<Object>();
	/**
	 * Positions in mData that hold header rows; it must be cleared whenever mData is, or old
	 * indices would mark driver rows as headers.
	 */
	private final TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private final LayoutInflater mInflater;

	public MotoristaSectionAdapter(Context context) {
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
		// The new element's index is size minus one; e.g. header "A", one driver, then header "B"
		// leaves this set as {0, 2}.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the distinct values getItemViewType can return, TYPE_ITEM 0 and
		// TYPE_SEPARATOR 1.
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
			// A fresh row is inflated on every call and convertView is not reused, so no colors or
			// image from another row carry over.
			convertView = mInflater.inflate(R.layout.item_motorista, null);

			final ImageView ivPerfil = (ImageView) convertView.findViewById(R.id.ivPerfil);
			final TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);
			final TextView tvCelular = (TextView) convertView.findViewById(R.id.tvCelular);

			// Non-header positions must hold Driver objects, or this cast throws
			// ClassCastException.
			Driver driver = (Driver)mData.get(position);

			// Requests the thumbnail for the driver's photo into ivPerfil, passing the placeholder
			// drawable to show in its place.
			LazyImage.getInstance(context).DisplayImage(Api.getThumbPhotoUrl(driver.photo), ivPerfil, R.drawable.meusdados_placeholderperfil);
			tvNome.setText(driver.name);
			tvCelular.setText(driver.cellphone);
			
			// Active drivers get purple name and phone text, inactive ones gray4.
			if (driver.active){
				tvNome.setTextColor(context.getResources().getColor(R.color.purple));
				tvCelular.setTextColor(context.getResources().getColor(R.color.purple));
			} else {				
				tvNome.setTextColor(context.getResources().getColor(R.color.gray4));
				tvCelular.setTextColor(context.getResources().getColor(R.color.gray4));
			}

			break;
		case TYPE_SEPARATOR:
			convertView = mInflater.inflate(R.layout.section_offer, null);
			// Header positions must hold a String, which becomes the separator label.
			String textSection = (String) mData.get(position);
			TextView textSeparator = (TextView) convertView.findViewById(R.id.textSeparator);
			textSeparator.setText(textSection);
			break;
		}
		return convertView;
	}
	
	
}
