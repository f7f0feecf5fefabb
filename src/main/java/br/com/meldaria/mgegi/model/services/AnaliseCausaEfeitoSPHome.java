/*
 * EJB home whose create() returns the AnaliseCausaEfeitoSP remote interface. The two constants
 * hold its component-environment name and its JNDI name.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AnaliseCausaEfeitoSPHome extends EJBHome {

	public static final String COMP_NAME="java:comp/env/ejb/AnaliseCausaEfeitoSP";
	public static final String JNDI_NAME="mge/mgegi/ejb/session/AnaliseCausaEfeitoSP";
	
	AnaliseCausaEfeitoSP create() throws CreateException, RemoteException;
}
