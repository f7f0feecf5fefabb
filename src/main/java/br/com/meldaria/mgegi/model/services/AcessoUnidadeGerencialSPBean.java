/*
 * Serves three requests about which users or groups may access which management units. Parameters
 * come from the ServiceContext request, and the list methods answer by appending a resultado
 * element to its body. buscarUsuariosGrupos and buscarUnidadesGerenciais only read and list rows.
 * salvarAcessos takes codes back and upserts one AcessoUnidadeGerencial record per code-and-unit
 * pair. Each method opens its own JapeSession and closes it in finally. The calls share nothing
 * but the SessionContext kept by setSessionContext, which only salvarAcessos uses, to roll back on
 * failure.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public abstract class AcessoUnidadeGerencialSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext. salvarAcessos passes it to
	 * SPBeanUtils.throwExceptionRollingBack, so it has to be set before that method can fail.
	 */
	private SessionContext context;
	
	/**
	 * Chosen by the buscarUsuarios attribute of params, this lists either every group except the
	 * caller's own and group 0, or every user except the caller and user 0. Each row becomes a
	 * linha with CODIGO and NOME. Example: user 5, logged in among users 0, 3, 5 and 7, gets rows
	 * for 3 and 7 in that order.
	 */
	public void buscarUsuariosGrupos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			Element resultadosParam = ctx.getRequestBody().getChild("params");
			boolean buscarUsuarios = XMLUtils.getAttributeAsBoolean(resultadosParam, "buscarUsuarios");
			
	
			Collection<DynamicVO> resultado = null;
			Element resultadoElem = new Element("resultado");
			FinderWrapper finder = null;
			
			if(!buscarUsuarios) {
				BigDecimal grupoUsu = AuthenticationInfo.getCurrent().getGroupID();
				// The caller's group is excluded through the bound parameter and group 0 by the
				// literal. Ordering by CODGRUPO keeps the row order the same across calls.
				finder = new FinderWrapper("GrupoUsuario","this.CODGRUPO <> ? AND this.CODGRUPO <> 0", new Object[] {grupoUsu});
				finder.setOrderBy("this.CODGRUPO");
				resultado = dwfEntity.findByDynamicFinderAsVO(finder);
				
				for (DynamicVO grupoUsuarioVO : resultado) {
					Element linha = new Element("linha");
					XMLUtils.addContentElement(linha, "CODIGO", grupoUsuarioVO.getProperty("CODGRUPO"));
					XMLUtils.addContentElement(linha, "NOME", grupoUsuarioVO.getProperty("NOMEGRUPO"));
					resultadoElem.addContent(linha);
				}
				
			}else {
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				// Same filter as the group branch, but on CODUSU against the caller's user ID,
				// with names taken from NOMEUSU.
				finder = new FinderWrapper("Usuario","this.CODUSU <> ? AND this.CODUSU <> 0", new Object[] {codUsu});
				finder.setOrderBy("this.CODUSU");
				resultado = dwfEntity.findByDynamicFinderAsVO(finder);
				
				for (DynamicVO usuarioVO : resultado) {
					Element linha = new Element("linha");
					XMLUtils.addContentElement(linha, "CODIGO", usuarioVO.getProperty("CODUSU"));
					XMLUtils.addContentElement(linha, "NOME", usuarioVO.getProperty("NOMEUSU"));
					resultadoElem.addContent(linha);
				}
			}
			// On success this is appended even when no row matched, so the response then carries
			// an empty resultado element.
			ctx.getBodyElement().addContent(resultadoElem);

		} catch (Exception e) {
			// Errors here go to MGEModelException.throwMe rather than the rolling-back helper used
			// by salvarAcessos; this method writes no records.
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and on failure; hnd is still null if JapeSession.open itself threw.
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists every management unit as CODIGO/NOME rows taken from CODUNG and DESCRICAO, ordered by
	 * CODUNG.
	 */
	public void buscarUnidadesGerenciais(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			Element resultadoElem = new Element("resultado");
	
			// The empty where clause excludes no row. Unlike the finders above, the order-by
			// column is written without the this. prefix.
			FinderWrapper finder = new FinderWrapper("UnidadeGerencial","");
			finder.setOrderBy("CODUNG");
			Collection<DynamicVO> resultado = dwfEntity.findByDynamicFinderAsVO(finder);
			
			for (DynamicVO unidadeVO : resultado) {
				Element linha = new Element("linha");
				XMLUtils.addContentElement(linha, "CODIGO", unidadeVO.getProperty("CODUNG"));
				XMLUtils.addContentElement(linha, "NOME", unidadeVO.getProperty("DESCRICAO"));
				resultadoElem.addContent(linha);
			}
			ctx.getBodyElement().addContent(resultadoElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * For every code under acessos and every unit under unidades, sets TEMACESSO to S, updating
	 * the existing record or creating one. With two codes and three units, the inner body runs six
	 * times. salvarUsuarios decides whether the codes are user IDs or group IDs; the other key
	 * column is zero.
	 */
	public void salvarAcessos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Reads a child named param, not params as the list methods do, and getRequiredChild
			// is used for it.
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			boolean salvarUsuarios = XMLUtils.getAttributeAsBoolean(paramElem, "salvarUsuarios");

			Element acessoElement = paramElem.getChild("acessos");
			// Both acessos and unidades must be present, and each of their children holds a
			// numeric code as its text content.
			Collection<Element> acessos = acessoElement.getChildren();
			Element unidadesElement = paramElem.getChild("unidades");
			Collection<Element> unidades = unidadesElement.getChildren();
			
			for (Element acessoElem : acessos) {
	
				for (Element unidadeElem : unidades) {
					BigDecimal codUng = XMLUtils.getContentAsBigDecimal(unidadeElem);
					// Depends only on the outer element, so it stays the same for every unit
					// within one outer iteration.
					BigDecimal codigo = XMLUtils.getContentAsBigDecimal(acessoElem);
	
	
					try {
						PersistentLocalEntity entityAcessoUnidade = null;
						// The key is ordered unit, user, group: (codUng, codigo, 0) for users and
						// (codUng, 0, codigo) for groups. This matches the CODUSU and CODGRUPO
						// values written on creation below. Example: saving user 12 for unit 4
						// looks up (4, 12, 0).
						if(salvarUsuarios) {
							entityAcessoUnidade = dwfEntityFacade.findEntityByPrimaryKey("AcessoUnidadeGerencial",
									new Object[] { codUng, codigo, BigDecimal.ZERO });
						}else {
							entityAcessoUnidade = dwfEntityFacade.findEntityByPrimaryKey("AcessoUnidadeGerencial",
									new Object[] { codUng, BigDecimal.ZERO, codigo });
						}
						
						// Only TEMACESSO changes, and setValueObject below writes it back. Pairs
						// absent from the request keep their records as they are, because nothing
						// here clears access.
						DynamicVO acessoVO = (DynamicVO) entityAcessoUnidade.getValueObject();
						acessoVO.setProperty("TEMACESSO", "S");
	
						entityAcessoUnidade.setValueObject(acessoVO);
					} catch (FinderException finderException) {
						// No access record yet for this unit: create one
						DynamicVO acessoUnidadeGerencialVO = (DynamicVO) dwfEntityFacade
								.getDefaultValueObjectInstance("AcessoUnidadeGerencial");
	
						// These key fields mirror the lookup above, so a later save of the same
						// pair finds this record instead of reaching this branch again.
						acessoUnidadeGerencialVO.setProperty("CODUNG", codUng);
						
						if(salvarUsuarios) {
							acessoUnidadeGerencialVO.setProperty("CODUSU", codigo);
							acessoUnidadeGerencialVO.setProperty("CODGRUPO", BigDecimal.ZERO);
						}else {
							acessoUnidadeGerencialVO.setProperty("CODGRUPO", codigo);
							acessoUnidadeGerencialVO.setProperty("CODUSU", BigDecimal.ZERO);
						}

						acessoUnidadeGerencialVO.setProperty("TEMACESSO", "S");
	
						dwfEntityFacade.createEntity("AcessoUnidadeGerencial", acessoUnidadeGerencialVO);
					}
				}

			}
		} catch (Exception e) {
			// FinderException is handled per pair above, so only other failures reach here. They
			// go to SPBeanUtils.throwExceptionRollingBack together with the stored session
			// context.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The only lifecycle hook with a body; it stores the context that salvarAcessos needs.
	 */
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;
	}

}
