package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Container-facing subclass of the indicator job. The bean declares no activation or removal
 * callbacks, so those do nothing here.
 */
public class AtualizadorIndicadoresJobSession extends AtualizadorIndicadoresJobBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// The context goes to the job bean; this is the only callback here that does anything.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {

	}
}
