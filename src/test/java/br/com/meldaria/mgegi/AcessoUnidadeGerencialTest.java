/*
 * Checks the unit-access service end to end. Before each test it seeds user groups, users and two
 * units, and sets user 1 as the caller through the mgegi.codusu system property. Each test then
 * calls a service method through ok or erro and compares the returned XML or the TMIAUG rows with
 * fixed strings.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class AcessoUnidadeGerencialTest extends TesteServico {

	private static final String SP = "AcessoUnidadeGerencialSP.";

	@Before
	public void dados() throws Exception {
		// Unit 2 is inserted before unit 1, so the expected "1,2" shows that the listing is sorted
		// by code and not by insertion order.
		sql("INSERT INTO GRUPO_USUARIO VALUES (0, 'Sem grupo'), (10, 'Gestores'), (20, 'Analistas');"
				+ "INSERT INTO USUARIO VALUES (0, 'SUP', 0), (1, 'Ana', 10), (2, 'Bruno', 20), (3, 'Carla', 10);"
				+ "INSERT INTO TMIUNG (CODUNG, DESCRICAO, UNIDADE) VALUES (2, 'Vendas', '01.01'), (1, 'Diretoria', '01')");
		// User 1 is Ana in group 10. The user and group lists below are expected to leave out both
		// this user and this group.
		System.setProperty("mgegi.codusu", "1");
	}

	@Test
	public void buscarUnidadesGerenciaisListaTodasPorCodigo() throws Exception {
		Element resultado = ok(SP + "buscarUnidadesGerenciais", "").getChild("resultado");
		assertEquals("1,2", lista(resultado, "CODIGO"));
		assertEquals("Diretoria,Vendas", lista(resultado, "NOME"));
	}

	@Test
	public void buscarUsuariosGruposOmiteChamadorESeuGrupoECodigoZero() throws Exception {
		Element usuarios = ok(SP + "buscarUsuariosGrupos", "<params buscarUsuarios=\"true\"/>").getChild("resultado");
		// Users 0 and 1 are dropped, but Carla still appears although she shares group 10 with the
		// caller. Leaving out the caller's group applies only to the group list.
		assertEquals("2,3", lista(usuarios, "CODIGO"));
		assertEquals("Bruno,Carla", lista(usuarios, "NOME"));
		// Of groups 0, 10 and 20, only 20 remains once code 0 and the caller's group 10 are
		// removed.
		Element grupos = ok(SP + "buscarUsuariosGrupos", "<params buscarUsuarios=\"false\"/>").getChild("resultado");
		assertEquals("20", lista(grupos, "CODIGO"));
	}

	@Test
	public void salvarAcessosGravaUsuariosEGruposSemDuplicar() throws Exception {
		// The row order, read from the expected string, is unit, user, group, flag. This existing
		// row for user 2 in unit 2 has flag N, and after the save it must be the single row
		// 2|2|0|S, not a second copy.
		sql("INSERT INTO TMIAUG VALUES (2, 2, 0, 'N')");
		ok(SP + "salvarAcessos", "<param salvarUsuarios=\"true\"><acessos><c>2</c><c>3</c></acessos><unidades><c>2</c></unidades></param>");
		ok(SP + "salvarAcessos", "<param salvarUsuarios=\"false\"><acessos><c>20</c></acessos><unidades><c>1</c><c>2</c></unidades></param>");
		String esperado = "1|0|20|S;2|0|20|S;2|2|0|S;2|3|0|S";
		assertEquals(esperado, consulta("SELECT * FROM TMIAUG ORDER BY 1, 2, 3"));

		// A request with no acessos element has to fail, and the next assertion shows that nothing
		// it touched was kept.
		assertTrue(erro(SP + "salvarAcessos", "<param salvarUsuarios=\"true\"><unidades><c>1</c></unidades></param>").length() > 0);
		assertEquals(esperado, consulta("SELECT * FROM TMIAUG ORDER BY 1, 2, 3"));
	}
}
