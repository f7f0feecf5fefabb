/*
 * Keeps a meta's period values in step between TMIRME rows and an INFOPERIODO XML string on the
 * record. On load, a shared, lazily built query fetches the periods for the meta and the session
 * exercise CODEXE and turns them into XML. On insert and update, the XML is parsed back and each
 * changed period is written to its RealizadoMeta entity. The session flag isPrevisto, which
 * defaults to true, picks the planned or the realized columns in both directions. Updates also
 * queue one background recalculation per meta.
 */
package br.com.meldaria.mgegi.crudlisteners;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgegi.utils.MetasGerenciaisUtil;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.jdom.Element;

public class PrevisoesPlanejamentoCrudListener extends CRUDServiceListenerAdapter {
	
	/**
	 * Built on the first load and kept for later loads; each use rebinds NUMET and CODEXE before
	 * it executes.
	 */
	NativeSql queryPeriodos = null;

	/**
	 * Produces a <periodos> element with qtdDec and labelIndicador attributes, holding one
	 * <periodo> per row in PERINI order. Each <periodo> carries the description, the period value,
	 * the accumulated value, the closed flag and the start date formatted by
	 * TimeUtils.formataDDMMYYYY.
	 */
	private String getInfoPeriodos(String labelIndicador,BigDecimal qtdDec, BigDecimal codExe, BigDecimal nuMet,NativeSql query) throws Exception {
		query.setNamedParameter("NUMET",nuMet);
		query.setNamedParameter("CODEXE",codExe);
		ResultSet rsPeriodos = query.executeQuery();
		Element periodosParam = new Element("periodos");
		
		XMLUtils.setAttibuteValue(periodosParam,"qtdDec",qtdDec);
		XMLUtils.setAttibuteValue(periodosParam,"labelIndicador",labelIndicador);
		
		boolean isPrevisto = JapeSession.getPropertyAsBoolean("isPrevisto", true);
		// With isPrevisto false, for example, the realized columns VLRREAL and VLRREALACUM fill
		// infoPeriodo and infoPeriodoAcumulado.
		String campoTipoPeriodo = isPrevisto?"VLRPREV":"VLRREAL";
		String campoTipoPeriodoAcum = isPrevisto?"VLRPREVACUM":"VLRREALACUM";
		while(rsPeriodos.next()) {
			Element periodoParam = new Element("periodo");
			Element descrPeriodoParam = new Element("descricao");
			Element infoPeriodoParam = new Element("infoPeriodo");
			Element infoPeriodoAcumParam = new Element("infoPeriodoAcumulado");
			Element fechado = new Element("fechado");
			Element dataInitParam = new Element("dtInit");
			descrPeriodoParam.addContent(rsPeriodos.getString("DESCRPERIODO"));
			infoPeriodoParam.addContent(rsPeriodos.getString(campoTipoPeriodo));
			infoPeriodoAcumParam.addContent(rsPeriodos.getString(campoTipoPeriodoAcum));
			fechado.addContent(rsPeriodos.getString("FECHADO"));
			dataInitParam.addContent(TimeUtils.formataDDMMYYYY(rsPeriodos.getTimestamp("PERINI")));
			periodoParam.addContent(descrPeriodoParam);
			periodoParam.addContent(infoPeriodoParam);
			periodoParam.addContent(infoPeriodoAcumParam);
			periodoParam.addContent(fechado);
			periodoParam.addContent(dataInitParam);
			periodosParam.addContent(periodoParam);
		}
		rsPeriodos.close();
		return XMLUtils.elementToString(periodosParam);
	}
	
	private NativeSql getQueryInfoPeriodos(JdbcWrapper jdbc) {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT RME.* ");
		sql.appendSql(" 	FROM TMIRME RME ");
		sql.appendSql("  WHERE  RME.NUMET = :NUMET AND RME.CODEXE = :CODEXE ");
		sql.appendSql("  ORDER BY RME.NUMET, RME.PERINI ");
		return sql;
	}
	
	
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		if(queryPeriodos==null) {
			queryPeriodos = getQueryInfoPeriodos(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			queryPeriodos.setReuseStatements(true);
		}
		
		// The label joins the indicator's description and unit, so "Receita" and "R$" give
		// "Receita (R$)". QTDDEC is passed through as an attribute.
		DynamicVO indicadorVO = vo.asDymamicVO("Indicador");
		String labelIndicador = String.format("%s (%s)",indicadorVO.asString("DESCRICAO"),indicadorVO.asString("UNMEDIDA"));
		vo.setProperty("INFOPERIODO",getInfoPeriodos(labelIndicador,indicadorVO.asBigDecimal("QTDDEC"),JapeSession.getPropertyAsBigDecimal("CODEXE"),vo.asBigDecimal("NUMET"),queryPeriodos));
	}
	
