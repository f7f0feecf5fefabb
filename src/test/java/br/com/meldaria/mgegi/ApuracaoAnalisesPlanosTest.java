/*
 * Checks the analysis and action-plan calls of the results service around meta 1, which belongs to
 * unit 2 and has one February 2026 period. The seed has analysis 1, linked to the meta, and
 * analysis 2, which is unlinked. It also has plans 1 to 3: plan 2 is already linked through
 * TMIPXM, and plan 3 belongs to exercise 2. The tests create and link analyses and plans, then
 * check how the lists filter, sort and format them.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class ApuracaoAnalisesPlanosTest extends TesteServico {

	private static final String SP = "ApuracaoResultadoSP.";

	@Before
	public void dados() throws Exception {
		// The DESCRPERIODO of the TMIRME row is used both to name analyses and to show their
		// PERINI. Efforts are stored in minutes, so 135, 60 and 61 appear later as 2:15, 1:00 and
		// 1:01.
		sql("INSERT INTO TMIUNG (CODUNG, DESCRICAO) VALUES (2, 'Vendas');"
				+ "INSERT INTO TMIMET (NUMET, DESCRICAO, CODUNG) VALUES (1, 'Vender mais', 2);"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, DESCRPERIODO) VALUES (1, 1, DATE '2026-02-01', DATE '2026-02-28', 'Fevereiro/2026');"
				+ "INSERT INTO TMIEFE (NUEFEITO, NUMET, DESCRICAO, CODEXE, CODUNG, PERINI, DTANALISE) VALUES"
				+ " (1, 1, 'Queda', 1, 2, DATE '2026-02-01', TIMESTAMP '2026-02-05 10:00:00'), (2, NULL, 'Solta', 1, 2, NULL, TIMESTAMP '2026-03-01 08:00:00');"
				+ "INSERT INTO TMIPLA (CODPLA, CODUNG, CODEXE, DTPLA, DESCRICAO, STATUS, ESFORCOPREVISTO, ESFORCOREALIZADO) VALUES"
				+ " (1, 2, 1, TIMESTAMP '2026-02-10 09:30:00', 'Antigo', 'E', 135, NULL), (2, 2, 1, TIMESTAMP '2026-03-10 14:05:00', 'Novo', 'F', 60, 61),"
				+ " (3, 2, 2, TIMESTAMP '2026-03-10 14:05:00', 'Outro exercício', 'P', NULL, NULL);"
				+ "INSERT INTO TMIPXM VALUES (2, 1)");
		System.setProperty("mgegi.codusu", "5");
	}

	@Test
	public void criarAnaliseLevaNomeDaMetaEDoPeriodo() throws Exception {
		// The periodo 01/02/2026 matches the TMIRME period, so analysis 3 is named as the meta
		// description plus " - Fevereiro/2026". Without periodo, analysis 4 keeps only the meta
		// name and a null PERINI. Both start with FINALIZADA set to N.
		assertEquals("3", ok(SP + "criarAnalise", "<param meta=\"1\" exercicio=\"1\" unidade=\"2\" periodo=\"01/02/2026\"/>").getAttributeValue("ANALISE"));
		assertEquals("4", ok(SP + "criarAnalise", "<param meta=\"1\" exercicio=\"1\" unidade=\"2\"/>").getAttributeValue("ANALISE"));
		assertEquals("3|1|Vender mais - Fevereiro/2026|1|2|2026-02-01 00:00:00|N;4|1|Vender mais|1|2|null|N",
				consulta("SELECT NUEFEITO, NUMET, DESCRICAO, CODEXE, CODUNG, PERINI, FINALIZADA FROM TMIEFE WHERE NUEFEITO > 2 ORDER BY 1"));
		// An unknown meta fails with exactly this message, and nothing else is asserted about it.
		assertEquals("Meta 9 não encontrada", erro(SP + "criarAnalise", "<param meta=\"9\" exercicio=\"1\"/>"));
	}

	@Test
	public void vincularAnaliseAMeta() throws Exception {
		// The call returns the analysis number and fills its NUMET.
		assertEquals("2", ok(SP + "vincularAnalise", "<param meta=\"1\" codAnalise=\"2\"/>").getAttributeValue("ANALISE"));
		assertEquals("1", consulta("SELECT NUMET FROM TMIEFE WHERE NUEFEITO = 2"));
	}

	@Test
	public void buscaAnalisesDaMetaOuSemVinculo() throws Exception {
		// Analysis 3 has a later DTANALISE than analysis 1.
		sql("INSERT INTO TMIEFE (NUEFEITO, NUMET, DESCRICAO, CODUNG, DTANALISE) VALUES (3, 1, 'Recente', 2, TIMESTAMP '2026-04-01 00:00:00')");
		Element analises = ok(SP + "buscaAnalises", "<param meta=\"1\"/>").getChild("ANALISES");
		// Newest first: 3 (1 April) before 1 (5 February). Analysis 2 has no meta and is left out.
		assertEquals("3,1", lista(analises, "NUEFEITO"));
		// PERINI is shown as the period description. It is empty for analysis 3, whose PERINI is
		// null.
		assertEquals(",Fevereiro/2026", lista(analises, "PERINI"));
		assertEquals("Vendas,Vendas", lista(analises, "CODUNG"));
		assertEquals("01/04/2026,05/02/2026", lista(analises, "DTANALISE"));
		// With isVincular the list turns to analyses that have no meta, which here is only
		// analysis 2.
		assertEquals("2", lista(ok(SP + "buscaAnalises", "<param meta=\"1\" isVincular=\"true\"/>").getChild("ANALISES"), "NUEFEITO"));
	}

	@Test
	public void criarPlanoAcaoComPadroes() throws Exception {
		// Plan 4 is the next free code. It takes its description from the meta, its unit and
		// exercise from the parameters, caller 5 in both user columns and status P. The last
		// column checks that DTPLA falls within the last day.
		assertEquals("4", ok(SP + "criarPlanoAcao", "<param meta=\"1\" unidade=\"2\" exercicio=\"1\"/>").getAttributeValue("CODPLA"));
		assertEquals("2|1|1|Vender mais|5|5|P|TRUE", consulta("SELECT CODUNG, NUMET, CODEXE, DESCRICAO, CODUSU, CODUSUEXEC, STATUS,"
				+ " DTPLA > CURRENT_TIMESTAMP - 1 FROM TMIPLA WHERE CODPLA = 4"));
	}

	@Test
	public void vincularPlanoAcaoAMeta() throws Exception {
		assertEquals("1", ok(SP + "vincularPlanoAcao", "<param meta=\"1\" codPla=\"1\"/>").getAttributeValue("CODPLA"));
		// The new link (1,1) sits next to the seeded (2,1).
		assertEquals("1|1;2|1", consulta("SELECT * FROM TMIPXM ORDER BY 1"));
	}

	@Test
	public void buscaPlanosAcaoMetaVinculadosDoExercicio() throws Exception {
		// Plan 2 is the only plan that is both linked to meta 1 and in exercise 1. Status F is
		// shown as Finalizado, DTPLA as dd/MM/yyyy HH:mm, the unit by its description, and 60 and
		// 61 minutes as 1:00 and 1:01.
		Element plano = ok(SP + "buscaPlanosAcaoMeta", "<param meta=\"1\" exercicio=\"1\"/>").getChild("PLANOS").getChild("PLANO");
		assertEquals("2|Novo|10/03/2026 14:05|Finalizado|Vendas|1:00|1:01", plano.getAttributeValue("CODPLA") + "|" + plano.getAttributeValue("DESCRICAO") + "|"
				+ plano.getAttributeValue("DTPLA") + "|" + plano.getAttributeValue("STATUS") + "|" + plano.getAttributeValue("CODUNG") + "|"
				+ plano.getAttributeValue("ESFORCOPREVISTO") + "|" + plano.getAttributeValue("ESFORCOREALIZADO"));
	}

	@Test
	public void buscaPlanosAcaoNaoVinculadosDoExercicio() throws Exception {
		// Plan 2 is excluded because it is linked, and plan 3 because it is in exercise 2, which
		// leaves plan 1. Its status E reads Execução, 135 minutes reads 2:15 and its null realized
		// effort reads 0:00.
		Element planos = ok(SP + "buscaPlanosAcao", "<param meta=\"1\" exercicio=\"1\"/>").getChild("PLANOS");
		assertEquals("1", lista(planos, "CODPLA"));
		assertEquals("Execução|2:15|0:00", lista(planos, "STATUS") + "|" + lista(planos, "ESFORCOPREVISTO") + "|" + lista(planos, "ESFORCOREALIZADO"));
	}
}
