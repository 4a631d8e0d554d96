/*
 * Supplies the rows of a category spinner: a blank first entry meaning no category, then an
 * optional extra category, then the given list. The closed spinner shows the blank entry as empty
 * text, while the dropdown shows it as an italic "none" label. Every other name passes through
 * Asset.encodeTab in both views.
 */
package org.norrilio.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class CategorySpinnerAdapter extends ArrayAdapter<String> {
	/**
	 * For example, categories {"A","B"} with extra "C" give "", "C", "A", "B". With extra "A" they
	 * give "", "A", "B", because an extra already in the list is not added twice. Position 0 is
	 * always blank.
	 */
	public CategorySpinnerAdapter(Context context, String[] categories, String extraCategory) {
		super(context, 0);
		List<String> asList = Arrays.asList(categories);
		add("");
		if (extraCategory != null && !asList.contains(extraCategory)) add(extraCategory);
		addAll(asList);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		String category = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.category_spinner_dropdown, parent, false);
		}
		
		// A row layout that is not a TextView is returned as inflated, without a label.
		if (convertView instanceof TextView) {
			TextView label = (TextView) convertView;
			// The typeface is set in both branches because a recycled view may still be italic
			// from a blank row.
			if (category == null || category.isEmpty()) {
				label.setTypeface(null, Typeface.ITALIC);
				label.setText(R.string.vartype_category_none);
			} else {
				label.setTypeface(null, Typeface.NORMAL);
				label.setText(Asset.encodeTab(category));
			}
		}
		
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String category = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.category_spinner_item, parent, false);
		}
		
		if (convertView instanceof TextView) {
			TextView label = (TextView) convertView;
			label.setText(category != null && !category.isEmpty() ? Asset.encodeTab(category): "");
		}
		
		return convertView;
	}
}
