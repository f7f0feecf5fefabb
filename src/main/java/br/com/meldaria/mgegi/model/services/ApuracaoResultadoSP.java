/*
 * Remote EJB interface with ten operations, each taking a ServiceContext and declaring
 * MGEModelException and RemoteException. Every method returns void, so any result has to travel
 * through the ServiceContext. The session beans in this document work that way, adding elements to
 * ctx.getBodyElement().
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ApuracaoResultadoSP extends EJBObject {

	void getMetadataTag(ServiceContext ctx) throws MGEModelException, RemoteException;	
	
	void buscarResultados(ServiceContext ctx) throws MGEModelException, RemoteException;

	void buscaAnalises(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void buscaPlanosAcaoMeta(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void buscaPlanosAcao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void criarAnalise(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void vincularAnalise(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void criarPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void vincularPlanoAcao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	void atualizarModoVisualizacao(ServiceContext ctx) throws MGEModelException, RemoteException;
}
