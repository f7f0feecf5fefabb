/*
 * Remote EJB home that hands clients new ApuracaoResultadoSP references, published under the
 * component and global lookup names below.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ApuracaoResultadoSPHome
  extends EJBHome
{
  static final String COMP_NAME = "java:comp/env/ejb/ApuracaoResultadoSP";
  static final String JNDI_NAME = "mge/mgegi/ejb/session/ApuracaoResultadoSP";
  
  public abstract ApuracaoResultadoSP create()
    throws CreateException, RemoteException;
}
