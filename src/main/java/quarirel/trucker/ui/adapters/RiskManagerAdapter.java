/*
 * Supplies one text row per RiskManager from the given list, showing its name. Row views are
 * recycled through convertView, and item ids come from each entity's id field rather than its
 * position.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.RiskManager;
import quarirel.trucker.R;

import java.util.List;

class RiskManagerAdapter extends BaseAdapter {
	private final Context context;
	private final List<RiskManager> seguradoras;

	public RiskManagerAdapter(Context context, List<RiskManager> seguradoras) {
		this.context = context;
		this.seguradoras = seguradoras;
	}

	public int getCount() {
		return seguradoras.size();
	}

	public Object getItem(int position) {
		return seguradoras.get(position);
	}

	public long getItemId(int position) {
		// Uses the entity's id, so the list reports stable ids tied to the data instead of row
		// positions.
		return seguradoras.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_riskmanager, null);

		// The name goes into the view with id celular in item_riskmanager.
		TextView nome = (TextView) convertView.findViewById(R.id.celular);

		RiskManager seguradora = seguradoras.get(position);

		nome.setText(seguradora.name);
		return convertView;
	}
}
