/*
 * Stand-in (stubs/) for the host ERP's finder: an entity, a criteria with ? parameters, an order and
 * a row limit.
 */
package br.com.meldaria.jape.util;

public class FinderWrapper {

	private final String entidade;
	private final String criterio;
	private final Object[] parametros;
	private String orderBy;
	private int maxResults = -1;

	public FinderWrapper(String entidade, String criterio, Object... parametros) {
		this.entidade = entidade;
		this.criterio = criterio;
		this.parametros = parametros == null ? new Object[] { null } : parametros;
	}

	public String getEntityName() {
		return entidade;
	}

	public String getCriteria() {
		return criterio;
	}

	public Object[] getParameters() {
		return parametros;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
