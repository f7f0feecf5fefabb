/*
 * A concrete session bean that inherits every service operation from MetasGerenciaisSPBean. Its
 * lifecycle overrides only delegate to the parent, and ejbCreate and unsetSessionContext do
 * nothing.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MetasGerenciaisSPSession extends MetasGerenciaisSPBean implements SessionBean {
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Delegating keeps the context stored in the parent, where the rollback paths read it.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {}
}
