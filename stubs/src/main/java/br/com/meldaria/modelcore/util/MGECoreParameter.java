/*
 * Stand-in (stubs/) for the host ERP's system parameters, read from PARAMETRO.VALOR by CHAVE.
 */
package br.com.meldaria.modelcore.util;

import java.sql.ResultSet;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

/**
 * Reads PARAMETRO.VALOR by CHAVE; a missing key gives null, false or 0.
 */
public class MGECoreParameter {

	public static String getParameter(String chave) throws Exception {
		NativeSql sql = new NativeSql(new JdbcWrapper(null));
		try {
			sql.appendSql("SELECT VALOR FROM PARAMETRO WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", chave);
			ResultSet rs = sql.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public static boolean getParameterAsBoolean(String chave) throws Exception {
		String valor = getParameter(chave);
		return "S".equals(valor) || "true".equalsIgnoreCase(valor);
	}

	public static int getParameterAsInt(String chave) throws Exception {
		String valor = getParameter(chave);
		return valor == null ? 0 : Integer.parseInt(valor.trim());
	}
}
