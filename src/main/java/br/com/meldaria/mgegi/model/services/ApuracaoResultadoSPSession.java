/*
 * Container-facing session bean that adds the SessionBean lifecycle to ApuracaoResultadoSPBean:
 * activation, passivation, context setup and removal are forwarded to the superclass, and creation
 * adds nothing.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ApuracaoResultadoSPSession
  extends ApuracaoResultadoSPBean
  implements SessionBean
{
  public void ejbActivate()
    throws EJBException, RemoteException
  {
    super.ejbActivate();
  }
  
  public void ejbPassivate()
    throws EJBException, RemoteException
  {
    super.ejbPassivate();
  }
  
  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }
  
  /**
   * Not part of the SessionBean interface and does nothing, so the context stays as set.
   */
  public void unsetSessionContext() {}
  
  public void ejbRemove()
    throws EJBException, RemoteException
  {
    super.ejbRemove();
  }
  
  /**
   * Matches the home's no-argument create() with no extra initialisation.
   */
  public void ejbCreate()
    throws CreateException {}
}
