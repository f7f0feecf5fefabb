/*
 * Checks the results screen of the results service. buscarResultados returns the meta or unit tree
 * of an exercise as a flat METAS list. Each node carries its code in NUMET, its parent in
 * CODIGOPAI (-999999999 for a root) and a SHOWINFO flag, along with values, farol and period
 * history. The helpers arvore and no read that list. valores drives atualizarModoVisualizacao, and
 * desvios and percentuais pick fields out of its output. Every call passes a reference of 15 Feb
 * 2026 except the two tests that check the default reference.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * The results screen. Units 1 (01) > 2 (01.01) > 3 (01.01.01) and 1 > 4 (01.02); metas 10 (unit 1)
 * > 20 (2) > 30 (3, ESTRAT) and 10 > 40 (4, OPER) > 50 (3, ESTRAT); 60 (unit 4) hangs under 30.
 * User 7 reaches the branch of unit 2, user 8 nothing.
 */
public class ApuracaoResultadosTest extends TesteServico {

	private static final String SP = "ApuracaoResultadoSP.";
	/**
	 * Rebuilt by dados before each test and appended to each request as a referencia attribute.
	 */
	private static String ref;

	@Before
	public void dados() throws Exception {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the millis below are local midnight of 15 Feb 2026
		// and not the current time of day on that date.
		c.clear();
		c.set(2026, Calendar.FEBRUARY, 15);
		ref = " referencia=\"" + c.getTimeInMillis() + "\"";
		// The PARAMETRO value 2 selects the orientation-aware deviation that the deviation test
		// later changes. Indicator 1 has orientation A and indicator 2 has E. Meta 30 has no
		// February real value. Meta 20 has one finalized and one open analysis and plans 1 and 2.
		// Meta 40 has plan 3, and meta 10 has a finalized analysis and plan 4, which is in
		// exercise 2. The TMIAUG row gives group 10, and so user 7, unit 2.
		sql("INSERT INTO GRUPO_USUARIO VALUES (0, 'Sem grupo'), (10, 'Comercial');"
				+ "INSERT INTO USUARIO VALUES (7, 'Paula', 10), (8, 'Rui', 0);"
				+ "INSERT INTO PARAMETRO VALUES ('mgegi.configura.desvio.apuracao.resultado', '2');"
				+ "INSERT INTO TMIUNG VALUES (1, 'Diretoria', NULL, '01'), (2, 'Comercial', 1, '01.01'), (3, 'Vendas Sul', 2, '01.01.01'), (4, 'Financeiro', 1, '01.02');"
				+ "INSERT INTO TMIIND (CODIND, DESCRICAO, UNMEDIDA, QTDDEC, ORIENTACAO) VALUES (1, 'Faturamento', 'R$', 2, 'A'), (2, 'Custo', 'R$', 0, 'E');"
				+ "INSERT INTO TMIEXE VALUES (1, '2026', DATE '2026-01-01', DATE '2026-12-31'), (2, '2025', DATE '2025-01-01', DATE '2025-12-31');"
				+ "INSERT INTO TMIMET (NUMET, DESCRICAO, CODUNG, CODIND, NUMETPAI, AD_TAG) VALUES (10, 'Faturamento total', 1, 1, NULL, NULL),"
				+ " (20, 'Faturamento comercial', 2, 1, 10, NULL), (30, 'Vendas sul', 3, 1, 20, 'ESTRAT'), (40, 'Custos financeiros', 4, 2, 10, 'OPER'),"
				+ " (50, 'Custo de vendas', 3, 2, 40, 'ESTRAT'), (60, 'Juros', 4, 2, 30, NULL);"
				+ "INSERT INTO TMIMXE VALUES (10, 1), (20, 1), (30, 1), (40, 1), (50, 1), (60, 1), (10, 2), (30, 2);"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, VLRPREV, VLRREAL, VLRPREVACUM, VLRREALACUM, FAROL, FAROLACUM) VALUES"
				+ " (10, 1, DATE '2026-01-01', DATE '2026-01-31', 100, 90, 100, 90, -1, -1), (10, 1, DATE '2026-02-01', DATE '2026-02-28', 100, 120, 200, 210, 1, 1),"
				+ " (20, 1, DATE '2026-01-01', DATE '2026-01-31', 50, 50, 50, 50, 1, 1), (20, 1, DATE '2026-02-01', DATE '2026-02-28', 50, 40, 100, 90, -1, -1),"
				+ " (30, 1, DATE '2026-01-01', DATE '2026-01-31', 20, 25, 20, 25, 1, 1), (30, 1, DATE '2026-02-01', DATE '2026-02-28', 20, NULL, 40, NULL, NULL, NULL),"
				+ " (40, 1, DATE '2026-01-01', DATE '2026-01-31', 30, 24, 30, 24, 1, 1), (40, 1, DATE '2026-02-01', DATE '2026-02-28', 30, 33, 60, 57, -1, 1),"
				+ " (50, 1, DATE '2026-02-01', DATE '2026-02-28', 10, 8, 10, 8, 1, 1), (60, 1, DATE '2026-02-01', DATE '2026-02-28', 5, 5, 5, 5, 1, 1),"
				+ " (10, 2, DATE '2025-12-01', DATE '2025-12-31', 80, 100, 960, 1000, 1, 1);"
				+ "INSERT INTO TMIFME VALUES (10, 1, 'resultado = percReal() >= 100;', 1), (10, -1, 'resultado = true;', 2);"
				+ "INSERT INTO TMIEFE (NUEFEITO, NUMET, DESCRICAO, CODEXE, FINALIZADA) VALUES (1, 20, 'Queda', 1, 'S'), (2, 20, 'Atraso', 1, 'N'), (3, 10, 'Ok', 1, 'S');"
				+ "INSERT INTO TMIPLA (CODPLA, CODEXE, STATUS) VALUES (1, 1, 'F'), (2, 1, 'A'), (3, 1, 'E'), (4, 2, 'P');"
				+ "INSERT INTO TMIPXM VALUES (1, 20), (2, 20), (3, 40), (4, 10);"
				+ "INSERT INTO TMIAUG VALUES (2, 0, 10, 'S')");
	}

	private Element resultados(String atributos) throws Exception {
		// Fixes codExe to 1 and returns only the METAS child.
		return ok(SP + "buscarResultados", "<param codExe=\"1\" " + atributos + "/>").getChild("METAS");
	}

	/** NUMET:CODIGOPAI:SHOWINFO of each node, in order. */
	private static String arvore(Element metas) {
		StringBuilder sb = new StringBuilder();
		for (Object o : metas.getChildren()) {
			Element e = (Element) o;
			// Nodes are joined by single spaces. A missing attribute would appear as the text
			// null.
			sb.append(sb.length() > 0 ? " " : "").append(e.getAttributeValue("NUMET")).append(":")
					.append(e.getAttributeValue("CODIGOPAI")).append(":").append(e.getAttributeValue("SHOWINFO"));
		}
		return sb.toString();
	}

	private static Element no(Element metas, String numet) {
		// Returns the first child whose NUMET matches, or null.
		for (Object o : metas.getChildren()) {
			if (numet.equals(((Element) o).getAttributeValue("NUMET"))) {
				return (Element) o;
			}
		}
		return null;
	}

	@Test
	public void getMetadataTagComOpcoesOuVazio() throws Exception {
		// With no dictionary rows for the AD_TAG column, the result has no children.
		assertEquals(0, ok(SP + "getMetadataTag", "").getChildren().size());
		sql("INSERT INTO DIC_CAMPO VALUES ('TMIMET', 'AD_TAG', 'Classificação');"
				+ "INSERT INTO DIC_OPCAO VALUES ('TMIMET', 'AD_TAG', 'OPER', 'Operacional'), ('TMIMET', 'AD_TAG', 'ESTRAT', 'Estratégica')");
		Element metadata = ok(SP + "getMetadataTag", "").getChild("metadata");
		assertEquals("Classificação", metadata.getAttributeValue("description"));
		// Options come back sorted by value, ESTRAT before OPER, against their insert order. Each
		// option's text is its description.
		assertEquals("ESTRAT,OPER", lista(metadata, "value"));
		assertEquals("Estratégica", ((Element) metadata.getChildren().get(0)).getText());
	}

	@Test
	public void buscarResultadosRaizPorMetaDetalhaOPrimeiroNivel() throws Exception {
		Element metas = resultados("modoVis=\"1\"" + ref);
		// In meta mode with no codigo, the whole tree comes back and only root 10 has SHOWINFO S.
		// Meta 60 hangs under 30 even though its unit is 4.
		assertEquals("50:40:N 40:10:N 20:10:N 10:-999999999:S 60:30:N 30:20:N", arvore(metas));
		Element raiz = no(metas, "10");
		// February is the period that contains the reference. Real 120 against predicted 100 gives
		// 120.0 and a deviation of 20. REFPERFIN is the period end, and EVOLUTIVO lists
		// real,predicted,farol for January and February. The finalized analysis 3 gives ANALISE
		// and ANALISESFINAL true. Meta 10 has no exercise-1 plan, so PLANO is false and PLANOFINAL
		// is absent.
		assertEquals("120|100|120.0|20|1|28/02/2026|[90,100,-1|120,100,1]|true|true|false|null", raiz.getAttributeValue("VLRREAL") + "|"
				+ raiz.getAttributeValue("VLRPREV") + "|" + raiz.getAttributeValue("VLRREALPERC") + "|" + raiz.getAttributeValue("DESVIO") + "|"
				+ raiz.getAttributeValue("FAROL") + "|" + raiz.getAttributeValue("REFPERFIN") + "|" + raiz.getAttributeValue("EVOLUTIVO") + "|"
				+ raiz.getAttributeValue("ANALISE") + "|" + raiz.getAttributeValue("ANALISESFINAL") + "|" + raiz.getAttributeValue("PLANO") + "|"
				+ raiz.getAttributeValue("PLANOFINAL"));
		// The expression shown is the one from the TMIFME row with order 1.
		assertEquals("resultado = percReal() >= 100;", raiz.getAttributeValue("EXPFAROL"));
	}

	@Test
	public void buscarResultadosFilhosDeUmaMeta() throws Exception {
		// Only the requested children 20 and 40 return, each with parent 10 and SHOWINFO S.
		Element metas = resultados("modoVis=\"1\" codigo=\"10\" children=\"20,40\"" + ref);
		assertEquals("40:10:S 20:10:S", arvore(metas));
		Element filho = no(metas, "20");
		// For meta 20, 40 against 50 gives 80.0 and a deviation of -10. Analysis 2 is still open,
		// so ANALISESFINAL is false.
		assertEquals("40|50|80.0|-10|true|false|true|true", filho.getAttributeValue("VLRREAL") + "|" + filho.getAttributeValue("VLRPREV") + "|"
				+ filho.getAttributeValue("VLRREALPERC") + "|" + filho.getAttributeValue("DESVIO") + "|" + filho.getAttributeValue("ANALISE") + "|"
				+ filho.getAttributeValue("ANALISESFINAL") + "|" + filho.getAttributeValue("PLANO") + "|" + filho.getAttributeValue("PLANOFINAL"));
		// Meta 40 uses indicator 2, whose orientation is E, so 33 against 30 gives a deviation of
		// 30 - 33 = -3. The percentage stays 33/30 = 110.0.
		assertEquals("-3|110.0|[24,30,1|33,30,-1]", no(metas, "40").getAttributeValue("DESVIO") + "|" + no(metas, "40").getAttributeValue("VLRREALPERC")
				+ "|" + no(metas, "40").getAttributeValue("EVOLUTIVO"));
	}

	@Test
	public void buscarResultadosPorUnidadeRaizEFilhos() throws Exception {
		// Unit mode lists units 1 to 4 as a tree, with no node flagged S.
		assertEquals("1:-999999999:N 2:1:N 3:2:N 4:1:N", arvore(resultados("modoVis=\"2\"" + ref)));
		Element metas = resultados("modoVis=\"2\" codigo=\"3\"" + ref);
		// codigo 3 in unit mode lists the metas of unit 3, 50 and 30, each under its parent meta.
		assertEquals("50:40:S 30:20:S", arvore(metas));
		Element semReal = no(metas, "30");
		// With February real null, DESVIO is absent, FAROL is 0 and the EVOLUTIVO entry puts a
		// blank where the real value goes. UNGARVORE carries the unit code 3.
		assertEquals("null|20|null|0|[25,20,1| ,20,0]|3", semReal.getAttributeValue("VLRREAL") + "|" + semReal.getAttributeValue("VLRPREV") + "|"
				+ semReal.getAttributeValue("DESVIO") + "|" + semReal.getAttributeValue("FAROL") + "|" + semReal.getAttributeValue("EVOLUTIVO") + "|"
				+ semReal.getAttributeValue("UNGARVORE"));
		// apresentarMetasFilhas adds meta 60, a child of 30, even though 60 belongs to unit 4.
		assertEquals("50:40:S 60:30:S 30:20:S", arvore(resultados("modoVis=\"2\" codigo=\"3\" apresentarMetasFilhas=\"true\"" + ref)));
	}

	@Test
	public void buscarResultadosSemReferenciaUsaOFimDoExercicioPassado() throws Exception {
		// No referencia is given, and exercise 2 lies wholly in 2025. Values come from its last
		// period, ending 31/12/2025, and only meta 10 is listed.
		Element metas = ok(SP + "buscarResultados", "<param codExe=\"2\" modoVis=\"1\"/>").getChild("METAS");
		assertEquals("10:-999999999:S", arvore(metas));
		assertEquals("31/12/2025|100|[100,80,1]", no(metas, "10").getAttributeValue("REFPERFIN") + "|" + no(metas, "10").getAttributeValue("VLRREAL")
				+ "|" + no(metas, "10").getAttributeValue("EVOLUTIVO"));
	}

	@Test
	public void buscarResultadosSemReferenciaDentroDoExercicioUsaHoje() throws Exception {
		// Exercise 3 runs from 40 days before today to 40 days after, in two periods.
		sql("INSERT INTO TMIEXE VALUES (3, 'Atual', CURRENT_DATE - 40, CURRENT_DATE + 40); INSERT INTO TMIMXE VALUES (10, 3);"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, PERFIN, VLRPREV, VLRREAL) VALUES (10, 3, CURRENT_DATE - 40, CURRENT_DATE - 1, 1, 1),"
				+ " (10, 3, CURRENT_DATE, CURRENT_DATE + 40, 4, 3)");
		Element metas = ok(SP + "buscarResultados", "<param codExe=\"3\" modoVis=\"1\"/>").getChild("METAS");
		// Without a referencia, the period that contains today is used: 3 against 4 gives 75.00.
		// Both EVOLUTIVO entries show farol 0 because no FAROL was seeded.
		assertEquals("3|75.00|[1,1,0|3,4,0]", no(metas, "10").getAttributeValue("VLRREAL") + "|" + no(metas, "10").getAttributeValue("VLRREALPERC")
				+ "|" + no(metas, "10").getAttributeValue("EVOLUTIVO"));
	}

	@Test
	public void acessoPorUnidadeLimitaOsDadosAoRamoDoUsuario() throws Exception {
		System.setProperty("mgegi.codusu", "7");
		// User 7 reaches units 2 and 3, so metas 20, 30 and 50 appear, plus 60 under 30. Metas 20
		// and 50 lose parents outside the branch (10 and 40), so they become roots with SHOWINFO
		// S.
		assertEquals("50:-999999999:S 20:-999999999:S 60:30:N 30:20:N", arvore(resultados("modoVis=\"1\"" + ref)));
		// apresentarSuperiores restores the ancestors, giving the same tree as the unrestricted
		// request.
		assertEquals("50:40:N 40:10:N 20:10:N 10:-999999999:N 60:30:N 30:20:N", arvore(resultados("modoVis=\"1\" apresentarSuperiores=\"true\"" + ref)));
		assertEquals("2:-999999999:N 3:2:N", arvore(resultados("modoVis=\"2\"" + ref)));
		assertEquals("2:1:N 1:-999999999:N 3:2:N", arvore(resultados("modoVis=\"2\" apresentarSuperiores=\"true\"" + ref)));
		// Meta 50 is stripped before comparing, so only meta 30's line is checked here.
		assertEquals("30:20:S", arvore(resultados("modoVis=\"2\" codigo=\"3\"" + ref)).replace("50:40:S ", ""));
		// User 8 is in group 0, which has no TMIAUG row, so both modes return nothing.
		System.setProperty("mgegi.codusu", "8");
		assertEquals("", arvore(resultados("modoVis=\"1\"" + ref)));
		assertEquals("", arvore(resultados("modoVis=\"2\"" + ref)));
	}

	@Test
	public void filtrosDeUnidadeEIndicador() throws Exception {
		// Filtering on unit 2 still keeps metas 30 and 60, which sit below meta 20 in other units.
		assertEquals("20:-999999999:S 60:30:N 30:20:N", arvore(resultados("modoVis=\"1\" codUger=\"2\"" + ref)));
		// apresentarUnidadesFilhas adds meta 50 of unit 3. Its parent 40 is outside the filter, so
		// it becomes a root.
		assertEquals("50:-999999999:S 20:-999999999:S 60:30:N 30:20:N", arvore(resultados("modoVis=\"1\" codUger=\"2\" apresentarUnidadesFilhas=\"true\"" + ref)));
		assertEquals("2:-999999999:N", arvore(resultados("modoVis=\"2\" codUger=\"2\"" + ref)));
		assertEquals("2:-999999999:N 3:2:N", arvore(resultados("modoVis=\"2\" codUger=\"2\" apresentarUnidadesFilhas=\"true\"" + ref)));
		// Only indicator 2 metas remain: 40, 50 and 60. Metas 40 and 60 become roots because their
		// parents, 10 and 30, use indicator 1.
		assertEquals("50:40:N 40:-999999999:S 60:-999999999:S", arvore(resultados("modoVis=\"1\" codIndicador=\"2\"" + ref)));
	}

	@Test
	public void filtroDeTagMantemOsPaisDasMetasMarcadas() throws Exception {
		// ESTRAT marks 30 and 50. Their ancestors 20, 10 and 40 stay, while untagged leaf 60 goes.
		assertEquals("50:40:N 40:10:N 20:10:N 10:-999999999:S 30:20:N", arvore(resultados("modoVis=\"1\" adicionalTag=\"ESTRAT\"" + ref)));
		assertEquals("3:-999999999:N", arvore(resultados("modoVis=\"2\" adicionalTag=\"ESTRAT\"" + ref)));
		// Neither requested child, 20 or 40, carries the tag, so the result is empty.
		assertEquals("", arvore(resultados("modoVis=\"1\" codigo=\"10\" children=\"20,40\" adicionalTag=\"ESTRAT\"" + ref)));
		assertEquals("50:40:S 30:20:S", arvore(resultados("modoVis=\"2\" codigo=\"3\" adicionalTag=\"ESTRAT\"" + ref)));
	}

	private String valores(String acumulado) throws Exception {
		// Metas are requested in the order 10, 40, 30, but the assertions show the results in the
		// order 10, 30, 40.
		Element metas = ok(SP + "atualizarModoVisualizacao", "<METAS codExe=\"1\" acumulado=\"" + acumulado + "\"" + ref
				+ "><NUMET>10</NUMET><NUMET>40</NUMET><NUMET>30</NUMET></METAS>").getChild("METAS");
		StringBuilder sb = new StringBuilder();
		for (Object o : metas.getChildren()) {
			Element e = (Element) o;
			// Each meta becomes NUMET:real,predicted,percent,deviation,farol,evolutive, and metas
			// are joined by semicolons.
			sb.append(sb.length() > 0 ? ";" : "").append(e.getAttributeValue("NUMET")).append(":").append(e.getAttributeValue("VLRREAL")).append(",")
					.append(e.getAttributeValue("VLRPREV")).append(",").append(e.getAttributeValue("VLRREALPERC")).append(",")
					.append(e.getAttributeValue("DESVIO")).append(",").append(e.getAttributeValue("FAROL")).append(",").append(e.getAttributeValue("EVOLUTIVO"));
		}
		return sb.toString();
	}

	@Test
	public void atualizarModoVisualizacaoPeriodoEAcumulado() throws Exception {
		// Period values: meta 30 has no real, so its percent and deviation are null and its farol
		// is 0.
		assertEquals("10:120,100,120.0,20,1,[90,100,-1|120,100,1];30:null,20,null,null,0,[25,20,1| ,20,0];40:33,30,110.0,-3,-1,[24,30,1|33,30,-1]", valores("false"));
		// Accumulated values replace the period ones. Meta 10 gets 210/200 = 105.00 with deviation
		// 10, and meta 40 gets 57/60 = 95.00 with deviation 60 - 57 = 3 and FAROLACUM 1. Only the
		// current entry of EVOLUTIVO changes.
		assertEquals("10:210,200,105.00,10,1,[90,100,-1|210,200,1];30:null,40,null,null,0,[25,20,1| ,40,0];40:57,60,95.00,3,1,[24,30,1|57,60,1]", valores("true"));
	}

	@Test
	public void desvioEPercentualConformeParametrosEOrientacao() throws Exception {
		// Parameter 0 gives predicted minus real for both metas: 100 - 120 = -20 and 30 - 33 = -3.
		sql("UPDATE PARAMETRO SET VALOR = '0'");
		assertEquals("-20|-3", desvios());
		// Parameter 1 gives real minus predicted for both metas: 20 and 3.
		sql("UPDATE PARAMETRO SET VALOR = '1'");
		assertEquals("20|3", desvios());
		// With the deviation parameter removed and the farol-orientation flag S, the deviations
		// match parameter 0.
		sql("DELETE FROM PARAMETRO; INSERT INTO PARAMETRO VALUES ('mgegi.realizado.conforme.orientacao.farol', 'S')");
		assertEquals("-20|-3", desvios());
		// Under this flag, meta 40's accumulated 57 of 60, 95.00 above, reads 105.00, the same as
		// meta 10.
		assertEquals("105.00 105.00", percentuais("true").replace("10:", "").replace("40:", ""));
		// Zeroes meta 10's period values and meta 40's predicted values, and makes meta 10's
		// accumulated values negative.
		sql("UPDATE TMIRME SET VLRREAL = 0, VLRPREV = 0 WHERE NUMET = 10; UPDATE TMIRME SET VLRPREV = 0 WHERE NUMET = 40;"
				+ "UPDATE TMIRME SET VLRREALACUM = -80, VLRPREVACUM = -100 WHERE NUMET = 10");
		// A period of 0 against 0 reads 100, and real 33 against a predicted 0 reads 0.
		assertEquals("10:100 40:0", percentuais("false"));
		// Accumulated -80 against -100 reads 120.0, not 80.
		assertEquals("10:120.0 40:105.00", percentuais("true"));
	}

	private String desvios() throws Exception {
		String[] v = valores("false").split(";");
		// Takes field 3, the deviation, of meta 10 (first) and meta 40 (third). The commas inside
		// EVOLUTIVO come after field 3, so the indexes still hold.
		return v[0].split(",")[3] + "|" + v[2].split(",")[3];
	}

	private String percentuais(String acumulado) throws Exception {
		String[] v = valores(acumulado).split(";");
		// Field 0 starts with "NUMET:", so field 2 is the percent.
		return v[0].split(":")[0] + ":" + v[0].split(",")[2] + " " + v[2].split(":")[0] + ":" + v[2].split(",")[2];
	}
}
