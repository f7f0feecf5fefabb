/*
 * Recalculates the prev, real, prevAcum, realAcum, farol and farolAcum values of the TMIRME period
 * rows of each meta and writes them back. The two atualizaMetas entry points read period rows into
 * a MetaLoader, which builds an in-memory tree of Meta, Exercicio and Periodo objects keyed by
 * NUMET, CODEXE and PERINI. Each Meta walks its periods in start order and resolves each value
 * from a configured SQL query, a Rhino JavaScript expression, both, or the stored value. It then
 * picks a farol from ordered script rules. Expressions read other metas through ScriptContext,
 * which loads them into the same loader, so their values are computed on demand and cyclic
 * references are caught.
 */
package br.com.meldaria.mgegi.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper;
import br.com.meldaria.mgegi.model.helper.LoggerAtualizadorMetas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

/**
 * Has no static mutable state. Each entry-point call builds its own MetaLoader, so separate runs
 * share only the database rows.
 */
public class AtualizadorMetasAntigo {

    /**
     * Writes DHPROXATUAL for one meta in its own session and transaction. It starts from today,
     * moves forward by the PERIODICIDADEATU rule and then applies the HORARIOATU time of day. Only
     * the job entry point calls it, and only for metas that finished without error.
     */
    public static void agendarProximaAtualizacao(final Meta meta) throws Exception {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                    PersistentLocalEntity metaEntity = dwfEntityFacade.findEntityByPrimaryKey("MetaGestaoIndicadores", meta.nuMeta);
                    DynamicVO metaVO = (DynamicVO) metaEntity.getValueObject();

                    // Every rule below moves forward from today, not from the previous
                    // DHPROXATUAL, so a late run does not stack up missed intervals.
                    Calendar proxAtualizacao = new GregorianCalendar();
                    proxAtualizacao.setTimeInMillis(TimeUtils.getToday());
                    PeriodicidadeAtualizacao periodicidadeAtualizacao = PeriodicidadeAtualizacao.getPeriodicidadeAtualizacao(metaVO.asInt("PERIODICIDADEATU"));
                    // PERIODICIDADEATU codes 1 to 4 map to DIARIO, SEMANAL, QUINZENAL and MENSAL;
                    // any other code falls back to DIARIO.
                    switch (periodicidadeAtualizacao) {
                        case SEMANAL:
                            // DAY_OF_WEEK_IN_MONTH is 1 for days 1 to 7, 2 for days 8 to 14, and
                            // so on. Stepping one day at a time until it changes lands on day 8,
                            // 15, 22 or 29, or on the 1st of the next month. For example, from the
                            // 10th (value 2) the loop stops on the 15th (value 3), and from the
                            // 30th it stops on the next 1st (value 1).
                            int semana = proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                            while (semana == proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                                proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            break;
                        case QUINZENAL:
                            // Integer division by 16 gives 0 for days 1 to 15 and 1 for days 16 to
                            // 31. From the 10th the loop stops on the 16th, and from the 20th it
                            // stops on the 1st of the next month.
                            int quinzena = proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16;
                            while (quinzena == proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16) {
                                proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                            }
                            break;
                        case MENSAL:
                            // The month end plus one day is the 1st of the following month.
                            proxAtualizacao.setTimeInMillis(TimeUtils.getMonthEnd(proxAtualizacao.getTimeInMillis()));
                            proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                            break;
                        default:
                            proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                            break;
                    }

                    // HORARIOATU holds hours and minutes packed as HHMM. For example, 1430 gives
                    // hour 14 and minute 30. Zero or a negative value leaves the time that
                    // TimeUtils.getToday() produced. Seconds and milliseconds are not reset here.
                    int horarioAtualizacao = metaVO.asInt("HORARIOATU");
                    if (horarioAtualizacao > 0) {
                        int horas = horarioAtualizacao / 100;
                        int minutos = horarioAtualizacao % 100;
                        proxAtualizacao.set(Calendar.HOUR_OF_DAY, horas);
                        proxAtualizacao.set(Calendar.MINUTE, minutos);
                    }
                    metaVO.setProperty("DHPROXATUAL", new Timestamp(proxAtualizacao.getTimeInMillis()));

                    // Storing the changed value object back on the entity is what makes the new
                    // DHPROXATUAL part of the transaction.
                    metaEntity.setValueObject(metaVO);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Job entry point. It recalculates every meta whose next-update time is missing or already
     * past, then reschedules the metas that succeeded and writes a timing log.
     */
    public static void atualizaMetas() throws Exception {
        long tempoInicialResolucao = System.currentTimeMillis();

        // Passing true puts the loader in job mode. In that mode Meta.isTimedOut honours
        // DHPROXATUAL, so a referenced meta that is not yet due gives its stored values instead of
        // being recalculated.
        MetaLoader loader = new MetaLoader(true);

        // Abertura da sessão
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryPeriodos = new NativeSql(jdbc);
            queryPeriodos.appendSql(" SELECT ");
            queryPeriodos.appendSql(" \t\t* ");
            queryPeriodos.appendSql(" FROM ");
            queryPeriodos.appendSql(" \t\tTMIRME RME ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
            queryPeriodos.appendSql(" WHERE ");
            // Only open periods (FECHADO = 'N') of metas that are due are read. A meta with
            // several open periods or exercises yields several rows, and MetaLoader merges them
            // into one Meta.
            queryPeriodos.appendSql(" \t\t(MET.DHPROXATUAL IS NULL OR MET.DHPROXATUAL <= :DATA_ATUAL) AND ");
            queryPeriodos.appendSql(" \t\tRME.FECHADO = 'N' ");
            queryPeriodos.setNamedParameter("DATA_ATUAL", TimeUtils.getNow());

            ResultSet rs = queryPeriodos.executeQuery();
            while (rs.next()) {
                loader.load(rs);
            }

        } finally {
            // The reading session is closed before any calculation. Each later step (queries,
            // scripts, updates) opens and closes its own session.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        ArrayList<Meta> metas = new ArrayList<>();

        if (loader.metas != null && !loader.metas.isEmpty()) {
            // The logger must exist before any Meta.atualizar call, because that method's error
            // path logs through loader.logger.
            loader.startLogger();

            // The loop runs over a copy. Expressions can add metas to loader.metas through
            // ScriptContext.getMeta while the loop runs, and iterating the HashMap's own values
            // view during such puts would throw ConcurrentModificationException. Metas first
            // loaded that way are neither recalculated as a whole here nor rescheduled.
            metas.addAll(loader.metas.values());

            for (Meta m : metas) {
                m.atualizar(null,null,true);
                // A meta that failed keeps its old DHPROXATUAL, so the next job run selects it
                // again as long as its period is still open.
                if(!m.temErro) {
                    agendarProximaAtualizacao(m);
                }
            }

            long tempoResolucao = System.currentTimeMillis() - tempoInicialResolucao;
            // The elapsed time covers loading, all calculation and all rescheduling, measured from
            // the start of this method.
            loader.logger.log("\r\nTempo total de Resolução dos resultados: " + TimeUtils.milisegundos2HHmmssSSS(tempoResolucao), tempoResolucao);

            loader.logger.write();
        }
    }

    /**
     * Manual entry point for explicit lists of metas and exercises. It does not reschedule
     * anything. It returns the loader's result object, with the error flags set during calculation
     * and the log file path.
     */
    public static AtualizadorMetas.ResultadoAtualizacaoMetas atualizaMetas(Collection<BigDecimal> exerciciosList, Collection<BigDecimal> metasList) throws Exception {
        long tempoInicialResolucao = System.currentTimeMillis();

        // Non-job mode makes isTimedOut true for every meta, so every referenced meta is
        // recalculated whatever its DHPROXATUAL.
        MetaLoader loader = new MetaLoader();

        // Abertura da sessão
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryPeriodos = new NativeSql(jdbc);
            queryPeriodos.appendSql(" SELECT ");
            queryPeriodos.appendSql(" \t\t* ");
            queryPeriodos.appendSql(" FROM ");
            queryPeriodos.appendSql(" \t\tTMIRME RME ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
            queryPeriodos.appendSql(" WHERE ");
            // Unlike the job query, there is no FECHADO or DHPROXATUAL filter here, so closed
            // periods of the listed metas are loaded and recalculated too.
            queryPeriodos.appendSql(SQLUtils.buildINClauseByValues("MET.NUMET", metasList));
            queryPeriodos.appendSql("AND").appendSql(SQLUtils.buildINClauseByValues("RME.CODEXE", exerciciosList));

            ResultSet rs = queryPeriodos.executeQuery();
            while (rs.next()) {
                loader.load(rs);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        ArrayList<Meta> metas = new ArrayList<>();

        if (loader.metas != null && !loader.metas.isEmpty()) {
            loader.startLogger();

            metas.addAll(loader.metas.values());

            for (Meta m : metas) {
                m.atualizar(null,null,true);
            }

            long tempoResolucao = System.currentTimeMillis() - tempoInicialResolucao;
            loader.logger.log("\r\nTempo total de Resolução dos resultados: " + TimeUtils.milisegundos2HHmmssSSS(tempoResolucao), tempoResolucao);

            // logFilePath is set only when at least one row was loaded. With no rows, the result
            // object comes back with its default fields and no log is written.
            String logFilePath = loader.logger.write();

            loader.resultMetas.logFilePath = logFilePath;
        }

        return loader.resultMetas;
    }

    /**
     * Shared state for one run. It maps NUMET to Meta for every meta seen so far, including metas
     * pulled in by expressions, and holds the result flags and the logger that all of them report
     * to.
     */
    private static class MetaLoader {
        Map<BigDecimal, Meta> metas;
        /**
         * Meta.calcula sets houveErrosIndicadores and calcularFarol sets houveErrosFarois here;
         * only the manual entry point returns this object.
         */
        AtualizadorMetas.ResultadoAtualizacaoMetas resultMetas = new AtualizadorMetas.ResultadoAtualizacaoMetas();
        LoggerAtualizadorMetas logger;
        /**
         * True only for the job entry point; read by Meta.isTimedOut and passed to the logger.
         */
        boolean atualizacaoJOB;

        public MetaLoader(boolean isAtualizacaoJOB) {
            this.atualizacaoJOB = isAtualizacaoJOB;
        }

        public MetaLoader() {
            this(false);
        }

        public void startLogger() {
            this.logger = new LoggerAtualizadorMetas(atualizacaoJOB);
        }

        /**
         * Runs a query and merges only its first row, or returns null when there is none.
         * ScriptContext.getMeta uses this with a query filtered down to one meta, exercise and
         * period.
         */
        private Meta load(NativeSql query) throws Exception {
            ResultSet rs = query.executeQuery();
            Meta m = null;
            if (rs.next()) {
                m = load(rs);
            }
            rs.close();
            return m;
        }

        /**
         * Merges one joined TMIRME/TMIMET/TMIIND row into the tree. It reuses the existing Meta,
         * Exercicio and Periodo when the keys were seen before and creates them otherwise.
         */
        private Meta load(ResultSet resultSet) throws Exception {
            if (metas == null) {
                metas = new HashMap<>();
            }

            BigDecimal nuMeta = resultSet.getBigDecimal("NUMET");
            Meta m = metas.get(nuMeta);
            // The meta-level columns are read only the first time a NUMET appears; later rows for
            // the same meta only add or refresh exercises and periods.
            if (m == null) {
                m = Meta.fillFromResultSet(resultSet, this);
                metas.put(nuMeta, m);
            }

            Exercicio e = m.getExercicio(resultSet.getBigDecimal("CODEXE"));
            Periodo p = e.getPeriodo(resultSet.getTimestamp("PERINI"));
            // The end date and closed flag are refreshed on every merge of the same period.
            p.dataFinal = resultSet.getTimestamp("PERFIN");
            p.fechado = "S".equals(resultSet.getString("FECHADO"));

            // Stored values are taken only when the period is new. If an expression reloads a
            // period that was already calculated in this run, its in-memory results and atualizado
            // flag survive instead of being replaced by the database row.
            if (p.lastValue == null) {
                ValorMeta vlrMeta = new ValorMeta();
                vlrMeta.prev = resultSet.getBigDecimal("VLRPREV");
                vlrMeta.prevAcum = resultSet.getBigDecimal("VLRPREVACUM");
                vlrMeta.real = resultSet.getBigDecimal("VLRREAL");
                vlrMeta.realAcum = resultSet.getBigDecimal("VLRREALACUM");
                p.lastValue = vlrMeta;
            }

            return m;
        }
    }

    /**
     * Values of one period. The plain fields are for the period itself and the *Acum fields are
     * accumulated over the exercise. Periodo.lastValue holds one instance, and calculation
     * overwrites its fields in place.
     */
    private static class ValorMeta {
        BigDecimal real;
        BigDecimal prev;
        BigDecimal realAcum;
        BigDecimal prevAcum;
        BigDecimal farol;
        BigDecimal farolAcum;
    }

    /**
     * One TMIRME row, keyed within its Exercicio by dataInicial.
     */
    private static class Periodo {
        Exercicio exercicio;
        Timestamp dataInicial;
        Timestamp dataFinal;
        boolean fechado;
        /**
         * Set once values have been written in this run. Meta.getValor then returns lastValue
         * without recalculating.
         */
        boolean atualizado;
        ValorMeta lastValue;

        private Periodo(Exercicio exercicio) {
            this.exercicio = exercicio;
        }

        /**
         * Writes the farol values and the calculated value columns of this period in its own
         * session and transaction, then marks the period as updated.
         */
        private void atualizar(final ValorMeta valor) throws Exception {
            SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();

                hnd.execWithTX(new TXBlock() {
                    public void doWithTx() throws Exception {
                        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                        JdbcWrapper jdbc = null;
                        try {
                            jdbc = dwfFacade.getJdbcWrapper();
                            NativeSql updRME = new NativeSql(jdbc);
                            // FAROL and FAROLACUM are always written; each value column is added
                            // only when its type allows it.
                            StringBuffer strBuff = new StringBuffer(" SET FAROL = :FAROL, FAROLACUM = :FAROLACUM ");

                            updRME.setNamedParameter("FAROL", valor.farol);
                            updRME.setNamedParameter("FAROLACUM", valor.farolAcum);

                            // A value column is skipped when its type is "M" (tipoPrevisto,
                            // tipoReal) or "A" (tipoPrevistoAcum, tipoRealAcum). In that case the
                            // stored column is left untouched and the in-memory value is not
                            // written.
                            if (!"M".equals(exercicio.meta.tipoPrevisto)) {
                                strBuff.append(",VLRPREV = :VLRPREV");
                                updRME.setNamedParameter("VLRPREV", valor.prev);
                            }
                            if (!"A".equals(exercicio.meta.tipoPrevistoAcum)) {
                                strBuff.append(",VLRPREVACUM = :VLRPREVACUM");
                                updRME.setNamedParameter("VLRPREVACUM", valor.prevAcum);
                            }
                            if (!"M".equals(exercicio.meta.tipoReal)) {
                                strBuff.append(",VLRREAL = :VLRREAL");
                                updRME.setNamedParameter("VLRREAL", valor.real);
                            }
                            if (!"A".equals(exercicio.meta.tipoRealAcum)) {
                                strBuff.append(",VLRREALACUM = :VLRREALACUM");
                                updRME.setNamedParameter("VLRREALACUM", valor.realAcum);
                            }

                            // The assembled SET list is placed between the table name and the key
                            // filter, for example "UPDATE TMIRME SET FAROL = :FAROL, FAROLACUM =
                            // :FAROLACUM,VLRREAL = :VLRREAL WHERE ...".
                            updRME.appendSql(String.format("UPDATE TMIRME %s WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERINI = :PERINI", strBuff.toString()));
                            updRME.setNamedParameter("NUMET", exercicio.meta.nuMeta);
                            updRME.setNamedParameter("CODEXE", exercicio.codExe);
                            updRME.setNamedParameter("PERINI", dataInicial);

                            updRME.executeUpdate();
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }
                        // These are set inside the transaction block only after executeUpdate has
                        // returned, so a failed update leaves the period unmarked.
                        lastValue = valor;
                        atualizado = true;
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    /**
     * One exercise of a meta, holding its periods. It also keeps per-run timing totals and the
     * guard against cyclic recalculation.
     */
    private static class Exercicio {
        private Meta meta;
        private BigDecimal codExe;
        /**
         * A TreeMap keeps the periods ordered by start time. Periods are therefore calculated
         * chronologically, and the sum and average accumulated queries of a later period see the
         * freshly written values of the earlier ones.
         */
        private TreeMap<Timestamp, Periodo> periodos;
        Timestamp inicio;
        /**
         * Holds the NUMET of this Exercicio's meta while one of its periods is being calculated. A
         * re-entry through an expression, for example A's expression asking for A, or A asking B
         * which asks A, finds the number still present and fails instead of recursing.
         */
        private Set<BigDecimal> metasEmProcessamento = new HashSet<BigDecimal>();
        /**
         * Sums of the per-value resolution times over the periods calculated by the last atualizar
         * call; used only for the success log.
         */
        long tempoTotalRealizado;
        long tempoTotalPrevisto;
        long tempoTotalRealizadoAcum;
        long tempoTotalPrevistoAcum;

        private Exercicio(Meta meta) {
            this.meta = meta;
        }

        /**
         * Loads DTINI from TMIEXE on first use and caches it. When no row exists it stays null and
         * the query runs again on the next call.
         */
        private Timestamp getInicio(JdbcWrapper jdbc) throws Exception {
            if (inicio == null) {
                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT DTINI FROM TMIEXE WHERE CODEXE = :CODEXE");
                query.setNamedParameter("CODEXE", codExe);
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    inicio = rs.getTimestamp("DTINI");
                }
            }

            return inicio;
        }

        /**
         * Returns the period for a start time, creating an empty one (no lastValue) when it is
         * missing.
         */
        private Periodo getPeriodo(Timestamp dtIni) {
            if (periodos == null) {
                periodos = new TreeMap<>();
            }
            Periodo p = periodos.get(dtIni);
            if (p == null) {
                p = new Periodo(this);
                p.dataInicial = dtIni;
                periodos.put(dtIni, p);
            }

            return p;
        }

        /**
         * Recalculates every period not yet updated in this run, or only the period starting at
         * the given timestamp when one is given. The timing totals are reset first, so they
         * describe only this call.
         */
        private void atualizar(Timestamp periodo) throws Exception{
            tempoTotalPrevisto = 0;
            tempoTotalRealizado = 0;
            tempoTotalPrevistoAcum = 0;
            tempoTotalRealizadoAcum = 0;

            if (periodos != null) {
                for (Periodo p : periodos.values()) {
                    if ((periodo == null || p.dataInicial.equals(periodo)) && !p.atualizado) {
                        if (metasEmProcessamento.contains(meta.nuMeta)) {
                            throw new Exception(
                                    "Não é possível calcular valor da meta " + meta.nuMeta + ", pois, a própria meta já está em processamento (dependência cíclica). Metas em processamento " + metasEmProcessamento);
                        }
                        metasEmProcessamento.add(meta.nuMeta);
                        // The loaded ValorMeta is updated in place, so calcula* methods whose type
                        // is not computed fall back to the value currently stored in it.
                        ValorMeta valor = p.lastValue;
                        valor.prev = meta.calculaPrev(codExe, p, valor);
                        valor.real = meta.calculaReal(codExe, p, valor);
                        valor.farol = meta.calculaFarol(valor);
                        // First write. It persists the period values before the accumulated ones
                        // are computed, because the sum and average queries read VLRREAL and
                        // VLRPREV from TMIRME for periods ending at or before this one, which
                        // includes this very row. It also sets atualizado, so an accumulated
                        // expression that asks for this meta's own period value gets it without
                        // tripping the cycle check.
                        p.atualizar(valor);

                        valor.prevAcum = meta.calculaPrevAcum(codExe, p, valor);
                        valor.realAcum = meta.calculaRealAcum(codExe, p, valor);
                        valor.farolAcum = meta.calculaFarolAcum(valor);
                        // Second write, now with the accumulated values and farolAcum.
                        p.atualizar(valor);

                        // The Meta fields hold the duration of the latest calcula* call only, so
                        // they are added up here after each period.
                        tempoTotalPrevisto += meta.tempoResolucaoPrevisto;
                        tempoTotalRealizado += meta.tempoResolucaoRealizado;
                        tempoTotalPrevistoAcum += meta.tempoResolucaoPrevistoAcum;
                        tempoTotalRealizadoAcum += meta.tempoResolucaoRealizadoAcum;
                        metasEmProcessamento.remove(meta.nuMeta);
                    }
                }
            }
        }
    }

    /**
     * One meta as configured in TMIMET and TMIIND. It holds its value types, queries, expressions
     * and data sources, and the exercises and periods loaded for it.
     */
    public static class Meta {
        MetaLoader loader;
        BigDecimal nuMeta;
        BigDecimal codUng;
        Timestamp dhProxAtual;
        String tipoPrevisto;
        String tipoPrevistoAcum;
        String tipoRealAcum;
        String tipoReal;

        String consultaRealizado;
        String consultaRealizadoAcum;
        String consultaSomaRealizadoAcum;
        String consultaMediaRealizadoAcum;
        String consultaPrevisto;
        String consultaPrevistoAcum;
        String consultaSomaPrevistoAcum;
        String consultaMediaPrevistoAcum;

        String expressaoRealizado;
        String expressaoRealizadoAcum;
        String expressaoPrevisto;
        String expressaoPrevistoAcum;

        String dsPrevisto;
        String dsPrevistoAcum;
        String dsReal;
        String dsRealAcum;

        /**
         * Wall-clock duration of the last calculaPrev, calculaReal, calculaPrevAcum or
         * calculaRealAcum call. It includes any nested calculation of referenced metas triggered
         * by the expression.
         */
        long tempoResolucaoRealizado;
        long tempoResolucaoRealizadoAcum;
        long tempoResolucaoPrevisto;
        long tempoResolucaoPrevistoAcum;

        Collection<Farol> farois;
        Map<BigDecimal, Exercicio> exercicios;

        /**
         * Once set, getValor refuses to serve this meta, and the job entry point does not
         * reschedule it.
         */
        boolean temErro;

        /**
         * User parameters from TMIPME, loaded once per Meta and then reused; PERINIACUM is
         * refreshed on every call.
         */
        Map<String, Object> queryParams;

        MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

        String orientacaoIndicador;

        private Meta(MetaLoader loader) {
            this.loader = loader;
        }

        private Exercicio getExercicio(BigDecimal codExe) {
            if (exercicios == null) {
                exercicios = new HashMap<>();
            }
            Exercicio e = exercicios.get(codExe);
            if (e == null) {
                e = new Exercicio(this);
                e.codExe = codExe;
                exercicios.put(codExe, e);
            }
            return e;
        }

        /**
         * Decides whether a stale period may be recalculated on demand. That is always true
         * outside job mode, and in job mode only when DHPROXATUAL is missing or not in the future.
         */
        private boolean isTimedOut() {
            return !loader.atualizacaoJOB || dhProxAtual == null || dhProxAtual.getTime() <= System.currentTimeMillis();
        }

        /**
         * Returns the values of one period for use by another meta's expression. If the period has
         * not been updated in this run, is open and is due, it first recalculates just that
         * period. Otherwise it returns whatever lastValue holds.
         */
        public ValorMeta getValor(BigDecimal exercicio, Timestamp periodo) throws Exception {
            Exercicio e = getExercicio(exercicio);
            Periodo p = e.getPeriodo(periodo);

            ValorMeta vlr = p.lastValue;

            // An error recorded by an earlier calculation of this meta stops any dependent
            // expression at once.
            if (temErro) {
                throw new RuntimeException(String.format("[Meta: %s] [Exercício: %s] possui erro de calculo.", nuMeta, exercicio));
            }

            if(!p.atualizado) {
                // Closed periods and, in job mode, metas not yet due are served from their stored
                // values without recalculation.
                if (!p.fechado && isTimedOut()) {
                    atualizar(exercicio, periodo);
                    if (temErro) {
                        throw new RuntimeException(String.format("[Meta: %s] [Exercício: %s] possui erro de calculo.", nuMeta, exercicio));
                    }
                }
                vlr = p.lastValue;
            }

            return vlr;
        }

        /**
         * Copies the meta-level columns of a joined row into a new Meta. The four built-in sum and
         * average queries are set here and are independent of the row.
         */
        public static Meta fillFromResultSet(ResultSet rs, MetaLoader loader) throws Exception {
            Meta m = new Meta(loader);
            m.nuMeta = rs.getBigDecimal("NUMET");
            m.dhProxAtual = rs.getTimestamp("DHPROXATUAL");
            m.tipoPrevisto = rs.getString("TIPPREV");
            m.tipoPrevistoAcum = rs.getString("TIPOACUMPREV");
            m.tipoRealAcum = rs.getString("TIPOREALACUM");
            m.tipoReal = rs.getString("TIPOREAL");
            m.codUng = rs.getBigDecimal("CODUNG");
            m.consultaPrevisto = rs.getString("EXPSQLPREVPER");
            m.consultaPrevistoAcum = rs.getString("EXPSQLPREVACUM");
            m.consultaRealizado = rs.getString("EXPSQLREALPER");
            m.consultaRealizadoAcum = rs.getString("EXPSQLREALACUM");
            m.expressaoPrevisto = rs.getString("EXPVALPREVPER");
            m.expressaoPrevistoAcum = rs.getString("EXPVALPREVACUM");
            m.expressaoRealizado = rs.getString("EXPVALREALPER");
            m.expressaoRealizadoAcum = rs.getString("EXPVALREALACUM");
            m.dsPrevisto = rs.getString("DSPREVPER");
            m.dsPrevistoAcum = rs.getString("DSPREVACUM");
            m.dsReal = rs.getString("DSREALPER");
            m.dsRealAcum = rs.getString("DSREALACUM");
            // The accumulated sums cover every period of the exercise whose PERFIN is at or before
            // the current period's PERFIN, the current period included.
            m.consultaSomaRealizadoAcum = "SELECT SUM(VLRREAL) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            // COUNT(1) counts all rows while SUM skips nulls, so periods without a value pull the
            // average down. For example, values 10, 20 and null give 30 / 3 = 10.
            m.consultaMediaRealizadoAcum = "SELECT (SUM(VLRREAL)/COUNT(1)) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            m.consultaSomaPrevistoAcum = "SELECT SUM(VLRPREV) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            m.consultaMediaPrevistoAcum = "SELECT (SUM(VLRPREV)/COUNT(1)) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            m.orientacaoIndicador = rs.getString("ORIENTACAO");

            return m;
        }

        private void atualizar(BigDecimal exercicio, Timestamp periodo) {
            atualizar(exercicio,periodo,false);
        }

        /**
         * Recalculates the matching exercises, or all of them when exercicio is null. The first
         * failure marks the meta with temErro, is logged and stops the remaining exercises. With
         * emitirLogSucesso set, a timing summary is logged per exercise.
         */
        private void atualizar(BigDecimal exercicio, Timestamp periodo, boolean emitirLogSucesso) {
            if (exercicios != null) {
                for (Exercicio e : exercicios.values()) {
                    // Comparing intValue makes codes with different BigDecimal scales match, for
                    // example 1 and 1.0, which equals would keep apart.
                    if ((exercicio == null || e.codExe.intValue() == exercicio.intValue())) {
                        try {
                            e.atualizar(periodo);
                        } catch (Exception e1) {
                            temErro = true;
                            loader.logger.log(e1);
                            return;
                        }
                    }
                    // Any exception from building or writing the success message is swallowed, so
                    // logging cannot mark the meta as failed.
                    try {
                        if (emitirLogSucesso) {
                            long tempoTotal = e.tempoTotalRealizado + e.tempoTotalRealizadoAcum + e.tempoTotalPrevisto + e.tempoTotalPrevistoAcum;
                            final StringBuffer buf = new StringBuffer();
                            buf.append("\r\n[Meta: %s] [Exercício: %s] CALCULADA COM SUCESSO");
                            buf.append("\r\nTempo realizado: Nos períodos: %s, Acumulado: %s");
                            buf.append("\r\nTempo previsto: Nos períodos: %s, Acumulado: %s");
                            buf.append("\r\nTempo Total: %s");
                            loader.logger.log(String.format(
                                    buf.toString(),
                                    nuMeta, e.codExe,
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalRealizado),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalRealizadoAcum),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalPrevisto),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalPrevistoAcum),
                                    TimeUtils.milisegundos2HHmmssSSS(tempoTotal)), tempoTotal);
                        }
                    } catch (Exception ignored){}
                }
            }
        }

        /**
         * Converts the script variable "resultado" to a BigDecimal. An undefined or empty result,
         * NaN and any non-numeric text give null, and infinity throws.
         */
        private BigDecimal getScriptObjectAsBigDecimal(Object o) {
            BigDecimal typedValue = null;

            if (o instanceof BigDecimal) {
                return (BigDecimal) o;
            }

            // An undeclared "resultado" comes back from getProperty as UniqueTag.NOT_FOUND and is
            // treated as no value.
            if (o instanceof UniqueTag) {
                o = null;
            } else if (o instanceof NativeJavaObject) {
                o = ((NativeJavaObject) o).unwrap();
            } else if (o instanceof ConsString) {
                o = ((ConsString) o).toString();
            }

            // JavaScript numbers arrive as Double. NaN, which appears for example when a helper
            // returned undefined and was used in arithmetic, becomes null.
            if (o instanceof Number) {
                Double doubleValue = ((Number) o).doubleValue();
                if (!Double.isNaN(doubleValue)) {
                    if (Double.isInfinite(doubleValue)) {
                        throw new RuntimeException("Parece haver uma divisão por zero na expressão.");
                    }
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 and not
                    // the long binary expansion that new BigDecimal(0.1) would give.
                    typedValue = BigDecimal.valueOf(doubleValue);
                }
            } else if (o != null) {
                try {
                    typedValue = new BigDecimal(o.toString());
                } catch (NumberFormatException ignored) {
                }
            }

            return typedValue;
        }

        /**
         * Converts a farol script's "resultado" for the Boolean check in calcularFarol. Any
         * UniqueTag gives null, wrapped Java objects are unwrapped, and native JavaScript booleans
         * pass through as they are.
         */
        private Object getScriptObjectAsBoolean(Object value) {
            Object b = null;
            if (value instanceof UniqueTag) {
                UniqueTag ut = (UniqueTag) value;
                if (ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)) {
                    b = null;
                }
            } else if (value instanceof NativeJavaObject) {
                b = ((NativeJavaObject) value).unwrap();
            } else if (value instanceof ConsString) {
                // Text is tried as a number first, so "1" becomes the Double 1.0, which
                // calcularFarol rejects. "true" in any case becomes TRUE, and any other text such
                // as "yes" becomes FALSE.
                String val = ((ConsString) value).toString();
                try {
                    b = Double.valueOf(val);
                } catch (NumberFormatException e) {
                    b = Boolean.valueOf(val);
                }
            } else {
                b = value;
            }
            return b;
        }

        /**
         * Builds the named parameters offered to this meta's SQL from TMIPME and adds PERINIACUM,
         * the start of the given exercise. Rows with a null VALOR are skipped.
         */
        private Map<String, Object> getUserParams(JdbcWrapper jdbc, BigDecimal codExe) throws Exception {
            if (this.queryParams == null) {
                this.queryParams = new HashMap<>();

                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT * FROM TMIPME WHERE NUMET = :NUMET");
                query.setNamedParameter("NUMET", this.nuMeta);

                ResultSet rs = query.executeQuery();
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    String nomePar = rs.getString("NOMEPAR");
                    String strValor = rs.getString("VALOR");
                    String tipo = rs.getString("TIPO");
                    if (strValor != null) {
                        Object valor;
                        // List parameters are split on commas without trimming, so "1, 2" yields
                        // "1" and " 2"; calcula splices them into the SQL text.
                        if ("S".equals(rs.getString("LISTA"))) {
                            valor = Arrays.asList(strValor.split(","));
                        } else if ("N-I".indexOf(tipo) > -1) {
                            valor = new BigDecimal(strValor);
                        } else if ("D".equals(tipo)) {
                            valor = df.parse(strValor);
                        } else {
                            valor = strValor;
                        }
                        this.queryParams.put(nomePar, valor);
                    }
                }
            }

            // The map is shared across calls, so this entry is overwritten with the start of
            // whichever exercise is being calculated. It also replaces a TMIPME parameter of the
            // same name.
            this.queryParams.put("PERINIACUM", this.exercicios.get(codExe).getInicio(jdbc));

            return this.queryParams;
        }

        /**
         * Resolves one value in up to two stages. The SQL query, when present, yields the first
         * column of its first row or null when no row comes back. The expression, when present,
         * then runs with that result as val_sql, and its "resultado" replaces the SQL result. With
         * neither configured the result is null. Either stage failing sets houveErrosIndicadores
         * and throws with the label and the failing text.
         */
        private BigDecimal calcula(String consulta, String dsName, String expressao, String label, Periodo p, BigDecimal exercicio) {
            BigDecimal valor = null;

            if (consulta != null) {
                try {
                    SessionHandle hnd = null;
                    JdbcWrapper queryJdbc = null;
                    JdbcWrapper mainJdbc = null;

                    try {
                        hnd = JapeSession.open();

                        mainJdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        // The query may run on another data source named by dsName, but user
                        // parameters and PERINIACUM are always read through the main connection.
                        if (DataSourceDescriptor.isDefaultDs(dsName)) {
                            queryJdbc = mainJdbc;
                        } else {
                            queryJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
                        }

                        NativeSql query = new NativeSql(queryJdbc);
                        query.appendSql(consulta);
                        // These five names are bound for every query, whether or not the query
                        // text uses them.
                        query.setNamedParameter("PERINI", p.dataInicial);
                        query.setNamedParameter("PERFIN", p.dataFinal);
                        query.setNamedParameter("NUMET", nuMeta);
                        query.setNamedParameter("CODUNG", codUng);
                        query.setNamedParameter("CODEXE", exercicio);

                        Map<String, Object> params = getUserParams(mainJdbc, exercicio);

                        for (String paramName : params.keySet()) {
                            Object value = params.get(paramName);
                            if (value instanceof Collection) {
                                // Collection parameters cannot be bound, so each ":NAME" (whole
                                // word, any case) is replaced in the SQL text by the comma-joined
                                // values. For example, a list ["1", "2", "3"] named LOJAS turns
                                // "IN (:LOJAS)" into "IN (1,2,3)". quoteReplacement keeps any $ or
                                // backslash in the values literal.
                                Pattern paramPattern = Pattern.compile(":" + paramName + "\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                                Matcher m = paramPattern.matcher(query.getSqlBuf().toString());
                                query.getSqlBuf().setLength(0);
                                String concatList = StringUtils.joinArray(((Collection) value).toArray(), ",");
                                while (m.find()) {
                                    m.appendReplacement(query.getSqlBuf(), Matcher.quoteReplacement(concatList));
                                }
                                m.appendTail(query.getSqlBuf());
                            } else {
                                query.setNamedParameter(paramName, value);
                            }
                        }

                        // The SQL text holds the splices made above, since each replacement
                        // rewrote query's own buffer.
                        ResultSet rs = query.executeQuery();

                        if (rs.next()) {
                            valor = rs.getBigDecimal(1);
                        }
                        rs.close();
                    } finally {
                        JdbcWrapper.closeSession(mainJdbc);
                        JdbcWrapper.closeSession(queryJdbc);
                        JapeSession.close(hnd);
                    }
                } catch (Exception e) {
                    loader.resultMetas.houveErrosIndicadores = true;
                    RuntimeException runtime = new RuntimeException(String.format(
                            "[Meta: %s] [Exercício: %s] Erro ao executar a consulta do %s.\r\n", nuMeta, exercicio, label) + consulta);
                    runtime.initCause(e);
                    throw runtime;
                }
            }

            if (expressao != null) {
                try {

                    SessionHandle hnd = null;
                    JdbcWrapper jdbc = null;
                    Context ctx = null;

                    try {

                        hnd = JapeSession.open();

                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                        ScriptWrapper wrapper = new ScriptWrapper(expressao);

                        // ScriptContext runs this single-row query, rebound for each referenced
                        // meta, so an expression can load other metas for the same exercise and
                        // period.
                        NativeSql queryMeta = new NativeSql(jdbc);
                        queryMeta.appendSql(" SELECT ");
                        queryMeta.appendSql(" \t\t* ");
                        queryMeta.appendSql(" FROM ");
                        queryMeta.appendSql(" \t\tTMIRME RME");
                        queryMeta.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
                        queryMeta.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
                        queryMeta.appendSql(" WHERE ");
                        queryMeta.appendSql(" \t\tRME.NUMET = :NUMET AND ");
                        queryMeta.appendSql(" \t\tRME.CODEXE = :CODEXE AND ");
                        queryMeta.appendSql(" \t\tRME.PERINI = :PERINI ");
                        // Statement reuse lets the same query run repeatedly with new parameter
                        // values while one expression refers to several metas.
                        queryMeta.setReuseStatements(true);

                        ctx = AtualizadorIndicadoresHelper.FABRICA_SCRIPTS.enterContext();
                        // Optimization level -1 makes Rhino interpret the script rather than
                        // compile it to bytecode.
                        ctx.setOptimizationLevel(-1);
                        ctx.setLanguageVersion(Context.VERSION_1_7);
                        Scriptable scope = ctx.initStandardObjects();

                        ScriptContext scriptCtx = new ScriptContext(nuMeta, exercicio, p.dataInicial, queryMeta, loader);

                        ScriptableObject.putProperty(scope, "contexto", scriptCtx);
                        // val_sql is defined only when the SQL stage produced a value; otherwise
                        // it is undefined in the script.
                        if (valor != null) {
                            ScriptableObject.putProperty(scope, "val_sql", valor.doubleValue());
                        }

                        ctx.evaluateString(scope, wrapper.wrappedScript, AtualizadorMetasAntigo.class.getName(), 1, null);
                        // If the expression does not assign "resultado", the value becomes null
                        // even when the SQL stage returned one.
                        valor = getScriptObjectAsBigDecimal(ScriptableObject.getProperty(scope, "resultado"));
                    } finally {
                        // Context.exit must pair with enterContext on the same thread, so it runs
                        // only when a context was actually entered.
                        if (ctx != null) {
                            Context.exit();
                        }

                        JdbcWrapper.closeSession(jdbc);
                        JapeSession.close(hnd);
                    }
                } catch (Exception e) {
                    loader.resultMetas.houveErrosIndicadores = true;
                    RuntimeException runtime = new RuntimeException(
                            String.format("[Meta: %s] [Exercício: %s] Erro ao executar expressão do %s.\r\n", nuMeta, exercicio, label) + expressao + "\r\n" + e.getMessage());
                    runtime.initCause(e);
                    throw runtime;
                }
            }
            return valor;
        }

        /**
         * Loads this meta's farol rules once, ordered by ORDEMAVAL, and caches them for the rest
         * of the run.
         */
        private Collection<Farol> getFarois() throws Exception {
            if (farois == null) {
                this.farois = new ArrayList<>();
                SessionHandle hnd = null;
                JdbcWrapper jdbc = null;
                try {
                    hnd = JapeSession.open();

                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                    NativeSql query = new NativeSql(jdbc);
                    query.appendSql("SELECT * FROM TMIFME WHERE NUMET = :NUMET ORDER BY ORDEMAVAL");
                    query.setNamedParameter("NUMET", nuMeta);

                    ResultSet rs = query.executeQuery();

                    while (rs.next()) {
                        this.farois.add(new Farol(rs.getString("EXPFAROL"), rs.getBigDecimal("FAROL")));
                    }
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                    JapeSession.close(hnd);
                }
            }

            return farois;
        }

        /**
         * Evaluates the farol rules in order against the given values, with tipoPeriodo choosing
         * period or accumulated figures. It returns the FAROL of the first rule whose script sets
         * resultado to true, or null when none does. Any failure sets houveErrosFarois and throws
         * with the rule's expression.
         */
        private BigDecimal calcularFarol(ValorMeta valorMeta, String tipoPeriodo) {
            Farol currentFarol = null;

            FarolScriptWrapper wrapper;
            Object valor = null;

            try {
                Collection<Farol> faixasFarol = getFarois();

                for (Farol farol : faixasFarol) {

                    currentFarol = farol;

                    // Each rule runs in a fresh scope, and valor is cleared so a previous rule's
                    // result cannot leak into this check.
                    valor = null;

                    wrapper = new FarolScriptWrapper(farol.expressao);

                    Context ctx = AtualizadorIndicadoresHelper.FABRICA_SCRIPTS.enterContext();
                    try {
                        ctx.setOptimizationLevel(-1);
                        ctx.setLanguageVersion(Context.VERSION_1_7);
                        Scriptable scope = ctx.initStandardObjects();

                        FarolScriptContext scriptCtx = new FarolScriptContext(valorMeta, tipoPeriodo, orientacaoIndicador);

                        ScriptableObject.putProperty(scope, "contexto", scriptCtx);

                        ctx.evaluateString(scope, wrapper.wrappedScript, AtualizadorMetasAntigo.class.getName(), 1, null);
                        valor = getScriptObjectAsBoolean(ScriptableObject.getProperty(scope, "resultado"));
                    } finally {
                        Context.exit();
                    }

                    // A rule that leaves resultado undefined, numeric or non-Boolean stops the
                    // whole evaluation instead of being skipped.
                    if (valor == null || !(valor instanceof Boolean)) {
                        loader.resultMetas.houveErrosFarois = true;
                        throw new RuntimeException(String.format(
                                "[Meta: %s]Erro na expressão do farol. " +
                                        "A variável \"resultado\" não foi declarada ou não é do tipo Boolean. " +
                                        "Ela aceita apenas true/false (verdadeiro/falso) como valor.\r\n", nuMeta) + farol.expressao);
                    }

                    // Rule order decides ties: when several rules would be true, the one with the
                    // lowest ORDEMAVAL wins.
                    if ((Boolean) valor) {
                        return farol.farolValue;
                    }
                }

                return null;

            } catch (Exception e) {
                loader.resultMetas.houveErrosFarois = true;
                String message;
                // currentFarol is still null only when loading the rules failed, so the message
                // then names no expression.
                if (currentFarol == null) {
                    message = String.format("[Meta: %s] Erro ao tentar resolver faróis.\r\n", nuMeta) + e.getMessage();
                } else {
                    message = String.format("[Meta: %s] Erro ao executar expressão do Farol.\r\n", nuMeta) + currentFarol.expressao + "\r\n" + e.getMessage();
                }
                RuntimeException runtime = new RuntimeException(message);
                runtime.initCause(e);
                throw runtime;
            }
        }

        /**
         * Only type "C" computes the value; any other type keeps the value loaded from TMIRME.
         */
        private BigDecimal calculaPrev(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido;
            if ("C".equals(p.exercicio.meta.tipoPrevisto)) {
                valorResolvido = calcula(consultaPrevisto, dsPrevisto, expressaoPrevisto, "PREVISTO", p, exercicio);
            } else {
                valorResolvido = valor.prev;
            }
            // Stored on the Meta for Exercicio.atualizar to add up; it is overwritten on each
            // call.
            this.tempoResolucaoPrevisto = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * Type "S" sums and "M" averages the stored VLRPREV of periods up to this one, optionally
         * refined by the accumulated expression. "C" uses the meta's own accumulated query. Any
         * other type keeps the loaded value.
         */
        private BigDecimal calculaPrevAcum(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido;
            if ("S".equals(p.exercicio.meta.tipoPrevistoAcum)) {
                valorResolvido = calcula(consultaSomaPrevistoAcum, dsPrevistoAcum, expressaoPrevistoAcum, "SOMAPREVISTOACUM", p, exercicio);
            } else if ("M".equals(p.exercicio.meta.tipoPrevistoAcum)) {
                valorResolvido = calcula(consultaMediaPrevistoAcum, dsPrevistoAcum, expressaoPrevistoAcum, "MEDIAPREVISTOACUM", p, exercicio);
            } else if ("C".equals(p.exercicio.meta.tipoPrevistoAcum)) {
                valorResolvido = calcula(consultaPrevistoAcum, dsPrevistoAcum, expressaoPrevistoAcum, "PREVISTOACUM", p, exercicio);
            } else {
                valorResolvido = valor.prevAcum;
            }
            this.tempoResolucaoPrevistoAcum = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * The realized value is resolved only for periods that have already started or that
         * already have one. A future period without a value gets null, for example a period
         * starting next month with VLRREAL null.
         */
        private BigDecimal calculaReal(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido = null;
            if (p.dataInicial.getTime() < System.currentTimeMillis() || valor.real != null) {
                if ("C".equals(p.exercicio.meta.tipoReal)) {
                    valorResolvido = calcula(consultaRealizado, dsReal, expressaoRealizado, "REALIZADO", p, exercicio);
                } else {
                    valorResolvido = valor.real;
                }
            }
            this.tempoResolucaoRealizado = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        private BigDecimal calculaRealAcum(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido = null;
            // valor.real here is the value just produced by calculaReal, so an accumulated
            // realized value exists only where the period value could be resolved or the period
            // has started.
            if (p.dataInicial.getTime() < System.currentTimeMillis() || valor.real != null) {
                if ("S".equals(p.exercicio.meta.tipoRealAcum)) {
                    valorResolvido = calcula(consultaSomaRealizadoAcum, dsRealAcum, expressaoRealizadoAcum, "SOMAREALACUM", p, exercicio);
                } else if ("C".equals(p.exercicio.meta.tipoRealAcum)) {
                    valorResolvido = calcula(consultaRealizadoAcum, dsRealAcum, expressaoRealizadoAcum, "REALACUM", p, exercicio);
                } else if ("M".equals(p.exercicio.meta.tipoRealAcum)) {
                    valorResolvido = calcula(consultaMediaRealizadoAcum, dsRealAcum, expressaoRealizadoAcum, "MEDIAREALACUM", p, exercicio);
                } else {
                    valorResolvido = valor.realAcum;
                }
            }
            this.tempoResolucaoRealizadoAcum = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * Farol for the period's own prev and real values.
         */
        private BigDecimal calculaFarol(ValorMeta valor) {
            return calcularFarol(valor, "PERIODO");
        }

        /**
         * Farol for the accumulated values.
         */
        private BigDecimal calculaFarolAcum(ValorMeta valor) {
            return calcularFarol(valor, "ACUMULADO");
        }
    }

    /**
     * One farol rule: the script that decides it and the value stored when it holds.
     */
    static class Farol {
        String expressao;
        BigDecimal farolValue;

        public Farol(String expressao, BigDecimal farol) {
            this.expressao = expressao;
            this.farolValue = farol;
        }
    }

    /**
     * The "contexto" object seen by meta expressions. Every lookup stays in the exercise and
     * period being calculated and goes through the shared MetaLoader, so referenced metas are
     * built only once per run.
     */
    public static class ScriptContext {
        private MetaLoader loader;
        private NativeSql queryLoadMeta;
        private BigDecimal exercicio;
        private BigDecimal nuMeta;
        private Timestamp periodo;

        private ScriptContext(BigDecimal nuMeta, BigDecimal exercicio, Timestamp periodo, NativeSql queryLoadMeta, MetaLoader loader) {
            this.loader = loader;
            this.queryLoadMeta = queryLoadMeta;
            this.exercicio = exercicio;
            this.periodo = periodo;
            this.nuMeta = nuMeta;
        }

        /**
         * Loads the referenced meta's row for the current exercise and period. If the meta was
         * seen before, its existing object is returned with the period merged in, which is what
         * makes cycle detection and caching work.
         */
        private Meta getMeta(BigDecimal nuMeta) throws Exception {
            queryLoadMeta.setNamedParameter("NUMET", nuMeta);
            queryLoadMeta.setNamedParameter("CODEXE", this.exercicio);
            queryLoadMeta.setNamedParameter("PERINI", this.periodo);

            // A meta first met here is added to loader.metas with lastValue taken from the row.
            Meta meta = loader.load(queryLoadMeta);
            if (meta == null) {
                throw new IllegalArgumentException("A meta \"" + nuMeta + "\" foi solicitada pela expressão da meta \"" + this.nuMeta + "\". " +
                        "Porém ela parece não existir ou não está vinculada ao exercício \"" + this.exercicio + "\".");
            }

            return meta;
        }

        public Double getValorNumerico(String tipo) throws Exception {
            return getValorNumerico(this.nuMeta.intValue(), tipo);
        }

        /**
         * Returns one of "real", "realAcum", "prev" or "prevAcum" for the given meta, calculating
         * it first when getValor decides to. A null meta number or an unknown type gives null.
         * Errors from that meta's calculation propagate to the calling expression.
         */
        public Double getValorNumerico(Integer nuMeta, String tipo) throws Exception {
            Double result = null;
            if (nuMeta != null) {
                ValorMeta valor = getMeta(BigDecimal.valueOf(nuMeta)).getValor(exercicio, periodo);
                BigDecimal metaValue = null;
                if ("real".equals(tipo)) {
                    metaValue = valor.real;
                } else if ("realAcum".equals(tipo)) {
                    metaValue = valor.realAcum;
                } else if ("prev".equals(tipo)) {
                    metaValue = valor.prev;
                } else if ("prevAcum".equals(tipo)) {
                    metaValue = valor.prevAcum;
                }
                result = metaValue == null ? null : metaValue.doubleValue();
            }
            return result;
        }

        /**
         * The tem* methods report whether the value exists for this period; the no-argument forms
         * check the meta being calculated.
         */
        public boolean temPrev() throws Exception {
            return temPrev(this.nuMeta.intValue());
        }

        public boolean temPrev(Integer numet) throws Exception {
            Double valor = getValorNumerico(numet, "prev");
            return valor != null;
        }

        public boolean temReal() throws Exception {
            return temReal(this.nuMeta.intValue());
        }

        public boolean temReal(Integer numet) throws Exception {
            Double valor = getValorNumerico(numet, "real");
            return valor != null;
        }

        public boolean temRealAcum() throws Exception {
            return temRealAcum(this.nuMeta.intValue());
        }

        public boolean temRealAcum(Integer numet) throws Exception {
            Double valor = getValorNumerico(numet, "realAcum");
            return valor != null;
        }

        public boolean temPrevAcum() throws Exception {
            return temPrevAcum(this.nuMeta.intValue());
        }

        public boolean temPrevAcum(Integer numet) throws Exception {
            Double valor = getValorNumerico(numet, "prevAcum");
            return valor != null;
        }
    }


    /**
     * Builds the script that runs a meta expression. Helper functions are placed before it and the
     * expression itself is wrapped in try/catch so errors report lines relative to the user's
     * text.
     */
    private static class ScriptWrapper {
        private String rawScript;
        private String wrappedScript;
        private int firstRow;

        private ScriptWrapper(String script) {
            this.rawScript = script;
            final StringBuffer buf = new StringBuffer();
            buf.append("function real(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t    var real = contexto.getValorNumerico('real');\n");
            buf.append("\t}else{\n");
            buf.append("\t    var real = contexto.getValorNumerico(meta, 'real');\n");
            buf.append("\t}\n");
            // The helpers return undefined rather than null when there is no value. Arithmetic on
            // it then yields NaN, for example real() + 1, which getScriptObjectAsBigDecimal turns
            // into null.
            buf.append("\tif(real == null)return undefined\n");
            buf.append("\treturn parseFloat(real);\n");
            buf.append("}\n");
            buf.append("function realAcum(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t    var realAcum = contexto.getValorNumerico('realAcum');\n");
            buf.append("\t}else{\n");
            buf.append("\t    var realAcum = contexto.getValorNumerico(meta, 'realAcum');\n");
            buf.append("\t}\n");
            buf.append("\tif(realAcum == null)return undefined\n");
            buf.append("\treturn parseFloat(realAcum);\n");
            buf.append("}\n");
            buf.append("function prev(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t    var prev = contexto.getValorNumerico('prev');\n");
            buf.append("\t}else{\n");
            buf.append("\t    var prev = contexto.getValorNumerico(meta, 'prev');\n");
            buf.append("\t}\n");
            buf.append("\tif(prev == null)return undefined;\n");
            buf.append("\treturn parseFloat(prev);\n");
            buf.append("}\n");
            buf.append("function prevAcum(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t    var prevAcum = contexto.getValorNumerico('prevAcum');\n");
            buf.append("\t}else{\n");
            buf.append("\t    var prevAcum = contexto.getValorNumerico(meta, 'prevAcum');\n");
            buf.append("\t}\n");
            buf.append("\tif(prevAcum == null)return undefined\n");
            buf.append("\treturn parseFloat(prevAcum);\n");
            buf.append("}\n");
            buf.append("function temPrev(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t   return contexto.temPrev();\n");
            buf.append("\t}else{\n");
            buf.append("\t   return contexto.temPrev(meta);\n");
            buf.append("\t}\n");
            buf.append("}\n");
            buf.append("function temReal(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t   return contexto.temReal();\n");
            buf.append("\t}else{\n");
            buf.append("\t   return contexto.temReal(meta);\n");
            buf.append("\t}\n");
            buf.append("}\n");
            buf.append("function temRealAcum(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t   return contexto.temRealAcum();\n");
            buf.append("\t}else{\n");
            buf.append("\t   return contexto.temRealAcum(meta);\n");
            buf.append("\t}\n");
            buf.append("}\n");
            buf.append("function temPrevAcum(meta){\n");
            buf.append("\tif(meta == undefined){\n");
            buf.append("\t   return contexto.temPrevAcum();\n");
            buf.append("\t}else{\n");
            buf.append("\t   return contexto.temPrevAcum(meta);\n");
            buf.append("\t}\n");
            buf.append("}\n");
            buf.append("var errorLine = null;\n");
            buf.append("try{\n");
            // Counts the prelude lines, up to and including "try{" (66 with the helpers above).
            // The user's first line is therefore line firstRow + 1 of the wrapped script.
            this.firstRow = buf.toString().split("\n").length;
            buf.append(script);
            buf.append("\n} catch (err) {\n");
            buf.append("     if(err.hasOwnProperty('lineNumber') && err.lineNumber > " + firstRow + "){\n");
            buf.append("        errorLine =  err.lineNumber - " + firstRow + ";\n");
            // The expression is embedded in a single-quoted JavaScript literal, so line breaks are
            // dropped, backslashes are doubled and single quotes are escaped to keep the literal
            // intact.
            buf.append("     \tthrow 'Erro na linha ' + errorLine + '. Não foi possível executar a expressão: " + script.replaceAll("[\n\r]", "").replace("\\", "\\\\").replace("'", "\\'") + "';");
            buf.append("     } else {\n");
            buf.append("         throw err;\n");
            buf.append("     }\n");
            buf.append("}\n");
            this.wrappedScript = buf.toString();
        }
    }

    /**
     * The "contexto" object seen by farol scripts. It exposes one ValorMeta, taking the period
     * fields when tipoFarol is "PERIODO" and the accumulated fields for any other value.
     */
    public static class FarolScriptContext {
        private String tipoFarol;
        private ValorMeta valor;
        private String orientacaoIndicador;

        private FarolScriptContext(ValorMeta valor, String tipoFarol, String orientacaoIndicador) {
            this.valor = valor;
            this.tipoFarol = tipoFarol;
            this.orientacaoIndicador = orientacaoIndicador;
        }

        public Double getValorPrevisto() throws Exception {
            Double result = null;
            BigDecimal metaValue = null;
            if ("PERIODO".equals(tipoFarol)) {
                metaValue = valor.prev;
            } else {
                metaValue = valor.prevAcum;
            }
            result = metaValue == null ? null : metaValue.doubleValue();
            return result;
        }

        public Double getValorRealizado() throws Exception {
            Double result = null;
            BigDecimal metaValue = null;
            if ("PERIODO".equals(tipoFarol)) {
                metaValue = valor.real;
            } else {
                metaValue = valor.realAcum;
            }
            result = metaValue == null ? null : metaValue.doubleValue();
            return result;
        }

        /**
         * Percentage of the previsto value reached. It is null when either value is missing, 100
         * when both are zero and 0 when only prev is zero. Otherwise it is 100 * real / prev, with
         * the mirrored 100 * (2 - real / prev) used for a negative prev or for orientation "E"
         * when the parameter is on.
         */
        public Double getPercReal() throws Exception {
            Double real = getValorRealizado();
            Double percReal;
            Double prev = getValorPrevisto();
            // The parameter is read on every call, so a change takes effect without reloading the
            // rules.
            boolean consideraOrientacaoIndicador = MGECoreParameter.getParameterAsBoolean("mgegi.realizado.conforme.orientacao.farol");
            if (prev == null || real == null) {
                return null;
            }
            if (real == 0 && prev == 0) {
                return 100D;
            }
            if (prev == 0)
                return 0D;
            // With the parameter on and orientation "E", the two formulas swap. For example, prev
            // 200 and real 150 give 100 * (2 - 0.75) = 125 instead of 75.
            if (consideraOrientacaoIndicador && "E".equals(this.orientacaoIndicador)) {
                if (prev > 0) {
                    percReal = 100 * (real / prev * -1 + 2);
                } else {
                    percReal = 100 * real / prev;
                }
            } else if (prev > 0) {
                percReal = 100 * real / prev;
            } else {
                // For a negative prev, for example prev -100 and real -50, real / prev is 0.5,
                // giving 100 * (2 - 0.5) = 150.
                percReal = 100 * (real / prev * -1 + 2);
            }

            return percReal;
        }

        public boolean temReal() throws Exception {
            return (getValorRealizado() != null);
        }

        public boolean temPrev() throws Exception {
            return (getValorPrevisto() != null);
        }
    }

    private static class FarolScriptWrapper {
        private String rawScript;
        private String wrappedScript;
        private int firstRow;

        private FarolScriptWrapper(String script) {
            this.rawScript = script;

            StringBuffer buf = new StringBuffer();
            buf.append("function real(){\n");
            buf.append("\tvar real = contexto.getValorRealizado();\n");
            buf.append("\tif(real == null)return undefined;\n");
            buf.append("\treturn parseFloat(real);\n");
            buf.append("}\n");
            buf.append("function prev(){\n");
            buf.append("\tvar prev = contexto.getValorPrevisto();\n");
            buf.append("\tif(prev == null)return undefined;\n");
            buf.append("\treturn parseFloat(prev);\n");
            buf.append("}\n");
            buf.append("function percReal(){\n");
            buf.append("\tvar pr = contexto.getPercReal();\n");
            buf.append("\tif(pr == null)return undefined;\n");
            buf.append("\treturn parseFloat(pr);\n");
            buf.append("}\n");
            buf.append("function temReal(){\n");
            buf.append("\treturn contexto.temReal();\n");
            buf.append("}\n");
            buf.append("function temPrev(){\n");
            buf.append("\treturn contexto.temPrev();\n");
            buf.append("}\n");
            buf.append("var errorLine = null;\n");
            buf.append("try{\n");
            this.firstRow = buf.toString().split("\n").length;
            buf.append(script);
            buf.append("\n} catch (err) {\n");
            buf.append("     if(err.hasOwnProperty('lineNumber') && err.lineNumber > " + firstRow + "){\n");
            buf.append("        errorLine =  err.lineNumber - " + firstRow + ";\n");
            buf.append("     \tthrow 'Erro na linha ' + errorLine + '. Não foi possível executar a expressão: " + script.replaceAll("[\n\r]", "").replace("\\", "\\\\").replace("'", "\\'") + "';");
            buf.append("     } else {\n");
            buf.append("         throw err;\n");
            buf.append("     }\n");
            buf.append("}\n");
            this.wrappedScript = buf.toString();
        }
    }

    private enum PeriodicidadeAtualizacao {
        DIARIO,
        SEMANAL,
        QUINZENAL,
        MENSAL;

        /**
         * Maps the stored PERIODICIDADEATU code. Codes other than 2, 3 and 4, including 0 for an
         * empty column, give DIARIO.
         */
        public static PeriodicidadeAtualizacao getPeriodicidadeAtualizacao(int i){
            switch (i){
                case 1: return DIARIO;
                case 2: return SEMANAL;
                case 3: return QUINZENAL;
                case 4: return MENSAL;
                default: return DIARIO;
            }
        }
    }
}
