/* Stand-in for SRB's Java client: a field a query returns. */
package edu.sdsc.grid.io;

import java.io.Serializable;

public class MetaDataSelect implements Serializable {
	final String field;

	MetaDataSelect(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
