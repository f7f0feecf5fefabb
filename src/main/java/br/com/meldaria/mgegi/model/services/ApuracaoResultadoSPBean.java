/*
 * Serves the result-tracking screen: it builds XML trees of goals or of management units, fills
 * each goal with planned and realized values, deviation, percentage, traffic light and a
 * per-period series, and creates or links analyses and action plans. In buscarResultados a first
 * load (no codigo) builds a whole tree through montarArvoreMetas or montarArvoreUnidadeGerencial,
 * while expanding a node runs getSqlDetalhesMeta and montarMeta for that node only. Both paths end
 * in Estrutura.buildElement, which caches one element per node, so attributes that montarMeta adds
 * persist. Every public service opens a JapeSession and closes it in finally. The create and link
 * services roll back through the container context stored by setSessionContext.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgegi.model.resources.LoaderSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.AcessoUnidadeGerencialUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.StringUtils.TokenBuilder;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public abstract class ApuracaoResultadoSPBean implements SessionBean {

	private static final int VISUALIZACAO_METAS = 1;
	/**
	 * A modoVis value of 2 selects the management-unit tree in buscarResultados; any other value
	 * falls through to the goal tree.
	 */
	private static final int VISUALIZACAO_UNGER = 2;
	/**
	 * Sentinel parent code. Unit nodes with no parent get it, a first load with no unit binds it
	 * as CODUNGPAI, and any node with a null parent emits it as CODIGOPAI.
	 */
	private static final BigDecimal CODUNGER_PAI = BigDecimal.valueOf(-999999999);
	/**
	 * Used for every division in calcularPercRealizado. Without a MathContext, BigDecimal.divide
	 * throws ArithmeticException on non-terminating quotients such as 1/3.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Values 0, 1 and 2 are the accepted settings of the deviation parameter that calcularDesvio
	 * reads; any other setting behaves like 0.
	 */
	private static final int PREVISTO_MENOS_REALIZADO = 0;
	private static final int REALIZADO_MENOS_PREVISTO = 1;
	private static final int CONFORME_ORIENTACAO_INDICADOR = 2;
	
	/**
	 * getValoresPeriodoMeta uses this to test whether a series string holds any nonzero digit; if
	 * none is found, an empty string is returned instead of a bracketed list.
	 */
	private Pattern patternRealizado = Pattern.compile("[1-9]");

	
	/**
	 * Reads the dictionary metadata of field AD_TAG on MetaGestaoIndicadores and returns a
	 * metadata element with the field description and one option child per allowed value. Nothing
	 * is added when the field has no metadata or no options.
	 */
	public void getMetadataTag(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			FieldMetadata metadata = DataDictionaryUtils.getFieldMetadata("MetaGestaoIndicadores", "AD_TAG");

			if (metadata != null) {

				Collection<FieldOption> fieldOptions = metadata.getOptions();
				// With an empty option list the body stays without a metadata element.
				if (!fieldOptions.isEmpty()) {
					Element metadataElem = new Element("metadata");
					metadataElem.setAttribute("description", metadata.getDescription());
					for (FieldOption option : fieldOptions) {
						Element optionElem = new Element("option");
						optionElem.setAttribute("value", option.getValue());
						optionElem.setText(option.getDescription());
						metadataElem.addContent(optionElem);
					}
					ctx.getBodyElement().addContent(metadataElem);
				}
			}
		} catch (Exception e) {
			// Any failure, including the metadata lookup, is rethrown as MGEModelException, and
			// the session is still closed in finally.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Serviço que busca em camadas as informações para a montagem da tela de
	 * Apuração de Resultados
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarResultados(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlDetalhes = null;
		ResultSet rsDetalhes = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntity.getJdbcWrapper();

			// All request inputs come as attributes of the single param child of the request body.
			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codigo");
			BigDecimal codUng = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codUger");
			boolean isAcumulado = XMLUtils.getAttributeAsBoolean(resultadosParam, "acumulado");
			String referenciaStr = XMLUtils.getAttributeAsString(resultadosParam, "referencia");
			BigDecimal codExe = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codExe");
			int modoVis = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "modoVis").intValue();
			String filhos = XMLUtils.getAttributeAsString(resultadosParam, "children");
			boolean apresentarSuperiores = XMLUtils.getAttributeAsBoolean(resultadosParam, "apresentarSuperiores");
			boolean apresentarUnidadesFilhas = XMLUtils.getAttributeAsBoolean(resultadosParam, "apresentarUnidadesFilhas");
			boolean apresentarMetasFilhas = XMLUtils.getAttributeAsBoolean(resultadosParam, "apresentarMetasFilhas");
			// An empty tag filter becomes null, so every later tag check treats it as no filter at
			// all.
			String filtroAdicionalTag = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(resultadosParam, "adicionalTag"));
			BigDecimal codIndicador = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codIndicador");

			
			// The exercise row supplies DTFIN for the default reference date and
			// DTINI/DTFIN/CODEXE for each goal's attributes in montarMeta.
			DynamicVO exercicioVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("ExercicioGestaoIndicadores", codExe);

			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			Timestamp referencia = null;
			Timestamp now = new Timestamp(TimeUtils.getToday());

			// An explicit reference arrives as epoch milliseconds and is truncated to midnight.
			// Without one, the exercise end date is used when TimeUtils.getDifference from today
			// to DTFIN is positive; otherwise today is used.
			if (referenciaStr != null) {
				referencia = TimeUtils.clearTime(new Timestamp(Long.valueOf(referenciaStr)));
			} else {
				if ((TimeUtils.getDifference(now, exercicioVO.asTimestamp("DTFIN"), false) > 0)) {
					referencia = exercicioVO.asTimestamp("DTFIN");
				} else {
					referencia = now;
				}
			}

			// No codigo means the first load of the screen, and the whole tree is built. A codigo
			// means the client is expanding one node and only its details are loaded.
			boolean isRoot = codigo == null;
			boolean isUnidadeGerencial = modoVis == VISUALIZACAO_UNGER;
			Map<BigDecimal, Estrutura> estruturaByCodigo = null;
			Element resultadoElem = new Element("METAS");

			if (isRoot) {
				if (isUnidadeGerencial) {
					estruturaByCodigo = montarArvoreUnidadeGerencial(dwfEntity, jdbc, codUng, codUsu, referencia, codExe,
							"CODUNG", "CODIGOPAI", apresentarSuperiores, apresentarUnidadesFilhas, filtroAdicionalTag, codIndicador);
				} else {
					estruturaByCodigo = montarArvoreMetas(dwfEntity, jdbc, codUng, codUsu, referencia, isAcumulado,
							exercicioVO, "NUMET", "CODIGOPAI", apresentarSuperiores, apresentarUnidadesFilhas, filtroAdicionalTag, codIndicador);
				}

				for (Estrutura estrutura : estruturaByCodigo.values()) {
					resultadoElem.addContent(estrutura.buildElement(dwfEntity));
				}
			} else {
				// In unit mode the expanded node is the unit itself. In goal mode the client sends
				// the child goal codes as a comma-separated children string.
				Collection<BigDecimal> codigos = null;
				if (isUnidadeGerencial) {
					codigos = new ArrayList<BigDecimal>();
					codigos.add(codigo);
				} else {
					// Each token must parse as a BigDecimal; a non-numeric token throws
					// NumberFormatException, which the catch below rethrows as MGEModelException.
					codigos = StringUtils.buildTokens(filhos, ",", new TokenBuilder() {

						@Override
						public Object buildToken(String token) {
							return new BigDecimal(token);
						}
					});
				}

				// In goal mode an empty children list skips the query, and an empty METAS element
				// is returned.
				if ((isUnidadeGerencial && codigo != null) || (!isUnidadeGerencial && !codigos.isEmpty())) {
					sqlDetalhes = getSqlDetalhesMeta(jdbc, codExe, referencia, codigos, codigo,
							isUnidadeGerencial, apresentarMetasFilhas, codUsu, filtroAdicionalTag, codIndicador);

					rsDetalhes = sqlDetalhes.executeQuery();
					String pivotKey = "NUMET";
					String parentPivotKey = "CODIGOPAI";
					estruturaByCodigo = new LinkedHashMap<BigDecimal, Estrutura>();
					while (rsDetalhes.next()) {
						// Each row becomes a goal node (the first flag is false), so NUMETPAI is
						// kept as parent code even when null and no sentinel is substituted.
						Estrutura estrutura = new Estrutura(rsDetalhes.getBigDecimal("NUMET"),
								rsDetalhes.getBigDecimal("NUMETPAI"), rsDetalhes.getBigDecimal("CODUNG"),
								rsDetalhes.getString("DESCRICAO"), false, isUnidadeGerencial, pivotKey,
								parentPivotKey);
						
						// temTag is only set while a tag filter is active; left null, it makes
						// isTagVisivel and validaTag ignore the node.
						if(filtroAdicionalTag != null){
							estrutura.temTag = "S".equals(rsDetalhes.getString("VISIVELTAG"));
						}
						
						// Rows that fail the tag filter are still stored at the next put so their
						// children can be linked to them, but they get no values; validaTag and
						// isTagVisivel decide later whether they are shown.
						if(filtroAdicionalTag == null || (estrutura.temTag != null && estrutura.temTag)){
							montarMeta(rsDetalhes, exercicioVO, isUnidadeGerencial, isAcumulado, dwfEntity, referencia,
									estrutura, pivotKey, parentPivotKey);		
						}
						
						// A repeated NUMET replaces the earlier node but keeps its original
						// position, because LinkedHashMap.put on an existing key does not change
						// insertion order.
						estruturaByCodigo.put(rsDetalhes.getBigDecimal("NUMET"), estrutura);
					}

					// Only parents returned in this same result are linked; a node whose parent
					// lies outside the result keeps pai null and is treated as a top node below.
					for (Estrutura estrutura : estruturaByCodigo.values()) {
						if (estrutura.codigoPai != null && estruturaByCodigo.containsKey(estrutura.codigoPai)) {
							estruturaByCodigo.get(estrutura.codigoPai).addFilho(estrutura);

						}
					}

					//processo para remover pais que nao possuem filhos aderentes com a tag
					for (Estrutura estrutura : estruturaByCodigo.values()) {
						// Must run after linking, since it walks pai and filhos; pruned nodes stay
						// in the map and are filtered by isTagVisivel in the next loop.
						validaTag(estrutura);
					}

					for (Estrutura estrutura : estruturaByCodigo.values()) {
						// With a tag filter, a node is dropped only when its own tag is false and
						// no children remain after pruning.
						if(filtroAdicionalTag == null || (filtroAdicionalTag != null && estrutura.isTagVisivel())){
							// In unit mode, goals with no parent in the result hang directly under
							// the expanded unit, so their parent keys name the unit (CODUNG/UNG)
							// and they are marked as already loaded.
							if (isUnidadeGerencial && estrutura.pai == null) {
								estrutura.parentPivotKey = "CODUNG";
								estrutura.parentAditionalKey = "UNG";
								estrutura.isLoaded = true;
							}

							if (isUnidadeGerencial) {
								// Makes both UNGARVORE and PARENTUNGARVORE carry the expanded unit
								// code for every goal under it.
								estrutura.codigoPaiUnGerencialArvore = codigo;
							}

							// Returns the element cached by montarMeta, with the key attributes
							// refreshed from the fields just set.
							resultadoElem.addContent(estrutura.buildElement(dwfEntity));
						}	
					}
				}
			}

			ctx.getBodyElement().addContent(resultadoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The statement and result set are released even when the query or XML building
			// failed, then the session is closed.
			NativeSql.releaseResources(sqlDetalhes);
			JdbcUtils.closeResultSet(rsDetalhes);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists cause analyses, newest first. With isVincular the criteria select analyses not yet
	 * linked to any goal, as candidates for vincularAnalise; otherwise the analyses of the given
	 * goal are selected.
	 */
	public void buscaAnalises(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			boolean isVincular = XMLUtils.getAttributeAsBoolean(resultadosParam, "isVincular");

			String criteria = isVincular ? "this.NUMET IS NULL" : "this.NUMET = ?";

			FinderWrapper finder = new FinderWrapper("EfeitoProblema", criteria, meta);
			finder.setOrderBy("DTANALISE DESC");

			Collection<DynamicVO> analisesVO = dwfEntity.findByDynamicFinderAsVO(finder);

			Element analisesElement = new Element("ANALISES");

			for (DynamicVO analiseVO : analisesVO) {
				Element analiseElement = new Element("ANALISE");

				// The period reference is optional; without it PERINI is sent as an empty string.
				DynamicVO realizado = analiseVO.asDymamicVO("RealizadoMeta");

				XMLUtils.addAttributeElement(analiseElement, "NUEFEITO", analiseVO.asBigDecimal("NUEFEITO"));
				XMLUtils.addAttributeElement(analiseElement, "DESCRICAO", analiseVO.asString("DESCRICAO"));
				XMLUtils.addAttributeElement(analiseElement, "DTANALISE",
						TimeUtils.formataDDMMYYYY(analiseVO.asTimestamp("DTANALISE")));
				XMLUtils.addAttributeElement(analiseElement, "CODUNG",
						analiseVO.asDymamicVO("UnidadeGerencial").asString("DESCRICAO"));
				XMLUtils.addAttributeElement(analiseElement, "PERINI",
						(realizado != null ? realizado.asString("DESCRPERIODO") : ""));

				analisesElement.addContent(analiseElement);
			}

			ctx.getBodyElement().addContent(analisesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the action plans of the given exercise that are already tied to the goal through a
	 * TMIPXM row, newest plan date first.
	 */
	public void buscaPlanosAcaoMeta(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");
			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal exercicio = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "exercicio");

			Element planosElement = new Element("PLANOS");
			
			FinderWrapper finder = new FinderWrapper("PlanoAcao", " EXISTS (SELECT 1 FROM TMIPXM PXM WHERE PXM.CODPLA = this.CODPLA AND PXM.NUMET = ?) "
					+" AND this.CODEXE = ?", new Object[]{ meta, exercicio});
			
			finder.setOrderBy("DTPLA DESC");
			// Passes -1 as the result cap of the finder.
			finder.setMaxResults(-1);
			
			Collection<DynamicVO> planosVO = dwfEntity.findByDynamicFinderAsVO(finder);
			
			// Created per call because SimpleDateFormat keeps mutable parsing state and cannot be
			// shared across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			for (DynamicVO planoVO : planosVO) {
				Element planoElement = new Element("PLANO");
				
				XMLUtils.addAttributeElement(planoElement, "CODPLA", planoVO.asBigDecimal("CODPLA"));
				XMLUtils.addAttributeElement(planoElement, "DESCRICAO", planoVO.asString("DESCRICAO"));
				XMLUtils.addAttributeElement(planoElement, "DTPLA", sdf.format(planoVO.asTimestamp("DTPLA")));
				// Status codes are turned into screen labels by getLabelStatusPlanoAcao, and
				// efforts are turned from minute counts into h:mm text.
				XMLUtils.addAttributeElement(planoElement, "STATUS", getLabelStatusPlanoAcao(planoVO.asString("STATUS")));
				XMLUtils.addAttributeElement(planoElement, "CODUNG", planoVO.asDymamicVO("UnidadeGerencial").asString("DESCRICAO"));
				XMLUtils.addAttributeElement(planoElement, "COMPLETUDE", planoVO.asBigDecimal("COMPLETUDE"));
				XMLUtils.addAttributeElement(planoElement, "ESFORCOPREVISTO", getFormattedMinutes2Hour(planoVO.asString("ESFORCOPREVISTO")));
				XMLUtils.addAttributeElement(planoElement, "ESFORCOREALIZADO", getFormattedMinutes2Hour(planoVO.asString("ESFORCOREALIZADO")));
				
				planosElement.addContent(planoElement);
			}

			ctx.getBodyElement().addContent(planosElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Complement of buscaPlanosAcaoMeta: plans of the exercise with no TMIPXM row for the goal,
	 * offered as candidates for vincularPlanoAcao.
	 */
	public void buscaPlanosAcao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal exercicio = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "exercicio");

			
			FinderWrapper finder = new FinderWrapper("PlanoAcao", 
					" NOT EXISTS (SELECT 1 FROM TMIPXM PXM WHERE PXM.CODPLA = this.CODPLA AND PXM.NUMET = ?)"
					+" AND this.CODEXE = ?", 
					new Object[] { meta, exercicio});
			finder.setOrderBy("DTPLA DESC");
			finder.setMaxResults(-1);
			
			Collection<DynamicVO> planosVO = dwfEntity.findByDynamicFinderAsVO(finder);

			Element planosElement = new Element("PLANOS");
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			for (DynamicVO planoVO : planosVO) {
				Element planoElement = new Element("PLANO");
				
				XMLUtils.addAttributeElement(planoElement, "CODPLA", planoVO.asBigDecimal("CODPLA"));
				XMLUtils.addAttributeElement(planoElement, "DESCRICAO", planoVO.asString("DESCRICAO"));
				XMLUtils.addAttributeElement(planoElement, "DTPLA", sdf.format(planoVO.asTimestamp("DTPLA")));
				XMLUtils.addAttributeElement(planoElement, "STATUS", getLabelStatusPlanoAcao(planoVO.asString("STATUS")));
				XMLUtils.addAttributeElement(planoElement, "CODUNG", planoVO.asDymamicVO("UnidadeGerencial").asString("DESCRICAO"));
				XMLUtils.addAttributeElement(planoElement, "COMPLETUDE", planoVO.asBigDecimal("COMPLETUDE"));
				XMLUtils.addAttributeElement(planoElement, "ESFORCOPREVISTO", getFormattedMinutes2Hour(planoVO.asString("ESFORCOPREVISTO")));
				XMLUtils.addAttributeElement(planoElement, "ESFORCOREALIZADO", getFormattedMinutes2Hour(planoVO.asString("ESFORCOREALIZADO")));
				planosElement.addContent(planoElement);
			}

			ctx.getBodyElement().addContent(planosElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Maps plan status codes to labels. Any code not listed, null included, falls through to
	 * Finalizado.
	 */
	private String getLabelStatusPlanoAcao(String value) {
		if ("P".equals(value)) 
			return "Em planejamento";
		
		if ("A".equals(value)) 
			return "Finalizado com atraso";
			
		if ("I".equals(value)) 
			return "Planejado";
			
		if ("C".equals(value)) 
			return "Cancelado";
			
		if ("E".equals(value)) 
			return "Execução";
			
			return "Finalizado";
	}
	
	/**
	 * Treats the value as a count of minutes. The fraction is dropped by intValue, so "135" gives
	 * 2:15 and "90.7" gives 1:30; null gives 0:00.
	 */
	private String getFormattedMinutes2Hour(String value) {
		if (value == null)
			return "0:00";

		int intValue = new BigDecimal(value).intValue();

		return String.format("%d:%02d", intValue / 60, intValue % 60);
	}
	
	/**
	 * Creates a cause analysis for a goal, optionally tied to one realized period, and returns the
	 * new NUEFEITO in the ANALISE attribute.
	 */
	public void criarAnalise(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal exercicio = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "exercicio");
			BigDecimal unidadeGerencial = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "unidade");
			Timestamp periodo = XMLUtils.getAttributeAsTimestamp(resultadosParam, "periodo");

			DynamicVO metaVO = null;

			// Any lookup failure is replaced by a readable message, which the rollback helper then
			// raises.
			try {
				metaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", meta);
			} catch (Exception e) {
				throw new PersistenceException(String.format("Meta %s não encontrada", meta));
			}

			DynamicVO realizadoVO = null;

			// The realized-period row is looked up by its composite key of goal, exercise and
			// period start; without a period the analysis is not bound to one.
			if (periodo != null) {
				try {
					realizadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RealizadoMeta",
							new Object[] { meta, exercicio, periodo });
				} catch (Exception e) {
					throw new PersistenceException(String.format("Período para meta: %s não encontrado", meta));
				}
			}

			DynamicVO analiseVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EfeitoProblema");

			String analiseName = metaVO.asString("DESCRICAO");

			// The name is the goal description, extended with " - " and the period description
			// when a period was found.
			if (realizadoVO != null) {
				analiseName += " - " + realizadoVO.asString("DESCRPERIODO");
			}

			analiseVO.setProperty("NUMET", meta);
			analiseVO.setProperty("DESCRICAO", analiseName);
			analiseVO.setProperty("CODEXE", exercicio);
			analiseVO.setProperty("CODUNG", unidadeGerencial);
			analiseVO.setProperty("PERINI", periodo);
			analiseVO.setProperty("DTANALISE", TimeUtils.getNow());

			dwfFacade.createEntity("EfeitoProblema", analiseVO);

			// The generated key is read back from the same value object after createEntity, and it
			// is the only data returned.
			XMLUtils.addAttributeElement(ctx.getBodyElement(), "ANALISE", analiseVO.asBigDecimal("NUEFEITO"));

		} catch (Exception e) {
			// Unlike the read services, failures here go through the container context so the
			// transaction is rolled back along with the exception.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Links an existing analysis to a goal by overwriting its NUMET; an analysis already linked
	 * elsewhere is moved to this goal.
	 */
	public void vincularAnalise(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal analise = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codAnalise");

			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("EfeitoProblema", analise);

			DynamicVO analiseVO = (DynamicVO) entity.getValueObject();

			analiseVO.setProperty("NUMET", meta);

			// Writing the changed value object back to the entity is what persists the new NUMET.
			entity.setValueObject(analiseVO);

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "ANALISE", analiseVO.asBigDecimal("NUEFEITO"));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates an action plan for a goal in one exercise and returns its CODPLA. The plan takes the
	 * goal description and the current user as creator.
	 */
	public void criarPlanoAcao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal unidadeGerencial = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "unidade");
			BigDecimal exercicio = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "exercicio");
			
			DynamicVO metaVO = null;

			try {
				// The goal lookup only supplies the plan description; a failed lookup aborts
				// before anything is created.
				metaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", meta);
			} catch (Exception e) {
				throw new PersistenceException(String.format("Meta %s não encontrada", meta));
			}

			DynamicVO planoAcaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PlanoAcao");

			planoAcaoVO.setProperty("CODUNG", unidadeGerencial);
			planoAcaoVO.setProperty("NUMET", meta);
			planoAcaoVO.setProperty("CODEXE", exercicio);
			planoAcaoVO.setProperty("DESCRICAO", metaVO.asString("DESCRICAO"));
			planoAcaoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			planoAcaoVO.setProperty("CODUSUEXEC", BigDecimal.ZERO);
			// Planned start and end are both set to the current moment.
			planoAcaoVO.setProperty("DTINIPREVISTO", TimeUtils.getNow());
			planoAcaoVO.setProperty("DTFIMPREVISTO", TimeUtils.getNow());
			// Overwrites the zero assigned above, so the stored executor is the requesting user.
			planoAcaoVO.setProperty("CODUSUEXEC", ((AuthenticationInfo) ctx.getAutentication()).getUserID());

			dwfFacade.createEntity("PlanoAcao", planoAcaoVO);

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "CODPLA", planoAcaoVO.asBigDecimal("CODPLA"));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Links an existing plan to a goal by creating a PlanoAcaoMeta row holding both codes. The
	 * returned CODPLA is the code sent in the request.
	 */
	public void vincularPlanoAcao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element resultadosParam = ctx.getRequestBody().getChild("param");

			BigDecimal meta = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "meta");
			BigDecimal codPla = XMLUtils.getAttributeAsBigDecimal(resultadosParam, "codPla");

			DynamicVO planoMetaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PlanoAcaoMeta");

			planoMetaVO.setProperty("CODPLA", codPla);
			planoMetaVO.setProperty("NUMET", meta);

			dwfFacade.createEntity("PlanoAcaoMeta", planoMetaVO);

			XMLUtils.addAttributeElement(ctx.getBodyElement(), "CODPLA", planoMetaVO.asBigDecimal("CODPLA"));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Recomputes the value attributes of goals already on screen, for example after toggling
	 * between period and accumulated values. It uses the same reference-date rule as
	 * buscarResultados, but does not clear the time of an explicit reference.
	 */
	public void atualizarModoVisualizacao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queBuscaValoresMeta = null;
		ResultSet rsValoresMeta = null;
		
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			
			Element metasElem = ctx.getRequestBody().getChild("METAS");

			boolean isAcumulado = XMLUtils.getAttributeAsBoolean(metasElem, "acumulado");
			BigDecimal codExe = XMLUtils.getAttributeAsBigDecimal(metasElem, "codExe");
			String referenciaStr = XMLUtils.getAttributeAsString(metasElem, "referencia");
			// The goals to refresh come as NUMET child elements of the METAS request element.
			Collection<BigDecimal> listaNuMet = XMLUtils.getChildrenContentAsBigDecimalCollection(metasElem, "NUMET");

			DynamicVO exercicioVO = (DynamicVO) entityFacade
					.findEntityByPrimaryKeyAsVO("ExercicioGestaoIndicadores", codExe);

			Timestamp referencia = null;

			Timestamp now = new Timestamp(TimeUtils.getToday());
			
			Timestamp dataPerFin = null;
			
			if (referenciaStr != null) {
				referencia = new Timestamp(Long.valueOf(referenciaStr));
			} else {
				if ((TimeUtils.getDifference(now, exercicioVO.asTimestamp("DTFIN"), false) > 0)) {
					referencia = exercicioVO.asTimestamp("DTFIN");
				} else {
					referencia = now;
				}
			}

			queBuscaValoresMeta = new NativeSql(jdbc, LoaderSql.class, "queBuscaValoresMeta.sql");
			queBuscaValoresMeta.setNamedParameter("CODEXE", codExe);
			queBuscaValoresMeta.setNamedParameter("DT_REF", referencia);
			
			// The IN condition built from the requested codes replaces the WHERE_NUMET comment
			// marker, so the query only returns those goals.
			String inNuMet = SQLUtils.buildINClauseByValues("RME.NUMET", listaNuMet, 1000, false);
			
			StringUtils.replaceString("/* ${WHERE_NUMET} */", String.format(" AND %s ", inNuMet) ,queBuscaValoresMeta.getSqlBuf(), false);
			
			rsValoresMeta = queBuscaValoresMeta.executeQuery();
			
			Element resultadoElem = new Element("METAS");
			
			while(rsValoresMeta.next()) {
				// The accumulated flag decides which column pair feeds the values, the deviation,
				// the percentage and the traffic light.
				BigDecimal vlrReal = isAcumulado ? rsValoresMeta.getBigDecimal("VLRREALACUM") : rsValoresMeta.getBigDecimal("VLRREAL");
				BigDecimal vlrPrev = isAcumulado ? rsValoresMeta.getBigDecimal("VLRPREVACUM") : rsValoresMeta.getBigDecimal("VLRPREV");
					
				// The series normally stops at the row's PERFIN; only when the reference equals
				// the exercise end to the millisecond does it stop at DTFIN.
				if (referencia.getTime() != exercicioVO.asTimestamp("DTFIN").getTime()) {
					dataPerFin = rsValoresMeta.getTimestamp("PERFIN");
				} else {
					dataPerFin = exercicioVO.asTimestamp("DTFIN");
				}
				BigDecimal desvio = BigDecimal.ZERO;
				BigDecimal percReal = BigDecimal.ZERO;
				
				// When either value is missing, DESVIO and VLRREALPERC are emitted as null instead
				// of being computed.
				if (vlrPrev != null && vlrReal != null) {
					desvio = calcularDesvio(vlrReal, vlrPrev, rsValoresMeta.getString("ORIENTACAO"));
					percReal = calcularPercRealizado(vlrReal, vlrPrev, rsValoresMeta.getString("ORIENTACAO"));
				} else {
					desvio = null;
					percReal = null;
				}
				
				Element metaElem = new Element("META");
				
				XMLUtils.setAttibuteValue(metaElem, "NUMET", rsValoresMeta.getBigDecimal("NUMET"));
				XMLUtils.setAttibuteValue(metaElem, "VLRREALPERC", percReal);
				XMLUtils.setAttibuteValue(metaElem, "VLRREAL", vlrReal);
				XMLUtils.setAttibuteValue(metaElem, "VLRPREV", vlrPrev);
				XMLUtils.setAttibuteValue(metaElem, "FAROL",
						isAcumulado ? rsValoresMeta.getInt("FAROLACUM") : rsValoresMeta.getInt("FAROL"));
				XMLUtils.setAttibuteValue(metaElem, "DESVIO", desvio);	
				// Runs one extra series query per goal row.
				XMLUtils.setAttibuteValue(metaElem, "EVOLUTIVO",getValoresPeriodoMeta(isAcumulado, rsValoresMeta.getBigDecimal("NUMET"), codExe, dataPerFin));
				
				resultadoElem.addContent(metaElem);
			}
			
			ctx.getBodyElement().addContent(resultadoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {	
			NativeSql.releaseResources(queBuscaValoresMeta);
			JdbcUtils.closeResultSet(rsValoresMeta);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * One tree node, either a goal or a management unit. It holds parent and child links,
	 * visibility flags and the lazily built XML element that buscarResultados sends.
	 */
	private static class Estrutura {

		/**
		 * Names of the attributes that tell the client which row column identifies a node and
		 * which identifies its parent.
		 */
		public static final String PIVOT_KEY = "PIVOTKEY";
		public static final String PARENT_PIVOT_KEY = "PARENTPIVOTKEY";

		BigDecimal codigo;
		/**
		 * For units with no parent this is CODUNGER_PAI. montarArvoreMetas and
		 * montarArvoreUnidadeGerencial set it to null when a node is cut off from a hidden parent.
		 */
		BigDecimal codigoPai;
		String descricao;
		BigDecimal codigoUnGerencial;
		/**
		 * Set only when a unit is expanded. Once set, it replaces codigo and the parent code in
		 * UNGARVORE and PARENTUNGARVORE.
		 */
		BigDecimal codigoPaiUnGerencialArvore;
		String pivotKey;
		String parentPivotKey;
		/**
		 * Null until buildElement fills it with the node's own kind; buscarResultados presets UNG
		 * for top goals under an expanded unit.
		 */
		String parentAditionalKey;
		Estrutura pai;
		Collection<Estrutura> filhos;
		/**
		 * True for goals kept only to hold the tree together (not visible, or without results).
		 * isFolhaVazia removes branches made only of them.
		 */
		boolean isMetaEstrutural;
		boolean isUnidadeGerencial;
		boolean isUnGerVisivel;
		boolean isLoaded;
		/**
		 * Set from VISIVEL and TEM_RESULTADO, and later set to true by validarAcessoMetas when an
		 * ancestor grants access.
		 */
		boolean acessoPorUN;
		boolean temResultado;
		/**
		 * Null means no tag filter is active; otherwise it records whether the row matched the
		 * tag.
		 */
		Boolean temTag;
		/**
		 * Marks nodes already processed so the downward pass of validarAcessoMetas does not repeat
		 * them.
		 */
		boolean validouAcessosMeta;

		/**
		 * Emitted as HASCHILDRENACESSO. It is set when a non-structural goal child is added or a
		 * child gains access, and for every visible unit.
		 */
		private boolean hasFilhoNaoEstrutural;

		/**
		 * Built once by buildElement; montarMeta adds value attributes to this same instance, so
		 * they persist through later buildElement calls.
		 */
		private Element estruturaElem;

		/**
		 * For unit nodes a null parent becomes CODUNGER_PAI; for example, a unit with CODUNGPAI
		 * null ends with codigoPai -999999999. The isVisUnGer argument is not stored.
		 */
		public Estrutura(BigDecimal codigo, BigDecimal codigoPai, BigDecimal codigoUnGerencial, String descricao,
				boolean isUnidadeGerencial, boolean isVisUnGer, String pivotKey, String parentPivotKey) {
			this.codigo = codigo;
			this.codigoPai = isUnidadeGerencial && codigoPai == null ? CODUNGER_PAI : codigoPai;
			this.descricao = descricao;
			this.pivotKey = pivotKey;
			this.parentPivotKey = parentPivotKey;
			this.isUnidadeGerencial = isUnidadeGerencial;
			this.codigoUnGerencial = codigoUnGerencial;
			setHasChildrenAcesso(false);
		}

		/**
		 * Creates the child list on first use and sets the back link. A goal parent is marked as
		 * having an accessible child the first time a non-structural goal child arrives. There is
		 * no duplicate check.
		 */
		public void addFilho(Estrutura filho) {
			if (filhos == null) {
				filhos = new ArrayList<ApuracaoResultadoSPBean.Estrutura>();
			}

			if (!hasFilhoNaoEstrutural && (!isUnidadeGerencial && !filho.isMetaEstrutural)) {
				this.setHasChildrenAcesso(true);
				hasFilhoNaoEstrutural = true;
			}

			filhos.add(filho);
			filho.pai = this;
		}

		private void setHasChildrenAcesso(boolean hasChildrenAcesso) {
			this.hasFilhoNaoEstrutural = hasChildrenAcesso;
		}

		/**
		 * True when this goal is structural and every descendant is structural too, so the branch
		 * has nothing to show. Example: structural A with a structural leaf B and a visible C; B
		 * gives true, C gives false, so A is kept.
		 */
		private boolean isFolhaVazia() {
			if (!isMetaEstrutural) {
				return false;
			}

			// A structural node with no children counts as empty; the loop stops at the first
			// child that carries a goal.
			boolean contemMetas = true;

			if (contemFilhos()) {
				for (Estrutura filho : filhos) {
					contemMetas &= filho.isFolhaVazia();

					if (!contemMetas) {
						break;
					}
				}
			}
			return contemMetas;
		}

		public boolean contemFilhos() {
			return filhos != null && !filhos.isEmpty();
		}

		/**
		 * Built from the same two fields that equals compares.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = (prime * result + (codigo == null ? 0 : codigo.hashCode()));
			result = prime * result + (isUnidadeGerencial ? 1231 : 1237);
			return result;
		}

		/**
		 * The first call builds the element with fixed attributes and, for goals, the parameter
		 * children. Every call then refreshes the key, loaded, access and tree attributes from the
		 * current fields, so fields changed after the first build still reach the XML.
		 */
		public Element buildElement(EntityFacade dwfEntity) throws Exception {
			if (estruturaElem == null) {
				Element elem = new Element("estrutura");

				XMLUtils.setAttibuteValue(elem, "NUMET", codigo);
				XMLUtils.setAttibuteValue(elem, "CODUNG", codigoUnGerencial);
				XMLUtils.setAttibuteValue(elem, "DESCRICAO", descricao);
				XMLUtils.setAttibuteValue(elem, "CODIGOPAI", getCodigoPaiXML());
				XMLUtils.setAttibuteValue(elem, "DESCRICAO", descricao);
				// Units start with HASCHILDREN and TEMACESSO set to S, goals with N. Later, child
				// presence and montarMeta can switch the goal values to S.
				XMLUtils.setAttibuteValue(elem, "HASCHILDREN", isUnidadeGerencial ? "S" : "N");
				XMLUtils.setAttibuteValue(elem, "TEMACESSO", isUnidadeGerencial ? "S" : "N");
				XMLUtils.setAttibuteValue(elem, "UNG", isUnidadeGerencial ? "S" : "N");
				XMLUtils.setAttibuteValue(elem, "SHOWINFO", "N");
				if (!isUnidadeGerencial) {
					montaParametrosMetaElem(dwfEntity, elem, codigo);
				}

				this.estruturaElem = elem;
			}

			String aditionalKey = null;
			if (isUnidadeGerencial) {
				aditionalKey = "UNG";
			} else {
				aditionalKey = "META";
			}

			// Defaults the parent kind to the node's own kind, so goal parents read META and unit
			// parents read UNG unless a caller preset it.
			if (parentAditionalKey == null) {
				parentAditionalKey = aditionalKey;
			}

			XMLUtils.setAttibuteValue(estruturaElem, "ADITIONALKEY", aditionalKey);
			XMLUtils.setAttibuteValue(estruturaElem, "PARENTADITIONALKEY", parentAditionalKey);
			XMLUtils.setAttibuteValue(estruturaElem, "LOADED", isLoaded ? "S" : "N");
			XMLUtils.setAttibuteValue(estruturaElem, Estrutura.PIVOT_KEY, pivotKey);
			XMLUtils.setAttibuteValue(estruturaElem, Estrutura.PARENT_PIVOT_KEY, parentPivotKey);
			XMLUtils.setAttibuteValue(estruturaElem, "HASCHILDRENACESSO", hasFilhoNaoEstrutural ? "S" : "N");
			// Example: after expanding unit 12, every goal under it emits UNGARVORE=12 and
			// PARENTUNGARVORE=12; the intValue call drops any fraction.
			XMLUtils.setAttibuteValue(estruturaElem, "UNGARVORE",
					codigoPaiUnGerencialArvore == null ? codigo : codigoPaiUnGerencialArvore.intValue());

			XMLUtils.setAttibuteValue(estruturaElem, "PARENTUNGARVORE",
					codigoPaiUnGerencialArvore == null ? getCodigoPaiXML() : codigoPaiUnGerencialArvore.intValue());

			// Any child list that is non-empty at build time forces HASCHILDREN to S, whatever
			// kind the node is.
			if (contemFilhos()) {
				XMLUtils.setAttibuteValue(estruturaElem, "HASCHILDREN", "S");
			}

			return estruturaElem;
		}

		/**
		 * A null parent is sent as the sentinel's text, so the client always receives a parent
		 * value.
		 */
		private Object getCodigoPaiXML() {
			return codigoPai == null ? CODUNGER_PAI.toString() : codigoPai;
		}

		/**
		 * Codes are compared through longValue, so 5 and 5.00 match. The iterator removals in
		 * validarAcessoMetas and validaTag find a node this way.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof Estrutura) {
				Estrutura other = (Estrutura) obj;

				return codigo.longValue() == other.codigo.longValue() && isUnidadeGerencial == other.isUnidadeGerencial;

			}
			return false;
		}
		
		/**
		 * Nodes with a null tag, a true tag, or remaining children are visible; only a false tag
		 * on a childless node hides it.
		 */
		public boolean isTagVisivel(){
			if(temTag != null && !temTag && (filhos == null || filhos.isEmpty())){
				return false;
			} else {
				return true;
			}
		}
	}


	/**
	 * Builds the goal tree for a first load. One query returns every goal visible through the
	 * user's units, and the nodes are linked. Access is then pushed down from accessible parents,
	 * tag-less leaves and empty structural branches are pruned, and values are filled only for
	 * non-structural top goals. The result is sorted by description.
	 */
	private Map<BigDecimal, Estrutura> montarArvoreMetas(EntityFacade dwfEntity, JdbcWrapper jdbc, BigDecimal codUng,
			BigDecimal codUsuario, Timestamp referencia, boolean isAcumulado, DynamicVO exercicioVO, String pivotKey,
			String parentPivotKey, boolean apresentarSuperiores, boolean apresentarUnidadesFilhas, String filtroAdicionalTag, BigDecimal codIndicador)
			throws Exception {
		Map<BigDecimal, Estrutura> estruturaHierarquia = new LinkedHashMap<BigDecimal, Estrutura>();

		NativeSql sqlBuscaEstruturaAcesso = null;
		ResultSet rsEstruturaAcesso = null;
		NativeSql sqlDetalhesPrimeiroNivel = null;
		ResultSet rsDetalhesPrimeiroNivel = null;

		try {
			BigDecimal codExe = exercicioVO.asBigDecimal("CODEXE");
			sqlBuscaEstruturaAcesso = new NativeSql(jdbc, LoaderSql.class, "queBuscaEstruturaMetasAcesso.sql");
			sqlBuscaEstruturaAcesso.setNamedParameter("CODEXE", codExe);
			sqlBuscaEstruturaAcesso.setNamedParameter("DT_REF", referencia);

			// With a unit and no children, the query is filtered to that unit. With children, the
			// unit's level prefix followed by % replaces the $nivelUnidadePai marker and the
			// $FILHOS condition is enabled.
			if (codUng != null) {
				if (!apresentarUnidadesFilhas) {
					sqlBuscaEstruturaAcesso.removeSQLComment("$UNG");
					sqlBuscaEstruturaAcesso.setNamedParameter("CODUNG", codUng);
				} else {
					String nivel = getNivelUnidadeGerencialPai(jdbc, codUng);
					StringUtils.replaceString("$nivelUnidadePai", nivel + "%", sqlBuscaEstruturaAcesso.getSqlBuf(),
							true);
					sqlBuscaEstruturaAcesso.removeSQLComment("$FILHOS");
				}
			}
			
			if(filtroAdicionalTag != null) {
				sqlBuscaEstruturaAcesso.removeSQLComment("$ADICIONALTAG");
				sqlBuscaEstruturaAcesso.setNamedParameter("ADTAG", filtroAdicionalTag);
			}
			
			if(codIndicador != null) {
				sqlBuscaEstruturaAcesso.removeSQLComment("$INDICADOR");
				sqlBuscaEstruturaAcesso.setNamedParameter("CODIND", codIndicador);
			}
			
			// Must run after the other edits, because it rewrites the SQL text in place before
			// execution.
			putAcessoOnQuery(codUsuario, sqlBuscaEstruturaAcesso);

			rsEstruturaAcesso = sqlBuscaEstruturaAcesso.executeQuery();

			while (rsEstruturaAcesso.next()) {
				Estrutura estrutura = new Estrutura(rsEstruturaAcesso.getBigDecimal("CODIGO"),
						rsEstruturaAcesso.getBigDecimal("CODIGOPAI"), rsEstruturaAcesso.getBigDecimal("CODUNG"),
						rsEstruturaAcesso.getString("DESCRICAO"), false, false, pivotKey, parentPivotKey);

				boolean temResultado = "S".equals(rsEstruturaAcesso.getString("TEM_RESULTADO"));
				// A goal counts as visible only if both flags are S. Example: VISIVEL S with
				// TEM_RESULTADO N gives a structural node without access.
				boolean isVisivel = "S".equals(rsEstruturaAcesso.getString("VISIVEL")) && temResultado;

				if(filtroAdicionalTag != null) {
					estrutura.temTag = "S".equals(rsEstruturaAcesso.getString("VISIVELTAG"));					
				}
				
				estrutura.acessoPorUN = isVisivel;
				estrutura.temResultado = temResultado;
				estrutura.isMetaEstrutural = !isVisivel;
				estruturaHierarquia.put(estrutura.codigo, estrutura);
			}

			// Linking must precede validation, because validarAcessoMetas and validaTag walk the
			// pai and filhos links.
			for (Estrutura estrutura : estruturaHierarquia.values()) {
				if (estrutura.codigoPai != null && estruturaHierarquia.containsKey(estrutura.codigoPai)) {
					estruturaHierarquia.get(estrutura.codigoPai).addFilho(estrutura);
				}
			}

			// valida os acessos as metas
			for (Estrutura estrutura : estruturaHierarquia.values()) {
				// Runs for every node in map order; earlier calls can already have removed later
				// nodes from their parents' child lists.
				validarAcessoMetas(estrutura);
				validaTag(estrutura);
			}

			// Without superiors, a node under an inaccessible parent becomes a top node, and the
			// parent loses its whole child list. Example: hidden P with children C1 and C2; both
			// get codigoPai null, P keeps no children, and P is removed by the next loop as an
			// empty structural leaf.
			if (!apresentarSuperiores) {
				for (Estrutura estrutura : estruturaHierarquia.values()) {
					if (estrutura.codigoPai != null) {
						if (estrutura.pai != null && !estrutura.pai.acessoPorUN) {
							estrutura.codigoPai = null;
							estrutura.pai.filhos = null;
						}
					}
				}
			}

			List<BigDecimal> listMetaPrimeiroNivel = null;

			// Iterator removal is needed to delete while iterating. Top goals that are not
			// structural are collected for the detail query, while structural top goals stay in
			// the map without values.
			for (Iterator<Entry<BigDecimal, Estrutura>> estruturaIte = estruturaHierarquia.entrySet().iterator(); estruturaIte
					.hasNext();) {
				Estrutura e = estruturaIte.next().getValue();
				if (e.isFolhaVazia() || !e.isTagVisivel()) {
					estruturaIte.remove();
				} else {
					if (e.codigoPai == null && !e.isMetaEstrutural) {
						if (listMetaPrimeiroNivel == null) {
							listMetaPrimeiroNivel = new ArrayList<BigDecimal>();
						}

						listMetaPrimeiroNivel.add(e.codigo);
					}
				}
			}

			// The detail query runs only if at least one first-level goal exists, and in goal mode
			// for exactly those codes.
			if (listMetaPrimeiroNivel != null) {
				sqlDetalhesPrimeiroNivel = getSqlDetalhesMeta(jdbc, codExe, referencia, listMetaPrimeiroNivel, null,
						false, false, codUsuario, filtroAdicionalTag, codIndicador);

				rsDetalhesPrimeiroNivel = sqlDetalhesPrimeiroNivel.executeQuery();

				while (rsDetalhesPrimeiroNivel.next()) {
					// Values are written into the nodes already in the map, matched by the row's
					// NUMET.
					montarMeta(rsDetalhesPrimeiroNivel, exercicioVO, false, isAcumulado, dwfEntity, referencia,
							estruturaHierarquia.get(rsDetalhesPrimeiroNivel.getBigDecimal("NUMET")), pivotKey,
							parentPivotKey);
				}

			}
		} finally {
			NativeSql.releaseResources(sqlBuscaEstruturaAcesso);
			JdbcUtils.closeResultSet(rsEstruturaAcesso);
			NativeSql.releaseResources(sqlDetalhesPrimeiroNivel);
			JdbcUtils.closeResultSet(rsDetalhesPrimeiroNivel);
		}

		// The returned map holds every remaining node, not only the roots, in description order.
		return sortByComparator(estruturaHierarquia);
	}

	/**
	 * Sorts with String.compareTo, which is case-sensitive; Collections.sort is stable, so equal
	 * descriptions keep their previous order.
	 */
	private Map<BigDecimal, Estrutura> sortByComparator(Map<BigDecimal, Estrutura> unordered) {
		List<Entry<BigDecimal, Estrutura>> entries = new ArrayList<Entry<BigDecimal, Estrutura>>(unordered.entrySet());
		Collections.sort(entries, new Comparator<Entry<BigDecimal, Estrutura>>() {

			@Override
			public int compare(Entry<BigDecimal, Estrutura> o1, Entry<BigDecimal, Estrutura> o2) {
				return o1.getValue().descricao.compareTo(o2.getValue().descricao);
			}
		});

		Map<BigDecimal, Estrutura> sortedMap = new LinkedHashMap<BigDecimal, Estrutura>();
		for (Entry<BigDecimal, Estrutura> entry : entries) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}

	/**
	 * Returns true when the node or an ancestor has access. Without results, a node first
	 * validates its pending lower-coded children; if it is then childless, it detaches from its
	 * parent and returns false. Otherwise it asks its parent, and if the parent has access it
	 * gains access, stops being structural and marks the parent.
	 */
	private boolean validarAcessoMetas(Estrutura e) {
		e.validouAcessosMeta = true;

		if (e.acessoPorUN) {
			return true;
		}

		if (!e.temResultado) {
			if (e.filhos != null && !e.filhos.isEmpty()) {
				// Takes a snapshot because the recursive calls can remove children from this very
				// list, which would break a live iterator with ConcurrentModificationException.
				Object[] filhosArr = e.filhos.toArray();
				
				for(int i=0; i < filhosArr.length; i++){
					Estrutura est = (Estrutura) filhosArr[i];
					// Only unvalidated children with a code lower than this node's are visited
					// here; the others are handled when the outer loop in montarArvoreMetas
					// reaches them.
					if (!est.validouAcessosMeta && e.codigo.compareTo(est.codigo) > 0) {
						validarAcessoMetas(est);
					}
				}
			}

			// A childless node without results is only removed from its parent's list; it stays in
			// the map, where isFolhaVazia decides whether it is dropped.
			if (e.filhos == null || e.filhos.isEmpty()) {
				if (e.pai != null) {
					for (Iterator<Estrutura> estruturasFilha = e.pai.filhos.iterator(); estruturasFilha.hasNext();) {
						Estrutura estruturaFilha = estruturasFilha.next();
						if (e.equals(estruturaFilha)) {
							estruturasFilha.remove();
							break;
						}
					}
				}
				return false;
			}
		} 

		// Example: parent P has acessoPorUN true; child C has VISIVEL N and TEM_RESULTADO S. C
		// skips the block above, P answers true, and C becomes accessible and non-structural.
		if (e.pai != null) {
			boolean temAcessoPai = validarAcessoMetas(e.pai);

			if (temAcessoPai) {
				e.acessoPorUN = true;
				e.pai.hasFilhoNaoEstrutural = true;
				e.isMetaEstrutural = false;
				return true;
			} 
		}
		return false;
	}
	
	//metodo que remove as metas cuja Tag é false e que não possuem filhos, repetindo a validação no pai
	public void validaTag(Estrutura e) {
		if (e.temTag != null && !e.temTag && (e.filhos == null || e.filhos.isEmpty())) {
			if (e.pai != null) {
				for (Iterator<Estrutura> estruturasFilha = e.pai.filhos.iterator(); estruturasFilha.hasNext();) {
					Estrutura estruturaFilha = estruturasFilha.next();
					if (e.equals(estruturaFilha)) {
						estruturasFilha.remove();
						break;
					}
				}
				validaTag(e.pai);
			}	
		} 
	}


	/**
	 * Builds the unit tree for a first load. Every unit row is read; the visible units and all
	 * their ancestors are linked through anexarEstruturaPai. Without superiors, visible units are
	 * cut from hidden parents, and hidden units left without children are dropped.
	 */
	private Map<BigDecimal, Estrutura> montarArvoreUnidadeGerencial(EntityFacade dwfEntity, JdbcWrapper jdbc,
			BigDecimal codUng, BigDecimal codUsuario, Timestamp referencia, BigDecimal codExe, String pivotKey,
			String parentPivotKey, boolean apresentarSuperiores, boolean apresentarUnidadesFilhas, String filtroAdicionalTag, BigDecimal codIndicador)
			throws Exception {
		Map<BigDecimal, Estrutura> estruturaVisivel = new LinkedHashMap<BigDecimal, Estrutura>();
		Map<BigDecimal, Estrutura> estruturaCompleta = new LinkedHashMap<BigDecimal, Estrutura>();

		NativeSql sqlBuscaEstrutura = null;
		ResultSet rsEstrutura = null;

		try {
			sqlBuscaEstrutura = new NativeSql(jdbc, LoaderSql.class, "queBuscaEstruturaUnidadesGerenciais.sql");
			BigDecimal codUngPai = null;

			// Without children, the query is limited to the unit, and its parent code is bound as
			// CODUNGPAI. With children, the level-prefix condition is used and CODUNGPAI stays
			// null; with no unit, the sentinel is bound.
			if (codUng != null) {
				if (!apresentarUnidadesFilhas) {
					sqlBuscaEstrutura.removeSQLComment("$UNG");
					sqlBuscaEstrutura.setNamedParameter("CODUNG", codUng);
					codUngPai = getCodUnidadeGerencialPai(jdbc, codUng);
				} else {
					String nivel = getNivelUnidadeGerencialPai(jdbc, codUng);
					StringUtils.replaceString("$nivelUnidadePai", nivel + "%", sqlBuscaEstrutura.getSqlBuf(), true);
					sqlBuscaEstrutura.removeSQLComment("$FILHOS");
				}
			} else {
				codUngPai = CODUNGER_PAI;
			}

			if(filtroAdicionalTag != null) {
				sqlBuscaEstrutura.removeSQLComment("$ADICIONALTAG");
				sqlBuscaEstrutura.setNamedParameter("ADTAG", filtroAdicionalTag);
			}
			
			if(codIndicador != null) {
				sqlBuscaEstrutura.removeSQLComment("$INDICADOR");
				sqlBuscaEstrutura.setNamedParameter("CODIND", codIndicador);
			}
			
			sqlBuscaEstrutura.setNamedParameter("CODUNGPAI", codUngPai);
			sqlBuscaEstrutura.setNamedParameter("CODUNG", codUng);
			sqlBuscaEstrutura.setNamedParameter("DT_REF", referencia);
			sqlBuscaEstrutura.setNamedParameter("CODEXE", codExe);

			putAcessoOnQuery(codUsuario, sqlBuscaEstrutura);

			rsEstrutura = sqlBuscaEstrutura.executeQuery();

			while (rsEstrutura.next()) {
				// Unit nodes use CODUNG both as code and as unit code, so a null CODUNGPAI becomes
				// the sentinel through the constructor.
				Estrutura estrutura = new Estrutura(rsEstrutura.getBigDecimal("CODUNG"),
						rsEstrutura.getBigDecimal("CODUNGPAI"), rsEstrutura.getBigDecimal("CODUNG"),
						rsEstrutura.getString("DESCRICAO"), true, true, pivotKey, parentPivotKey);

				estrutura.isUnGerVisivel = "S".equals(rsEstrutura.getString("VISIVEL"));

				estruturaCompleta.put(estrutura.codigo, estrutura);
			}

			// Only visible units start the ancestor walk; hidden units enter the result only as
			// ancestors of a visible one.
			for (Estrutura estrutura : estruturaCompleta.values()) {
				if (estrutura.isUnGerVisivel) {
					estrutura.setHasChildrenAcesso(true);
					anexarEstruturaPai(estruturaVisivel, estruturaCompleta, estrutura);
				}
			}

			// Example: hidden root R with visible child V; V gets codigoPai null and R's filhos
			// becomes null, so the second loop removes R and V is emitted with the sentinel
			// parent.
			if (!apresentarSuperiores) {
				for (Iterator<Entry<BigDecimal, Estrutura>> estruturaIte = estruturaVisivel.entrySet().iterator(); estruturaIte
						.hasNext();) {
					Estrutura e = estruturaIte.next().getValue();
					if (e.codigoPai != null) {
						if (e.pai != null && !e.pai.isUnGerVisivel) {
							e.codigoPai = null;
							e.pai.filhos = null;
						}
					}
				}

				for (Iterator<Entry<BigDecimal, Estrutura>> estruturaIte = estruturaVisivel.entrySet().iterator(); estruturaIte
						.hasNext();) {
					Estrutura e = estruturaIte.next().getValue();
					if (e.filhos == null && !e.isUnGerVisivel) {
						estruturaIte.remove();
					}
				}

			}
		} finally {
			NativeSql.releaseResources(sqlBuscaEstrutura);
			JdbcUtils.closeResultSet(rsEstrutura);
		}

		// Insertion order is each visible unit followed by those of its ancestors not yet added,
		// in the order the query returned the units.
		return estruturaVisivel;
	}

	/**
	 * Adds the unit to the visible map and links it to its parent, then climbs. The climb stops at
	 * a unit already added, so each child is attached to its parent exactly once, or at a parent
	 * code absent from the full map, such as the sentinel.
	 */
	private void anexarEstruturaPai(Map<BigDecimal, Estrutura> estruturaVisivel,
			Map<BigDecimal, Estrutura> estruturaCompleta, Estrutura estrutura) {
		if (!estruturaVisivel.containsKey(estrutura.codigo)) {
			estruturaVisivel.put(estrutura.codigo, estrutura);
			Estrutura estruturaPai = estruturaCompleta.get(estrutura.codigoPai);
			if (estruturaPai != null) {
				estruturaPai.addFilho(estrutura);
				anexarEstruturaPai(estruturaVisivel, estruturaCompleta, estruturaPai);
			}
		}
	}

	private void putAcessoOnQuery(BigDecimal codUsu, NativeSql sql) throws Exception {
			
		// A null or zero user leaves the marker untouched, so the query runs with no unit
		// restriction.
		if (codUsu == null || codUsu.intValue() == 0) {
			return;
		}

		String unidadesComAcesso = AcessoUnidadeGerencialUtil.getNivelUnidadesComAcesso(codUsu);
		StringBuffer finalBuffer = new StringBuffer();

		// A user with no accessible units gets an always-false condition, so the query returns
		// nothing.
		if (StringUtils.isEmpty(unidadesComAcesso)) {
			finalBuffer.append(" AND 1 <> 1");
		} else {
			finalBuffer.append("AND EXISTS( SELECT 1 FROM TMIUNG UNG2 WHERE UNG2.CODUNG = UNG.CODUNG AND ")
					.append(unidadesComAcesso).append(" ) ");
		}
			
		StringUtils.replaceString("/*$ACESSO*/", finalBuffer.toString(), sql.getSqlBuf(), false);
	}

	/**
	 * Returns the unit's parent code: the sentinel when the unit is not found, and null when it
	 * exists without a parent.
	 */
	private BigDecimal getCodUnidadeGerencialPai(JdbcWrapper jdbc, BigDecimal codUng) throws Exception {
		BigDecimal codUngPai = CODUNGER_PAI;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.addParameter(codUng);
			ResultSet rs = sql.executeQuery("SELECT CODUNGPAI FROM TMIUNG WHERE CODUNG = ?");

			if (rs.next()) {
				codUngPai = rs.getBigDecimal(1);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

		return codUngPai;
	}

	/**
	 * Returns the level prefix derived from the unit's UNIDADE column, or null when the unit is
	 * not found.
	 */
	private String getNivelUnidadeGerencialPai(JdbcWrapper jdbc, BigDecimal codUng) throws Exception {
		String unidadeNivel = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.addParameter(codUng);
			ResultSet rs = sql.executeQuery("SELECT UNIDADE FROM TMIUNG WHERE CODUNG = ?");

			if (rs.next()) {
				String unidade = rs.getString(1);
				unidadeNivel = AcessoUnidadeGerencialUtil.getNivelUnidade(unidade);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

		return unidadeNivel;
	}

	/**
	 * Prepares, but does not execute, the goal-detail query; the caller executes it and releases
	 * it. Unit mode filters by the unit code in codPai; goal mode filters by the codFilhos list.
	 * Tag and indicator filters apply in both modes.
	 */
	private NativeSql getSqlDetalhesMeta(JdbcWrapper jdbc, BigDecimal codexe, Timestamp referencia,
			Collection<BigDecimal> codFilhos, BigDecimal codPai, boolean isUnidadeGerencial,
			boolean apresentarMetasFilhas, BigDecimal codUsu, String filtroAdicionalTag, BigDecimal codIndicador) throws Exception {
		NativeSql sqlBuscaMetas = new NativeSql(jdbc, LoaderSql.class, "queDetalhesMeta.sql");
		sqlBuscaMetas.setNamedParameter("CODEXE", codexe);
		sqlBuscaMetas.setNamedParameter("DT_REF", referencia);

		if (isUnidadeGerencial) {
			sqlBuscaMetas.removeSQLComment("$CODUNG");
			// When child goals are shown, the access restriction is skipped and the $METASFILHAS
			// condition is enabled instead.
			if (!apresentarMetasFilhas) {
				putAcessoOnQuery(codUsu, sqlBuscaMetas);
			} else {
				sqlBuscaMetas.removeSQLComment("$METASFILHAS");
			}

			sqlBuscaMetas.setNamedParameter("CODUNG", codPai);
		} else {
			String inNuMet = SQLUtils.buildINClauseByValues("MET.NUMET", codFilhos, 1000, false);
			StringUtils.replaceString("/*$NUMET*/", "AND " + inNuMet, sqlBuscaMetas.getSqlBuf(), false);
		}

		if(filtroAdicionalTag != null) {
			sqlBuscaMetas.removeSQLComment("$ADICIONALTAG");
			sqlBuscaMetas.setNamedParameter("ADTAG", filtroAdicionalTag);
		}
		
		if(codIndicador != null) {
			sqlBuscaMetas.removeSQLComment("$INDICADOR");
			sqlBuscaMetas.setNamedParameter("CODIND", codIndicador);
		}

		return sqlBuscaMetas;
	}

	/**
	 * Adds one child element per goal parameter, named after NOMEPAR and carrying VALOR, TIPO and
	 * LISTA. JDOM throws IllegalNameException if a name is not a valid XML element name.
	 */
	private static void montaParametrosMetaElem(EntityFacade dwfEntity, Element elementMeta, BigDecimal numet)
			throws Exception {
		Collection<DynamicVO> colParameters = dwfEntity.findByDynamicFinderAsVO(
				new FinderWrapper("ParametroMeta", "this.NUMET = ?", numet));

		for (DynamicVO parameterVO : colParameters) {

			Element param = new Element(parameterVO.asString("NOMEPAR"));
			XMLUtils.setAttibuteValue(param, "VALOR", parameterVO.asString("VALOR"));
			XMLUtils.setAttibuteValue(param, "TIPO", parameterVO.asString("TIPO"));
			XMLUtils.setAttibuteValue(param, "LISTA", parameterVO.asString("LISTA"));

			elementMeta.addContent(param);
		}
	}

	/**
	 * Fills a node's element with one detail row: exercise dates, indicator data, values,
	 * deviation, percentage, traffic light, analysis and plan flags, and the series. When no node
	 * is given, one is built from the row with the unit flag set.
	 */
	private Estrutura montarMeta(ResultSet rsMeta, DynamicVO exercicioVO, boolean isVisUnGer, boolean acumulado,
			EntityFacade dwfEntity, Timestamp referencia, Estrutura meta, String pivotKey, String parentPivotKey)
			throws Exception {

		if (meta == null) {
			meta = new Estrutura(rsMeta.getBigDecimal("NUMET"), rsMeta.getBigDecimal("NUMETPAI"),
					rsMeta.getBigDecimal("CODUNG"), rsMeta.getString("DESCRICAO"), true, isVisUnGer, pivotKey,
					parentPivotKey);
		}

		// Builds or reuses the cached element, so these attributes stay on the instance that
		// buscarResultados later emits.
		Element elementMeta = meta.buildElement(dwfEntity);

		XMLUtils.setAttibuteValue(elementMeta, "SHOWINFO", "S");
		XMLUtils.setAttibuteValue(elementMeta, "TEMACESSO", "S");
		XMLUtils.setAttibuteValue(elementMeta, "DESCRUGER", rsMeta.getString("DESCRUGER"));

		Timestamp refPerFin;
		// Same rule as atualizarModoVisualizacao: the row's PERFIN, unless the reference is
		// exactly the exercise end.
		if (referencia.getTime() != exercicioVO.asTimestamp("DTFIN").getTime()) {
			refPerFin = rsMeta.getTimestamp("PERFIN");
		} else {
			refPerFin = exercicioVO.asTimestamp("DTFIN");
		}
		XMLUtils.setAttibuteValue(elementMeta, "PERINI",
				TimeUtils.formataDDMMYYYY(new Date(exercicioVO.asTimestamp("DTINI").getTime())));
		XMLUtils.setAttibuteValue(elementMeta, "PERFIN",
				TimeUtils.formataDDMMYYYY(new Date(exercicioVO.asTimestamp("DTFIN").getTime())));
		XMLUtils.setAttibuteValue(elementMeta, "REFPERFIN",
				TimeUtils.formataDDMMYYYY(refPerFin.getTime()));
		XMLUtils.setAttibuteValue(elementMeta, "CODEXE", exercicioVO.asBigDecimal("CODEXE"));
		XMLUtils.setAttibuteValue(elementMeta, "DESCREXE", exercicioVO.asString("DESCRICAO"));
		XMLUtils.setAttibuteValue(elementMeta, "CODUNG", rsMeta.getBigDecimal("CODUNG"));
		XMLUtils.setAttibuteValue(elementMeta, "NUDSB", rsMeta.getBigDecimal("NUDSB"));
		XMLUtils.setAttibuteValue(elementMeta, "PERIODICIDADE", rsMeta.getBigDecimal("PERIODICIDADE"));
		XMLUtils.setAttibuteValue(elementMeta, "ORIENTACAO", rsMeta.getString("ORIENTACAO"));
		XMLUtils.setAttibuteValue(elementMeta, "UNMEDIDA", rsMeta.getString("UNMEDIDA"));
		XMLUtils.setAttibuteValue(elementMeta, "DESCRIND", rsMeta.getString("DESCRIND"));
		// A missing decimal count is sent as zero.
		XMLUtils.setAttibuteValue(elementMeta, "QTDDEC", BigDecimalUtil.getValueOrZero(rsMeta.getBigDecimal("QTDDEC")));
		XMLUtils.setAttibuteValue(elementMeta, "UTILIZADEC", rsMeta.getString("APRESDECGRAF"));

		BigDecimal vlrReal = acumulado ? rsMeta.getBigDecimal("VLRREALACUM") : rsMeta.getBigDecimal("VLRREAL");
		BigDecimal vlrPrev = acumulado ? rsMeta.getBigDecimal("VLRPREVACUM") : rsMeta.getBigDecimal("VLRPREV");

		BigDecimal desvio = BigDecimal.ZERO;
		BigDecimal percReal = BigDecimal.ZERO;
		
		// Both values are needed for the calculations; otherwise DESVIO and VLRREALPERC are
		// emitted as null.
		if (vlrPrev != null && vlrReal != null) {
			desvio = calcularDesvio(vlrReal, vlrPrev, rsMeta.getString("ORIENTACAO"));
			percReal = calcularPercRealizado(vlrReal, vlrPrev, rsMeta.getString("ORIENTACAO"));
		} else {
			desvio = null;
			percReal = null;
		}

		XMLUtils.setAttibuteValue(elementMeta, "VLRREALPERC", percReal);
		
		XMLUtils.setAttibuteValue(elementMeta, "VLRREAL", vlrReal);
		XMLUtils.setAttibuteValue(elementMeta, "VLRPREV", vlrPrev);
		XMLUtils.setAttibuteValue(elementMeta, "FAROL", acumulado ? (rsMeta.getInt("FAROLACUM")) : (rsMeta.getInt("FAROL")));
		XMLUtils.setAttibuteValue(elementMeta, "EXPFAROL", acumulado ? (rsMeta.getString("EXPFAROLACUM")) : (rsMeta.getString("EXPFAROL")));
		XMLUtils.setAttibuteValue(elementMeta, "DESVIO", desvio);

		// ANALISESFINAL is true only when every analysis is final; for example, 3 of 3 gives true
		// and 2 of 3 gives false. It is omitted when there are no analyses, and the PLANO pair
		// below works the same way.
		if (rsMeta.getInt("ANALISE_QTD") > 0) {
			XMLUtils.setAttibuteValue(elementMeta, "ANALISE", "true");
			if (rsMeta.getInt("ANALISE_QTD") == rsMeta.getInt("ANALISE_QTDFINAL")) {
				XMLUtils.setAttibuteValue(elementMeta, "ANALISESFINAL", "true");
			} else {
				XMLUtils.setAttibuteValue(elementMeta, "ANALISESFINAL", "false");
			}
		} else {
			XMLUtils.setAttibuteValue(elementMeta, "ANALISE", "false");
		}
		if (rsMeta.getInt("PLANO_QTD") > 0) {
			XMLUtils.setAttibuteValue(elementMeta, "PLANO", "true");
			if (rsMeta.getInt("PLANO_QTD") == rsMeta.getInt("PLANO_QTDFINAL")) {
				XMLUtils.setAttibuteValue(elementMeta, "PLANOFINAL", "true");
			} else {
				XMLUtils.setAttibuteValue(elementMeta, "PLANOFINAL", "false");
			}
		} else {
			XMLUtils.setAttibuteValue(elementMeta, "PLANO", "false");
		}

		XMLUtils.setAttibuteValue(elementMeta, "EVOLUTIVO",
				getValoresPeriodoMeta(acumulado, rsMeta.getBigDecimal("NUMET"), exercicioVO.asBigDecimal("CODEXE"), refPerFin));

		meta.estruturaElem = elementMeta;

		return meta;
	}

	/**
	 * Returns the goal's per-period series as "real,planned,light" triples joined by |, wrapped in
	 * brackets, or an empty string when no nonzero digit appears. A missing value is written as a
	 * blank and a missing light as 0.
	 */
	private Object getValoresPeriodoMeta(boolean isAcumulado, BigDecimal nuMet, BigDecimal codExe, Timestamp dataRefPerFim)
			throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer valoresRealizadoPeriodo = new StringBuffer();

		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntity.getJdbcWrapper();
		ResultSet rsValoresPeriodoMeta = null;

		try {
			NativeSql queBuscaValoresPeriodoMeta = new NativeSql(jdbc, LoaderSql.class,
					"queBuscaValoresPeriodoMeta.sql");
			// Uses a cached, reusable statement under a fixed id, since this query runs once per
			// goal.
			queBuscaValoresPeriodoMeta.setIdStatementFromCache("ApuracaoResultadoSPBean_queBuscaValoresPeriodoMeta");
			queBuscaValoresPeriodoMeta.setReuseStatements(true);
			queBuscaValoresPeriodoMeta.setNamedParameter("NUMET", nuMet);
			queBuscaValoresPeriodoMeta.setNamedParameter("CODEXE", codExe);
			queBuscaValoresPeriodoMeta.setNamedParameter("PERFIN", dataRefPerFim);

			rsValoresPeriodoMeta = queBuscaValoresPeriodoMeta.executeQuery();

			while (rsValoresPeriodoMeta.next()) {

				// getDouble returns 0 for SQL NULL, so wasNull must be checked right after each
				// read and before the next column is read.
				Double vlrReal = isAcumulado ? rsValoresPeriodoMeta.getDouble("VLRREALACUM") : rsValoresPeriodoMeta.getDouble("VLRREAL");

				if (valoresRealizadoPeriodo.length() > 0) {
					valoresRealizadoPeriodo.append("|");
				}

				if (!rsValoresPeriodoMeta.wasNull()) {
					valoresRealizadoPeriodo.append(BigDecimalUtil.getRounded(vlrReal, 3)).append(",");
				} else {
					valoresRealizadoPeriodo.append(" ,");
				}

				Double vlrPrev = isAcumulado ? rsValoresPeriodoMeta.getDouble("VLRPREVACUM") : rsValoresPeriodoMeta.getDouble("VLRPREV");

				if (!rsValoresPeriodoMeta.wasNull()) {
					valoresRealizadoPeriodo.append(BigDecimalUtil.getRounded(vlrPrev, 3)).append(",");
				} else {
					valoresRealizadoPeriodo.append(" ,");
				}

				Integer farol = isAcumulado ? rsValoresPeriodoMeta.getInt("FAROLACUM") : rsValoresPeriodoMeta.getInt("FAROL");

				if (!rsValoresPeriodoMeta.wasNull()) {
					valoresRealizadoPeriodo.append(farol);
				} else {
					valoresRealizadoPeriodo.append("0");
				}
			}
			
			
		} finally {
			JdbcUtils.closeResultSet(rsValoresPeriodoMeta);
		}

		// Example: a single all-null row produces " , ,0", which contains no 1 to 9 digit, so an
		// empty string is returned. A light of 1 alone is enough for a match.
		Matcher m = patternRealizado.matcher(valoresRealizadoPeriodo);

		if (m.find()) {
			return ("[" + valoresRealizadoPeriodo.toString() + "]");
		} else {			
			return "";
		}
	}

	/**
	 * The mode is read from the parameter on every call. Example: real 80, planned 100 gives 20 in
	 * mode 0 and -20 in mode 1. Mode 2 gives -20 for orientation A and 20 otherwise, and unknown
	 * modes give 20.
	 */
	private BigDecimal calcularDesvio(BigDecimal vlrReal, BigDecimal vlrPrev, String orientacaoIndicador) throws Exception {
		int paramDesvioApuracaoResultado = MGECoreParameter
				.getParameterAsInt("mgegi.configura.desvio.apuracao.resultado");

		switch (paramDesvioApuracaoResultado) {
		case PREVISTO_MENOS_REALIZADO:
			return vlrPrev.subtract(vlrReal);
		case REALIZADO_MENOS_PREVISTO:
			return vlrReal.subtract(vlrPrev);
		case CONFORME_ORIENTACAO_INDICADOR:
			if ("A".equals(orientacaoIndicador)) {
				return vlrReal.subtract(vlrPrev);
			} else {
				return vlrPrev.subtract(vlrReal);
			}
		default:
			return vlrPrev.subtract(vlrReal);
		}

	}

	/**
	 * The percentage is real over planned times 100, mirrored to (2 - ratio) times 100 for
	 * negative planned values, or for positive planned values when the orientation is E and the
	 * parameter is on. Example: real 80, planned 100 gives 80, or 120 in the E case.
	 */
	private BigDecimal calcularPercRealizado(BigDecimal vlrReal, BigDecimal vlrPrev, String orientacao) throws Exception {
		
		boolean consideraOrientacaoIndicador = MGECoreParameter.getParameterAsBoolean("mgegi.realizado.conforme.orientacao.farol");
	
		// Both values zero count as fully achieved (100). A zero planned value with a nonzero real
		// value returns 0, which also keeps the divisions below off zero.
		if (vlrReal.compareTo(BigDecimal.ZERO) == 0 && vlrPrev.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.valueOf(100);
		}
		
		if (vlrPrev.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		
		BigDecimal percReal;
		
		if (consideraOrientacaoIndicador && "E".equals(orientacao)) {
			if (vlrPrev.compareTo(BigDecimal.ZERO) > 0) {
				percReal = vlrReal.divide(vlrPrev, MATH_CTX).negate().add(BigDecimal.valueOf(2))
						.multiply(BigDecimal.valueOf(100));
			} else {
				percReal = vlrReal.divide(vlrPrev, MATH_CTX).multiply(BigDecimal.valueOf(100));
			}
		} else {
			if (vlrPrev.compareTo(BigDecimal.ZERO) > 0) {
				percReal = vlrReal.divide(vlrPrev, MATH_CTX).multiply(BigDecimal.valueOf(100));
			} else {
				percReal = vlrReal.divide(vlrPrev, MATH_CTX).negate().add(BigDecimal.valueOf(2))
						.multiply(BigDecimal.valueOf(100));
			}
		}

		return percReal;
	}

	/**
	 * Given by the container through setSessionContext and passed to the rollback helper in the
	 * create and link services.
	 */
	private SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;

	}

	/**
	 * Activation, passivation and removal do no work; the only instance fields are this context
	 * and the compiled pattern.
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}
}
