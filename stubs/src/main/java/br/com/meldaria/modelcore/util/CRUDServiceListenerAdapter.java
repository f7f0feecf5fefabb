/*
 * Stand-in (stubs/) for the host ERP's CRUD listener base: the record service calls these around
 * loading and saving a row; each does nothing unless overridden.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

public class CRUDServiceListenerAdapter {

	public void beforeLoadRecord(DynamicVO vo) throws Exception {
	}

	public void beforeUpdate(DynamicVO vo) throws Exception {
	}

	public void afterInsert(DynamicVO vo) throws Exception {
	}
}
