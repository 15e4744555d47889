/*
 * Backs a list where city and state results sit under String headers. Callers clear it, then
 * append headers and items in display order, and each append notifies the view. getItemViewType
 * tells the two kinds apart by the recorded header positions, and getView inflates and fills the
 * matching layout.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.CidadeEstado;
import quarirel.trucker.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Search results for states and cities, mixed with String section headers in one list. Rows of
 * view type 0 hold a CidadeEstado; a position is a header only if it was added through
 * addSectionHeaderItem.
 */
public class PreferenciasLocalCidadeEstadoAdapter extends BaseAdapter {

	private final static int TYPE_ITEM = 0;
	private final static int TYPE_SEPARATOR = 1;

	/**
	 * Entries are never removed one by one, so an index recorded in sectionHeader keeps pointing
	 * at its header until clearAdapter empties both.
	 */
	private final ArrayList<Object> mData = new ArrayList<Object>();
	/** Positions in mData that hold headers. Items are only ever appended. */
	private final TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private final LayoutInflater mInflater;

	public PreferenciasLocalCidadeEstadoAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/** Rows and header positions are cleared together. */
	public void clearAdapter() {
		mData.clear();
		sectionHeader.clear();
		notifyDataSetChanged();
	}

	public void addItem(final CidadeEstado item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final String item) {
		mData.add(item);
		// The header's index is the slot just filled; for example, a header added after two items
		// is recorded at 2.
		sectionHeader.add(mData.size() - 1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// This must match the two TYPE_ constants. ListView keeps one recycle pool per type, which
		// is why a recycled convertView always has the layout its branch expects.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/** A CidadeEstado for rows of type 0, the header String otherwise. */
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
		switch (getItemViewType(position)) {
		case TYPE_ITEM:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_preferencias, parent, false);
			}
			// The cast holds because positions outside sectionHeader were filled only through
			// addItem.
			CidadeEstado cidadeEstado = (CidadeEstado) mData.get(position);
			TextView tvPreferencia = (TextView) convertView.findViewById(R.id.tvPreferencia);
			// States (city_id "0") show their name alone; cities show "name - state_id".
			if ("0".equals(cidadeEstado.city_id) || cidadeEstado.state_id == null) {
				tvPreferencia.setText(cidadeEstado.name);
			} else {
				tvPreferencia.setText(cidadeEstado.name + " - " + cidadeEstado.state_id);
			}
			break;
		case TYPE_SEPARATOR:
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.section_offer, parent, false);
			}
			TextView textSeparator = (TextView) convertView.findViewById(R.id.textSeparator);
			textSeparator.setText((String) mData.get(position));
			break;
		}
		return convertView;
	}
}
