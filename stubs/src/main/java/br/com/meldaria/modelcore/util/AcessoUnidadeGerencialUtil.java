/*
 * Stand-in (stubs/) for the host ERP's management-unit access rules over TMIAUG: a user reaches the
 * units granted to him or to his group, and every unit below them.
 */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.ResultSet;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class AcessoUnidadeGerencialUtil {

	/** "(UNG2.UNIDADE LIKE 'n1%' OR ...)" over the units the user reaches; "" when none. */
	public static String getNivelUnidadesComAcesso(BigDecimal codUsu) throws Exception {
		NativeSql sql = new NativeSql(new JdbcWrapper(null));
		StringBuilder condicao = new StringBuilder();
		try {
			sql.appendSql("SELECT DISTINCT UNG.UNIDADE FROM TMIAUG AUG INNER JOIN TMIUNG UNG ON UNG.CODUNG = AUG.CODUNG");
			sql.appendSql(" WHERE AUG.TEMACESSO = 'S' AND UNG.UNIDADE IS NOT NULL AND (AUG.CODUSU = :CODUSU OR (AUG.CODUSU = 0");
			sql.appendSql(" AND AUG.CODGRUPO = (SELECT CODGRUPO FROM USUARIO WHERE CODUSU = :CODUSU)))");
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				condicao.append(condicao.length() > 0 ? " OR " : "(").append("UNG2.UNIDADE LIKE '")
						.append(getNivelUnidade(rs.getString(1)).replace("'", "''")).append("%'");
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		return condicao.length() > 0 ? condicao.append(")").toString() : "";
	}

	public static String getNivelUnidade(String unidade) {
		return unidade == null ? null : unidade.trim();
	}
}
