/*
 * Stand-in (stubs/) for the host ERP's JDBC helpers.
 */
package com.meldaria.util;

import java.sql.ResultSet;

public class JdbcUtils {

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}
}
