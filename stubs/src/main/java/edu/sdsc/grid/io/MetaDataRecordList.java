/*
 * Stand-in for SRB's Java client: one record of a query's result. The rows of
 * a query are handed out in pages; the last record of a page leads to the next.
 */
package edu.sdsc.grid.io;

import java.util.List;

public class MetaDataRecordList {
	private final String[] fields;
	private final List<List<String>> rows;
	private final int row;
	private final int max;

	private MetaDataRecordList(String[] fields, List<List<String>> rows, int row, int max) {
		this.fields = fields;
		this.rows = rows;
		this.row = row;
		this.max = max;
	}

	/** The page of at most max records that starts at row from. */
	public static MetaDataRecordList[] page(String[] fields, List<List<String>> rows, int from, int max) {
		MetaDataRecordList[] page = new MetaDataRecordList[Math.min(max, rows.size() - from)];
		for (int i = 0; i < page.length; i++) {
			page[i] = new MetaDataRecordList(fields, rows, from + i, max);
		}
		return page;
	}

	public Object getValue(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(field)) {
				return rows.get(row).get(i);
			}
		}
		return null;
	}

	public boolean isQueryComplete() {
		return row + 1 >= rows.size();
	}

	public MetaDataRecordList[] getMoreResults() {
		return page(fields, rows, row + 1, max);
	}
}
