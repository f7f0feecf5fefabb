/*
 * Remote EJB interface for three access operations that return nothing. Each takes a
 * ServiceContext that carries both the request and the response, matching the same-named methods
 * of AcessoUnidadeGerencialSPBean.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AcessoUnidadeGerencialSP extends EJBObject {

	void buscarUsuariosGrupos(ServiceContext ctx) throws MGEModelException, RemoteException;	
	
	void buscarUnidadesGerenciais(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void salvarAcessos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
