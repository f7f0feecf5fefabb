/*
 * Stand-in (stubs/) for the host ERP's JdbcWrapper: a handle on the thread's JDBC connection, or on a
 * connection of its own for another data source. Not the host's code.
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;

import br.com.meldaria.jape.core.JapeSession;

public class JdbcWrapper {

	private final Connection propria;

	/** A wrapper on the thread's connection (null) or on a connection it closes itself. */
	public JdbcWrapper(Connection propria) {
		this.propria = propria;
	}

	public Connection getConnection() throws Exception {
		return propria != null ? propria : JapeSession.getConnection();
	}

	public void openSession() {
	}

	/** 0: the Oracle form of the module's SQL. */
	public int getDialect() {
		return 0;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null && jdbc.propria != null) {
			try {
				jdbc.propria.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
