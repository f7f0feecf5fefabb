/*
 * Recalculates each goal's planned and actual values per exercise and period, plus its signal
 * ("farol") levels, and writes them back to TMIRME. The entry points select period rows and feed
 * each row to a MetaLoader, which builds a Meta → Exercicio → Periodo tree. They then initialize
 * the loader's JDBC wrapper, Rhino ScriptRunner and logger, and call atualizar on every loaded
 * goal. Each value comes from an optional SQL query whose single result is passed to an optional
 * JavaScript expression. Expressions can read other goals through ScriptContext, which loads and
 * computes those goals on demand and guards each exercise against cycles. The loader caches
 * reusable statements and must be freed afterwards, and an optional Tracer thread appends timing
 * lines to hourly files.
 */
package br.com.meldaria.mgegi.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper;
import br.com.meldaria.mgegi.model.helper.LoggerAtualizadorMetas;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public class AtualizadorMetas {

    /**
     * Scheduled-run entry point. It selects every open period row (FECHADO = 'N') of goals whose
     * DHPROXATUAL is null or due and whose exercise link exists in TMIMXE, then computes all of
     * them. The next run is scheduled only for goals whose calculation raised no error. Per-goal
     * failures are logged and are not thrown.
     */
    public static void atualizaMetas() throws Exception {
        // The start time is taken before the query, so the logged total covers loading and
        // calculation together.
        long tempoInicialResolucao = System.currentTimeMillis();

        JdbcWrapper jdbc = null;
        MetaLoader loader = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryPeriodos = new NativeSql(jdbc);
            queryPeriodos.appendSql(" SELECT ");
            queryPeriodos.appendSql(" \t\t* ");
            queryPeriodos.appendSql(" FROM ");
            queryPeriodos.appendSql(" \t\tTMIRME RME ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
            queryPeriodos.appendSql(" WHERE ");
            queryPeriodos.appendSql(" \t\t(MET.DHPROXATUAL IS NULL OR MET.DHPROXATUAL <= :DATA_ATUAL) AND ");
            queryPeriodos.appendSql(" \t\tEXISTS(SELECT 1 FROM TMIMXE MXE WHERE MXE.CODEXE = RME.CODEXE AND MXE.NUMET = RME.NUMET) AND ");
            queryPeriodos.appendSql(" \t\tRME.FECHADO = 'N' ");
            queryPeriodos.setNamedParameter("DATA_ATUAL", TimeUtils.getNow());

            // True puts the loader in job mode. isTimedOut then honours each dependency's
            // DHPROXATUAL, and Periodo.atualizar writes MANUAL = 'N'.
            loader = new MetaLoader(true);
            // With the parameter on, fillFromResultSet reads each goal's ORIENTACAO and farol
            // scripts receive it. Otherwise orientacaoIndicador stays null and getPercReal uses
            // the non-mirrored formulas.
            loader.consideraOrientacao = MGECoreParameter.getParameterAsBoolean("mgegi.realizado.conforme.orientacao.farol");
            ResultSet rs = queryPeriodos.executeQuery();
            // Each row is one period of one goal. load merges every row with the same NUMET into a
            // single Meta.
            while (rs.next()) {
                loader.load(rs);
            }
            // The selection is released before calculation starts; from here on the loader's own
            // cached statements are used.
            NativeSql.releaseResources(queryPeriodos);

            ArrayList<Meta> metas = new ArrayList<Meta>();
            // When no row matched, the loader is never initialized, so no script context is
            // entered and no log file is written.
            if (loader.metas != null && !loader.metas.isEmpty()) {
                // This must run before any atualizar call. It sets the JDBC wrapper used by
                // calcula and the cached queries, and it creates the ScriptRunner and the logger
                // that atualizar reports errors to.
                loader.initializeLoader(jdbc);
                // The goals are copied into a list because ScriptContext.getMeta can add
                // dependency goals to loader.metas through load while this loop runs. Iterating
                // the HashMap directly would then fail. Goals added during the loop are computed
                // only through getValor, not by this loop.
                metas.addAll(loader.metas.values());
                for (Meta m : metas) {
                    // A null exercise and a null period mean every exercise and every period not
                    // yet updated in this run. True adds a success line with timings to the log.
                    m.atualizar(null, null, true);
                    //Não agendar a próxima atualização caso ocorra erro de calculo
                    if (!m.temErro) {
                        m.agendarProximaAtualizacao();
                    }
                }

                long tempoResolucao = System.currentTimeMillis() - tempoInicialResolucao;
                loader.logger.log("\r\n" + "Tempo total de Resolução dos resultados: " + TimeUtils.milisegundos2HHmmssSSS(tempoResolucao), tempoResolucao);
                loader.logger.write();
            }
        } finally {
            if (loader != null) {
                // free leaves the Rhino context entered by ScriptRunner, even when an exception
                // escapes the calculation.
                loader.free();
            }
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Manual entry point. It recalculates the listed goals in the listed exercises whatever their
     * DHPROXATUAL, returns the error flags and the log file path, and never schedules a next
     * update. The loader is in non-job mode, so writes carry MANUAL = 'S' and every dependency
     * reached through getValor counts as due.
     */
    public static ResultadoAtualizacaoMetas atualizaMetas(Collection<BigDecimal> exerciciosList,
                                                          Collection<BigDecimal> metasList) throws Exception {
        long tempoInicialResolucao = System.currentTimeMillis();

        JdbcWrapper jdbc = null;
        MetaLoader loader = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql queryPeriodos = new NativeSql(jdbc);
            queryPeriodos.appendSql(" SELECT ");
            queryPeriodos.appendSql(" \t\t* ");
            queryPeriodos.appendSql(" FROM ");
            queryPeriodos.appendSql(" \t\tTMIRME RME ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
            queryPeriodos.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
            queryPeriodos.appendSql(" WHERE ");
            // The two IN clauses restrict the rows by goal number and by exercise code, both built
            // from the caller's values.
            queryPeriodos.appendSql(SQLUtils.buildINClauseByValues("MET.NUMET", metasList));
            queryPeriodos.appendSql(" AND ");
            queryPeriodos.appendSql(SQLUtils.buildINClauseByValues("RME.CODEXE", exerciciosList));

            // Closed periods are filtered out only when this parameter is on. Exercicio.atualizar
            // does not check fechado, so any closed period that is loaded is recalculated and
            // rewritten.
            if (MGECoreParameter.getParameterAsBoolean("mgegi.impedir.recalculo.periodos.fechados")) {
                queryPeriodos.appendSql(" AND RME.FECHADO = 'N' ");
            }

            loader = new MetaLoader();
            loader.consideraOrientacao = MGECoreParameter.getParameterAsBoolean("mgegi.realizado.conforme.orientacao.farol");
            ResultSet rs = queryPeriodos.executeQuery();
            while (rs.next()) {
                loader.load(rs);
            }
            NativeSql.releaseResources(queryPeriodos);

            ArrayList<Meta> metas = new ArrayList<Meta>();
            if (loader.metas != null && !loader.metas.isEmpty()) {
                loader.initializeLoader(jdbc);
                metas.addAll(loader.metas.values());
                for (Meta m : metas) {
                    // Unlike the scheduled run, temErro is not checked here and DHPROXATUAL is
                    // left untouched.
                    m.atualizar(null, null, true);
                }

                long tempoResolucao = System.currentTimeMillis() - tempoInicialResolucao;
                loader.logger.log("\r\n" + "Tempo total de Resolução dos resultados: " + TimeUtils.milisegundos2HHmmssSSS(tempoResolucao), tempoResolucao);
                String logFilePath = loader.logger.write();
                // The log path is stored only when at least one goal ran; otherwise getLogFilePath
                // returns null.
                loader.resultMetas.logFilePath = logFilePath;
            }
            // When nothing matched, the result still comes back, with both error flags false.
            return loader.resultMetas;
        } finally {
            if (loader != null) {
                loader.free();
            }
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Checks one expression without reading any goal data. An in-memory Meta gets only the
     * expression for the requested kind (P, PA, R, RA or F), and that kind is run once against a
     * period starting now in which every value is 1. No SQL consulta is set, so only the script
     * runs. modoValidador makes ScriptContext answer 1 for any referenced goal instead of loading
     * it. An unknown tipoCalc throws before anything is evaluated.
     */
    public static ResultadoAtualizacaoMetas validarConsulta(BigDecimal nuMeta,
                                                            String expressao,
                                                            String tipoCalc) throws Exception {
        MetaLoader loader = null;
        try {
            loader = new MetaLoader();
            loader.modoValidador = true;
            loader.consideraOrientacao = true;
            Meta meta = new Meta(loader);
            meta.nuMeta = nuMeta;
            // The unit code and the exercise key are set to zero; nothing on this path reads them
            // from the database.
            meta.codUng = BigDecimal.ZERO;
            // getPercReal treats only "E" specially, so "A" selects the plain branch. For example,
            // real 8 against prev 10 gives 80.
            meta.orientacaoIndicador = "A";
            if ("P".equals(tipoCalc)) {
                meta.tipoPrevisto = "C";
                meta.expressaoPrevisto = expressao;
            } else if ("PA".equals(tipoCalc)) {
                meta.tipoPrevistoAcum = "C";
                meta.expressaoPrevistoAcum = expressao;
            } else if ("R".equals(tipoCalc)) {
                meta.tipoReal = "C";
                meta.expressaoRealizado = expressao;
            } else if ("RA".equals(tipoCalc)) {
                meta.tipoRealAcum = "C";
                meta.expressaoRealizadoAcum = expressao;
            } else if ("F".equals(tipoCalc)) {
                // This is a single range with value 1. calcularFarol returns 1 when the expression
                // sets resultado to true and null when it sets it to false.
                meta.farois = Arrays.asList(new Farol(expressao, BigDecimal.ONE));
            } else {
                throw new Exception("Tipo de calculo não encontrado");
            }

            loader.metas = new HashMap<BigDecimal, Meta>();
            loader.metas.put(nuMeta, meta);

            Exercicio e = meta.getExercicio(BigDecimal.ZERO);
            // The period is keyed by the current time. Because valor.real is 1 below,
            // calculaReal's guard passes even when its clock reading equals this start.
            Periodo p = e.getPeriodo(TimeUtils.getNow());
            ValorMeta valor = new ValorMeta();
            valor.prev = BigDecimal.ONE;
            valor.prevAcum = BigDecimal.ONE;
            valor.real = BigDecimal.ONE;
            valor.realAcum = BigDecimal.ONE;
            valor.farol = BigDecimal.ONE;
            // lastValue is set so the period looks like one loaded from the database, with every
            // value already filled in.
            p.lastValue = valor;
            // A null JDBC wrapper is enough here. Every consulta is null, so calcula runs no
            // query, and farois is preset, so getFarois runs none either.
            loader.initializeLoader(null);
            try {
                // The computed value is discarded. Only whether an exception is raised matters to
                // the caller.
                if ("P".equals(tipoCalc)) {
                    meta.calculaPrev(e.codExe, p, valor);
                } else if ("PA".equals(tipoCalc)) {
                    meta.calculaPrevAcum(e.codExe, p, valor);
                } else if ("R".equals(tipoCalc)) {
                    meta.calculaReal(e.codExe, p, valor);
                } else if ("RA".equals(tipoCalc)) {
                    meta.calculaRealAcum(e.codExe, p, valor);
                } else if ("F".equals(tipoCalc)) {
                    meta.calculaFarol(valor);
                }
            } catch (Exception ex) {
                // The exception is rewrapped with only its message. The messages built by calcula
                // and calcularFarol already name the goal and include the failing expression.
                throw new Exception(ex.getMessage());
            }
            // This point is reached only on success, so both error flags are still false.
            return loader.resultMetas;
        } finally {
            if (loader != null) {
                loader.free();
            }
        }
    }

    /**
     * Per-run state shared by every Meta, Exercicio and ScriptContext. It holds the goals keyed by
     * number, the result flags, the logger, and statements that are built lazily and reused on one
     * JDBC wrapper.
     */
    private static class MetaLoader {
        /**
         * Stays null until the first load call; after that it keeps exactly one Meta per goal
         * number.
         */
        Map<BigDecimal, Meta> metas;
        ResultadoAtualizacaoMetas resultMetas = new ResultadoAtualizacaoMetas();
        LoggerAtualizadorMetas logger;
        boolean atualizacaoJOB;
        boolean consideraOrientacao;
        JdbcWrapper jdbc;
        NativeSql queryLoadMeta;
        NativeSql queryFarol;
        NativeSql queryParams;
        NativeSql queryInicioExercicio;
        NativeSql queryUpdateProxAtual;
        PreparedStatement pstmUpdateMeta;
        ScriptRunner scriptRunner;
        /**
         * When true, ScriptContext returns constant values instead of loading other goals.
         */
        boolean modoValidador;

        public MetaLoader(boolean isAtualizacaoJOB) {
            this.atualizacaoJOB = isAtualizacaoJOB;
        }

        public MetaLoader() {
            this(false);
        }

        /**
         * Call this after the rows are loaded and before any calculation. jdbc may be null only
         * when no query will run, as in validarConsulta.
         */
        public void initializeLoader(JdbcWrapper jdbc) {
            this.jdbc = jdbc;
            this.scriptRunner = ScriptRunner.build(this);
            logger = new LoggerAtualizadorMetas(this.atualizacaoJOB);
        }

        /**
         * Merges one result row into the tree. The first row seen for a NUMET creates the Meta,
         * and goal columns in later rows are ignored. Every row refreshes its period's dataFinal
         * and fechado. The period values are taken only when the period has none yet, so a period
         * already computed in this run keeps its computed values when ScriptContext.getMeta reads
         * its row again. The Meta is returned so ScriptContext can call getValor on it.
         */
        private Meta load(ResultSet resultSet) throws Exception {
            if (metas == null) {
                metas = new HashMap<BigDecimal, Meta>();
            }

            BigDecimal nuMeta = resultSet.getBigDecimal("NUMET");
            Meta m = metas.get(nuMeta);
            if (m == null) {
                m = Meta.fillFromResultSet(resultSet, this);
                metas.put(nuMeta, m);
            }

            Exercicio e = m.getExercicio(resultSet.getBigDecimal("CODEXE"));
            Periodo p = e.getPeriodo(resultSet.getTimestamp("PERINI"));
            p.dataFinal = resultSet.getTimestamp("PERFIN");
            p.fechado = "S".equals(resultSet.getString("FECHADO"));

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

        /**
         * Built once and reused. cleanParameters runs on every call, so each caller binds NUMET,
         * CODEXE and PERINI afresh.
         */
        private NativeSql getDefaultQueryLoadMeta() {
            if (queryLoadMeta == null) {
                queryLoadMeta = new NativeSql(jdbc);
                queryLoadMeta.appendSql(" SELECT ");
                queryLoadMeta.appendSql(" \t\t* ");
                queryLoadMeta.appendSql(" FROM ");
                queryLoadMeta.appendSql(" \t\tTMIRME RME");
                queryLoadMeta.appendSql(" \t\tINNER JOIN TMIMET MET ON MET.NUMET = RME.NUMET ");
                queryLoadMeta.appendSql(" \t\tINNER JOIN TMIIND IND ON MET.CODIND = IND.CODIND ");
                queryLoadMeta.appendSql(" WHERE ");
                queryLoadMeta.appendSql(" \t\tRME.NUMET = :NUMET AND ");
                queryLoadMeta.appendSql(" \t\tRME.CODEXE = :CODEXE AND ");
                queryLoadMeta.appendSql(" \t\tRME.PERINI = :PERINI ");
                queryLoadMeta.setReuseStatements(true);
            }
            queryLoadMeta.cleanParameters();
            return queryLoadMeta;
        }

        /**
         * Ranges come back in ORDEMAVAL order. calcularFarol stops at the first range whose
         * expression yields true, so this order decides the result.
         */
        public NativeSql getQueryFarol() {
            if (queryFarol == null) {
                queryFarol = new NativeSql(jdbc);
                queryFarol.appendSql("SELECT * FROM TMIFME WHERE NUMET = :NUMET ORDER BY ORDEMAVAL");
                queryFarol.setReuseStatements(true);
            }
            queryFarol.cleanParameters();
            return queryFarol;
        }

        /**
         * Returns the cached query for a goal's user parameters (TMIPME), with its bindings
         * cleared.
         */
        public NativeSql getQueryParam() {
            if (queryParams == null) {
                queryParams = new NativeSql(jdbc);
                queryParams.appendSql("SELECT * FROM TMIPME WHERE NUMET = :NUMET");
                queryParams.setReuseStatements(true);
            }
            queryParams.cleanParameters();
            return queryParams;
        }

        /**
         * Returns the cached query for an exercise's start date (TMIEXE.DTINI), with its bindings
         * cleared.
         */
        public NativeSql getQueryInicioExercicio() {
            if (queryInicioExercicio == null) {
                queryInicioExercicio = new NativeSql(jdbc);
                queryInicioExercicio.appendSql("SELECT DTINI FROM TMIEXE WHERE CODEXE = :CODEXE");
                queryInicioExercicio.setReuseStatements(true);
            }
            queryInicioExercicio.cleanParameters();
            return queryInicioExercicio;
        }

        /**
         * Builds the plain JDBC statement once; it has 17 positional placeholders. Each CASE keeps
         * the stored column when the matching type parameter is the marker code. For example,
         * tipoPrevisto 'M' leaves VLRPREV as stored, and tipoPrevistoAcum 'A' leaves VLRPREVACUM
         * as stored. Any other code overwrites the column with the computed value.
         * Periodo.atualizar must bind the parameters in exactly this order.
         */
        public PreparedStatement getQueryUpdateMeta() throws Exception {
            if (pstmUpdateMeta == null) {
                StringBuffer buf = new StringBuffer();
                buf.append("UPDATE TMIRME SET FAROL = ?, FAROLACUM = ? ");
                buf.append(",VLRPREV = CASE WHEN ? = 'M' THEN VLRPREV ELSE ? END ");
                buf.append(",VLRPREVACUM = CASE WHEN ? = 'A' THEN VLRPREVACUM ELSE ? END ");
                buf.append(",VLRREAL = CASE WHEN ? = 'M' THEN VLRREAL ELSE ? END ");
                buf.append(",VLRREALACUM = CASE WHEN ? = 'A' THEN VLRREALACUM ELSE ? END ");
                buf.append(",DHALTERREAL = ? , DHALTERPREV = ? ");
                buf.append(",MANUAL = ?, CODUSU = ? ");

                // Dialect 0 compares PERINI by its day with TRUNC; the other dialect does the same
                // with DATEADD/DATEDIFF. Either way the row matches whatever time of day the
                // period start carries.
                if (jdbc.getDialect() == 0) {
                    buf.append(" WHERE NUMET = ? AND CODEXE = ? AND TRUNC(PERINI) = TRUNC(?)");
                } else {
                    buf.append(" WHERE NUMET = ? AND CODEXE = ? AND DATEADD(DAY, DATEDIFF(DAY, 0, PERINI), 0) =  DATEADD(DAY, DATEDIFF(DAY, 0, ?), 0) ");
                }
                pstmUpdateMeta = jdbc.getConnection().prepareStatement(buf.toString());
            }
            return pstmUpdateMeta;
        }

        /**
         * Returns the cached statement that stores a goal's next scheduled update, with its
         * bindings cleared.
         */
        public NativeSql getQueryUpdateProxAtual() {
            if (queryUpdateProxAtual == null) {
                queryUpdateProxAtual = new NativeSql(jdbc);
                queryUpdateProxAtual.appendSql("UPDATE TMIMET SET DHPROXATUAL = :DHPROXATUAL WHERE NUMET = :NUMET");
                queryUpdateProxAtual.setReuseStatements(true);
            }
            queryUpdateProxAtual.cleanParameters();
            return queryUpdateProxAtual;
        }

        /**
         * Only the script context is released here.
         */
        public void free() {
            if (scriptRunner != null) {
                scriptRunner.clean();
            }
        }

    }

    /**
     * Mutable holder for one period's six values. The period's lastValue is this same object, and
     * Exercicio.atualizar fills it in place.
     */
    private static class ValorMeta {
        BigDecimal real;
        BigDecimal prev;
        BigDecimal realAcum;
        BigDecimal prevAcum;
        BigDecimal farol;
        BigDecimal farolAcum;
    }

    private static class Periodo {
        Exercicio exercicio;
        Timestamp dataInicial;
        Timestamp dataFinal;
        /**
         * Set from FECHADO = 'S'. Only getValor checks it, to avoid recalculating a closed
         * dependency.
         */
        boolean fechado;
        /**
         * Set by the first write in this run. It stops Exercicio.atualizar and getValor from
         * computing the period a second time.
         */
        boolean atualizado;
        ValorMeta lastValue;

        private Periodo(Exercicio exercicio) {
            this.exercicio = exercicio;
        }

        /**
         * A null value becomes setNull with the given SQL type. Other values are dispatched by
         * their Java class, and sqlType is then ignored. For example, the Integer 0 used for a
         * missing user goes through setObject.
         */
        private void setValueOrNull(int paramIndex, PreparedStatement pstm, Object o, int sqlType) throws Exception {
            if (o == null) {
                pstm.setNull(paramIndex, sqlType);
            } else if (o instanceof BigDecimal) {
                pstm.setBigDecimal(paramIndex, (BigDecimal) o);
            } else if (o instanceof Timestamp) {
                pstm.setTimestamp(paramIndex, (Timestamp) o);
            } else if (o instanceof java.sql.Date) {
                pstm.setDate(paramIndex, (java.sql.Date) o);
            } else if (o instanceof String) {
                pstm.setString(paramIndex, (String) o);
            } else {
                pstm.setObject(paramIndex, o);
            }
        }

        /**
         * Writes one TMIRME row from valor. Parameter indexes 1 to 17 must follow the placeholder
         * order of getQueryUpdateMeta.
         */
        private void atualizar(ValorMeta valor) throws Exception {
            PreparedStatement updRME = exercicio.meta.loader.getQueryUpdateMeta();
            // With no authenticated user, CODUSU is written as 0.
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
            BigDecimal codUsu = null;
            if (authInfo != null) {
                codUsu = authInfo.getUserID();
            }
            boolean atualizacaojob = exercicio.meta.loader.atualizacaoJOB;
            setValueOrNull(1, updRME, valor.farol, Types.NUMERIC);
            setValueOrNull(2, updRME, valor.farolAcum, Types.NUMERIC);
            // The goal's type codes at positions 3, 5, 7 and 9 drive the SQL CASE expressions that
            // decide which value columns are overwritten.
            setValueOrNull(3, updRME, exercicio.meta.tipoPrevisto, Types.CHAR);
            setValueOrNull(4, updRME, valor.prev, Types.NUMERIC);
            setValueOrNull(5, updRME, exercicio.meta.tipoPrevistoAcum, Types.CHAR);
            setValueOrNull(6, updRME, valor.prevAcum, Types.NUMERIC);
            setValueOrNull(7, updRME, exercicio.meta.tipoReal, Types.CHAR);
            setValueOrNull(8, updRME, valor.real, Types.NUMERIC);
            setValueOrNull(9, updRME, exercicio.meta.tipoRealAcum, Types.CHAR);
            setValueOrNull(10, updRME, valor.realAcum, Types.NUMERIC);
            // DHALTERREAL and DHALTERPREV both get the current time on every write, whichever
            // values actually changed.
            setValueOrNull(11, updRME, TimeUtils.getNow(), Types.DATE);
            setValueOrNull(12, updRME, TimeUtils.getNow(), Types.DATE);
            setValueOrNull(13, updRME, atualizacaojob ? "N" : "S", Types.CHAR);
            setValueOrNull(14, updRME, codUsu == null ? Integer.valueOf(0) : codUsu, Types.NUMERIC);
            setValueOrNull(15, updRME, exercicio.meta.nuMeta, Types.NUMERIC);
            setValueOrNull(16, updRME, exercicio.codExe, Types.NUMERIC);
            // Matching on the period start is by day only, as set by the WHERE clause.
            setValueOrNull(17, updRME, this.dataInicial, Types.DATE);

            updRME.executeUpdate();
            // Exercicio.atualizar passes p.lastValue itself, so this assignment usually re-stores
            // the same object.
            lastValue = valor;
            atualizado = true;
        }
    }

    /**
     * One exercise of one goal: its periods, its start date and the timing totals of its last
     * atualizar call.
     */
    private static class Exercicio {
        private Meta meta;
        private BigDecimal codExe;
        /**
         * A TreeMap, so periods are processed in ascending start order. The sum and mean
         * accumulated queries read TMIRME rows up to PERFIN, including values this run has already
         * written for earlier periods.
         */
        private TreeMap<Timestamp, Periodo> periodos;
        Timestamp inicio;
        /**
         * The set belongs to this Exercicio, which belongs to a single Meta, so it can only ever
         * hold this goal's number. Suppose goal A needs B and B needs A. B's getValor on A reaches
         * this same object, which still holds A's number, and the calculation fails as cyclic.
         */
        private Set<BigDecimal> metasEmProcessamento = new HashSet<BigDecimal>();
        long tempoTotalRealizado;
        long tempoTotalPrevisto;
        long tempoTotalRealizadoAcum;
        long tempoTotalPrevistoAcum;

        private Exercicio(Meta meta) {
            this.meta = meta;
        }

        /**
         * Queried once and cached. The result is null when TMIEXE has no row for the code.
         */
        private Timestamp getInicio() throws Exception {
            if (inicio == null) {
                NativeSql query = meta.loader.getQueryInicioExercicio();
                query.setNamedParameter("CODEXE", codExe);
                ResultSet rs = query.executeQuery();
                if (rs.next()) {
                    inicio = rs.getTimestamp("DTINI");
                }
                rs.close();
            }
            return inicio;
        }

        /**
         * Gets the period for a start time, creating it on first use. Keys match only on exactly
         * equal Timestamps.
         */
        private Periodo getPeriodo(Timestamp dtIni) {
            if (periodos == null) {
                periodos = new TreeMap<Timestamp, Periodo>();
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
         * A null periodo means every period not yet updated. Otherwise only the period whose start
         * equals it is processed. The timing totals restart on each call.
         */
        private void atualizar(Timestamp periodo) throws Exception {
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
                        // lastValue must already exist, filled by load or by validarConsulta; its
                        // fields are overwritten in place.
                        ValorMeta valor = p.lastValue;
                        // The per-period values and the period farol are computed first and
                        // written. The accumulated values are computed only after that write, so
                        // the SUM/AVG queries over TMIRME include this period's new VLRPREV and
                        // VLRREAL. A second write then stores the accumulated values.
                        valor.prev = meta.calculaPrev(codExe, p, valor);
                        valor.real = meta.calculaReal(codExe, p, valor);
                        valor.farol = meta.calculaFarol(valor);

                        // This write also marks the period as updated. An accumulated expression
                        // that asks for this goal's own period through getValor therefore gets
                        // lastValue back without recursing.
                        p.atualizar(valor);
                        valor.prevAcum = meta.calculaPrevAcum(codExe, p, valor);
                        valor.realAcum = meta.calculaRealAcum(codExe, p, valor);
                        valor.farolAcum = meta.calculaFarolAcum(valor);
                        p.atualizar(valor);
                        // Each tempoResolucao field holds the duration of the most recent
                        // calculation of its kind, which is this period's.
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
     * Converts a script's "resultado" to BigDecimal. BigDecimal values pass through, Rhino's
     * undefined/null tags give null, wrapped Java objects are unwrapped and cons strings are
     * flattened. Numbers go through double: NaN gives null, while infinity throws. So 0/0 in a
     * script yields null, and 1/0 raises the division-by-zero error. BigDecimal.valueOf uses
     * Double.toString, so 0.1 stays 0.1. Any other value is parsed from its text, and text that
     * does not parse gives null.
     */
    private static BigDecimal getScriptObjectAsBigDecimal(Object o) {
        BigDecimal typedValue = null;
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof UniqueTag) {
            o = null;
        } else if (o instanceof NativeJavaObject) {
            o = ((NativeJavaObject) o).unwrap();
        } else if (o instanceof ConsString) {
            o = ((ConsString) o).toString();
        }

        if (o instanceof Number) {
            Double doubleValue = ((Number) o).doubleValue();
            if (!Double.isNaN(doubleValue)) {
                if (Double.isInfinite(doubleValue)) {
                    throw new RuntimeException("Parece haver uma divisão por zero na expressão.");
                }
                typedValue = BigDecimal.valueOf(doubleValue);
            }
        } else if (o != null) {
            try {
                typedValue = new BigDecimal(o.toString());
            } catch (NumberFormatException e) {
                // Deixa vazio
            }
        }

        return typedValue;
    }

    /**
     * Converts a farol script's "resultado" for evalFarol. Rhino tags give null and wrapped
     * objects are unwrapped. A cons string is parsed as a Double first and falls back to
     * Boolean.valueOf: "true" gives TRUE, but "1" gives the Double 1.0, which evalFarol rejects as
     * not Boolean. Other values, including plain Java Booleans, are returned unchanged.
     */
    private static Object getScriptObjectAsBoolean(Object value) {
        Object b = null;
        if (value instanceof UniqueTag) {
            UniqueTag ut = (UniqueTag) value;
            if (ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)) {
                b = null;
            }
        } else if (value instanceof NativeJavaObject) {
            b = ((NativeJavaObject) value).unwrap();
        } else if (value instanceof ConsString) {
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
     * One goal: its calculation settings, its exercises, the cached farol ranges and user
     * parameters, and an error flag covering the whole run.
     */
    public static class Meta {
        MetaLoader loader;
        BigDecimal nuMeta;
        BigDecimal codUng;
        Timestamp dhProxAtual;
        /**
         * The type codes choose each value's source. "C" runs the custom query and expression, and
         * the accumulated kinds also accept "S" (sum) and "M" (mean). Any other code keeps the
         * value loaded from TMIRME.
         */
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
        /**
         * Data source names for each value's query. The default source reuses the loader's
         * connection; any other source gets its own session, opened per query.
         */
        String dsPrevisto;
        String dsPrevistoAcum;
        String dsReal;
        String dsRealAcum;

        long tempoResolucaoRealizado;
        long tempoResolucaoRealizadoAcum;
        long tempoResolucaoPrevisto;
        long tempoResolucaoPrevistoAcum;

        /**
         * An HHMM time such as 1430 for 14:30. Zero keeps the time of day that comes from
         * getToday.
         */
        int horarioAtualizacao;
        /**
         * Codes 2, 3, 4 and 5 select the rules in agendarProximaAtualizacao; any other value
         * schedules the next day.
         */
        int periodicidadeAtualizacao;
        Collection<Farol> farois;
        Map<BigDecimal, Exercicio> exercicios;
        /**
         * Once set, getValor throws for every request on this goal, and the scheduled run skips
         * scheduling it.
         */
        boolean temErro;
        /**
         * User parameters loaded once per goal. getUserParams rewrites PERINIACUM on every call.
         */
        Map<String, Object> queryParams;
        MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
        String orientacaoIndicador;

        private Meta(MetaLoader loader) {
            this.loader = loader;
        }

        /**
         * Gets the exercise for a code, creating it on first use.
         */
        private Exercicio getExercicio(BigDecimal codExe) {
            if (exercicios == null) {
                exercicios = new HashMap<BigDecimal, Exercicio>();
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
         * Works out and stores DHPROXATUAL, starting from TimeUtils.getToday().
         */
        public void agendarProximaAtualizacao() throws Exception {
            Calendar proxAtualizacao = new GregorianCalendar();
            proxAtualizacao.setTimeInMillis(TimeUtils.getToday());
            switch (periodicidadeAtualizacao) {
                case 2: {
                    // Code 2 moves on to the next 7-day block of the month, where days 1–7 are
                    // block 1, 8–14 block 2 and so on. For example, day 5 goes to day 8, and day
                    // 29 (block 5) goes to day 1 of the next month.
                    int semana = proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    while (semana == proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                        proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }
                case 3: {
                    // Code 3 uses day/16: days 1–15 give 0 and 16–31 give 1. So the 10th goes to
                    // the 16th, and the 20th goes to the 1st of the next month.
                    int quinzena = proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16;
                    while (quinzena == proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16) {
                        proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }
                case 4: {
                    // Code 4 goes to the day after the month end returned by
                    // TimeUtils.getMonthEnd.
                    proxAtualizacao.setTimeInMillis(TimeUtils.getMonthEnd(proxAtualizacao.getTimeInMillis()));
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                }
                case 5: { //Semanal (Todo domingo)
                    // Moving off a Sunday first makes the result the next Sunday strictly after
                    // today.
                    if (proxAtualizacao.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    while (proxAtualizacao.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }
                default: {
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                    break;
                }
            }

            // For example, 1430 gives hour 14 and minute 30. Seconds and milliseconds stay as
            // getToday left them, and a value of 0 or less keeps the time unchanged.
            if (horarioAtualizacao > 0) {
                int horas = horarioAtualizacao / 100;
                int minutos = horarioAtualizacao % 100;
                proxAtualizacao.set(Calendar.HOUR_OF_DAY, horas);
                proxAtualizacao.set(Calendar.MINUTE, minutos);
            }

            NativeSql queryProximaAtualizacao = loader.getQueryUpdateProxAtual();
            queryProximaAtualizacao.setNamedParameter("NUMET", nuMeta);
            queryProximaAtualizacao.setNamedParameter("DHPROXATUAL", new Timestamp(proxAtualizacao.getTimeInMillis()));
            // The update runs right away on the loader's connection.
            queryProximaAtualizacao.executeUpdate();
        }

        /**
         * In manual mode every goal counts as due. In job mode a goal is due when it has no next
         * time or that time has passed. Only getValor uses this, to decide between recalculating a
         * dependency and reusing its stored values.
         */
        private boolean isTimedOut() {
            return !loader.atualizacaoJOB || dhProxAtual == null || dhProxAtual.getTime() <= System.currentTimeMillis();
        }

        /**
         * Called from ScriptContext for another goal's values. It throws when that goal has
         * already failed. A period not yet updated in this run is computed first when it is open
         * and due. Otherwise the values loaded from TMIRME are returned.
         */
        public ValorMeta getValor(BigDecimal exercicio, Timestamp periodo) throws Exception {
            Exercicio e = getExercicio(exercicio);
            Periodo p = e.getPeriodo(periodo);
            ValorMeta vlr = p.lastValue;

            if (temErro) {
                throw new RuntimeException(String.format("[Meta: %s] [Exercício: %s] possui erro de calculo.", nuMeta, exercicio));
            } else if (!p.atualizado) {
                if ((!p.fechado) && isTimedOut()) {
                    // atualizar logs and swallows calculation errors, setting temErro, so the flag
                    // is checked again here to surface the failure to the calling script.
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
         * Copies a goal's settings from a joined TMIRME/TMIMET/TMIIND row. The period values of
         * that row are handled by load.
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

            m.horarioAtualizacao = rs.getInt("HORARIOATU");
            m.periodicidadeAtualizacao = rs.getInt("PERIODICIDADEATU");

            // The fixed accumulated queries cover every period of the exercise that ends on or
            // before this period's PERFIN. For example, with monthly real values 10, 20 and 30,
            // March gives a sum of 60 and a mean of 20.
            m.consultaSomaRealizadoAcum = "SELECT SUM(VLRREAL) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            m.consultaMediaRealizadoAcum = "SELECT (SUM(VLRREAL)/COUNT(1)) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";

            m.consultaSomaPrevistoAcum = "SELECT SUM(VLRPREV) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";
            m.consultaMediaPrevistoAcum = "SELECT (SUM(VLRPREV)/COUNT(1)) FROM TMIRME WHERE NUMET = :NUMET AND CODEXE = :CODEXE AND PERFIN <= :PERFIN";

            // ORIENTACAO is read only when the orientation parameter is on.
            if (loader.consideraOrientacao) {
                m.orientacaoIndicador = rs.getString("ORIENTACAO");
            }

            return m;
        }

        /**
         * Overload without success logging, used by getValor.
         */
        private void atualizar(BigDecimal exercicio, Timestamp periodo) {
            atualizar(exercicio, periodo, false);
        }

        /**
         * Updates the exercises that match the filter; a null filter means all of them. Codes are
         * compared by intValue, so 1 and 1.00 match where BigDecimal.equals would not. The first
         * failure sets temErro, logs the exception and returns, skipping this goal's remaining
         * exercises. Failures while writing the success log are ignored.
         */
        private void atualizar(BigDecimal exercicio, Timestamp periodo, boolean emitirLogSucesso) {
            if (exercicios != null) {
                for (Exercicio e : exercicios.values()) {
                    if (exercicio == null || e.codExe.intValue() == exercicio.intValue()) {
                        try {
                            e.atualizar(periodo);
                        } catch (Exception e1) {
                            temErro = true;
                            loader.logger.log(e1);
                            return;
                        }
                    }

                    try {
                        if (emitirLogSucesso) {
                            long tempoTotal = e.tempoTotalRealizado + e.tempoTotalRealizadoAcum + e.tempoTotalPrevisto + e.tempoTotalPrevistoAcum;
                            StringBuffer buf = new StringBuffer();
                            buf.append("\r\n[Meta: %s] [Exercício: %s] CALCULADA COM SUCESSO");
                            buf.append("\r\nTempo realizado: Nos períodos: %s, Acumulado: %s");
                            buf.append("\r\nTempo previsto: Nos períodos: %s, Acumulado: %s");
                            buf.append("\r\nTempo Total: %s");
                            loader.logger.log(String.format(buf.toString(),
                                    nuMeta,
                                    e.codExe,
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalRealizado),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalRealizadoAcum),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalPrevisto),
                                    TimeUtils.milisegundos2HHmmssSSS(e.tempoTotalPrevistoAcum),
                                    TimeUtils.milisegundos2HHmmssSSS(tempoTotal)),
                                    tempoTotal);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Loads the goal's TMIPME parameters on the first call. LISTA 'S' values are split on
         * commas into a list of strings. A tipo found within "N-I", such as "N" or "I", becomes a
         * BigDecimal. "D" is parsed as dd/MM/yyyy, and anything else stays a string. Rows with a
         * null VALOR are skipped.
         */
        private Map<String, Object> getUserParams(BigDecimal codExe) throws Exception {
            if (queryParams == null) {
                queryParams = new HashMap<String, Object>();
                NativeSql query = loader.getQueryParam();
                query.setNamedParameter("NUMET", nuMeta);

                ResultSet rs = query.executeQuery();
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    String nomePar = rs.getString("NOMEPAR");
                    String strValor = rs.getString("VALOR");
                    String tipo = rs.getString("TIPO");
                    if (strValor != null) {
                        Object valor;
                        if ("S".equals(rs.getString("LISTA"))) {
                            valor = Arrays.asList(strValor.split(","));
                        } else if ("N-I".indexOf(tipo) > -1) {
                            valor = new BigDecimal(strValor);
                        } else if ("D".equals(tipo)) {
                            valor = df.parse(strValor);
                        } else {
                            valor = strValor;
                        }
                        queryParams.put(nomePar, valor);
                    }
                }
                rs.close();
            }

            // Refreshed on every call, so it always holds the start of the exercise being
            // calculated and overrides any user parameter with the same name.
            queryParams.put("PERINIACUM", exercicios.get(codExe).getInicio());
            return queryParams;
        }

        /**
         * Produces one value. If a query is set, it runs with PERINI, PERFIN, NUMET, CODUNG,
         * CODEXE and the user parameters bound, and the first column of the first row becomes the
         * value, or null when there are no rows. If an expression is set, it runs next with that
         * value as val_sql, and its resultado replaces the value. With neither set, the result is
         * null. Failures set houveErrosIndicadores and are rethrown with the goal, the exercise
         * and the label.
         */
        private BigDecimal calcula(String consulta,
                                   String dsName,
                                   String expression,
                                   String label,
                                   Periodo p,
                                   BigDecimal exercicio) {
            BigDecimal valor = null;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // These formatted dates are used only in trace lines.
            String perini = p != null && p.dataInicial != null ? sdf.format(p.dataInicial) : null;
            String perfin = p != null && p.dataFinal != null ? sdf.format(p.dataFinal) : null;

            if (consulta != null) {
                try {
                    JdbcWrapper queryJdbc = null;
                    NativeSql query = null;
                    try {
                        // The default data source shares the loader's connection. Any other source
                        // opens a separate session, which the finally block closes because it is a
                        // different object from loader.jdbc.
                        if (DataSourceDescriptor.isDefaultDs(dsName)) {
                            queryJdbc = loader.jdbc;
                        } else {
                            queryJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
                        }
                        query = new NativeSql(queryJdbc);
                        query.appendSql(consulta);
                        query.setNamedParameter("PERINI", p.dataInicial);
                        query.setNamedParameter("PERFIN", p.dataFinal);
                        query.setNamedParameter("NUMET", nuMeta);
                        query.setNamedParameter("CODUNG", codUng);
                        query.setNamedParameter("CODEXE", exercicio);

                        Map<String, Object> params = getUserParams(exercicio);
                        for (String paramName : params.keySet()) {
                            Object value = params.get(paramName);
                            // List values are spliced into the SQL text rather than bound. For
                            // example, LOJAS = [1, 2, 3] turns "IN (:LOJAS)" into "IN (1,2,3)".
                            // The \b boundary keeps ":LOJAS" from matching inside ":LOJASX", and
                            // matching ignores case.
                            if (value instanceof Collection) {
                                // Parâmetros de lista são substituídos diretamente no texto da consulta
                                Pattern paramPattern = Pattern.compile(":" + paramName + "\\b", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                                Matcher m = paramPattern.matcher(query.getSqlBuf().toString());
                                // The matcher works on a copy of the earlier text, so the buffer
                                // can be emptied and rebuilt from the replacements.
                                query.getSqlBuf().setLength(0);
                                String concatList = StringUtils.joinArray(((Collection<?>) value).toArray(), ",");
                                while (m.find()) {
                                    m.appendReplacement(query.getSqlBuf(), Matcher.quoteReplacement(concatList));
                                }
                                m.appendTail(query.getSqlBuf());
                            } else {
                                query.setNamedParameter(paramName, value);
                            }
                        }
                        // Only query time is measured. A trace line is queued when it took at
                        // least 1 ms and tracing is on.
                        long start = System.currentTimeMillis();
                        ResultSet rs = query.executeQuery();
                        if (rs.next()) {
                            valor = rs.getBigDecimal(1);
                        }
                        long timeToRun = System.currentTimeMillis() - start;
                        if (timeToRun > 0L) {
                            Tracer.addTrace(nuMeta + ";q;" + label + ";" + perini + ";" + perfin + ";" + timeToRun);
                        }
                    } finally {
                        NativeSql.releaseResources(query);
                        if (queryJdbc != loader.jdbc) {
                            JdbcWrapper.closeSession(queryJdbc);
                        }
                    }
                } catch (Exception e) {
                    // The flag stays set on the run's result even though the exception goes on to
                    // the caller.
                    loader.resultMetas.houveErrosIndicadores = true;
                    RuntimeException runtime = new RuntimeException(String.format("[Meta: %s] [Exercício: %s] Erro ao executar a consulta do %s.\r\n", nuMeta, exercicio, label) + consulta);
                    runtime.initCause(e);
                    throw runtime;
                }
            }

            if (expression != null) {
                try {
                    long start = System.currentTimeMillis();
                    // val_sql receives the query result, which is null when there is no query or
                    // no row.
                    valor = loader.scriptRunner.evalMeta(expression, valor, nuMeta, exercicio, p.dataInicial);
                    long timeToRun = System.currentTimeMillis() - start;
                    if (timeToRun > 0L) {
                        Tracer.addTrace(nuMeta + ";e;" + label + ";" + perini + ";" + perfin + ";" + timeToRun);
                    }
                } catch (Exception e) {
                    loader.resultMetas.houveErrosIndicadores = true;
                    RuntimeException runtime = new RuntimeException(String.format("[Meta: %s] [Exercício: %s] Erro ao executar expressão do %s.\r\n", nuMeta, exercicio, label) + e.getMessage());
                    runtime.initCause(e);
                    throw runtime;
                }
            }
            return valor;
        }

        /**
         * Loaded once per goal in ORDEMAVAL order. validarConsulta presets this list, so no query
         * runs there.
         */
        private Collection<Farol> getFarois() throws Exception {
            if (farois == null) {
                farois = new ArrayList<Farol>();
                NativeSql query = loader.getQueryFarol();
                query.setNamedParameter("NUMET", nuMeta);
                ResultSet rs = query.executeQuery();
                while (rs.next()) {
                    farois.add(new Farol(rs.getString("EXPFAROL"), rs.getBigDecimal("FAROL")));
                }
                rs.close();
            }
            return farois;
        }

        /**
         * Evaluates the ranges in order, and the first expression that yields true decides the
         * farol. For example, with ranges [real >= prev → 3, true → 1], real 8 and prev 10 give 1.
         * A false result moves to the next range, while a non-Boolean resultado stops with an
         * error. No ranges, or none true, gives null. Every error sets houveErrosFarois and is
         * rewrapped with the failing expression.
         */
        private BigDecimal calcularFarol(ValorMeta valorMeta, String tipoPeriodo) {
            Farol currentFarol = null;
            try {
                long start = System.currentTimeMillis();
                Collection<Farol> faixasFarol = getFarois();
                if (faixasFarol != null && !faixasFarol.isEmpty()) {
                    long timeToGetFarois = System.currentTimeMillis() - start;

                    start = System.currentTimeMillis();
                    for (Farol farol : faixasFarol) {
                        currentFarol = farol;
                        Boolean valor = loader.scriptRunner.evalFarol(currentFarol.expressao, nuMeta, farol.farolValue, valorMeta, tipoPeriodo, orientacaoIndicador);
                        if (valor != null && valor instanceof Boolean) {
                            if (valor) {
                                return farol.farolValue;
                            }
                        } else {
                            loader.resultMetas.houveErrosFarois = true;
                            throw new RuntimeException(
                                    String.format("[Meta: %s]Erro na expressão do farol. A variável \"resultado\" não foi declarada ou não é do tipo Boolean. Ela aceita apenas true/false (verdadeiro/falso) como valor.\r\n", nuMeta)
                                            + currentFarol.expressao);
                        }
                    }
                    // The timing trace is written only when no range matched; an early return
                    // skips it.
                    long timeToRun = System.currentTimeMillis() - start;
                    if (timeToRun > 0L || timeToGetFarois > 0L) {
                        Tracer.addTrace(nuMeta + ";f;" + tipoPeriodo + ";" + timeToRun + ";" + timeToGetFarois);
                    }
                }
                return null;
            } catch (Exception e) {
                loader.resultMetas.houveErrosFarois = true;
                String message;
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
         * Type "C" computes the planned value through calcula. Any other type returns the loaded
         * value unchanged. The elapsed time is kept in tempoResolucaoPrevisto, where
         * Exercicio.atualizar adds it to its totals.
         */
        private BigDecimal calculaPrev(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido;
            if ("C".equals(p.exercicio.meta.tipoPrevisto)) {
                valorResolvido = calcula(consultaPrevisto, dsPrevisto, expressaoPrevisto, "PREVISTO", p, exercicio);
            } else {
                valorResolvido = valor.prev;
            }
            tempoResolucaoPrevisto = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * "S" and "M" run the fixed sum and mean queries over VLRPREV, and "C" runs the goal's own
         * query. In all three the accumulated expression then runs with val_sql set to the query
         * result.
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
            tempoResolucaoPrevistoAcum = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * The actual value is computed only when the period started before now or a real value is
         * already present. For example, a future period with no real value yields null, and that
         * null is what gets written.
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
            tempoResolucaoRealizado = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        /**
         * This uses the same guard as calculaReal, including its check on valor.real. "S" and "M"
         * then sum or average VLRREAL, and "C" runs the goal's own query.
         */
        private BigDecimal calculaRealAcum(BigDecimal exercicio, Periodo p, ValorMeta valor) {
            long inicio = System.currentTimeMillis();
            BigDecimal valorResolvido = null;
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
            tempoResolucaoRealizadoAcum = System.currentTimeMillis() - inicio;
            return valorResolvido;
        }

        private BigDecimal calculaFarol(ValorMeta valor) {
            return calcularFarol(valor, "PERIODO");
        }

        private BigDecimal calculaFarolAcum(ValorMeta valor) {
            return calcularFarol(valor, "ACUMULADO");
        }
    }

    /**
     * One farol range: its expression and the value returned when the expression yields true.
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
     * Exposed to goal expressions as "contexto" and bound to the goal, exercise and period start
     * being calculated. Its public methods are what scripts call.
     */
    @SuppressWarnings("unused")
    public static class ScriptContext {
        private MetaLoader loader;
        private BigDecimal exercicio;
        private BigDecimal nuMeta;
        private Timestamp periodo;

        private ScriptContext(BigDecimal nuMeta, BigDecimal exercicio, Timestamp periodo, MetaLoader loader) {
            this.loader = loader;
            this.exercicio = exercicio;
            this.periodo = periodo;
            this.nuMeta = nuMeta;
        }

        /**
         * Reads the target goal's row for the same exercise and period start and merges it through
         * load. A goal that is already loaded is returned as the shared Meta, so recursive calls
         * see one state. Throws when no such row exists.
         */
        private Meta getMeta(BigDecimal nuMeta) throws Exception {
            NativeSql queryLoadMeta = loader.getDefaultQueryLoadMeta();
            queryLoadMeta.setNamedParameter("NUMET", nuMeta);
            queryLoadMeta.setNamedParameter("CODEXE", exercicio);
            queryLoadMeta.setNamedParameter("PERINI", this.periodo);
            ResultSet rs = queryLoadMeta.executeQuery();
            Meta meta = null;
            if (rs.next()) {
                meta = loader.load(rs);
            }
            rs.close();

            if (meta == null) {
                throw new IllegalArgumentException("A meta \"" + nuMeta + "\" foi solicitada pela expressão da meta \"" + this.nuMeta + "\". Porém ela parece não existir ou não está vinculada ao exercício \"" + this.exercicio + "\".");
            }

            return meta;
        }

        public Double getValorNumerico(String tipo) throws Exception {
            return getValorNumerico(this.nuMeta.intValue(), tipo);
        }

        /**
         * tipo must be "real", "realAcum", "prev" or "prevAcum"; any other text, or a null goal
         * number, gives null. In validation mode all four are 1.0. Otherwise getValor may compute
         * the target goal first, recursing through calcula.
         */
        public Double getValorNumerico(Integer nuMeta, String tipo) throws Exception {
            Double result = null;
            if (nuMeta != null) {

                ValorMeta valor = new ValorMeta();
                if (!loader.modoValidador) {
                    valor = getMeta(BigDecimal.valueOf(nuMeta.intValue())).getValor(this.exercicio, this.periodo);
                } else {
                    valor.prev = BigDecimal.ONE;
                    valor.prevAcum = BigDecimal.ONE;
                    valor.real = BigDecimal.ONE;
                    valor.realAcum = BigDecimal.ONE;
                }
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
         * Each tem* method re-reads the value through getValorNumerico and reports whether it is
         * non-null; the overloads without an argument use the script's own goal.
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
     * Exposed to farol expressions as "contexto". tipoFarol "PERIODO" selects the per-period
     * values, and any other value selects the accumulated ones.
     */
    @SuppressWarnings("unused")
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
         * Returns real as a percentage of prev, or null when either is missing. Both zero give
         * 100, and prev zero alone gives 0. In the plain case, real 8 with prev 10 gives 80. The
         * mirrored formula (2 − real/prev) × 100 gives 120 for the same numbers under orientation
         * "E". Without "E" it applies when prev is negative: real −5 with prev −10 gives 150.
         */
        public Double getPercReal() throws Exception {
            Double real = getValorRealizado();
            Double prev = getValorPrevisto();
            if (prev != null && real != null) {
                if (real == 0 && prev == 0) {
                    return 100D;
                }
                if (prev == 0) {
                    return 0D;
                }

                Double percReal;
                if (this.orientacaoIndicador != null && "E".equals(this.orientacaoIndicador)) {
                    if (prev > 0) {
                        // Proporção espelhada em torno de 100%
                        percReal = ((((real / prev) * -1) + 2) * 100);
                    } else {
                        percReal = 100 * (real / prev);
                    }
                } else {
                    if (prev > 0) {
                        percReal = 100 * (real / prev);
                    } else {
                        // Proporção espelhada em torno de 100%
                        percReal = ((((real / prev) * -1) + 2) * 100);
                    }
                }

                return percReal;
            }
            return null;
        }

        /**
         * Reports whether the selected actual value is non-null.
         */
        public boolean temReal() throws Exception {
            return (getValorRealizado() != null);
        }

        /**
         * Reports whether the selected planned value is non-null.
         */
        public boolean temPrev() throws Exception {
            return (getValorPrevisto() != null);
        }
    }

    /**
     * Error flags set by calcula and calcularFarol as failures occur and never cleared during a
     * run, plus the log path set by the manual entry point.
     */
    public static class ResultadoAtualizacaoMetas {
        boolean houveErrosIndicadores;
        boolean houveErrosFarois;
        String logFilePath;

        public boolean houveErrosIndicadores() {
            return houveErrosIndicadores;
        }

        public boolean houveErrosFarois() {
            return houveErrosFarois;
        }

        public String getLogFilePath() {
            return logFilePath;
        }
    }

    /**
     * Holds a Rhino context entered on the building thread, with two scopes preloaded with their
     * body scripts. clean's Context.exit must run on that same thread.
     */
    private static class ScriptRunner {
        private Context ctx = AtualizadorIndicadoresHelper.FABRICA_SCRIPTS.enterContext();
        private Scriptable metaScope;
        private Scriptable farolScope;
        private MetaLoader loader;

        private ScriptRunner() {
            // Level −1 runs scripts in interpreted mode.
            ctx.setOptimizationLevel(-1);
            ctx.setLanguageVersion(Context.VERSION_1_7);
            // Separate scopes keep variables set by farol expressions from leaking into goal
            // expressions, and the other way round.
            metaScope = ctx.initStandardObjects();
            farolScope = ctx.initStandardObjects();
        }

        /**
         * Loads metaBody.js and farolBody.js as class-relative resources into their scopes. Any
         * failure, including a missing resource, becomes an IllegalStateException.
         */
        public static ScriptRunner build(MetaLoader loader) {
            try {
                ScriptRunner sr = new ScriptRunner();
                sr.loader = loader;
                sr.ctx.evaluateString(sr.metaScope, loadScript("metaBody.js"), AtualizadorMetas.class.getName(), 1, null);
                sr.ctx.evaluateString(sr.farolScope, loadScript("farolBody.js"), AtualizadorMetas.class.getName(), 1, null);
                return sr;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void clean() {
            try {
                Context.exit();
            } catch (Exception ignored) {
            }
        }

        /**
         * Binds a fresh FarolScriptContext as "contexto", runs the expression and reads
         * "resultado". Anything other than a Boolean comes back as null.
         */
        public Boolean evalFarol(String expression, BigDecimal nuMeta, BigDecimal farol, ValorMeta valor, String tipoPeriodo, String orientacaoIndicador) {
            Object oldContext = ScriptableObject.getProperty(farolScope, "contexto");
            try {
                FarolScriptContext ctx = new FarolScriptContext(valor, tipoPeriodo, orientacaoIndicador);
                ScriptableObject.putProperty(farolScope, "contexto", ctx);
                this.ctx.evaluateString(farolScope, expression, AtualizadorMetas.class.getName(), 1, null);
                Object resultado = getScriptObjectAsBoolean(ScriptableObject.getProperty(farolScope, "resultado"));
                return resultado instanceof Boolean ? (Boolean) resultado : null;
            } finally {
                // The previous contexto is restored, unwrapped so that putProperty wraps the Java
                // object again.
                ScriptableObject.putProperty(farolScope, "contexto", oldContext instanceof NativeJavaObject ? ((NativeJavaObject) oldContext).unwrap() : oldContext);
            }
        }

        /**
         * Binds a ScriptContext and the query result, runs the expression and converts "resultado"
         * with getScriptObjectAsBigDecimal.
         */
        public BigDecimal evalMeta(String expression, Number valor, BigDecimal nuMeta, BigDecimal exercicio, Timestamp dataInicial) {
            Object oldContext = ScriptableObject.getProperty(metaScope, "contexto");
            Object oldValor = ScriptableObject.getProperty(metaScope, "val_sql");
            try {
                ScriptContext ctx = new ScriptContext(nuMeta, exercicio, dataInicial, loader);
                ScriptableObject.putProperty(metaScope, "contexto", ctx);
                ScriptableObject.putProperty(metaScope, "val_sql", valor);
                this.ctx.evaluateString(metaScope, expression, AtualizadorMetas.class.getName(), 1, null);
                Object vlr = ScriptableObject.getProperty(metaScope, "resultado");
                return getScriptObjectAsBigDecimal(vlr);
            } finally {
                // Restoring is needed because calls nest. A goal expression's getValorNumerico can
                // compute another goal, whose evalMeta overwrites contexto and val_sql in this
                // same scope. Putting the old values back keeps the outer script working after the
                // inner call returns.
                ScriptableObject.putProperty(metaScope, "contexto", oldContext instanceof NativeJavaObject ? ((NativeJavaObject) oldContext).unwrap() : oldContext);
                ScriptableObject.putProperty(metaScope, "val_sql", oldValor instanceof NativeJavaObject ? ((NativeJavaObject) oldValor).unwrap() : oldValor);
            }
        }

        /**
         * Reads the resource line by line with the platform default charset and joins the lines
         * with "\n".
         */
        private static String loadScript(String fileName) throws Exception {
            StringBuffer buffer = new StringBuffer();
            BufferedReader bReader = null;
            try {
                bReader = new BufferedReader(new InputStreamReader(AtualizadorMetas.class.getResourceAsStream(fileName)));
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }
            } finally {
                if (bReader != null) {
                    bReader.close();
                }
            }
            return buffer.toString();
        }

    }

    /**
     * Tracing is on only when the system property skw.gpd.trace is "true" when the class loads. In
     * that case a daemon thread writes the queued lines to files.
     */
    private static class Tracer {
        private static BlockingQueue<TraceItem> q;
        private static boolean useTrace;

        static {
            q = new LinkedBlockingQueue<TraceItem>();
            useTrace = Boolean.getBoolean("skw.gpd.trace");
            if (useTrace) {
                Thread t = new Thread(new TraceDumper());
                t.setDaemon(true);
                t.start();
            }
        }

        /**
         * A line is keyed by the Jape session uid when there is a session and by the thread id
         * otherwise. The thread name later picks the job or manual folder.
         */
        public static void addTrace(String msg) throws Exception {
            if (useTrace) {
                TraceItem ti = new TraceItem();
                if (JapeSession.hasCurrentSession()) {
                    ti.tId = JapeSession.getCurrentSession().getUid();
                } else {
                    ti.tId = String.valueOf(Thread.currentThread().getId());
                }
                ti.tName = Thread.currentThread().getName();
                ti.msg = msg;
                // The queue is unbounded, so adding never blocks the calculation.
                q.add(ti);
            }
        }

        private static class TraceItem {
            String tId;
            String msg;
            String tName;
        }

        private static class TraceDumper implements Runnable {

            /**
             * Appends each message to baseFolder/log/gpd/<yyyyMMdd>/<job|manual>/<HH>-<tId>, one
             * line per message, syncing after each write. Open files are cached by path and all
             * closed whenever the queue is empty at the top of the loop. After a write that leaves
             * the queue empty, the thread sleeps one second, then closes its files and blocks on
             * take.
             */
            public void run() {
                File baseFolder = SWRepositoryUtils.getBaseFolder();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdfh = new SimpleDateFormat("HH");
                Map<String, RandomAccessFile> rafCache = new HashMap<String, RandomAccessFile>();
                boolean dumpError = true;
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        if (Tracer.q.isEmpty() && !rafCache.isEmpty()) {
                            for (RandomAccessFile ra : rafCache.values()) {
                                try {
                                    ra.close();
                                } catch (Exception ignored) {
                                }
                            }
                            rafCache.clear();
                        }

                        TraceItem item = Tracer.q.take();
                        Date dnow = new Date();
                        String strDate = sdf.format(dnow);
                        String strHour = sdfh.format(dnow);
                        String destinationFolder = "log/gpd/" + strDate + "/";
                        // "JOB" is matched anywhere in the thread name, ignoring case.
                        if (item.tName.toUpperCase().contains("JOB")) { // Contém JOB no nome da thread
                            destinationFolder += "job";
                        } else {
                            destinationFolder += "manual";
                        }
                        File destFolder = new File(baseFolder, destinationFolder);
                        destFolder.mkdirs();
                        File f = new File(destFolder, strHour + "-" + item.tId);
                        if (!f.exists()) {
                            f.createNewFile();
                        }
                        RandomAccessFile raf = rafCache.get(f.getAbsolutePath());
                        if (raf == null) {
                            raf = new RandomAccessFile(f, "rw");
                            rafCache.put(f.getAbsolutePath(), raf);
                        }
                        // "rw" opens the file at position 0, so the writer seeks to the end to
                        // append.
                        raf.seek(raf.length());
                        // writeBytes keeps only the low byte of each character.
                        raf.writeBytes(item.msg + "\n");
                        raf.getFD().sync();
                        // Resetting the flag means a run of consecutive failures prints one stack
                        // trace, and a new failure after a success prints again.
                        dumpError = true;
                        if (Tracer.q.isEmpty()) {
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        if (dumpError) {
                            e.printStackTrace();
                            dumpError = false;
                        }
                        try {
                            // After a failure every cached file is closed, so the next item
                            // reopens its file.
                            for (RandomAccessFile ra : rafCache.values()) {
                                try {
                                    ra.close();
                                } catch (Exception ignored) {
                                }
                            }
                            rafCache.clear();
                        } catch (Exception ignored) {
                        }
                    }
                }

            }

        }
    }
}
