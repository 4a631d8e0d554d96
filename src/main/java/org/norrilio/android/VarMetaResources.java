/*
 * A constant table of string resource ids, built once when the interface is initialised. It has
 * three rows of three columns. The first row has an id in every column, with one id repeated in
 * columns 1 and 2. The other rows have an id only in column 0.
 */
package org.norrilio.android;

public interface VarMetaResources {
	/**
	 * A null entry means no label resource.
	 */
	Integer[][] labelResources = buildLabelResources();
	String defaultValue = null;

	static Integer[][] buildLabelResources() {
		Integer[] currentValueLabels = new Integer[3];
		currentValueLabels[0] = R.string.varmeta_current_value_parago;
		currentValueLabels[1] = currentValueLabels[2] = R.string.varmeta_current_value_readyclaim;
		return new Integer[][] {
			currentValueLabels,
			new Integer[] { R.string.varmeta_category_parago, null, null },
			new Integer[] { R.string.varmeta_capitalised_parago, null, null }
		};
	}
}
