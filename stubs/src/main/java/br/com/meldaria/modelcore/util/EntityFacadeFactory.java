/*
 * Stand-in (stubs/) for the host ERP's facade factory.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {

	private static EntityFacade facade;

	public static synchronized EntityFacade getDWFFacade() {
		if (facade == null) {
			facade = new EntityFacade();
		}
		return facade;
	}
}
