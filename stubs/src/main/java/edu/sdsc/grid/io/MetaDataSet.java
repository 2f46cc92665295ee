/* Stand-in for SRB's Java client: builds query conditions and selections. */
package edu.sdsc.grid.io;

public class MetaDataSet {

	public static MetaDataCondition newCondition(String field, int operator, String value) {
		return new MetaDataCondition(field, operator, value);
	}

	public static MetaDataSelect newSelection(String field) {
		return new MetaDataSelect(field);
	}

	public static MetaDataSelect[] newSelection(String[] fields) {
		MetaDataSelect[] selects = new MetaDataSelect[fields.length];
		for (int i = 0; i < fields.length; i++) {
			selects[i] = newSelection(fields[i]);
		}
		return selects;
	}
}
