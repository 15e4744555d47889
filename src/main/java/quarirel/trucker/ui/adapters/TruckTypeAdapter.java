/*
 * Supplies one text row per TruckType from the given list, showing its description. Row views are
 * recycled through convertView, and item ids come from each type's id field rather than its
 * position.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.TruckType;
import quarirel.trucker.R;

import java.util.List;

class TruckTypeAdapter extends BaseAdapter {
	private final Context context;
	private final List<TruckType> carrocerias;

	public TruckTypeAdapter(Context context, List<TruckType> carrocerias) {
		this.context = context;
		this.carrocerias = carrocerias;
	}

	public int getCount() {
		return carrocerias.size();
	}

	public Object getItem(int position) {
		return carrocerias.get(position);
	}

	public long getItemId(int position) {
		// Returns the truck type's own id, not the row position.
		return carrocerias.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_truck_type, null);

		// The description is placed in the view with id celular in item_truck_type.
		TextView nome = (TextView) convertView.findViewById(R.id.celular);

		TruckType carroceria = carrocerias.get(position);

		nome.setText(carroceria.description);
		return convertView;
	}
}
