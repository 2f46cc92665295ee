/* Stand-in for SRB's Java client: a query condition, tested by SRBServer. */
package edu.sdsc.grid.io;

import java.io.IOException;
import java.io.Serializable;

public class MetaDataCondition implements Serializable {
	final String field;
	final int operator;
	final String value;

	MetaDataCondition(String field, int operator, String value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	/** Operators: 0 equal, 1 not equal, 10 like (SQL's: % is any run of characters, _ any one). */
	public boolean matches(String candidate) throws IOException {
		switch (operator) {
		case 0: return candidate.equals(value);
		case 1: return !candidate.equals(value);
		case 10: return candidate.matches(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		default: throw new IOException("Unknown operator " + operator);
		}
	}
}