	/**
	 * Expects a root whose children are groups of <periodo> elements. A group named periodosAcum
	 * writes the accumulated column, and any other group writes the per-period column. A null
	 * string does nothing.
	 */
	private void saveInfoPeriodos(final BigDecimal codExe, final BigDecimal nuMeta, final String strInfoPeriodos) throws Exception {
		if(strInfoPeriodos!=null) {
			boolean isAcumulado = false;
			boolean isPrevisto = JapeSession.getPropertyAsBoolean("isPrevisto", true);
			String vlrFieldName = null;
			Element info = XMLUtils.buildDocumentFromString(strInfoPeriodos).getRootElement();
			for(Object infoPeriodos:info.getChildren()) {
				Element infoPeriodosElement = (Element)infoPeriodos;
				isAcumulado = "periodosAcum".equals(infoPeriodosElement.getName());
				for(Object periodObj:infoPeriodosElement.getChildren()) {
					Element periodo = (Element)periodObj;
					Timestamp dtInit = XMLUtils.getContentChildAsTimeStamp(periodo,"dtInit");
					BigDecimal vlrPeriodo = XMLUtils.getContentChildAsBigDecimal(periodo,"infoPeriodo");
					// Looks up the row by meta, exercise and period start date, so dtInit must
					// match a stored period start exactly.
					PersistentLocalEntity realizadoEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("RealizadoMeta",new Object[]{nuMeta,codExe,dtInit});
					DynamicVO realizadoMetaVO = (DynamicVO)realizadoEntity.getValueObject();
					if(isAcumulado) {					
						vlrFieldName = isPrevisto?"VLRPREVACUM":"VLRREALACUM";
					} else {
						vlrFieldName = isPrevisto?"VLRPREV":"VLRREAL";
					}
					// Skips unchanged values, which are both present and equal by compareTo, so
					// 5.0 and 5.00 count as equal. A null incoming value is always written, which
					// clears the column.
					if(vlrPeriodo!=null && realizadoMetaVO.asBigDecimal(vlrFieldName)!=null && realizadoMetaVO.asBigDecimalOrZero(vlrFieldName).compareTo(vlrPeriodo)==0) {
						continue;
					}
					realizadoMetaVO.setProperty(vlrFieldName,vlrPeriodo);
					// Stamps the change time on whichever column pair was edited and records the
					// current user.
					if(!isPrevisto) {
						realizadoMetaVO.setProperty("DHALTERREAL",new Timestamp(System.currentTimeMillis()));
					} else {
						realizadoMetaVO.setProperty("DHALTERPREV",new Timestamp(System.currentTimeMillis()));
					}
					realizadoMetaVO.setProperty("CODUSU",AuthenticationInfo.getCurrent().getUserID());
					realizadoEntity.setValueObject(realizadoMetaVO);
				}
			}
		}
	}
	
	@Override
	public void beforeUpdate(final DynamicVO vo) throws Exception {
		final BigDecimal codExe = JapeSession.getPropertyAsBigDecimal("CODEXE");
		final BigDecimal nuMet = vo.asBigDecimal("NUMET");		
		// Period values are saved before the queued-task check below, so they persist even when a
		// recalculation is already queued.
		saveInfoPeriodos(codExe, nuMet, vo.asString("INFOPERIODO"));

		// Builds the exercise-and-meta input that MetasGerenciaisUtil.getMetasComDependentes
		// reads.
		final Element exerciciosMetasElement = new Element("exercicios");
		Element exeElement = new Element("exercicio");
		XMLUtils.addAttributeElement(exeElement, "CODEXE", codExe);
		XMLUtils.addContentElement(exeElement,"meta",nuMet);
		exerciciosMetasElement.addContent(exeElement);

		// There is one task name per meta, so repeated updates of a meta whose task is still
		// queued add no second task.
		String taskName = "RecalculoMetasComDependentes_"+nuMet;
		if (AsyncAction.containsTaskQueued(taskName)) return;
		
		final AsyncAction.AsyncTask task = new AsyncAction.AsyncTask(taskName, true, true);
		task.setTaskBody(new Runnable() {
			public void run() {
				JdbcWrapper jdbc = null;
				try {
					// The task opens its own session rather than using the update's, and closes it
					// in finally.
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					
					MetasGerenciaisUtil.MetasComDependentes metasComDependencias = MetasGerenciaisUtil.getMetasComDependentes(exerciciosMetasElement, jdbc);
					NativeSql updProximaAtualizacaoMetas = new NativeSql(jdbc);
					// Clears DHPROXATUAL for the meta and every meta returned as dependent on it.
					// Failures are only printed and do not reach the update.
					updProximaAtualizacaoMetas.appendSql(" UPDATE TMIMET SET DHPROXATUAL = :DHPROXATUAL WHERE ");
					updProximaAtualizacaoMetas.appendSql(SQLUtils.buildINClauseByValues("NUMET", metasComDependencias.getMetas()));
					updProximaAtualizacaoMetas.setNamedParameter("DHPROXATUAL", null);
					updProximaAtualizacaoMetas.executeUpdate();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
		AsyncAction.addTask(task);
	}
	
	@Override
	public void afterInsert(DynamicVO vo) throws Exception {
		// Runs after the record is inserted, with the session CODEXE and the new record's NUMET.
		saveInfoPeriodos(JapeSession.getPropertyAsBigDecimal("CODEXE"), vo.asBigDecimal("NUMET"),vo.asString("INFOPERIODO"));
	}
}
