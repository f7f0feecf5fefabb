/*
 * Stand-in (stubs/) for the host ERP's SQL text helpers.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;

public class SQLUtils {

	public static String buildINClauseByValues(String coluna, Collection<?> valores) {
		return buildINClauseByValues(coluna, valores, 1000, false);
	}

	/**
	 * "(COL IN (v1,v2) OR COL IN (...))" with at most maxItens values a list; an empty collection
	 * matches nothing (the module passes false as the last argument).
	 */
	public static String buildINClauseByValues(String coluna, Collection<?> valores, int maxItens, boolean negar) {
		if (valores.isEmpty()) {
			return "(1 <> 1)";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Object valor : valores) {
			if (i % maxItens == 0) {
				sb.append(i > 0 ? ") OR " : "").append(coluna).append(" IN (");
			} else {
				sb.append(",");
			}
			sb.append(valor instanceof BigDecimal ? ((BigDecimal) valor).toPlainString() : valor instanceof Number ? valor.toString() : "'" + String.valueOf(valor).replace("'", "''") + "'");
			i++;
		}
		return "(" + sb + "))";
	}
}
