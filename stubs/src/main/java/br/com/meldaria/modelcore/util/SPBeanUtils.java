/*
 * Stand-in (stubs/) for the host ERP's session-bean helpers.
 */
package br.com.meldaria.modelcore.util;

import javax.ejb.SessionContext;

import br.com.meldaria.modelcore.MGEModelException;

public class SPBeanUtils {

	/** Marks the container transaction for rollback, then throws as MGEModelException.throwMe. */
	public static void throwExceptionRollingBack(Exception e, SessionContext ctx) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
