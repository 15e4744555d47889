/*
 * Feeds Driver beans to a Spinner. The closed view and the dropdown rows both go through bind,
 * which reuses a recycled row or inflates the platform's one-line layout and then writes the
 * driver's name into it.
 */
package quarirel.trucker.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import quarirel.commons.bean.Driver;

import java.util.ArrayList;

/**
 * Drivers for a Spinner, each row showing the driver's name. The list is kept by reference.
 */
public class MotoristasAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<Driver> motoristas;

	public MotoristasAdapter(Context context, ArrayList<Driver> motoristas) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.motoristas = motoristas;
	}

	@Override
	public int getCount() {
		return motoristas.size();
	}

	@Override
	public Driver getItem(int position) {
		return motoristas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id, so ids follow list order and not any identity of
		// the driver.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent);
	}

	private View bind(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds text1, so only a fresh row is inflated; parent only
		// supplies layout params, since attach is false.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView nome = (TextView) convertView.findViewById(android.R.id.text1);
		nome.setText(getItem(position).name);
		return convertView;
	}
}
