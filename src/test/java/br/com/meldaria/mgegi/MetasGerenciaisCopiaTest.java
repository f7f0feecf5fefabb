/*
 * Tests the MetasGerenciaisSP services that copy exercise links, farois and parameters between
 * metas, list other metas and open or close periods. Each test makes one ok call over the rows
 * dados seeds, then reads a table back as "a|b;c|d" text.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class MetasGerenciaisCopiaTest extends TesteServico {

	private static final String SP = "MetasGerenciaisSP.";

	@Before
	public void dados() throws Exception {
		// Meta 2 already has a farol 1, a LOJA parameter and a link to exercise 2, so each copy
		// can show what it keeps.
		sql("INSERT INTO TMIMET (NUMET, DESCRICAO) VALUES (0, 'Raiz'), (1, 'Vendas'), (2, 'Margem'), (3, 'Custos');"
				+ "INSERT INTO TMIMXE VALUES (1, 1), (2, 1), (2, 2);"
				+ "INSERT INTO TMIFME VALUES (1, 1, 'resultado = percReal() >= 100;', 1), (1, -1, 'resultado = true;', 2), (2, 1, 'resultado = false;', 1), (3, 2, 'x', 1);"
				+ "INSERT INTO TMIPME VALUES (1, 'LOJA', 'N', 'N', 'F1', '7'), (1, 'UFS', 'T', 'S', NULL, 'SP'), (2, 'LOJA', 'N', 'N', NULL, '9'), (3, 'ANO', 'N', 'N', NULL, '1')");
	}

	@Test
	public void copiaMetasExercicioVinculaSoAsQueFaltam() throws Exception {
		ok(SP + "copiaMetasExercicio", "<exercicios codExeOrig=\"1\" codExeDest=\"2\"/>");
		// Exercise 1 holds metas 1 and 2, and 2 is already in exercise 2, so only the pair 1|2 is
		// added and no second 2|2 appears.
		assertEquals("1|1;1|2;2|1;2|2", consulta("SELECT * FROM TMIMXE ORDER BY 1, 2"));
	}

	@Test
	public void copiaFaroisMetaMantemOsQueJaExistem() throws Exception {
		ok(SP + "copiaFaroisMeta", "<metas nuMetOrig=\"1\" nuMetDest=\"2\"/>");
		// Only farol -1 arrives, with its ORDEMAVAL 2, while meta 2's own farol 1 keeps 'resultado
		// = false;'.
		assertEquals("-1|resultado = true;|2;1|resultado = false;|1", consulta("SELECT FAROL, EXPFAROL, ORDEMAVAL FROM TMIFME WHERE NUMET = 2 ORDER BY 1"));
	}

	@Test
	public void copiaParametroMetaMantemOsQueJaExistem() throws Exception {
		ok(SP + "copiaParametroMeta", "<metas nuMetOrig=\"1\" nuMetDest=\"2\"/>");
		// LOJA keeps meta 2's own value 9 and its null FONTE, while the missing UFS is copied from
		// meta 1.
		assertEquals("LOJA|N|N|null|9;UFS|T|S|null|SP", consulta("SELECT NOMEPAR, TIPO, LISTA, FONTE, VALOR FROM TMIPME WHERE NUMET = 2 ORDER BY 1"));
	}

	@Test
	public void exportaFaroisMetaSubstituiOuCompleta() throws Exception {
		// Replacing leaves each target exactly meta 1's farois: meta 2's false expression is
		// overwritten and meta 3's farol 2 is gone.
		ok(SP + "exportaFaroisMeta", "<params nuMet=\"1\" substituir=\"true\"><metas><m>2</m><m>3</m></metas></params>");
		assertEquals("2|-1|resultado = true;;2|1|resultado = percReal() >= 100;;3|-1|resultado = true;;3|1|resultado = percReal() >= 100;",
				consulta("SELECT NUMET, FAROL, EXPFAROL FROM TMIFME WHERE NUMET > 1 ORDER BY 1, 2"));
		sql("UPDATE TMIFME SET EXPFAROL = 'y' WHERE NUMET = 3 AND FAROL = 1; DELETE FROM TMIFME WHERE NUMET = 3 AND FAROL = -1");
		// Completing only adds what is missing, so -1 returns while farol 1 keeps the edited 'y'.
		ok(SP + "exportaFaroisMeta", "<params nuMet=\"1\"><metas><m>3</m></metas></params>");
		assertEquals("-1|resultado = true;;1|y", consulta("SELECT FAROL, EXPFAROL FROM TMIFME WHERE NUMET = 3 ORDER BY 1"));
	}

	@Test
	public void exportaParametroMetaSubstituiOuCompleta() throws Exception {
		// Names that already exist keep their values (meta 2's LOJA 9, meta 3's ANO), and missing
		// ones come from meta 1.
		ok(SP + "exportaParametroMeta", "<params nuMet=\"1\" substituir=\"false\"><metas><m>2</m><m>3</m></metas></params>");
		assertEquals("2|LOJA|9;2|UFS|SP;3|ANO|1;3|LOJA|7;3|UFS|SP", consulta("SELECT NUMET, NOMEPAR, VALOR FROM TMIPME WHERE NUMET > 1 ORDER BY 1, 2"));
		// Replacing overwrites by name, so meta 2's LOJA takes meta 1's FONTE F1 and value 7.
		ok(SP + "exportaParametroMeta", "<params nuMet=\"1\" substituir=\"true\"><metas><m>2</m></metas></params>");
		assertEquals("LOJA|F1|7;UFS|null|SP", consulta("SELECT NOMEPAR, FONTE, VALOR FROM TMIPME WHERE NUMET = 2 ORDER BY 1"));
	}

	@Test
	public void buscarMetaGestaoIndicadoresOmiteADadaEAZero() throws Exception {
		// Asked for meta 2, the result leaves out meta 2 itself and meta 0.
		Element resultado = ok(SP + "buscarMetaGestaoIndicadores", "<params nuMet=\"2\"/>").getChild("resultado");
		assertEquals("1,3", lista(resultado, "NUMET"));
		assertEquals("Vendas,Custos", lista(resultado, "DESCRICAO"));
	}

	@Test
	public void abrirFecharMetasExercicioPelaDataDeFechamento() throws Exception {
		sql("INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, FECHADO) VALUES (1, 1, DATE '2026-01-01', DATE '2026-01-31', 'N'),"
				+ " (1, 1, DATE '2026-02-01', DATE '2026-02-28', 'N'), (1, 1, DATE '2026-03-01', DATE '2026-03-31', 'S'), (1, 2, DATE '2026-01-01', DATE '2026-01-31', 'N')");
		// The second period ends exactly on dtFechamento and is closed too, while exercise 2's row
		// stays open.
		ok(SP + "abrirFecharMetasExercicio", "<params codExe=\"1\" dtFechamento=\"28/02/2026\" isFechamento=\"true\"/>");
		assertEquals("S;S;S;N", consulta("SELECT FECHADO FROM TMIRME ORDER BY CODEXE, PERINI"));
		// Reopening opens the period that starts on dtFechamento and the one after it, while the
		// first period stays closed.
		ok(SP + "abrirFecharMetasExercicio", "<params codExe=\"1\" dtFechamento=\"01/02/2026\" isFechamento=\"false\"/>");
		assertEquals("S;N;N;N", consulta("SELECT FECHADO FROM TMIRME ORDER BY CODEXE, PERINI"));
	}
}
