/*
 * Declares the factory through which clients obtain MetasGerenciaisSP, plus its two lookup names.
 */
package br.com.meldaria.mgegi.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for Enterprise Bean: MetasGerenciaisSP
 *
 */
public interface MetasGerenciaisSPHome extends EJBHome {

	public static final String 	COMP_NAME 	= "java:comp/env/ejb/" 	+ "MetasGerenciaisSP";
	/**
	 * Concatenates to mge/mgegi/ejb/session/MetasGerenciaisSP.
	 */
	public static final String 	JNDI_NAME 	= "mge/"				+ "mgegi"
																		+ "/ejb/session/"
																		+ "MetasGerenciaisSP";

	public MetasGerenciaisSP create()
		throws CreateException,RemoteException;
}
