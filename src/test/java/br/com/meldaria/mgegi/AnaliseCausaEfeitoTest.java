/*
 * Checks the cause-and-effect service. Each test starts with effects 1 and 2, one cause in effect
 * 1, plan 4 and caller 5. The tests cover creating a plan from an effect, adding, editing and
 * removing causes, and linking a cause to a plan, each read back through TMIPLA, TMICAU and
 * TMICEP.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AnaliseCausaEfeitoTest extends TesteServico {

	private static final String SP = "AnaliseCausaEfeitoSP.";

	@Before
	public void dados() throws Exception {
		sql("INSERT INTO TMIEFE (NUEFEITO, NUMET, DESCRICAO, CODEXE, CODUNG) VALUES (1, 10, 'Queda', 1, 2), (2, 11, 'Atraso', 1, 3);"
				+ "INSERT INTO TMICAU VALUES (1, 1, 'Mercado', 0, NULL);"
				+ "INSERT INTO TMIPLA (CODPLA, DESCRICAO) VALUES (4, 'Plano')");
		System.setProperty("mgegi.codusu", "5");
	}

	@Test
	public void criarPlanoAcaoCopiaDoEfeitoEVinculaACausa() throws Exception {
		// The new plan gets code 5, one above the existing plan 4. It takes unit 2, meta 10 and
		// exercise 1 from effect 1, puts caller 5 in both user columns and gets status P. TMICEP
		// then links effect 1, cause 1 and plan 5.
		assertEquals("5", ok(SP + "criarPlanoAcao", "<params nuEfeito=\"1\" codCausa=\"1\" descricao=\"Revisar\"/>").getChild("info").getAttributeValue("codPla"));
		assertEquals("2|10|1|Revisar|5|5|P", consulta("SELECT CODUNG, NUMET, CODEXE, DESCRICAO, CODUSU, CODUSUEXEC, STATUS FROM TMIPLA WHERE CODPLA = 5"));
		assertEquals("1|1|5", consulta("SELECT * FROM TMICEP"));
	}

	@Test
	public void criarPlanoAcaoComCausaInexistenteDesfazOPlano() throws Exception {
		// Cause 9 does not exist in effect 1, so the call fails and the plan it had started is
		// undone. Only plan 4 is left.
		erro(SP + "criarPlanoAcao", "<params nuEfeito=\"1\" codCausa=\"9\" descricao=\"Revisar\"/>");
		assertEquals("4", consulta("SELECT CODPLA FROM TMIPLA"));
	}

	@Test
	public void adicionarCausaGeraNumeroDentroDoEfeito() throws Exception {
		// Causes are numbered within their effect. Effect 1 already has cause 1, so the new one is
		// 2, while the first cause of effect 2 is 1. The fourth column takes codCausaPai, or 0
		// without it, and the fifth takes descrObs.
		assertEquals("2", ok(SP + "adicionarCausa", "<params nuEfeito=\"1\" codCausaPai=\"1\" descricao=\"Preço\" descrObs=\"Alto\"/>").getChild("info").getAttributeValue("nuCausa"));
		assertEquals("1", ok(SP + "adicionarCausa", "<params nuEfeito=\"2\" descricao=\"Equipe\"/>").getChild("info").getAttributeValue("nuCausa"));
		assertEquals("1|2|Preço|1|Alto;2|1|Equipe|0|null", consulta("SELECT * FROM TMICAU WHERE NUCAUSA > 1 OR NUEFEITO = 2 ORDER BY 1"));
	}

	@Test
	public void editarCausaMudaSoDescricaoEDetalhes() throws Exception {
		// Only the description and observation change. The fourth column keeps its seeded 0.
		ok(SP + "editarCausa", "<params nuEfeito=\"1\" codCausa=\"1\" descricao=\"Concorrência\" observacao=\"Preços\"/>");
		assertEquals("1|1|Concorrência|0|Preços", consulta("SELECT * FROM TMICAU"));
		assertTrue(erro(SP + "editarCausa", "<params nuEfeito=\"1\" codCausa=\"9\" descricao=\"x\"/>").startsWith("Registro não encontrado"));
	}

	@Test
	public void removerCausaPulaAQueNaoPodeSair() throws Exception {
		// Cause 2 is the only one with a TMICEP row, and it is also a child of cause 1.
		sql("INSERT INTO TMICAU VALUES (1, 2, 'Preço', 1, NULL), (1, 3, 'Equipe', 0, NULL); INSERT INTO TMICEP VALUES (1, 2, 4)");
		// The batch continues past cause 2, which is kept, and past the missing cause 9. Causes 3
		// and 1 are still removed, even though 1 is the parent of the surviving cause 2.
		ok(SP + "removerCausa", "<params><c nuEfeito=\"1\" codCausa=\"2\"/><c nuEfeito=\"1\" codCausa=\"9\"/><c nuEfeito=\"1\" codCausa=\"3\"/><c nuEfeito=\"1\" codCausa=\"1\"/></params>");
		assertEquals("2", consulta("SELECT NUCAUSA FROM TMICAU"));
	}

	@Test
	public void adicionarCausaPlanoAcaoDuplicadoFalhaSemGravar() throws Exception {
		ok(SP + "adicionarCausaPlanoAcao", "<params nuEfeito=\"1\" codCausa=\"1\" codPla=\"4\"/>");
		// A second identical link must fail without adding a row.
		erro(SP + "adicionarCausaPlanoAcao", "<params nuEfeito=\"1\" codCausa=\"1\" codPla=\"4\"/>");
		assertEquals("1|1|4", consulta("SELECT * FROM TMICEP"));
	}
}
