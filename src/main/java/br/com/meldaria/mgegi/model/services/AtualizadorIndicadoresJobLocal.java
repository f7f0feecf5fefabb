/*
 * Local EJB view that exposes only the scheduled onSchedule entry point of the indicator update
 * job.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface AtualizadorIndicadoresJobLocal
  extends EJBLocalObject
{
  public abstract void onSchedule()
    throws MGEModelException;
}
