/*
 * Serves XML service calls that recalculate the metas of requested exercises, link the metas of
 * one exercise to another, copy FaixaFarol and ParametroMeta rows from one meta to one or many
 * others, list MetaGestaoIndicadores rows, open or close exercise periods, and validate an
 * expression. Each call reads its input from the request body, and the listing and recalculation
 * calls append an element to the response body. All but validarExpressao open a JapeSession and
 * close it in finally. The copy, export and open/close methods report failures through
 * throwExceptionRollingBack with the stored SessionContext, while the others use
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgegi.model.AtualizadorMetas;
import br.com.meldaria.mgegi.model.AtualizadorMetasAntigo;
import br.com.meldaria.mgegi.utils.MetasGerenciaisUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Holds no state besides the session context, so every operation depends only on its request and
 * the database.
 */
public class MetasGerenciaisSPBean implements SessionBean {
	/**
	 * Set by the container through setSessionContext and passed to throwExceptionRollingBack by
	 * the writing operations.
	 */
	private SessionContext context;
	
	/**
	 * Loads the requested exercises with their metas and dependents inside a transaction. It then
	 * runs the chosen updater outside that transaction and reports error flags and an optional log
	 * path as attributes of an info element.
	 */
	public void recalcularMetasPorExercicio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The session cannot time out for the whole recalculation, including the updater run
			// after the transaction.
			hnd.setCanTimeout(false);
			final Element exerciciosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "exercicios");
			// A final list carries the loaded data out of the anonymous block, which cannot assign
			// a local of the enclosing method.
			final Collection<MetasGerenciaisUtil.MetasComDependentes> metasComDependentesCol = new ArrayList<MetasGerenciaisUtil.MetasComDependentes>();
			hnd.execWithTX(new JapeSession.TXBlock() {
				
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						// The JDBC session is opened only for the load and is closed in finally
						// even if getMetasComDependentes throws.
						jdbc.openSession();
						metasComDependentesCol.add(MetasGerenciaisUtil.getMetasComDependentes(exerciciosElement, jdbc));
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
			// Takes the single element added inside the block.
			MetasGerenciaisUtil.MetasComDependentes metasComDependentes = metasComDependentesCol.iterator().next();
			AtualizadorMetas.ResultadoAtualizacaoMetas result = null;
			// A GEATUALIZANTIGO value of S selects AtualizadorMetasAntigo, and any other value,
			// null included, selects AtualizadorMetas; both receive the same exercises and metas.
			if ("S".equals(MGECoreParameter.getParameter("GEATUALIZANTIGO"))) 
				result = AtualizadorMetasAntigo.atualizaMetas(metasComDependentes.getExercicios(), metasComDependentes.getMetas());
			else 
				result = AtualizadorMetas.atualizaMetas(metasComDependentes.getExercicios(), metasComDependentes.getMetas());
			// Attributes are added only when set, so a run with no indicator or farol errors and
			// no log path returns an empty info element.
			Element infoElement = new Element("info");
			if (result.houveErrosIndicadores())
				XMLUtils.setAttibuteValue(infoElement, "erroIndicadores", Boolean.TRUE);
			if (result.houveErrosFarois())
				XMLUtils.setAttibuteValue(infoElement, "erroFarois", Boolean.TRUE);
			if (result.getLogFilePath() != null)
				XMLUtils.setAttibuteValue(infoElement, "logFilePath", result.getLogFilePath());
			ctx.getBodyElement().addContent(infoElement);
		} catch (Exception e) {
			// Failures here are rethrown through throwMe, not through the rolling-back helper used
			// by the copy methods.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Links every meta of exercise codExeOrig to exercise codExeDest by creating MetaExercicio
	 * rows keyed by NUMET and CODEXE. Pairs that already exist are left alone, so a repeated call
	 * creates nothing new. For example, origin metas 10, 11 and 12, with 11 already in the
	 * destination, create only 10 and 12.
	 */
	public void copiaMetasExercicio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element exerciciosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "exercicios");
			BigDecimal codExeOrig = XMLUtils.getRequiredAttributeAsBigDecimal(exerciciosElement, "codExeOrig");
			BigDecimal codExeDest = XMLUtils.getRequiredAttributeAsBigDecimal(exerciciosElement, "codExeDest");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("MetaExercicio", "this.CODEXE = ?", new Object[]{
				codExeOrig
			});
			finder.setMaxResults(-1);
			Collection<?> metasOrig = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Iterator<?> ite = metasOrig.iterator();
			while (ite.hasNext()) {
				DynamicVO metaOrigVO = (DynamicVO)ite.next();
				try {
					// A FinderException from this lookup is taken to mean the destination pair is
					// missing, and only then is a row built from defaults and created.
					dwfEntityFacade.findEntityByPrimaryKey("MetaExercicio", new Object[]{
						metaOrigVO.asBigDecimal("NUMET"), codExeDest
					});
				} catch (FinderException e) {
					DynamicVO metaDestVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MetaExercicio");
					metaDestVO.setProperty("NUMET", metaOrigVO.asBigDecimal("NUMET"));
					metaDestVO.setProperty("CODEXE", codExeDest);
					dwfEntityFacade.createEntity("MetaExercicio", metaDestVO);
				}
			}
		} catch (Exception e) {
			// Any failure, including one partway through the loop after some rows were created,
			// goes through throwExceptionRollingBack with the stored context.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the FaixaFarol rows of meta nuMetOrig to meta nuMetDest, carrying FAROL, EXPFAROL and
	 * ORDEMAVAL. A destination row with the same FAROL is kept unchanged, not overwritten.
	 */
	public void copiaFaroisMeta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element metasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "metas");
			BigDecimal nuMetOrig = XMLUtils.getRequiredAttributeAsBigDecimal(metasElement, "nuMetOrig");
			BigDecimal nuMetDest = XMLUtils.getRequiredAttributeAsBigDecimal(metasElement, "nuMetDest");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("FaixaFarol", "this.NUMET = ?", new Object[]{
				nuMetOrig
			});
			// Ordering by ORDEMAVAL creates the rows in evaluation order.
			finder.setOrderBy("this.ORDEMAVAL");
			Collection<?> faroisOrig = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Iterator<?> ite = faroisOrig.iterator();
			while (ite.hasNext()) {
				DynamicVO farolOrigVO = (DynamicVO)ite.next();
				try {
					// The key order is NUMET, then FAROL.
					dwfEntityFacade.findEntityByPrimaryKey("FaixaFarol", new Object[]{
						nuMetDest, farolOrigVO.asBigDecimal("FAROL")
					});
				} catch (FinderException e) {
					DynamicVO farolDestVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FaixaFarol");
					farolDestVO.setProperty("NUMET", nuMetDest);
					farolDestVO.setProperty("FAROL", farolOrigVO.asBigDecimal("FAROL"));
					farolDestVO.setProperty("EXPFAROL", farolOrigVO.getProperty("EXPFAROL"));
					farolDestVO.setProperty("ORDEMAVAL", farolOrigVO.asBigDecimal("ORDEMAVAL"));
					dwfEntityFacade.createEntity("FaixaFarol", farolDestVO);
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Uses the same pattern as copiaFaroisMeta for ParametroMeta, keyed by NUMET and NOMEPAR.
	 * TIPO, LISTA, FONTE and VALOR are copied only into parameters the destination lacks.
	 */
	public void copiaParametroMeta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element metasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "metas");
			BigDecimal nuMetOrig = XMLUtils.getRequiredAttributeAsBigDecimal(metasElement, "nuMetOrig");
			BigDecimal nuMetDest = XMLUtils.getRequiredAttributeAsBigDecimal(metasElement, "nuMetDest");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ParametroMeta", "this.NUMET = ?", new Object[]{
				nuMetOrig
			});
			finder.setOrderBy("this.NOMEPAR");
			Collection<?> parametrosOrig = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Iterator<?> ite = parametrosOrig.iterator();
			while (ite.hasNext()) {
				DynamicVO parametroOrigVO = (DynamicVO)ite.next();
				try {
					dwfEntityFacade.findEntityByPrimaryKey("ParametroMeta", new Object[]{
						nuMetDest, parametroOrigVO.asString("NOMEPAR")
					});
				} catch (FinderException e) {
					DynamicVO parametroDestVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroMeta");
					parametroDestVO.setProperty("NUMET", nuMetDest);
					parametroDestVO.setProperty("NOMEPAR", parametroOrigVO.asString("NOMEPAR"));
					parametroDestVO.setProperty("TIPO", parametroOrigVO.asString("TIPO"));
					parametroDestVO.setProperty("LISTA", parametroOrigVO.asString("LISTA"));
					parametroDestVO.setProperty("FONTE", parametroOrigVO.asString("FONTE"));
					parametroDestVO.setProperty("VALOR", parametroOrigVO.asString("VALOR"));
					dwfEntityFacade.createEntity("ParametroMeta", parametroDestVO);
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the FaixaFarol rows of meta nuMet to every meta whose number is the text content of a
	 * child of params/metas. The source rows are read once and reused for each destination.
	 */
	public void exportaFaroisMeta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuMetOrig = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "nuMet");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("FaixaFarol", "this.NUMET = ?", new Object[]{
				nuMetOrig
			});
			finder.setOrderBy("this.ORDEMAVAL");
			Collection<?> faroisOrig = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element metasElement = paramsElement.getChild("metas");
			Collection<Element> metasDest = metasElement.getChildren();
			// When substituir is true, every FaixaFarol of the destination is deleted first, so
			// the destination ends with exactly the source rows; otherwise existing FAROL values
			// survive. For example, source rows 1, 2 and 3 with row 2 already in the destination
			// give, without substituir, new rows 1 and 3, while row 2 keeps its old EXPFAROL and
			// ORDEMAVAL.
			boolean substituirParams = XMLUtils.getAttributeAsBoolean(paramsElement, "substituir");
			for (Element metaElem : metasDest) {
				BigDecimal nuMetDest = XMLUtils.getContentAsBigDecimal(metaElem);
				if (substituirParams)
					dwfEntityFacade.removeByCriteria(new FinderWrapper("FaixaFarol", "this.NUMET = ?", new Object[]{
						nuMetDest
					}));
				// A fresh iterator for each destination walks the same source collection again.
				Iterator<?> ite = faroisOrig.iterator();
				while (ite.hasNext()) {
					DynamicVO farolOrigVO = (DynamicVO)ite.next();
					try {
						dwfEntityFacade.findEntityByPrimaryKey("FaixaFarol", new Object[]{
							nuMetDest, farolOrigVO.asBigDecimal("FAROL")
						});
					} catch (FinderException e) {
						DynamicVO farolDestVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("FaixaFarol");
						farolDestVO.setProperty("NUMET", nuMetDest);
						farolDestVO.setProperty("FAROL", farolOrigVO.asBigDecimal("FAROL"));
						farolDestVO.setProperty("EXPFAROL", farolOrigVO.getProperty("EXPFAROL"));
						farolDestVO.setProperty("ORDEMAVAL", farolOrigVO.asBigDecimal("ORDEMAVAL"));
						dwfEntityFacade.createEntity("FaixaFarol", farolDestVO);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Works as the ParametroMeta counterpart of exportaFaroisMeta. With substituir the
	 * destination's parameters are deleted first; otherwise, parameters whose NOMEPAR already
	 * exists in a destination keep their old values.
	 */
	public void exportaParametroMeta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuMetOrig = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "nuMet");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ParametroMeta", "this.NUMET = ?", new Object[]{
				nuMetOrig
			});
			finder.setOrderBy("this.NOMEPAR");
			Collection<?> parametrosOrig = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element metasElement = paramsElement.getChild("metas");
			Collection<Element> metasDest = metasElement.getChildren();
			boolean substituirParams = XMLUtils.getAttributeAsBoolean(paramsElement, "substituir");
			for (Element metaElem : metasDest) {
				BigDecimal nuMetDest = XMLUtils.getContentAsBigDecimal(metaElem);
				if (substituirParams)
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametroMeta", "this.NUMET = ?", new Object[]{
						nuMetDest
					}));
				Iterator<?> ite = parametrosOrig.iterator();
				while (ite.hasNext()) {
					DynamicVO parametroOrigVO = (DynamicVO)ite.next();
					try {
						dwfEntityFacade.findEntityByPrimaryKey("ParametroMeta", new Object[]{
							nuMetDest, parametroOrigVO.asString("NOMEPAR")
						});
					} catch (FinderException e) {
						DynamicVO parametroDestVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ParametroMeta");
						parametroDestVO.setProperty("NUMET", nuMetDest);
						parametroDestVO.setProperty("NOMEPAR", parametroOrigVO.asString("NOMEPAR"));
						parametroDestVO.setProperty("TIPO", parametroOrigVO.asString("TIPO"));
						parametroDestVO.setProperty("LISTA", parametroOrigVO.asString("LISTA"));
						parametroDestVO.setProperty("FONTE", parametroOrigVO.asString("FONTE"));
						parametroDestVO.setProperty("VALOR", parametroOrigVO.asString("VALOR"));
						dwfEntityFacade.createEntity("ParametroMeta", parametroDestVO);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the NUMET and DESCRICAO of every MetaGestaoIndicadores row, ordered by NUMET and
	 * leaving out meta 0 and the meta given as nuMet. Each row becomes a linha element under
	 * resultado.
	 */
	public void buscarMetaGestaoIndicadores(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			Element resultadosParam = ctx.getRequestBody().getChild("params");
			Collection<DynamicVO> resultado = null;
			Element resultadoElem = new Element("resultado");
			FinderWrapper finder = null;
			// nuMet is optional. When it is absent it becomes zero and the filter excludes only
			// meta 0; with nuMet 7, metas 0 and 7 are omitted.
			BigDecimal nuMet = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "nuMet");
			finder = new FinderWrapper("MetaGestaoIndicadores", "this.NUMET <> ? AND this.NUMET <> 0", new Object[]{
				BigDecimalUtil.getValueOrZero(nuMet)
			});
			finder.setOrderBy("this.NUMET");
			resultado = dwfEntity.findByDynamicFinderAsVO(finder);
			for (DynamicVO metaVO : resultado) {
				Element linha = new Element("linha");
				XMLUtils.addContentElement(linha, "NUMET", metaVO.getProperty("NUMET"));
				XMLUtils.addContentElement(linha, "DESCRICAO", metaVO.getProperty("DESCRICAO"));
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
	 * Opens or closes the periods of exercise codExe relative to dtFechamento with one native
	 * UPDATE on TMIRME.
	 */
	public void abrirFecharMetasExercicio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codExe = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElement, "codExe");
			Timestamp dtFechamento = XMLUtils.getRequiredAttributeAsTimestamp(paramsElement, "dtFechamento");
			boolean isFechamento = XMLUtils.getAttributeAsBoolean(paramsElement, "isFechamento");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String where = null;
			// Closing sets FECHADO to S on open periods that end on or before the date, and
			// reopening sets it to N on closed periods that start on or after it. The FECHADO
			// filter leaves rows already in the target state untouched.
			if (isFechamento)
				where = "CODEXE = :CODEXE AND PERFIN <= :PERINI AND FECHADO = 'N'";
			else
				where = "CODEXE = :CODEXE AND PERINI >= :PERINI AND FECHADO = 'S'";
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TMIRME SET FECHADO = :FECHADO WHERE ").appendSql(where);
			sql.setNamedParameter("CODEXE", codExe);
			// The date is bound under the name PERINI in both branches, even when the condition
			// compares PERFIN.
			sql.setNamedParameter("PERINI", dtFechamento);
			sql.setNamedParameter("FECHADO", isFechamento ? "S" : "N");
			sql.executeUpdate();
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Passes nuMeta, which defaults to zero when absent, together with the expression and tipCalc
	 * to AtualizadorMetas.validarConsulta. It opens no JapeSession and writes nothing to the
	 * response, so success is signalled only by the absence of an exception.
	 */
	public void validarExpressao(ServiceContext ctx) throws MGEModelException {
		try {
			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuMeta = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramsElement, "nuMeta"));
			String expressao = XMLUtils.getRequiredAttributeAsString(paramsElement, "expressao");
			String tipCalc = XMLUtils.getRequiredAttributeAsString(paramsElement, "tipCalc");
			AtualizadorMetas.validarConsulta(nuMeta, expressao, tipCalc);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * The lifecycle callbacks hold no resources, so activation, passivation and removal do
	 * nothing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	/**
	 * Stores the context that the rolling-back error paths hand to throwExceptionRollingBack.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
