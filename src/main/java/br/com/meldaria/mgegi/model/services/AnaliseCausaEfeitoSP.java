/*
 * Remote EJB interface for five cause-and-effect operations. Each returns void and takes a
 * ServiceContext, so both input and output travel through it, matching the same-named methods of
 * AnaliseCausaEfeitoSPBean.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AnaliseCausaEfeitoSP extends EJBObject {

	void criarPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;	
	
	void adicionarCausa(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void removerCausa(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void editarCausa(ServiceContext ctx) throws MGEModelException, RemoteException;

	void adicionarCausaPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;
}
