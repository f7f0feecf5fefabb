/*
 * Maintains cause-and-effect analysis data. It creates action plans (PlanoAcao) for an effect,
 * adds, edits and removes causes (CausaEfeito), and links causes to plans through
 * CausaEfeitoProblema rows. Each public method reads its input from the params child of the
 * request, and opens and closes its own JapeSession. Failures that reach a method's outer catch go
 * through SPBeanUtils.throwExceptionRollingBack with the context stored by setSessionContext.
 * criarPlanoAcao, adicionarCausa and editarCausa answer with an info element carrying a key. The
 * codPla returned by criarPlanoAcao is the same kind of value adicionarCausaPlanoAcao takes as
 * input.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AnaliseCausaEfeitoSPBean implements SessionBean {
	
	/**
	 * Stored by setSessionContext and passed to the rollback helper by every service method below.
	 * It stays null until the container sets it.
	 */
	private SessionContext context;

	/**
	 * Creates a plan for effect nuEfeito and links it to codCausa in one call. The plan copies
	 * CODUNG, NUMET and CODEXE from the EfeitoProblema record, so that effect must exist. Its plan
	 * date and its planned start and end all take the current time, and the caller becomes CODUSU.
	 */
	public void criarPlanoAcao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuEfeito = XMLUtils.getAttributeAsBigDecimal(element, "nuEfeito");
			BigDecimal codCausa = XMLUtils.getAttributeAsBigDecimal(element, "codCausa");
			String descricao = XMLUtils.getAttributeAsString(element, "descricao");
								
			// Loaded by the single key nuEfeito. If this lookup fails, control goes to the catch
			// below before any record is created.
			DynamicVO problemaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EfeitoProblema", nuEfeito);
			
			DynamicVO planoAcaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PlanoAcao");
			planoAcaoVO.setProperty("CODUNG", problemaVO.asBigDecimal("CODUNG"));
			planoAcaoVO.setProperty("NUMET", problemaVO.asBigDecimal("NUMET"));
			planoAcaoVO.setProperty("CODEXE", problemaVO.asBigDecimal("CODEXE"));
			planoAcaoVO.setProperty("DTPLA", TimeUtils.getNow());
			planoAcaoVO.setProperty("DESCRICAO", descricao);
			planoAcaoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			planoAcaoVO.setProperty("CODUSUEXEC", BigDecimal.ZERO);
			planoAcaoVO.setProperty("DTINIPREVISTO", TimeUtils.getNow());
			planoAcaoVO.setProperty("DTFIMPREVISTO", TimeUtils.getNow());
			planoAcaoVO.setProperty("CODUSUEXEC", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			dwfEntityFacade.createEntity("PlanoAcao", planoAcaoVO);
			
			DynamicVO causaPlanoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CausaEfeitoProblema");
			// CODPLA is read back from planoAcaoVO after createEntity, so this link row has to be
			// built after the plan is created. The same value is echoed in the response below.
			causaPlanoVO.setProperty("CODPLA", planoAcaoVO.asBigDecimal("CODPLA"));
			causaPlanoVO.setProperty("NUEFEITO", nuEfeito);
			causaPlanoVO.setProperty("CODCAUSA", codCausa);
			dwfEntityFacade.createEntity("CausaEfeitoProblema", causaPlanoVO);
			
			Element infoElement = new Element("info");
			XMLUtils.addAttributeElement(infoElement, "codPla", planoAcaoVO.asBigDecimal("CODPLA"));
			ctx.getBodyElement().addContent(infoElement);

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Adds one cause under effect nuEfeito. codCausaPai, read with the OrZero variant, is stored
	 * as NUCAUSAORIG, and descrObs goes into DETALHES.
	 */
	public void adicionarCausa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuEfeito = XMLUtils.getAttributeAsBigDecimal(element, "nuEfeito");
			BigDecimal codCausaPai = XMLUtils.getAttributeAsBigDecimalOrZero(element, "codCausaPai");
			String descricao = XMLUtils.getAttributeAsString(element, "descricao");
			String descrObs = XMLUtils.getAttributeAsString(element, "descrObs");
			
			DynamicVO causaEfeitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CausaEfeito");
			causaEfeitoVO.setProperty("NUEFEITO", nuEfeito);
			causaEfeitoVO.setProperty("DESCRICAO", descricao);
			causaEfeitoVO.setProperty("NUCAUSAORIG", codCausaPai);
			causaEfeitoVO.setProperty("DETALHES", descrObs);

			Element infoElement = new Element("info");
			dwfEntityFacade.createEntity("CausaEfeito", causaEfeitoVO);
			// NUCAUSA is read from the value object only after createEntity, so creation has to
			// come before this response attribute is filled.
			XMLUtils.addAttributeElement(infoElement, "nuCausa", causaEfeitoVO.asBigDecimal("NUCAUSA"));
			ctx.getBodyElement().addContent(infoElement);
			

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Removes each cause named by a child of params; every child carries nuEfeito and codCausa
	 * attributes, used as the key (nuEfeito, codCausa).
	 */
	public void removerCausa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			Iterator<Element> ite = element.getChildren().iterator();
			while (ite.hasNext()) {
				Element causa = ite.next();
				BigDecimal nuEfeito = XMLUtils.getAttributeAsBigDecimal(causa, "nuEfeito");
				BigDecimal codCausa = XMLUtils.getAttributeAsBigDecimal(causa, "codCausa");
				
				// Removal errors are swallowed per child so the remaining children still run.
				// Example: with three children where the second cannot be removed, the first and
				// third are removed and the call ends without error. An exception from reading the
				// attributes is outside this inner try and reaches the rollback catch instead.
				try {
					dwfEntityFacade.removeEntity("CausaEfeito", new Object[] { nuEfeito, codCausa });
				}catch(Exception e) {
					// causes that cannot be removed are skipped
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Overwrites DESCRICAO and DETALHES of an existing cause found by (nuEfeito, codCausa),
	 * leaving other columns as they were, and echoes NUCAUSA in the response.
	 */
	public void editarCausa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuEfeito = XMLUtils.getAttributeAsBigDecimal(element, "nuEfeito");
			BigDecimal codCausa = XMLUtils.getAttributeAsBigDecimal(element, "codCausa");
			String descricao = XMLUtils.getAttributeAsString(element, "descricao");
			String observacao = XMLUtils.getAttributeAsString(element, "observacao");
			

			// If no cause has this key, the exception from the lookup reaches the catch below and
			// no property is changed.
			PersistentLocalEntity causaEfeitoEntity = dwfEntityFacade.findEntityByPrimaryKey("CausaEfeito", new Object[] { nuEfeito, codCausa });
			
			DynamicVO causaEfeitoVO = (DynamicVO) causaEfeitoEntity.getValueObject();
			causaEfeitoVO.setProperty("DESCRICAO", descricao);
			causaEfeitoVO.setProperty("DETALHES", observacao);

			causaEfeitoEntity.setValueObject(causaEfeitoVO);
	
			Element infoElement = new Element("info");
			XMLUtils.addAttributeElement(infoElement, "nuCausa", causaEfeitoVO.asBigDecimal("NUCAUSA"));
			ctx.getBodyElement().addContent(infoElement);
			

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Links an existing plan codPla to cause codCausa of effect nuEfeito by creating one
	 * CausaEfeitoProblema row, the same kind criarPlanoAcao creates for a new plan. It adds
	 * nothing to the response.
	 */
	public void adicionarCausaPlanoAcao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuEfeito = XMLUtils.getAttributeAsBigDecimal(element, "nuEfeito");
			BigDecimal codCausa = XMLUtils.getAttributeAsBigDecimal(element, "codCausa");
			BigDecimal codPla = XMLUtils.getAttributeAsBigDecimal(element, "codPla");
			
			DynamicVO causaEfeitoProblemaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CausaEfeitoProblema");
			causaEfeitoProblemaVO.setProperty("CODPLA", codPla);
			causaEfeitoProblemaVO.setProperty("NUEFEITO", nuEfeito);
			causaEfeitoProblemaVO.setProperty("CODCAUSA", codCausa);
			dwfEntityFacade.createEntity("CausaEfeitoProblema", causaEfeitoProblemaVO);
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The only lifecycle method with a body; the context it stores is the one every service method
	 * hands to the rollback helper.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

}
