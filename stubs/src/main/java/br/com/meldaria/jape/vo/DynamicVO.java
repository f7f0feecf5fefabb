/*
 * Stand-in (stubs/) for the host ERP's DynamicVO: an entity's row as named values.
 */
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/**
 * Keys values by upper-cased name, so lookups ignore case. Missing values read as null, zero or
 * false; asTimestamp casts directly.
 */
public class DynamicVO implements EntityVO {

	private final String entidade;
	private final Map<String, Object> valores = new LinkedHashMap<String, Object>();

	public DynamicVO(String entidade) {
		this.entidade = entidade;
	}

	public String getEntityName() {
		return entidade;
	}

	public Map<String, Object> getProperties() {
		return valores;
	}

	public boolean containsProperty(String nome) {
		return valores.containsKey(nome.toUpperCase());
	}

	public Object getProperty(String nome) {
		return valores.get(nome.toUpperCase());
	}

	public void setProperty(String nome, Object valor) {
		valores.put(nome.toUpperCase(), valor);
	}

	public String asString(String nome) {
		Object valor = getProperty(nome);
		if (valor instanceof BigDecimal) {
			return ((BigDecimal) valor).toPlainString();
		}
		return valor == null ? null : valor.toString();
	}

	public BigDecimal asBigDecimal(String nome) {
		Object valor = getProperty(nome);
		if (valor == null || valor instanceof BigDecimal) {
			return (BigDecimal) valor;
		}
		return new BigDecimal(valor.toString().trim());
	}

	public BigDecimal asBigDecimalOrZero(String nome) {
		BigDecimal valor = asBigDecimal(nome);
		return valor == null ? BigDecimal.ZERO : valor;
	}

	public int asInt(String nome) {
		BigDecimal valor = asBigDecimal(nome);
		return valor == null ? 0 : valor.intValue();
	}

	public boolean asBoolean(String nome) {
		return "S".equals(asString(nome));
	}

	public Timestamp asTimestamp(String nome) {
		return (Timestamp) getProperty(nome);
	}

	public char[] asClob(String nome) {
		String valor = asString(nome);
		return valor == null ? null : valor.toCharArray();
	}

	/** The row of that entity whose key columns hold this VO's values of the same names. */
	public DynamicVO asDymamicVO(String entidadeRelacionada) throws Exception {
		return EntityFacadeFactory.getDWFFacade().findRelated(entidadeRelacionada, this);
	}
}
