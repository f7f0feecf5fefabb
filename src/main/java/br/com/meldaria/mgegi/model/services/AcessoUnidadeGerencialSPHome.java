/*
 * EJB home whose create() returns the AcessoUnidadeGerencialSP remote interface. The two constants
 * hold its component-environment name and its JNDI name.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcessoUnidadeGerencialSPHome extends EJBHome {

	public static final String COMP_NAME="java:comp/env/ejb/AcessoUnidadeGerencialSP";
	public static final String JNDI_NAME="mge/mgegi/ejb/session/AcessoUnidadeGerencialSP";
	
	AcessoUnidadeGerencialSP create() throws CreateException, RemoteException;

}
