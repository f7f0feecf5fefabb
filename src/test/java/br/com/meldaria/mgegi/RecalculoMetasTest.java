/*
 * Checks recalcularMetasPorExercicio, validarExpressao, the dependency search of
 * MetasGerenciaisUtil and the scheduled AtualizadorIndicadoresJob over one seeded exercise,
 * comparing TMIRME and TMIMET read back as text with expected values. Tests that insert
 * GEATUALIZANTIGO = 'S' expect the same results from the old updater. Other tests vary closed
 * periods, farol order, orientation and failing scripts on the same seed.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgegi.utils.MetasGerenciaisUtil;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

/**
 * Recalculation. Meta 1: real by SQL with the parameter LOJA, accumulated by sum, planned manual.
 * Meta 2: real by JavaScript reading real(1) with a quoted literal, accumulated by average. Meta 3:
 * SQL with a list and a date parameter plus JavaScript reading realAcum(2); accumulated by its own
 * SQL from :PERINIACUM. Meta 4: a broken script.
 */
public class RecalculoMetasTest extends TesteServico {

	private static final String RECALCULO = "MetasGerenciaisSP.recalcularMetasPorExercicio";
	/**
	 * Only metas 1 and 4 are asked for, yet 2 and 3 are recalculated too, since 2 reads real(1)
	 * and 3 reads meta 2's values.
	 */
	private static final String METAS_1_E_4 = "<exercicios><exercicio CODEXE=\"1\"><meta>1</meta><meta>4</meta></exercicio></exercicios>";
	private static final String VALORES = "SELECT NUMET, VLRPREV, VLRPREVACUM, VLRREAL, VLRREALACUM, FAROL, FAROLACUM FROM TMIRME ORDER BY NUMET, PERINI";

