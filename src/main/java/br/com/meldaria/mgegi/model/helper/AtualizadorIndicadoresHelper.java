/*
 * Recomputes the forecast and actual values of indicator goals (metas) for each exercício and
 * period, then rates each stored result into a farol band. A call to resolverMetas chooses the
 * RealizadoMeta columns for one TipoAtualizacao and groups the given metas by exercício and start
 * period. It scans their JavaScript expressions for PREV/REAL/PREVACUM/REALACUM references to
 * build dependency sets, then resolves metas repeatedly until every one in the group is done,
 * writing each value and the next scheduled update. Values come from a per-meta SQL query,
 * optionally passed through a JavaScript action, or from fixed SQL over TMIRME for accumulated and
 * manual types. The column-name fields, caches and counters are per-run mutable state shared by
 * all methods.
 */
package br.com.meldaria.mgegi.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgegi.model.helper.FarolAction.ResolucaoFarolException;
import br.com.meldaria.mgegi.model.helper.FarolAction.TipoFarol;
import br.com.meldaria.mgegi.model.helper.IndicadoresAction.ResolucaoIndicadorException;
import br.com.meldaria.mgegi.model.resources.LoaderSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class AtualizadorIndicadoresHelper{
	// Metas grouped by the exercício key "codExe:perIni"; each group is a HashSet, so metas equal
	// under Meta.equals are kept once, and atualizarMetas may grow a group while resolving it.
	private Map<String, Collection<Meta>> exerciciosMeta;
	// Every known Meta by key "codExe:perIni:numet", so a dependency met again in the same
	// exercício and period reuses the same object and its resolvida flag.
	private Map<String, Meta> metasMap;
	// Keyed by NUMET alone, so one VO serves that meta in every exercício and period.
	private Map<BigDecimal, DynamicVO> metasVOMap;
	private Map<BigDecimal, IndicadoresAction> metaAction;
	// Farol actions per NUMET in ORDEMAVAL order, built by buscarActionFarol.
	private Map<BigDecimal, Collection<FarolAction>> faroisAction;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	// Set by the private resolverMetas; also used when logging farol errors.
	private TipoAtualizacao tipo;
	// Column names in MetaGestaoIndicadores (expressions, type flags) and RealizadoMeta (values,
	// timestamps) chosen per TipoAtualizacao; every query and write below reads them, so they must
	// be set before resolution starts.
	private String campoExpSql;
	private String campoJs;
	private String campoVlr;
	private String campoVlrAtual;
	private String campoDhAlter;
	private String campoTipoAcumulado;
	private String campoTipoPrevisto;
	// Route buscaResultadoSqlJs and resolver to the accumulated or manual-forecast paths.
	private boolean calculandoAcumulado;
	private boolean calculandoPrevisto;

	// Only ever set to true; no method in this class resets them.
	private boolean houveErrosIndicadores;
	private boolean houveErrosFarois;

	// Total rows in TMIMET, used as the ceiling on how often one meta may be forced back into its
	// group.
	private int nroMetasCadastradas;
	// Count of metas resolved in the current exercício group, incremented both inside the
	// transaction blocks and by recursive resolver calls, and compared with the group size to end
	// the loop.
	private int qtdMetasResolvidas;
	// Matches references such as REAL(12) or prevacum(7), case-insensitively; exactly one of the
	// four groups captures the number in each match.
	private static Pattern patternJs = Pattern.compile("PREV\\(([0-9]+)\\)|PREVACUM\\(([0-9]+)\\)|REAL\\(([0-9]+)\\)|REALACUM\\(([0-9]+)\\)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	
	// Thrown by buscaResultadoSqlJs when the meta has neither a SQL nor a JavaScript expression
	// for the current column, so callers can skip instead of storing a value.
	static class NoExpressionFound extends Exception {
		public NoExpressionFound() {}
	}
	
	
	public AtualizadorIndicadoresHelper() {
		exerciciosMeta = new HashMap<>();
		metasMap = new HashMap<>();
		metasVOMap = new HashMap<>();
		metaAction = new HashMap<>();
		faroisAction = new HashMap<>();
	}

	
	// Os VOs das metas são mantidos em cache
	public void clearMetas() {
		// Called at the start of each public resolverMetas so metas, flags and actions of an
		// earlier run do not leak into the next.
		exerciciosMeta.clear();
		metasMap.clear();
		metaAction.clear();
		faroisAction.clear();
	}
	
	
	public boolean houveErrosIndicadores() {
		return houveErrosIndicadores;
	}

	
	public boolean houveErrosFarois() {
		return houveErrosFarois;
	}

	
	public void resolverMetas(final TipoAtualizacao tipo, final Collection<Meta> metas) throws Exception {
		// Clearing first matters: stale Meta objects in metasMap with resolvida set would make
		// buscaCriarMeta report dependencies as already done.
		clearMetas();
		
		LoggerAtualizadorIndicadores.inicializaLogsIndicadores(metas, tipo);
		adicionarMetas(metas);
		resolverMetas(tipo);
	}

	
	// For each meta, computes and stores the period farol and then the accumulated one, each meta
	// in its own transaction. A ResolucaoFarolException or ResolucaoIndicadorException is caught
	// outside the loop, so it stops the remaining metas and sets houveErrosFarois; other
	// exceptions reach the caller.
	public void resolverFarois(Collection<Meta> metas) throws Exception {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The outer session keeps no shared connection; each transaction block opens its own
			// session that reuses one, so the lock and JDBC wrapper belong to that transaction.
			hnd.setReuseJDBCConnection(false);

			LoggerAtualizadorIndicadores.inicializaLogsFarois(metas);
			for (final Meta meta : metas) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						JapeSession.SessionHandle hnd = null;
						JdbcWrapper jdbc = null;
						try {
							hnd = JapeSession.open();
							hnd.setReuseJDBCConnection(true);
							// Locks a resource named after this method and the meta's NUMET, so
							// the key differs per meta.
							TXLock.getSingleton().lockResource(AtualizadorIndicadoresHelper.class.getName() + ":resolverFarois.NUMET=" + meta.numet.toString());
							jdbc = dwfEntityFacade.getJdbcWrapper();
							
							// The period farol is stored before the accumulated one is computed;
							// both writes go to the same RealizadoMeta row.
							BigDecimal farol = buscaResultadoFarol(meta, jdbc, TipoFarol.REALIZADO);
							LoggerAtualizadorIndicadores.log(meta, TipoFarol.REALIZADO, "Farol resolvido com sucesso!", "");
							persisteFarolRealizadoMeta(meta, farol, TipoFarol.REALIZADO);

							BigDecimal farolAcum = buscaResultadoFarol(meta, jdbc, TipoFarol.ACUMULADO);
							LoggerAtualizadorIndicadores.log(meta, TipoFarol.ACUMULADO, "Farol resolvido com sucesso!", "");
							persisteFarolRealizadoMeta(meta, farolAcum, TipoFarol.ACUMULADO);
						}
						finally {
							JdbcWrapper.closeSession(jdbc);
							JapeSession.close(hnd);
						}
					}
				});
			}			
		}
		catch (ResolucaoFarolException e) {
			houveErrosFarois = true;
			LoggerAtualizadorIndicadores.log(e);
			e.printStackTrace();
		}
		catch (IndicadoresAction.ResolucaoIndicadorException e) {
			houveErrosFarois = true;
			LoggerAtualizadorIndicadores.log(e, tipo);
			e.printStackTrace();
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	
	// Loads the RealizadoMeta row by (NUMET, CODEXE, PERINI) and writes FAROL or FAROLACUM; a null
	// farol, meaning no band fired, goes through BigDecimalUtil.getValueOrZero first. Any failure,
	// including a missing row, is wrapped in ResolucaoFarolException.
	private void persisteFarolRealizadoMeta(Meta meta, BigDecimal farol, TipoFarol tipoFarol) throws ResolucaoFarolException {
		try {
			PersistentLocalEntity rmeEntity = dwfEntityFacade.findEntityByPrimaryKey("RealizadoMeta", new Object[] { meta.numet, meta.codExe, meta.perIni });
			DynamicVO rmeVO = (DynamicVO) rmeEntity.getValueObject();
			switch(tipoFarol) {
			case REALIZADO:
				rmeVO.setProperty("FAROL", BigDecimalUtil.getValueOrZero(farol));
				break;
			case ACUMULADO:
				rmeVO.setProperty("FAROLACUM", BigDecimalUtil.getValueOrZero(farol));
				break;
			default:
				break;
			}
			rmeEntity.setValueObject(rmeVO);
		}
		catch (Exception e) {
			throw new ResolucaoFarolException(meta, tipoFarol, e, "");
		}
	}
	

	// Maps the TipoAtualizacao to columns: expression columns read, value and timestamp written,
	// and for accumulated types the type column and the per-period column that sums and averages
	// read. Example: REALIZADOACUM reads EXPSQLREALACUM and EXPVALREALACUM, writes VLRREALACUM and
	// DHALTERREAL, and sums VLRREAL. Nothing runs when no metas were added.
	private void resolverMetas(TipoAtualizacao tipo) throws Exception {
		calculandoAcumulado = false;
		this.tipo = tipo;

		if (tipo == TipoAtualizacao.PREVISTO) {
			campoExpSql = "EXPSQLPREVPER";
			campoJs = "EXPVALPREVPER";
			campoVlr = "VLRPREV";
			campoDhAlter = "DHALTERPREV";
			// Set only here and read only while calculandoPrevisto is true, which only this branch
			// sets.
			campoTipoPrevisto = "TIPPREV";
			calculandoPrevisto = true;
			calculandoAcumulado = false;
		}
		else if (tipo == TipoAtualizacao.REALIZADO) {
			campoExpSql = "EXPSQLREALPER";
			campoJs = "EXPVALREALPER";
			campoVlr = "VLRREAL";
			campoDhAlter = "DHALTERREAL";
			calculandoPrevisto = false;
			calculandoAcumulado = false;
		}
		else if (tipo == TipoAtualizacao.REALIZADOACUM) {
			campoExpSql = "EXPSQLREALACUM";
			campoJs = "EXPVALREALACUM";
			campoVlr = "VLRREALACUM";
			campoDhAlter = "DHALTERREAL";
			campoTipoAcumulado = "TIPOREALACUM";
			
			campoVlrAtual = "VLRREAL";
			
			calculandoAcumulado = true;
			calculandoPrevisto = false;
		}
		else if (tipo == TipoAtualizacao.PREVISTOACUM) {
			campoExpSql = "EXPSQLPREVACUM";
			campoJs = "EXPVALPREVACUM";
			campoVlr = "VLRPREVACUM";
			campoDhAlter = "DHALTERPREV";
			campoTipoAcumulado = "TIPOACUMPREV";
			
			campoVlrAtual = "VLRPREV";
			
			// PREVISTOACUM takes the accumulated path and never the manual-forecast one, since
			// calculandoPrevisto stays false.
			calculandoAcumulado = true;
			calculandoPrevisto = false;
		}		

		if (!exerciciosMeta.isEmpty()) {
			// Order matters: the meta count bounds retries, and dependencies must be known before
			// atualizarMetas decides what can resolve.
			verificaQuantidadeMetas();
			montarExerciciosDependencias();
			atualizarMetas();
		}
	}

	
	private void verificaQuantidadeMetas() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			// Counts every registered meta, not only those in this run.
			query.appendSql("SELECT COUNT(NUMET) FROM TMIMET");
			ResultSet rset = null;
			try {
				rset = query.executeQuery();
				// With no row returned the previous count stays.
				if (rset.next())
					nroMetasCadastradas = rset.getInt(1);
			}
			finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	// Fills each meta's dependencias with every meta its expression reaches, directly or through
	// other metas.
	private void montarExerciciosDependencias() throws Exception {
		Iterator ite = exerciciosMeta.keySet().iterator();
		while (ite.hasNext()) {
			String chaveExe = (String) ite.next();
			Collection collMetas = exerciciosMeta.get(chaveExe);
			for (Iterator iteMetas = collMetas.iterator(); iteMetas.hasNext();) {
				Meta meta = (Meta) iteMetas.next();
				montaDependencias(meta, buscarCriarMetaVO(meta.numet));
			}
		}
	}
	

	// Example: NUMET 12 in exercício 3 gives "3:" + perIni + ":12"; the exercício key is the same
	// text without the trailing NUMET.
	private String montaChaveMeta(BigDecimal nuMet,BigDecimal codExe,Timestamp perIni){
		return codExe+":"+perIni+":"+nuMet;
	}
	
	
	private String montaChaveExercicio(BigDecimal codExe,Timestamp perIni){
		return codExe+":"+perIni;
	}
	
	
	// Returns the Meta for nuMet in metaBase's exercício and period, creating it with metaBase's
	// codExe, perIni and perFin if absent. A new meta goes into metasNovas when given, leaving the
	// group being iterated by atualizarMetas untouched; with null it goes straight into the
	// exercício group, which must already exist.
	private Meta buscaCriarMeta(BigDecimal nuMet,Meta metaBase, Collection<Meta> metasNovas) throws Exception{
		String chave = montaChaveMeta(nuMet, metaBase.codExe, metaBase.perIni);
		Meta meta = metasMap.get(chave);	
		if(meta == null){
			meta = criarMeta(nuMet,metaBase.codExe, metaBase.perIni, metaBase.perFin);
			metasMap.put(chave,meta);
			if(metasNovas == null)
				exerciciosMeta.get(montaChaveExercicio(meta.codExe, meta.perIni)).add(meta);
			else
				metasNovas.add(meta);
		}
		return meta;
	}
	
	
	// Loads the MetaGestaoIndicadores VO by primary key at most once per NUMET while the lookup
	// returns one.
	private DynamicVO buscarCriarMetaVO(BigDecimal nuMet) throws Exception {
		DynamicVO metaVO = metasVOMap.get(nuMet);
		if (metaVO == null) {
			metaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", nuMet);
			metasVOMap.put(nuMet, metaVO);
		}
		return metaVO;
	}
	

	// Scans metaVO's campoJs expression; each reference is added to the root meta's dependencias
	// and that meta's expression is scanned in turn, making the set transitive. Example: meta 1
	// with REAL(2)+PREV(3) and meta 2 with REAL(4) leaves meta 1 with {2, 3, 4}. The self check
	// compares with the VO being scanned, while the visited set is the root meta's.
	private void montaDependencias(Meta meta,DynamicVO metaVO) throws Exception{
		char[] expJs = metaVO.asClob(campoJs);
		if (expJs != null) {
			String strJs = new String(expJs);
			Matcher m = patternJs.matcher(strJs);
			while (m.find()) {
				String strNuMet = null;
				// Only one alternative of patternJs matches at a time, so the first non-null group
				// is the referenced NUMET.
				for (int i = 1; i <= m.groupCount(); i++) {
					strNuMet = m.group(i);
					if (strNuMet != null) {
						break;
					}
				}
				BigDecimal nuMetDep = new BigDecimal(strNuMet);
				if(nuMetDep.compareTo(metaVO.asBigDecimal("NUMET")) != 0 && !meta.dependencias.contains(nuMetDep)){ // Ignora a referência à própria meta e às já visitadas para evitar recursão infinita
					meta.dependsOn(nuMetDep);
					montaDependencias(meta, buscarCriarMetaVO(nuMetDep));
				}
			}
		}
	}
	

	// A period fits when it starts within [DTINI, DTFIN] and ends no later than DTFIN. Example:
	// exercício days 1 to 365 with period days 360 to 370 is rejected because it ends after DTFIN.
	public boolean periodoMetaValido(Meta meta, DynamicVO exercicioVO) {
		long dtInicEx = exercicioVO.asTimestamp("DTINI").getTime();
		long dtFimEx = exercicioVO.asTimestamp("DTFIN").getTime();
		long perIni = meta.perIni.getTime();
		long perFin = meta.perFin.getTime();
		if(perIni >= dtInicEx && perIni <= dtFimEx && perFin <= dtFimEx) return true;
		else							return false;
	}


	private void adicionarMetas(Collection<Meta> metas) throws Exception {
		for(Iterator<Meta> ite = metas.iterator(); ite.hasNext();) {
			Meta meta = ite.next();
			adicionaMeta(meta.numet, meta.codExe, meta.perIni, meta.perFin);
		}
	}
	
	
	// Creates the exercício group on first use, then registers the new Meta there and in metasMap.
	private void adicionaMeta(BigDecimal nuMet,BigDecimal codExe,Timestamp perIni, Timestamp perFin) throws Exception {
		String chave = montaChaveExercicio(codExe,perIni);		
		Meta meta = criarMeta(nuMet,codExe,perIni, perFin);
		Collection<Meta> metas = exerciciosMeta.get(chave);
		if(metas == null){
			metas = new HashSet<Meta>();
			exerciciosMeta.put(chave, metas);
		}
		metas.add(meta);
		String chaveMeta = montaChaveMeta(nuMet, codExe, perIni);
		metasMap.put(chaveMeta, meta);		
	}
	
	
	// Takes exercício and period from the arguments and CODUNG from the meta's VO; dependencias
	// starts empty until montaDependencias fills it.
	public Meta criarMeta(BigDecimal nuMet, BigDecimal codExe, Timestamp perIni, Timestamp perFin) throws Exception {
		DynamicVO metaVO = buscarCriarMetaVO(nuMet);
		Meta meta = new Meta(nuMet);
		meta.codExe = codExe;	
		meta.perIni = perIni;
		meta.perFin = perFin;
		meta.codUng = metaVO.asBigDecimal("CODUNG");
		return meta;
	}
	
	
	// Handles one exercício group at a time in its own session. Each pass runs resolver for every
	// unresolved meta in a separate transaction, then merges newly created dependency metas and
	// re-adds forced ones. The loop ends when the resolved count reaches the group size; a pass
	// with nothing forced and no progress throws IllegalStateException, and a meta forced more
	// than nroMetasCadastradas times throws ResolucaoIndicadorException. Either ends only this
	// group, sets houveErrosIndicadores, and the next group proceeds.
	private void atualizarMetas() throws Exception {	
		Iterator<Collection<Meta>> ite = exerciciosMeta.values().iterator();
		while (ite.hasNext()) {
			Collection<Meta> metasCol = ite.next();
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				hnd.setReuseJDBCConnection(false);
				// Restarts per group because the loop compares it with this group's size.
				qtdMetasResolvidas = 0;
				
				// forcedList gathers dependencies whose evaluation came back null; metasNovas
				// gathers dependency metas created during a pass. Both live for the whole group,
				// so entries persist across passes.
				Collection<Meta> forcedList = new HashSet<Meta>();
				Collection<Meta> metasNovas = new HashSet<Meta>();
				
				while (qtdMetasResolvidas < metasCol.size()) {
					int resolvidosNesteLoop = qtdMetasResolvidas;
					for (final Meta meta : metasCol) {
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								JdbcWrapper jdbc = null;
								SessionHandle hnd = null;
								try {
									hnd = JapeSession.open();
									hnd.setReuseJDBCConnection(true);
									TXLock.getSingleton().lockResource(AtualizadorIndicadoresHelper.class.getName() + ":atualizarMetas.NUMET=" + meta.numet.toString());
									jdbc = dwfEntityFacade.getJdbcWrapper();
									// Metas already resolved, possibly as a dependency earlier in
									// the same pass, are skipped so each is counted once.
									if (meta.resolvida == false) {
										if (resolver(meta, forcedList, metasNovas, jdbc)) {
											qtdMetasResolvidas++;
										}
									}										
									
								}
								finally {
									JdbcWrapper.closeSession(jdbc);
									JapeSession.close(hnd);
								}
							}
						});
						
					}
					
					// Merged after the pass so the set iterated above is not changed
					// mid-iteration; the group then grows, keeping the loop running until the new
					// metas resolve too.
					if(!metasNovas.isEmpty()) {
						adicionarMetasExercicio(metasNovas);
					}
					
					if(!forcedList.isEmpty()) {
						for(Meta meta : forcedList) {
							// Example: with 50 metas registered, a dependency forced for the 51st
							// time ends the group with an error.
							if(meta.tentativasResolucao > nroMetasCadastradas) {
								throw new ResolucaoIndicadorException(meta,"Tentativas de resolução excedidas para a meta: "+meta.numet+". Pode ser que as expressões não estejam informadas ou possuam erros.",null);
							}
						}
						// HashSet semantics mean only forced metas not yet in the group are added.
						metasCol.addAll(forcedList);
					}	
					else {
						// The progress check runs only when nothing was forced; a pass resolving
						// zero metas would otherwise repeat forever.
						resolvidosNesteLoop = qtdMetasResolvidas - resolvidosNesteLoop;
						if (resolvidosNesteLoop == 0)
							throw new IllegalStateException("Nenhuma meta resolvida em uma iteração. Provavelmente temos um ciclo de dependencias");
					}
				}
			}catch(ResolucaoIndicadorException e) {
				houveErrosIndicadores = true;
				LoggerAtualizadorIndicadores.log(e, tipo);
			}catch (Exception e) {
				houveErrosIndicadores = true;
				e.printStackTrace();
			}
			finally {
				JapeSession.close(hnd);
			}
		}
	}

	
	// Each new meta took its codExe and perIni from a meta already grouped, so its exercício group
	// exists.
	private void adicionarMetasExercicio(Collection<Meta> colMeta) {
		Iterator<Meta> ite = colMeta.iterator();			
		while(ite.hasNext()){
			Meta meta = ite.next();
			exerciciosMeta.get(montaChaveExercicio(meta.codExe, meta.perIni)).add(meta);
		}
	}



	// Counts dependencies still unresolved, creating missing Meta objects through buscaCriarMeta
	// on the way; true when at least one remains.
	private boolean temDependenciaPendente(Meta meta,Collection<Meta> metas, Collection<Meta> metasNovas) throws Exception {
		int qtdPendente = meta.dependencias.size();
		for (BigDecimal idDep : meta.dependencias) {
			Meta dep = buscaCriarMeta(idDep,meta, metasNovas);
			if (dep != null) {
				if (dep.resolvida == false) {
					continue;
				}
			}
			qtdPendente--;
		}
		return qtdPendente > 0;
	}

	
	// Runs the meta's SQL expression with PERINI, PERFIN, CODUNG and NUMET bound from the meta and
	// then the user parameters from ParametroMeta, and returns the first column of the first row,
	// or null when no row comes back. Every failure is wrapped with the SQL text for the log.
	private BigDecimal processaExpSql(DynamicVO metaVO, Meta meta, JdbcWrapper jdbc) throws ResolucaoIndicadorException {
		String expressao = null;
		try {
			expressao = new String(metaVO.asClob(campoExpSql));
			NativeSql nativeSql = new NativeSql(jdbc);			
			nativeSql.appendSql(expressao);
			
			nativeSql.setNamedParameter("PERINI", meta.perIni);
			nativeSql.setNamedParameter("PERFIN", meta.perFin);
			nativeSql.setNamedParameter("CODUNG", meta.codUng);
			nativeSql.setNamedParameter("NUMET", meta.numet);
			
			// :PERINIACUM passa a ser o primeiro período da meta no exercício
			if (calculandoAcumulado && nativeSql.getSqlBuf().toString().contains("PERINIACUM")) {
				StringUtils.replaceString(":PERINIACUM",
						" (SELECT MIN(PERINI) FROM TMIRME RME_PERIODO_ACUM WHERE RME_PERIODO_ACUM.NUMET = :NUMET AND RME_PERIODO_ACUM.CODEXE = :CODEXE) ",
						nativeSql.getSqlBuf(), true);
				// Bound only when the subquery was inserted, as that subquery refers to :CODEXE.
				nativeSql.setNamedParameter("CODEXE", meta.codExe);
			} 
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Collection<DynamicVO> colParameters = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroMeta", "this.NUMET = ?", meta.numet));
			Pattern inParamRegex = Pattern.compile(":[A-Za-z0-9]+\\b");
			for (DynamicVO parameterVO : colParameters) {
				String nomePar = parameterVO.asString("NOMEPAR");
				String valor = parameterVO.asString("VALOR");
				String tipo = parameterVO.asString("TIPO");
				boolean ehLista = parameterVO.asBoolean("LISTA");
				
				if (StringUtils.getEmptyAsNull(valor) == null) {
					nativeSql.setNamedParameter(nomePar, valor);
				} else if (ehLista) {
					Matcher listMatcher = Pattern.compile(":" + nomePar + "\\b", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(nativeSql.getSqlBuf());
					while (listMatcher.find()) {
						nativeSql.getSqlBuf().replace(listMatcher.start(), listMatcher.end(), valor);
						// Each replacement shifts the buffer, so the matcher restarts from the
						// start instead of using stale offsets.
						listMatcher.reset();
					}
				} else if ("N-I".indexOf(tipo) > -1) {
					nativeSql.setNamedParameter(nomePar, new BigDecimal(valor));
				} else if ("D".equals(tipo)){
					nativeSql.setNamedParameter(nomePar, df.parse(valor));
				} else {
					nativeSql.setNamedParameter(nomePar, valor);
				}
			}
			
			ResultSet rs = null;
			try {
				rs = nativeSql.executeQuery();
				if (!rs.next()) {
					return null;
				}
				return rs.getBigDecimal(1);
			}
			finally {
				JdbcUtils.closeResultSet(rs);
			}
		}
		catch (Exception e) {
			// The SQL is framed for the log only when it was read before the failure.
			if (StringUtils.getEmptyAsNull(expressao) != null) {
				expressao = "Consulta SQL:\r\n\r\n" + expressao + "\r\n\r\nFim da consulta SQL.";
			}
			throw new ResolucaoIndicadorException(meta, e, StringUtils.getNullAsEmpty(expressao));
		}
	}
	

	// Writes the value, rounded to 6 decimal places by BigDecimalUtil, or null into campoVlr with
	// the current time in campoDhAlter, then schedules the next update; a null result still
	// overwrites the column and reschedules.
	private void atualizarResultado(BigDecimal valor, Meta meta) throws ResolucaoIndicadorException {
		try {
			PersistentLocalEntity resultadoEntity = dwfEntityFacade.findEntityByPrimaryKey("RealizadoMeta", new Object[] { meta.numet, meta.codExe, meta.perIni });
			DynamicVO resultadoVO = (DynamicVO) resultadoEntity.getValueObject();
			BigDecimal campoValor = valor != null ? BigDecimalUtil.getRounded(valor, 6) : null; 
			resultadoVO.setProperty(campoVlr, campoValor);
			resultadoVO.setProperty(campoDhAlter, new Timestamp(System.currentTimeMillis()));
			resultadoEntity.setValueObject(resultadoVO);
			agendaProximaResolucao(meta);
		}
		catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e, "");
		}	
	}
	
	
	// Sets DHPROXATUAL from today per PERIODICIDADEATU: SEMANAL advances until
	// DAY_OF_WEEK_IN_MONTH changes (days 1-7, 8-14, 15-21, 22-28, 29 on), so the 10th moves to the
	// 15th; QUINZENAL splits at day 16, so the 10th moves to the 16th and the 20th to the 1st of
	// next month; MENSAL goes to the day after TimeUtils.getMonthEnd; SEMANAL_DOM_A_SAB goes to
	// the next Sunday, a week ahead when today is Sunday; other codes add one day.
	private void agendaProximaResolucao(Meta meta) throws Exception {
		PersistentLocalEntity metaEntity = dwfEntityFacade.findEntityByPrimaryKey("MetaGestaoIndicadores", meta.numet);
		DynamicVO metaVO = (DynamicVO) metaEntity.getValueObject();
		
		Calendar proxAtualizacao = new GregorianCalendar();
		proxAtualizacao.setTimeInMillis(TimeUtils.getToday());	
		
		PeriodicidadeAtualizacao periodicidadeAtualizacao = PeriodicidadeAtualizacao.getPeriodicidadeAtualizacao(metaVO.asInt("PERIODICIDADEATU"));		
		switch (periodicidadeAtualizacao) {
		case SEMANAL:			
			int semana = proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			while (semana == proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH))
				proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);			
			break;
		case QUINZENAL:
			int quinzena = proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16;
			while (quinzena == proxAtualizacao.get(Calendar.DAY_OF_MONTH)/16)
				proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);			
			break;
		case MENSAL:
			proxAtualizacao.setTimeInMillis(TimeUtils.getMonthEnd(proxAtualizacao.getTimeInMillis()));
			proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case SEMANAL_DOM_A_SAB:		
			do {
				proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);	
			} while (proxAtualizacao.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
			break;
		default:
			proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
			break;
		}
		
		// HORARIOATU holds HHMM, so 1430 gives 14:30; at 0 or below the time of day is left as it
		// was.
		int horarioAtualizacao = metaVO.asInt("HORARIOATU");
		if(horarioAtualizacao > 0) {
			int horas = horarioAtualizacao/100;
			int minutos = horarioAtualizacao%100;
			proxAtualizacao.set(Calendar.HOUR_OF_DAY, horas);
			proxAtualizacao.set(Calendar.MINUTE, minutos);
		}
		
		metaVO.setProperty("DHPROXATUAL", new Timestamp(proxAtualizacao.getTimeInMillis()));
		metaEntity.setValueObject(metaVO);
	}
	

	// Resolves depth-first: each unresolved dependency is resolved recursively first, counted when
	// it succeeds, and then this meta's own expression is evaluated; a null there puts the
	// dependency in forcedList with one more attempt, and the call returns false without writing.
	// A dependency that lists this meta back also returns false. Otherwise the value is computed,
	// stored, and the meta marked resolved and logged.
	private boolean resolver(Meta meta, Collection<Meta> forcedList, Collection<Meta> metasNovas, JdbcWrapper jdbc) throws Exception {
		if (meta.tempoInicialResolucao == 0) {
			meta.tempoInicialResolucao = System.currentTimeMillis();
		}

		int forcedQtd = 0;
		// Always cached by now: montaDependencias loaded the VO of every grouped meta and
		// criarMeta loads it for every meta created later.
		DynamicVO metaVO = metasVOMap.get(meta.numet);
		for (BigDecimal nuMetDep : meta.dependencias) {
			Meta metaDep = null;
			try {
				metaDep = buscaCriarMeta(nuMetDep, meta, metasNovas);
			}
			catch (Exception e) {
				throw new ResolucaoIndicadorException(metaDep, e, "");
			}			
			if (metaDep.resolvida)
				continue;
			if (metaDep.dependencias.contains(meta.numet)) // Ciclo: a dependência também depende desta meta
				return false;
			
			
			if (resolver(metaDep, forcedList, metasNovas, jdbc))
				qtdMetasResolvidas++;			
			
			// Resolvida a dependência, busca informação no SQL.
			BigDecimal valorDependente = null;
			try {
				valorDependente = buscaResultadoSqlJs(meta, metaVO, jdbc);
			}catch(NoExpressionFound e) {
				continue;
			}
			
			
			if (valorDependente == null) {
				metaDep.tentativasResolucao++;
				forcedList.add(metaDep);
				forcedQtd++;
			}			
		}
		if (forcedQtd > 0) {
			return false;
		}
		
		BigDecimal resultadoMetaPrincipal = null;
		try {
			resultadoMetaPrincipal = buscaResultadoSqlJs(meta, metaVO, jdbc);
		}catch(NoExpressionFound e) {}
		
		// Manual forecasts (type M) in a PREVISTO run are not written back, since their value was
		// read from that same VLRPREV column; the meta is still marked resolved.
		if (!calculandoPrevisto || (calculandoPrevisto && !"M".equals(metaVO.asString(campoTipoPrevisto)))) {
			atualizarResultado(resultadoMetaPrincipal, meta);
		}
		
		meta.resolvida = true;
		// Only the first finish time is kept, so later calls do not move it.
		if (meta.tempoFinalResolucao == 0) {
			meta.tempoFinalResolucao = System.currentTimeMillis();
		}
		
		LoggerAtualizadorIndicadores.log(meta, tipo, "Meta resolvida com sucesso!", "");		
		return true;
	}
	
	
	// Picks the value source: accumulated runs with type A read the stored column, S sums and M
	// averages the per-period column from exercício start to this period, C falls through to the
	// expressions, other types give null. For expressions, the SQL result or null is handed to the
	// JavaScript action, whose result replaces it.
	private BigDecimal buscaResultadoSqlJs(Meta meta, DynamicVO metaVO, JdbcWrapper jdbc)
			throws Exception {
		BigDecimal resultado = null;
		
		if (calculandoAcumulado && !"C".equals(metaVO.asString(campoTipoAcumulado))) {
			
			if ("A".equals(metaVO.asString(campoTipoAcumulado))) {
				resultado = buscaValorAcumuladoManual(meta, jdbc); /*Caso seja um campo manual de acumulado*/
			} else if ("S".equals(metaVO.asString(campoTipoAcumulado))) {
				resultado = buscaAcumuladoPorSoma(meta, jdbc);
			} else if ("M".equals(metaVO.asString(campoTipoAcumulado))) {
				resultado = buscaAcumuladoPorMedia(meta, jdbc);
			}
			
		} else if(calculandoPrevisto && "M".equals(metaVO.asString(campoTipoPrevisto))) {
			resultado = buscaValorPrevistoManual(meta, jdbc);
			
		}else {			
			char[] expSql = metaVO.asClob(campoExpSql);
			if (expSql != null) {
				resultado = processaExpSql(metaVO, meta, jdbc);
			}

			char[] expJS = metaVO.asClob(campoJs);
			if (expJS != null) {
				IndicadoresAction actionIndicadores = buscarActionMeta(metaVO);
				resultado = actionIndicadores.buscarResultadoJs(resultado, dwfEntityFacade, jdbc, meta);
			}
			
			// True only when both expression columns are empty, since a present expression yields
			// a normal return even when null.
			if(resultado == null && expSql == null && expJS == null)
				throw new NoExpressionFound();
		}
		return resultado;		
	}
	
	
	// Reads the manually entered forecast of this exact period; no row gives null.
	private BigDecimal buscaValorPrevistoManual(Meta meta, JdbcWrapper jdbc) throws ResolucaoIndicadorException {
		NativeSql quePrevistoManual = new NativeSql(jdbc);
		quePrevistoManual.appendSql("SELECT VLRPREV FROM TMIRME ");
		quePrevistoManual.appendSql("WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERINI = :PERINI");
		quePrevistoManual.setNamedParameter("NUMET", meta.numet);
		quePrevistoManual.setNamedParameter("CODEXE", meta.codExe);
		quePrevistoManual.setNamedParameter("PERINI", meta.perIni);
		ResultSet rset = null;
		try {			
			rset = quePrevistoManual.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal(1);
		}
		catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e,quePrevistoManual.getSqlBuf()!=null?quePrevistoManual.getSqlBuf().toString():"");
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	
	// Reads campoVlr itself (VLRREALACUM or VLRPREVACUM) for this period, where the accumulated
	// value is typed in rather than computed.
	private BigDecimal buscaValorAcumuladoManual(Meta meta, JdbcWrapper jdbc) throws ResolucaoIndicadorException {
		NativeSql queAcumuladoManual = new NativeSql(jdbc);
		queAcumuladoManual.appendSql("SELECT ").appendSql(campoVlr).appendSql(" FROM TMIRME ");
		queAcumuladoManual.appendSql("WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERINI = :PERINI");
		queAcumuladoManual.setNamedParameter("NUMET", meta.numet);
		queAcumuladoManual.setNamedParameter("CODEXE", meta.codExe);
		queAcumuladoManual.setNamedParameter("PERINI", meta.perIni);
		ResultSet rset = null;
		try {			
			rset = queAcumuladoManual.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal(1);
		}
		catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e,queAcumuladoManual.getSqlBuf()!=null?queAcumuladoManual.getSqlBuf().toString():"");
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}		
	}
	
	
	// Evaluates the meta's farol scripts in ORDEMAVAL order and returns the FAROL of the first
	// that reports true; null when none fires or the meta has no bands.
	private BigDecimal buscaResultadoFarol(Meta meta, JdbcWrapper jdbc, TipoFarol tipoFarol) throws ResolucaoFarolException, ResolucaoIndicadorException {
		Collection<FarolAction> faroisActions = null;
		try { 
			faroisActions = buscarActionFarol(meta.numet);
		} catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e, "");

		}
		for(FarolAction action : faroisActions) {
			boolean ligado = action.buscarResultadoJs(dwfEntityFacade, jdbc, meta, tipoFarol);
			if(ligado) {
				return action.getFarol();
			}
		}
		return null;
	}
	
	
	// Sums campoVlrAtual over this meta's rows in the exercício from DTINI up to this period's
	// start. Example: monthly values 10, 20 and 30 give 60 in the third month. SUM over no rows is
	// SQL NULL, returned as null.
	private BigDecimal buscaAcumuladoPorSoma(Meta meta, JdbcWrapper jdbc) throws ResolucaoIndicadorException {
		NativeSql queAcumSoma = new NativeSql(jdbc);
		queAcumSoma.appendSql("SELECT SUM(").appendSql(campoVlrAtual).appendSql(") ");
		queAcumSoma.appendSql("FROM TMIRME RME INNER JOIN TMIEXE EXE ON (EXE.CODEXE = RME.CODEXE) ");
		queAcumSoma.appendSql("WHERE RME.NUMET = :NUMET AND RME.CODEXE = :CODEXE AND RME.PERINI <= :PERINI AND RME.PERINI >= EXE.DTINI ");		
		queAcumSoma.setNamedParameter("NUMET", meta.numet); 
		queAcumSoma.setNamedParameter("CODEXE", meta.codExe);
		queAcumSoma.setNamedParameter("PERINI", meta.perIni);
		ResultSet rset = null;
		try {			
			rset = queAcumSoma.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal(1);
		}
		catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e,queAcumSoma.getSqlBuf()!=null?queAcumSoma.getSqlBuf().toString():"");
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}		
	}
	
	
	// SUM skips NULL values but COUNT(1) counts every row, so values 10, 20 and one empty period
	// give 30 / 3 = 10.
	private BigDecimal buscaAcumuladoPorMedia(Meta meta, JdbcWrapper jdbc) throws ResolucaoIndicadorException {
		NativeSql queAcumMedia = new NativeSql(jdbc);
		queAcumMedia.appendSql("SELECT SUM(").appendSql(campoVlrAtual).appendSql(")  / COUNT(1) ");
		queAcumMedia.appendSql("FROM TMIRME RME INNER JOIN TMIEXE EXE ON (EXE.CODEXE = RME.CODEXE) ");
		queAcumMedia.appendSql("WHERE RME.NUMET = :NUMET AND RME.CODEXE = :CODEXE AND RME.PERINI <= :PERINI AND RME.PERINI >= EXE.DTINI ");
		queAcumMedia.setNamedParameter("NUMET", meta.numet); 
		queAcumMedia.setNamedParameter("CODEXE", meta.codExe);
		queAcumMedia.setNamedParameter("PERINI", meta.perIni);		
		ResultSet rset = null;
		try {			
			rset = queAcumMedia.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal(1);
		}
		catch (Exception e) {
			throw new ResolucaoIndicadorException(meta, e,queAcumMedia.getSqlBuf()!=null?queAcumMedia.getSqlBuf().toString():"");
		}
		finally {
			JdbcUtils.closeResultSet(rset);
		}		
	}
	
	
	// Reaproveita a action em cache da meta ou cria uma nova a partir da expressão JavaScript
	private IndicadoresAction buscarActionMeta(DynamicVO metaVO) throws ResolucaoIndicadorException {
		BigDecimal nuMet = metaVO.asBigDecimal("NUMET");
		IndicadoresAction indicadoresAction = metaAction.get(nuMet);					
		char[] expJs = metaVO.asClob(campoJs);
		// Nothing is built when the meta has no expression in campoJs.
		if(indicadoresAction == null && expJs != null) {
			indicadoresAction = new IndicadoresAction(new String(expJs));
			metaAction.put(nuMet, indicadoresAction);
		}
		return indicadoresAction;
	}
	
	
	// Bands without EXPFAROL are left out, so a meta whose bands have no expressions gets an empty
	// list and a null farol.
	private Collection<FarolAction> buscarActionFarol(BigDecimal nuMet) throws Exception {
		Collection<FarolAction> actionsFarol = faroisAction.get(nuMet);
		if(actionsFarol != null) return actionsFarol;
		
		actionsFarol = new ArrayList<>();
		faroisAction.put(nuMet, actionsFarol);
		
		FinderWrapper farolFinder = new FinderWrapper("FaixaFarol","this.NUMET = ?",new Object[]{nuMet});
		farolFinder.setOrderBy("this.ORDEMAVAL");
		
		Collection<?> faroisVOs = dwfEntityFacade.findByDynamicFinderAsVO(farolFinder);
		for(Iterator<?> ite = faroisVOs.iterator();ite.hasNext();){
			DynamicVO farolVO = (DynamicVO) ite.next();			
			char[] expressaoFarol = farolVO.asClob("EXPFAROL");
			if(expressaoFarol != null) {
				actionsFarol.add(new FarolAction(new String(expressaoFarol), farolVO.asBigDecimal("FAROL")));									
			}			
		}
		return actionsFarol;
	}

	
	// One goal in one exercício and period, with its dependency NUMETs and resolution state;
	// equality and hash use NUMET, codExe and perIni, so the same goal in another period is a
	// different Meta.
	public static class Meta {
		private BigDecimal numet;    
		private BigDecimal codUng;
		private BigDecimal codExe;	
		private Timestamp perIni;
		private Timestamp perFin;
		/**
		 * NUMETs referenced directly or indirectly by the meta's expression.
		 */
		private Set<BigDecimal> dependencias;	
		private boolean resolvida;	
		/**
		 * Incremented each time the meta is forced back into its group; compared with
		 * nroMetasCadastradas.
		 */
		private int tentativasResolucao;
		/**
		 * Zero means not yet set; resolver fills each once.
		 */
		private long tempoInicialResolucao;
		private long tempoFinalResolucao;

		Meta(BigDecimal numet) {
			this.numet = numet; 
			this.dependencias = new HashSet<BigDecimal>();
			tentativasResolucao = 0;
			tempoInicialResolucao = 0;
			tempoFinalResolucao = 0;
		}
		
		private Meta dependsOn(BigDecimal... metas) {
			for (BigDecimal numet : metas) {
				this.dependencias.add(numet);
			}
			return this;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Both metas need numet, codExe and perIni set; perFin and resolution state play no
			// part.
			Meta o = (Meta)obj;
			return this.numet.compareTo(o.numet)==0 &&
					this.codExe.compareTo(o.codExe)==0 &&
					this.perIni.getTime() == o.perIni.getTime();
		}
		
		
		@Override
		public int hashCode() {
			return (""+numet+":"+codExe+":"+perIni).hashCode();
		}
		
		public BigDecimal getNumet(){
			return this.numet;
		}
		
		public BigDecimal getCodExe(){
			return this.codExe;
		}
		
		public Timestamp getPerIni(){
			return this.perIni;
		}
		
		/**
		 * A started but unfinished meta has its end fixed at the first call, so later calls agree;
		 * a never-started meta gives 0.
		 */
		public long getTempoResolucaoEmMilissegundos(){
			if(tempoFinalResolucao == 0 && tempoInicialResolucao > 0){ 
				tempoFinalResolucao = System.currentTimeMillis();
			}
			return tempoFinalResolucao - tempoInicialResolucao;
		}
	}
	
	
	// Handed to farol scripts; reads the rated meta's RealizadoMeta values, using the period
	// columns for a REALIZADO farol and the accumulated ones otherwise.
	public static class FarolContext {		
		private Meta metaBase;
		private NativeSql sqlBuscaRme;		
		private TipoFarol tipoFarol;
		private MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);		
				
		
		public FarolContext(EntityFacade entityFacade, JdbcWrapper jdbc, Meta meta, TipoFarol tipoFarol) throws Exception {			
			sqlBuscaRme = new NativeSql(jdbc);
			sqlBuscaRme.loadSql(LoaderSql.class, "queResultadoMeta.sql");
			// The statement is reused across getter calls until releaseNativeSql frees it.
			sqlBuscaRme.setReuseStatements(true);
			this.tipoFarol = tipoFarol;
			this.metaBase = meta;			
		}
		
		
		private Double getMetaValue(String field) throws Exception {
			ResultSet rs = null;
			try {
				sqlBuscaRme.setNamedParameter("NUMET", metaBase.numet);
				sqlBuscaRme.setNamedParameter("CODEXE", metaBase.codExe);				
				sqlBuscaRme.setNamedParameter("PERINI", metaBase.perIni);
				rs = sqlBuscaRme.executeQuery();
				if (!rs.next())
					return null;
				// getDouble returns 0 for SQL NULL, so getBigDecimal is checked first to keep null
				// distinct from zero.
				if (rs.getBigDecimal(field) == null)
					return null;				
				return rs.getDouble(field);
			}
			finally {
				JdbcUtils.closeResultSet(rs);
			}
		}
		
		
		public void releaseNativeSql() {
			NativeSql.releaseResources(sqlBuscaRme);
		}

		
		public Double getPrev() throws Exception {
			return getMetaValue(tipoFarol==TipoFarol.REALIZADO ? "VLRPREV" : "VLRPREVACUM");
		}

		
		public Double getReal() throws Exception {
			return getMetaValue(tipoFarol==TipoFarol.REALIZADO ? "VLRREAL" : "VLRREALACUM");
		}
		
		
		public boolean temReal() throws Exception {
			Object val = getMetaValue(tipoFarol==TipoFarol.REALIZADO ? "VLRREAL" : "VLRREALACUM");
			return val!=null;
		}

		
		public boolean temPrev() throws Exception {
			Object val = getMetaValue(tipoFarol == TipoFarol.REALIZADO ? "VLRPREV" : "VLRPREVACUM");
			return val != null;
		}

		
		/**
		 * Example: real 45 and forecast 60 give 75.0; a zero forecast gives 0 instead of dividing;
		 * a missing value gives null. Each call runs the query twice.
		 */
		public Double getPercReal() throws Exception {
			Double real = getReal();
			Double prev = getPrev();
			if (prev==null || real==null)
				return null;
			if (prev==0)
				return 0d;
			return (100 * real) / prev;
		}
	}
	
	
	// Handed to indicator scripts; reads the stored values of any NUMET passed as a string, within
	// the base meta's exercício and period.
	public static class IndicadoresContext {
		
		private Meta metaBase;
		private NativeSql sqlBuscaRme;
		
		public IndicadoresContext(EntityFacade entityFacade, JdbcWrapper jdbc, Meta meta) throws ResolucaoIndicadorException {
			try {
				sqlBuscaRme = new NativeSql(jdbc);
				sqlBuscaRme.loadSql(LoaderSql.class, "queResultadoMeta.sql");
				sqlBuscaRme.setReuseStatements(true);
			}
			catch (Exception e) {
				throw new ResolucaoIndicadorException(meta, e, "");
			}
			this.metaBase = meta;
		}
		
		
		private Double getValue(BigDecimal numet, String field) throws ResolucaoIndicadorException {
			ResultSet rs = null;
			try {
				sqlBuscaRme.setNamedParameter("NUMET", numet);
				sqlBuscaRme.setNamedParameter("CODEXE", metaBase.codExe);				
				sqlBuscaRme.setNamedParameter("PERINI", metaBase.perIni);				
				rs = sqlBuscaRme.executeQuery();			
				if (!rs.next())
					return null;
				if (rs.getBigDecimal(field) == null)
					return null;
				return rs.getDouble(field);
			}
			catch (Exception e) {
				// Errors are reported against the requested NUMET, carrying the base meta's
				// exercício and period.
				Meta meta = new Meta(numet);
				meta.codExe = metaBase.codExe;
				meta.perIni = metaBase.perIni;
				meta.perFin = metaBase.perFin;
				
				throw new ResolucaoIndicadorException(meta, e, (sqlBuscaRme!=null && sqlBuscaRme.getSqlBuf()!=null ? sqlBuscaRme.getSqlBuf().toString() : ""));
			}
			finally {
				JdbcUtils.closeResultSet(rs);				
			}
		}
		
		
		public void releaseNativeSql() {
			NativeSql.releaseResources(sqlBuscaRme);
		}

		
		/**
		 * Each getter parses numet with new BigDecimal before querying, so a non-numeric string
		 * throws NumberFormatException outside the wrapped error path.
		 */
		public Object getPrev(String numet) throws ResolucaoIndicadorException {
			return getValue(new BigDecimal(numet), "VLRPREV");
		}

		
		public Double getReal(String numet) throws ResolucaoIndicadorException {
			return getValue(new BigDecimal(numet), "VLRREAL");
		}

		
		public Double getRealAcum(String numet) throws ResolucaoIndicadorException {
			return getValue(new BigDecimal(numet), "VLRREALACUM");
		}

		
		public Object getPrevAcum(String numet) throws ResolucaoIndicadorException {
			return getValue(new BigDecimal(numet), "VLRPREVACUM");
		}

		
		public boolean temPrev(String numet) throws ResolucaoIndicadorException {
			Double valor = getValue(new BigDecimal(numet), "VLRPREV");
			return valor != null;
		}
		
		
		public boolean temReal(String numet) throws ResolucaoIndicadorException {
			Double valor = getValue(new BigDecimal(numet), "VLRREAL");
			return valor != null;
		}
		
		
		public boolean temRealAcum(String numet) throws ResolucaoIndicadorException {
			Double valor = getValue(new BigDecimal(numet), "VLRREALACUM");
			return valor != null;
		}

		
		public boolean temPrevAcum(String numet) throws ResolucaoIndicadorException {
			Double valor = getValue(new BigDecimal(numet), "VLRPREVACUM");
			return valor != null;
		}		
	}	
	
	
	// Os scripts dos usuários só alcançam os objetos de contexto e os valores que eles devolvem
	public static final ContextFactory FABRICA_SCRIPTS = new ContextFactory() {
		@Override
		protected Context makeContext() {
			Context ctx = super.makeContext();
			// matches() needs the whole class name to fit; nested classes such as FarolContext
			// pass because their binary names still end in Context.
			ctx.setClassShutter(new ClassShutter() {
				public boolean visibleToScripts(String nome) {
					return nome.matches("br\\.com\\.meldaria\\.mgegi\\.model\\..*Context|java\\.lang\\.Double");
				}
			});
			return ctx;
		}
	};
	
	
	// A script error object may carry the Java exception in rhinoException or, failing that,
	// javaException; wrapped Java objects are unwrapped, and the result is returned only when it
	// is a Throwable, otherwise null.
	public static Throwable getJavaThrowable(JavaScriptException e) {
		Throwable javaThrowable = null;
		Object val = e.getValue();
		if (val instanceof Scriptable) {
			Object njo = ScriptableObject.getProperty((Scriptable) val, "rhinoException");
			if (njo instanceof NativeJavaObject)
				val = njo;
			else {
				njo = ScriptableObject.getProperty((Scriptable) val, "javaException");
				if (njo instanceof NativeJavaObject)
					val = njo;
			}
		}
		
		if (val instanceof NativeJavaObject) {
			val = ((NativeJavaObject) val).unwrap();
		}
		
		if (val instanceof Throwable)
			javaThrowable = (Throwable) val;
		return javaThrowable;
	}
	
	
	// Selects which RealizadoMeta value a run computes; the private resolverMetas maps each
	// constant to its columns.
	public enum TipoAtualizacao { 
		PREVISTO,
		REALIZADO,
		PREVISTOACUM,
		REALIZADOACUM
	}
		
	
	private enum PeriodicidadeAtualizacao {
		DIARIO,
		SEMANAL,
		QUINZENAL,
		MENSAL,
		SEMANAL_DOM_A_SAB; // Agenda a próxima resolução para o próximo domingo, e não para "+7 dias"
	
		/**
		 * Codes 1 to 5 map in order; any other code falls back to DIARIO, which
		 * agendaProximaResolucao turns into one day ahead.
		 */
		public static PeriodicidadeAtualizacao getPeriodicidadeAtualizacao(int i) {
			switch (i) {
				case 1:
					return DIARIO;
				case 2:
					return SEMANAL;
				case 3:
					return QUINZENAL;
				case 4:
					return MENSAL;
				case 5:
					return SEMANAL_DOM_A_SAB;
				default:
					return DIARIO;
			}
		}
	};
	
}
