/*
 * Stand-in (stubs/) for the host ERP's data dictionary, read from DIC_CAMPO and DIC_OPCAO.
 */
package br.com.meldaria.modelcore.metadata;

import java.sql.ResultSet;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class DataDictionaryUtils {

	/** The field of the entity's table with its options by VALOR; null without a DIC_CAMPO row. */
	public static FieldMetadata getFieldMetadata(String entidade, String campo) throws Exception {
		NativeSql sql = new NativeSql(new JdbcWrapper(null));
		try {
			sql.setNamedParameter("TABELA", EntityFacadeFactory.getDWFFacade().getDictionaryEntry(entidade));
			sql.setNamedParameter("CAMPO", campo);
			ResultSet rs = sql.executeQuery("SELECT DESCRICAO FROM DIC_CAMPO WHERE TABELA = :TABELA AND CAMPO = :CAMPO");
			if (!rs.next()) {
				return null;
			}
			FieldMetadata metadata = new FieldMetadata(rs.getString(1));
			rs = sql.executeQuery("SELECT VALOR, DESCRICAO FROM DIC_OPCAO WHERE TABELA = :TABELA AND CAMPO = :CAMPO ORDER BY VALOR");
			while (rs.next()) {
				metadata.getOptions().add(new FieldOption(rs.getString(1), rs.getString(2)));
			}
			return metadata;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
}