	@Before
	public void dados() throws Exception {
		// Store 7 sells 100 + 50 = 150 in January and 200 + 40 = 240 in February, which is meta
		// 1's real. Store 8's 999 is filtered out by LOJA but enters meta 3's accumulated SUM,
		// which has no store filter.
		sql("CREATE TABLE IF NOT EXISTS VENDAS (DATA DATE, LOJA NUMBER(5), UF VARCHAR2(2), VALOR NUMBER(12,2)); DELETE FROM VENDAS;"
				+ "INSERT INTO VENDAS VALUES (DATE '2026-01-10', 7, 'SP', 100), (DATE '2026-01-20', 7, 'RJ', 50), (DATE '2026-01-25', 8, 'SP', 999),"
				+ " (DATE '2026-02-05', 7, 'MG', 200), (DATE '2026-02-06', 7, 'SP', 40);"
				+ "INSERT INTO TMIIND (CODIND, ORIENTACAO) VALUES (1, 'A'), (2, 'E');"
				+ "INSERT INTO TMIEXE VALUES (1, '2026', DATE '2026-01-01', DATE '2026-12-31');"
				+ "INSERT INTO TMIMET (NUMET, CODUNG, CODIND, TIPPREV, TIPOACUMPREV, TIPOREAL, TIPOREALACUM, EXPSQLREALPER, EXPVALREALPER, EXPVALPREVPER,"
				+ " EXPVALPREVACUM, EXPSQLREALACUM, EXPVALREALACUM, PERIODICIDADEATU, HORARIOATU) VALUES"
				+ " (1, 1, 1, 'M', 'A', 'C', 'S', 'SELECT SUM(VALOR) FROM VENDAS WHERE DATA BETWEEN :PERINI AND :PERFIN AND LOJA = :LOJA', NULL, NULL, NULL, NULL, NULL, 4, 630),"
				+ " (2, 1, 1, 'C', 'S', 'C', 'M', NULL, 'resultado = real(1) * parseFloat(''0.1'');', 'resultado = 10;', NULL, NULL, NULL, 2, 0),"
				+ " (3, 1, 2, 'C', 'C', 'C', 'C', 'SELECT COUNT(*) FROM VENDAS WHERE UF IN (:UFS) AND DATA BETWEEN :PERINI AND :PERFIN AND DATA >= :CORTE',"
				+ " 'resultado = realAcum(2) + val_sql;', 'resultado = prev(2) * 2;', 'resultado = prevAcum(2) + 1;',"
				+ " 'SELECT SUM(VALOR) FROM VENDAS WHERE DATA BETWEEN :PERINIACUM AND :PERFIN', 'resultado = val_sql / 10;', 1, 0),"
				+ " (4, 1, 1, 'C', 'C', 'C', 'C', NULL, 'resultado = ;', NULL, NULL, NULL, NULL, 1, 0);"
				+ "INSERT INTO TMIMXE VALUES (1, 1), (2, 1), (3, 1), (4, 1);"
				+ "INSERT INTO TMIPME (NUMET, NOMEPAR, TIPO, LISTA, VALOR) VALUES (1, 'LOJA', 'N', 'N', '7'), (3, 'UFS', 'T', 'S', '''SP'',''RJ'''), (3, 'CORTE', 'D', 'N', '15/01/2026');"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, VLRPREV, VLRPREVACUM) VALUES"
				+ " (1, 1, DATE '2026-01-01', DATE '2026-01-31', 120, 120), (1, 1, DATE '2026-02-01', DATE '2026-02-28', 200, 330),"
				+ " (2, 1, DATE '2026-01-01', DATE '2026-01-31', NULL, NULL), (2, 1, DATE '2026-02-01', DATE '2026-02-28', NULL, NULL),"
				+ " (3, 1, DATE '2026-01-01', DATE '2026-01-31', NULL, NULL), (3, 1, DATE '2026-02-01', DATE '2026-02-28', NULL, NULL),"
				+ " (4, 1, DATE '2026-01-01', DATE '2026-01-31', NULL, NULL);"
				+ "INSERT INTO TMIFME VALUES (1, 1, 'resultado = percReal() >= 100;', 1), (1, -1, 'resultado = true;', 2),"
				+ " (3, 2, 'resultado = real() <= prev() * parseFloat(''1'');', 1), (3, 0, 'resultado = temReal();', 2)");
	}

	/** 1: 150 and 240 of store 7, summed; 2: a tenth of them, averaged; 3: see the class comment. */
	private static final String CALCULADO = "1|120|120|150|150|1|1;1|200|330|240|390|1|1;2|10.0|10.0|15.0|15|null|null;2|10.0|20.0|24.0|19.5|null|null;"
			+ "3|20.0|11.0|17.0|114.9|2|0;3|20.0|21.0|20.5|138.9|0|0;4|null|null|null|null|null|null";

	@Test
	public void recalcularMetasPorExercicioCalculaAsDependentesEIsolaOErro() throws Exception {
		Element info = ok(RECALCULO, METAS_1_E_4).getChild("info");
		// Meta 2 averages 15 and 24 to 19.5. In January meta 3 counts the RJ sale and store 8's SP
		// sale, because the earlier SP sale falls before CORTE, so real is 15 + 2 = 17.0. Its
		// accumulated value is 1149 / 10 = 114.9, prev is 10 * 2 = 20 and prevAcum is 10 + 1 = 11.
		// Farol 2 fits since 17 <= 20, while February's 20.5 > 20 falls through to the temReal
		// rule, giving 0.
		assertEquals(CALCULADO, consulta(VALORES));
		// No farol fails here, so erroFarois is absent and reads as null.
		assertEquals("true|null", info.getAttributeValue("erroIndicadores") + "|" + info.getAttributeValue("erroFarois"));
		assertTrue(new File(SWRepositoryUtils.getBaseFolder(), info.getAttributeValue("logFilePath")).isFile());
		// Meta 1's rows carry MANUAL S and the user 0 that TesteServico sets in mgegi.codusu.
		assertEquals("S|0", consulta("SELECT DISTINCT MANUAL, CODUSU FROM TMIRME WHERE NUMET = 1"));
	}

	@Test
	public void recalcularMetasPorExercicioComOAtualizadorAntigo() throws Exception {
		sql("INSERT INTO PARAMETRO VALUES ('GEATUALIZANTIGO', 'S')");
		Element info = ok(RECALCULO, METAS_1_E_4).getChild("info");
		assertEquals(CALCULADO, consulta(VALORES));
		assertEquals("true", info.getAttributeValue("erroIndicadores"));
	}

	@Test
	public void atualizadorAntigoRegistraCicloEDivisaoPorZero() throws Exception {
		// Meta 1 now reads real(2) while meta 2 reads real(1), which forms a cycle, and meta 4
		// divides by zero; the log must name both.
		sql("INSERT INTO PARAMETRO VALUES ('GEATUALIZANTIGO', 'S'); UPDATE TMIMET SET EXPSQLREALPER = NULL, EXPVALREALPER = 'resultado = real(2);' WHERE NUMET = 1;"
				+ "UPDATE TMIMET SET EXPVALREALPER = 'resultado = 1 / 0;' WHERE NUMET = 4");
		Element info = ok(RECALCULO, METAS_1_E_4).getChild("info");
		String log = new String(Files.readAllBytes(new File(SWRepositoryUtils.getBaseFolder(), info.getAttributeValue("logFilePath")).toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("dependência cíclica"));
		assertTrue(log.contains("divisão por zero"));
	}

	@Test
	public void periodosFechadosFicamComoEstaoQuandoOParametroImpede() throws Exception {
		sql("UPDATE TMIRME SET VLRREAL = -1, FECHADO = 'S' WHERE PERINI = DATE '2026-01-01'");
		ok(RECALCULO, METAS_1_E_4);
		// Without the parameter a closed period is recalculated, so its -1 becomes 150 again.
		assertEquals("1|150;1|240", consulta("SELECT NUMET, VLRREAL FROM TMIRME WHERE NUMET = 1 ORDER BY PERINI"));
		sql("INSERT INTO PARAMETRO VALUES ('mgegi.impedir.recalculo.periodos.fechados', 'true'); UPDATE TMIRME SET VLRREAL = -1 WHERE PERINI = DATE '2026-01-01'");
		ok(RECALCULO, METAS_1_E_4);
		// With the parameter the closed January keeps -1, and February accumulates onto it: -1 +
		// 240 = 239.
		assertEquals("1|-1|150;1|240|239", consulta("SELECT NUMET, VLRREAL, VLRREALACUM FROM TMIRME WHERE NUMET = 1 ORDER BY PERINI"));
	}

	@Test
	public void farolInvalidoMarcaErroDeFarolSemGravarAMeta() throws Exception {
		// A farol 5 on meta 2 sets erroFarois. Meta 2 and meta 3, which reads it, stay null, while
		// meta 1 is still written.
		sql("INSERT INTO TMIFME VALUES (2, 5, 'resultado = 1;', 1)");
		Element info = ok(RECALCULO, METAS_1_E_4).getChild("info");
		assertEquals("true", info.getAttributeValue("erroFarois"));
		assertEquals("1|150;2|null;3|null", consulta("SELECT NUMET, VLRREAL FROM TMIRME WHERE PERINI = DATE '2026-01-01' AND NUMET < 4 ORDER BY 1"));
	}

	@Test
	public void farolEscolhePelaOrdemEPercentualPelaOrientacao() throws Exception {
		// With a manual prev of 20, meta 2's percReal is 15 / 20 = 75% and then 24 / 20 = 120%, so
		// the rules give -1 and then 1.
		sql("INSERT INTO TMIFME VALUES (2, 1, 'resultado = percReal() > 100;', 1), (2, -1, 'resultado = percReal() <= 100;', 2);"
				+ "UPDATE TMIMET SET TIPPREV = 'M', EXPVALPREVPER = NULL WHERE NUMET = 2; UPDATE TMIRME SET VLRPREV = 20 WHERE NUMET = 2");
		ok(RECALCULO, METAS_1_E_4);
		assertEquals("-1;1", consulta("SELECT FAROL FROM TMIRME WHERE NUMET = 2 ORDER BY PERINI"));
		// Orientation E together with this parameter puts each month on the other side of 100, so
		// the two farois swap.
		sql("UPDATE TMIIND SET ORIENTACAO = 'E'; INSERT INTO PARAMETRO VALUES ('mgegi.realizado.conforme.orientacao.farol', 'S')");
		ok(RECALCULO, METAS_1_E_4);
		assertEquals("1;-1", consulta("SELECT FAROL FROM TMIRME WHERE NUMET = 2 ORDER BY PERINI"));
	}

	@Test
	public void metasDependentesFechaATransitividadeNoExercicio() throws Exception {
		// Meta 5 reads 3 and 1 (REALACUM in upper case), 6 reads 5, and 7 reads 1 but is not
		// linked to exercise 1. Meta 1 now reads itself and meta 2.
		sql("INSERT INTO TMIMET (NUMET, EXPVALREALPER) VALUES (5, 'resultado = temReal(3) ? REALACUM(1) : 0;'), (6, 'resultado = real(5);'), (7, 'resultado = real(1);');"
				+ "INSERT INTO TMIMXE VALUES (5, 1), (6, 1); UPDATE TMIMET SET EXPVALREALPER = 'resultado = real(1) + prev(2);' WHERE NUMET = 1");
		// From meta 1 the search reaches 2, 3 and 5, then 6; meta 7 stays out because it is not in
		// the exercise.
		assertEquals("[1, 2, 3, 5, 6]", dependentes(1));
		// Since meta 1 now reads prev(2), starting at 2 reaches 1 and from there the same set.
		assertEquals("[1, 2, 3, 5, 6]", dependentes(2));
		assertEquals("[6]", dependentes(6));
		assertEquals("", consulta("SELECT * FROM METAS_UTIL"));
	}

	@Test
	public void erroSemRollbackOnlyConfirmaOQueJaFoiGravado() throws Exception {
		sql("INSERT INTO METAS_UTIL VALUES (99)");
		// The second exercise lacks CODEXE, so the call fails, yet METAS_UTIL ends empty. The work
		// done before the failure, which removed the 99 row, is kept rather than rolled back.
		erro(RECALCULO, "<exercicios><exercicio CODEXE=\"1\"><meta>2</meta></exercicio><exercicio><meta>1</meta></exercicio></exercicios>");
		assertEquals("", consulta("SELECT * FROM METAS_UTIL"));
	}

	private String dependentes(int meta) throws Exception {
		// The TreeSet sorts the metas, so the expected strings don't depend on the order getMetas
		// returns them in.
		Element exercicios = new SAXBuilder().build(new StringReader("<exercicios><exercicio CODEXE=\"1\"><meta>" + meta + "</meta></exercicio></exercicios>")).getRootElement();
		return new TreeSet<BigDecimal>(MetasGerenciaisUtil.getMetasComDependentes(exercicios, new JdbcWrapper(null)).getMetas()).toString();
	}

	@Test
	public void validarExpressaoPorTipoDeCalculo() throws Exception {
		for (String tipo : new String[] { "P", "PA", "R", "RA" }) {
			ok("MetasGerenciaisSP.validarExpressao", "<params nuMeta=\"3\" tipCalc=\"" + tipo + "\" expressao=\"resultado = real(2) + val_sql;\"/>");
		}
		// The XML escapes reach the service as >= and &&.
		ok("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"F\" expressao=\"resultado = percReal() &gt;= 100 &amp;&amp; temPrev();\"/>");
		assertTrue(erro("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"RA\" expressao=\"resultado = x.y;\"/>").contains("\"x\" is not defined"));
		assertTrue(erro("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"P\" expressao=\"resultado = ;\"/>").contains("syntax error"));
		assertTrue(erro("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"F\" expressao=\"resultado = 5;\"/>").contains("Farol"));
		assertTrue(erro("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"R\" expressao=\"resultado = java.lang.Math.abs(-2);\"/>").contains("not a function"));
		assertEquals("Tipo de calculo não encontrado", erro("MetasGerenciaisSP.validarExpressao", "<params tipCalc=\"X\" expressao=\"resultado = 1;\"/>"));
	}

	/** Metas 1 (monthly at 06:30) and 2 (weekly) are due, 3 is not, 4 fails; the closed January of 2 stays. */
	private void executarJob() throws Exception {
		// Meta 3's next run is moved into the future so it is not due, and meta 2's January is
		// closed.
		sql("UPDATE TMIMET SET DHPROXATUAL = CURRENT_TIMESTAMP + 3 WHERE NUMET = 3; UPDATE TMIRME SET FECHADO = 'S' WHERE NUMET = 2 AND PERINI = DATE '2026-01-01'");
		ok("AtualizadorIndicadoresJob.onSchedule", "");
		assertEquals("0", consulta("SELECT COUNT(*) FROM TMIRME WHERE VLRREAL IS NOT NULL"));
		sql("INSERT INTO PARAMETRO VALUES ('mgegi.executa.job.atualizador.indicadores', 'S')");
		ok("AtualizadorIndicadoresJob.onSchedule", "");
		// Meta 2's closed January stays null here even without the impedir parameter, while
		// February gets 240 * 0.1 = 24.0. Meta 3 was not due and meta 4 fails.
		assertEquals("1|150;1|240;2|null;2|24.0;3|null;3|null;4|null", consulta("SELECT NUMET, VLRREAL FROM TMIRME ORDER BY NUMET, PERINI"));
		// Meta 1 is next due on the first day of next month at 06:30, which comes from HORARIOATU
		// 630.
		Calendar mensal = Calendar.getInstance();
		mensal.set(Calendar.DAY_OF_MONTH, 1);
		mensal.add(Calendar.MONTH, 1);
		mensal.set(Calendar.HOUR_OF_DAY, 6);
		mensal.set(Calendar.MINUTE, 30);
		// Advancing a day at a time until DAY_OF_WEEK_IN_MONTH changes stops on day 8, 15, 22 or
		// 29, or on the first of the next month; starting from the 10th, it stops on the 15th.
		Calendar semanal = Calendar.getInstance();
		int semana = semanal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
		while (semana == semanal.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
			semanal.add(Calendar.DAY_OF_MONTH, 1);
		}
		semanal.set(Calendar.HOUR_OF_DAY, 0);
		semanal.set(Calendar.MINUTE, 0);
		// %tF prints yyyy-MM-dd. Meta 3 is left out because its next run depends on the clock, and
		// failing meta 4 has no next run.
		String esperado = String.format("1|%1$tF 06:30:00;2|%2$tF 00:00:00;4|null", mensal, semanal);
		assertEquals(esperado, consulta("SELECT NUMET, DHPROXATUAL FROM TMIMET WHERE NUMET <> 3 ORDER BY 1"));
		// The automatic run must leave a log whose name starts with Automatica in this folder.
		File[] logs = new File(SWRepositoryUtils.getBaseFolder(), "log/Gestão Estratégica").listFiles();
		boolean automatica = false;
		for (File log : logs) {
			automatica |= log.getName().startsWith("Automatica");
		}
		assertTrue(automatica);
	}

	@Test
	public void onScheduleRecalculaAsMetasVencidasEAgendaAProxima() throws Exception {
		executarJob();
	}

	@Test
	public void onScheduleComOAtualizadorAntigo() throws Exception {
		sql("INSERT INTO PARAMETRO VALUES ('GEATUALIZANTIGO', 'S')");
		executarJob();
	}
}
