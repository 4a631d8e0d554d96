package org.norrilio.android;

public interface VarMetaResources {
	/**
	 * Interface fields are implicitly static final, so this table is built once. A null entry
	 * means no label resource.
	 */
	Integer[][] labelResources = buildLabelResources();
	String defaultValue = null;

	static Integer[][] buildLabelResources() {
		Integer[] auth = new Integer[3];
		auth[0] = R.string.varmeta_current_value_parago;
		// Columns 1 and 2 share the same string.
		auth[1] = auth[2] = R.string.varmeta_current_value_readyclaim;
		return new Integer[][] {
			auth,
			new Integer[] { R.string.varmeta_category_parago, null, null },
			new Integer[] { R.string.varmeta_capitalised_parago, null, null }
		};
	}
}
