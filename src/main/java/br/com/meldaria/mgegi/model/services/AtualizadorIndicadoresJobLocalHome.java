/*
 * Local home that creates AtualizadorIndicadoresJobLocal references and is bound under the
 * component and global names held in the constants below.
 */
package br.com.meldaria.mgegi.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AtualizadorIndicadoresJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AtualizadorIndicadoresJobLocal";
  public static final String JNDI_NAME = "AtualizadorIndicadoresJobLocal";
  
  public abstract AtualizadorIndicadoresJobLocal create()
    throws CreateException;
}
