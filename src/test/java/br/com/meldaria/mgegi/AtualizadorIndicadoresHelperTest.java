/*
 * Checks AtualizadorIndicadoresHelper without the service layer. resolverMetas fills predicted or
 * realized values of each TMIRME period for the given metas and schedules their next update in
 * TMIMET. resolverFarois then evaluates the TMIFME rules into FAROL and FAROLACUM. The houveErros
 * methods report failures, and each meta's run is logged to a file that log reads back. Metas are
 * built with criarMeta for exercise 1, January 2026.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.Meta;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.TipoAtualizacao;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

/**
 * The public helper as a caller uses it. Meta 1: SQL with the parameter LOJA; meta 2: JavaScript
 * reading real(1); meta 3: a script that fails on its second line.
 */
public class AtualizadorIndicadoresHelperTest extends TesteServico {

	private AtualizadorIndicadoresHelper helper;

	@Before
	public void dados() throws Exception {
		// The table may already exist from an earlier test, so it is emptied first. In January
		// store 7 sells 100 + 50.5 = 150.5 and store 8 sells 999. The February sale falls outside
		// every sum.
		sql("CREATE TABLE IF NOT EXISTS VENDAS (DATA DATE, LOJA NUMBER(5), UF VARCHAR2(2), VALOR NUMBER(12,2)); DELETE FROM VENDAS;"
				+ "INSERT INTO VENDAS (DATA, LOJA, VALOR) VALUES (DATE '2026-01-10', 7, 100), (DATE '2026-01-20', 7, 50.5), (DATE '2026-01-25', 8, 999), (DATE '2026-02-05', 7, 200);"
				+ "INSERT INTO TMIEXE VALUES (1, '2026', DATE '2026-01-01', DATE '2026-12-31');"
				+ "INSERT INTO TMIMET (NUMET, CODUNG, TIPOACUMPREV, TIPOREALACUM, EXPSQLREALPER, EXPVALREALPER, EXPVALPREVPER, EXPSQLREALACUM, PERIODICIDADEATU, HORARIOATU) VALUES"
				+ " (1, 1, 'S', 'C', 'SELECT SUM(VALOR) FROM VENDAS WHERE DATA BETWEEN :PERINI AND :PERFIN AND LOJA = :LOJA', NULL, 'resultado = 100;',"
				+ " 'SELECT SUM(VALOR) FROM VENDAS WHERE DATA BETWEEN :PERINIACUM AND :PERFIN', 4, 800),"
				+ " (2, 1, 'A', 'A', NULL, 'resultado = real(1) / 3;', 'resultado = prev(1) / 2;', NULL, 1, 0),"
				+ " (3, 1, NULL, NULL, NULL, 'var a = 1;\nresultado = x.y;', NULL, NULL, 1, 0);"
				+ "INSERT INTO TMIPME (NUMET, NOMEPAR, TIPO, LISTA, VALOR) VALUES (1, 'LOJA', 'N', 'N', '7');"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, VLRPREVACUM, VLRREALACUM) VALUES (1, 1, DATE '2026-01-01', DATE '2026-01-31', NULL, NULL),"
				+ " (2, 1, DATE '2026-01-01', DATE '2026-01-31', 77, 33), (3, 1, DATE '2026-01-01', DATE '2026-01-31', NULL, NULL);"
				+ "INSERT INTO TMIFME VALUES (1, 1, 'resultado = percReal() >= 100;', 1), (1, -1, 'resultado = true;', 2), (2, 1, 'var x = real();', 1)");
		helper = new AtualizadorIndicadoresHelper();
	}

	private List<Meta> metas(int... numets) throws Exception {
		List<Meta> metas = new ArrayList<Meta>();
		for (int numet : numets) {
			// Each meta is for exercise 1, period 1 to 31 January 2026.
			metas.add(helper.criarMeta(BigDecimal.valueOf(numet), BigDecimal.ONE, Timestamp.valueOf("2026-01-01 00:00:00"), Timestamp.valueOf("2026-01-31 00:00:00")));
		}
		return metas;
	}

	private static String log(String caminho) throws Exception {
		// Logs sit under the repository base folder, one path per exercise, meta and kind of run.
		File arquivo = new File(SWRepositoryUtils.getBaseFolder(), "log/Gestão por Indicadores/exercicio_1/" + caminho);
		return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void resolverMetasNaOrdemDasDependencias() throws Exception {
		// Meta 2 comes first but reads real(1), so the expected values show that meta 1 is
		// resolved before it.
		List<Meta> metas = metas(2, 1);
		for (TipoAtualizacao tipo : TipoAtualizacao.values()) {
			helper.resolverMetas(tipo, metas);
		}
		assertFalse(helper.houveErrosIndicadores());
		// Meta 1's real value is the January sum for LOJA 7, 150.5. Its accumulated SQL has no
		// store filter, so it gives 150.5 + 999 = 1149.5. Meta 2 gets 150.5 / 3 = 50.166667 and
		// 100 / 2 = 50, while its accumulated values keep the seeded 77 and 33.
		assertEquals("1|100|100|150.5|1149.5;2|50|77|50.166667|33",
				consulta("SELECT NUMET, VLRPREV, VLRPREVACUM, VLRREAL, VLRREALACUM FROM TMIRME WHERE NUMET < 3 ORDER BY 1"));
		assertEquals("0", consulta("SELECT COUNT(*) FROM TMIRME WHERE NUMET < 3 AND (DHALTERPREV IS NULL OR DHALTERREAL IS NULL)"));
		Calendar proxima = Calendar.getInstance();
		proxima.set(Calendar.DAY_OF_MONTH, 1);
		proxima.add(Calendar.MONTH, 1);
		Calendar amanha = Calendar.getInstance();
		amanha.add(Calendar.DAY_OF_MONTH, 1);
		// Meta 1 (periodicity 4, time 800) is next due on the first of next month at 08:00. Meta 2
		// (1, 0) is next due tomorrow at 00:00.
		assertEquals(String.format("1|%1$tF 08:00:00;2|%2$tF 00:00:00", proxima, amanha), consulta("SELECT NUMET, DHPROXATUAL FROM TMIMET WHERE NUMET < 3 ORDER BY 1"));
		assertTrue(log("meta_2/realizado").endsWith("Meta resolvida com sucesso!"));
		sql("UPDATE TMIMET SET PERIODICIDADEATU = 5 WHERE NUMET = 2");
		helper = new AtualizadorIndicadoresHelper();
		// Periodicity 5 schedules the next Sunday.
		helper.resolverMetas(TipoAtualizacao.REALIZADO, metas(2));
		Calendar domingo = Calendar.getInstance();
		// The do-while moves at least one day, so on a Sunday the expected date is a week later.
		do {
			domingo.add(Calendar.DAY_OF_MONTH, 1);
		} while (domingo.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
		assertEquals(String.format("%tF 00:00:00", domingo), consulta("SELECT DHPROXATUAL FROM TMIMET WHERE NUMET = 2"));
	}

	@Test
	public void resolverMetasComCicloDeDependenciasTerminaComErro() throws Exception {
		// Meta 1 now reads real(2) while meta 2 reads real(1). The cycle sets the error flag and
		// both real values stay null.
		sql("UPDATE TMIMET SET EXPSQLREALPER = NULL, EXPVALREALPER = 'resultado = real(2) + 1;' WHERE NUMET = 1");
		helper.resolverMetas(TipoAtualizacao.REALIZADO, metas(1, 2));
		assertTrue(helper.houveErrosIndicadores());
		assertEquals("null;null", consulta("SELECT VLRREAL FROM TMIRME WHERE NUMET < 3 ORDER BY NUMET"));
	}

	@Test
	public void resolverMetasRegistraALinhaDoErroDoScript() throws Exception {
		helper.resolverMetas(TipoAtualizacao.REALIZADO, metas(3));
		assertTrue(helper.houveErrosIndicadores());
		// The undefined x on the second script line is logged with that line number.
		assertTrue(log("meta_3/realizado").contains("ERRO : Linha do Script: 2"));
		assertEquals("null", consulta("SELECT VLRREAL FROM TMIRME WHERE NUMET = 3"));
		// The doubled quotes escape the single quotes inside the SQL literal. Each case must fail,
		// log its text and leave VLRREAL null. The first shows that a throw after setting
		// resultado still stores nothing.
		for (String[] caso : new String[][] { { "resultado = 5; throw ''sem dados'';", "sem dados" }, { "resultado = 10 / 0;", "divisão por zero" },
				{ "resultado = java.lang.Math.abs(-2);", "Linha do Script: 1" } }) {
			sql("UPDATE TMIMET SET EXPVALREALPER = '" + caso[0] + "' WHERE NUMET = 3");
			helper = new AtualizadorIndicadoresHelper();
			helper.resolverMetas(TipoAtualizacao.REALIZADO, metas(3));
			assertTrue(helper.houveErrosIndicadores());
			assertTrue(log("meta_3/realizado").contains(caso[1]));
			assertEquals("null", consulta("SELECT VLRREAL FROM TMIRME WHERE NUMET = 3"));
		}
	}

	@Test
	public void resolverFaroisPeloPrimeiroQueSeCumpre() throws Exception {
		// Metas 1 and 3 are resolved before their farol values are computed.
		List<Meta> metas = metas(1, 3);
		helper.resolverMetas(TipoAtualizacao.PREVISTO, metas);
		helper.resolverMetas(TipoAtualizacao.REALIZADO, metas);
		helper.resolverFarois(metas);
		assertFalse(helper.houveErrosFarois());
		// Meta 1 gets FAROL 1 and FAROLACUM -1. Meta 3 has no TMIFME rows and gets 0 for both.
		assertEquals("1|1|-1;3|0|0", consulta("SELECT NUMET, FAROL, FAROLACUM FROM TMIRME WHERE NUMET <> 2 ORDER BY 1"));
		assertTrue(log("meta_1/farol/acumulado").endsWith("Farol resolvido com sucesso!"));
	}

	@Test
	public void resolverFaroisSemResultadoBooleanoEErro() throws Exception {
		// Meta 2's only rule never assigns resultado, so the run fails and FAROL stays null.
		helper.resolverFarois(metas(2));
		assertTrue(helper.houveErrosFarois());
		assertTrue(log("meta_2/farol/realizado").contains("A variável \"resultado\" não foi declarada"));
		assertEquals("null", consulta("SELECT FAROL FROM TMIRME WHERE NUMET = 2"));
	}
}
