/*
 * Remote business interface of the goal services. Every operation returns void, so input and
 * results travel only through the ServiceContext argument. Failures surface as MGEModelException,
 * or as RemoteException for errors in the remote call itself.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface MetasGerenciaisSP
  extends EJBObject
{
  public abstract void recalcularMetasPorExercicio(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void copiaMetasExercicio(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void copiaFaroisMeta(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void copiaParametroMeta(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void exportaFaroisMeta(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void exportaParametroMeta(ServiceContext sc)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarMetaGestaoIndicadores(ServiceContext sc)
    throws MGEModelException, RemoteException;

	/**
	 * Unlike the methods above, these two omit the abstract modifier, which changes nothing
	 * because interface methods are abstract either way.
	 */
	public void abrirFecharMetasExercicio(ServiceContext sc) throws MGEModelException, RemoteException;
	public void validarExpressao(ServiceContext sc) throws MGEModelException, RemoteException;
	}
