/*
 * Drives crud.loadRecords and crud.saveRecord for several entities, with user 5 as caller. Metas 1
 * to 3 use indicator 1, which has two decimals, and meta 2 reads real(1). Meta 1 has periods in
 * exercises 1 and 2. Meta 9 has a TMIRME row but no TMIMET row, so it can be inserted through the
 * form.
 */
package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

import br.com.meldaria.modelcore.util.AsyncAction;

/** The record service with the module's CRUD listeners and form helpers. */
public class CrudTest extends TesteServico {

	@Before
	public void dados() throws Exception {
		sql("INSERT INTO USUARIO VALUES (5, 'Ana', 0);"
				+ "INSERT INTO TMIIND (CODIND, DESCRICAO, UNMEDIDA, QTDDEC) VALUES (1, 'Faturamento', 'R$', 2);"
				+ "INSERT INTO TMIMET (NUMET, DESCRICAO, CODIND, EXPVALREALPER, DHPROXATUAL) VALUES (1, 'Vendas', 1, NULL, CURRENT_TIMESTAMP),"
				+ " (2, 'Dependente', 1, 'resultado = real(1) * 2;', CURRENT_TIMESTAMP), (3, 'Outra', 1, NULL, CURRENT_TIMESTAMP);"
				+ "INSERT INTO TMIMXE VALUES (1, 1), (2, 1), (3, 1);"
				+ "INSERT INTO TMIRME (NUMET, CODEXE, PERINI, DESCRPERIODO, FECHADO, VLRPREV, VLRPREVACUM, VLRREAL, VLRREALACUM) VALUES"
				+ " (1, 1, DATE '2026-01-01', 'Janeiro', 'S', 100, 100, 90, 90), (1, 1, DATE '2026-02-01', 'Fevereiro', 'N', 110, 210, NULL, NULL),"
				+ " (1, 2, DATE '2027-01-01', 'Outro exercício', 'N', 1, 1, 1, 1), (9, 1, DATE '2026-01-01', 'Janeiro', 'N', NULL, NULL, NULL, NULL)");
		System.setProperty("mgegi.codusu", "5");
	}

	private Element carregar(String dataSet) throws Exception {
		// Returns the entities child of the load response.
		return ok("crud.loadRecords", dataSet).getChild("entities");
	}

	@Test
	public void planoAcaoMostraEsforcoEmHoras() throws Exception {
		sql("INSERT INTO TMIPLA (CODPLA, ESFORCOPREVISTO, ESFORCOREALIZADO) VALUES (1, 135, NULL)");
		Element plano = carregar("<dataSet rootEntity=\"PlanoAcao\"/>").getChild("entity");
		// Efforts stored in minutes: 135 reads 2:15 and a null realized effort reads 0:00.
		assertEquals("2:15|0:00", plano.getChildText("ESFORCOPREVISTO") + "|" + plano.getChildText("ESFORCOREALIZADO"));
	}

	@Test
	public void previsoesPlanejamentoCarregaOsPeriodosDoExercicio() throws Exception {
		Element entidades = carregar("<dataSet rootEntity=\"PrevisoesPlanejamento\"><properties CODEXE=\"1\" isPrevisto=\"false\"/>"
				+ "<criteria expression=\"this.NUMET = ?\"><parameter>1</parameter></criteria></dataSet>");
		// The criterion leaves only meta 1.
		assertEquals(1, entidades.getChildren().size());
		// INFOPERIODO is an XML string of the exercise-1 periods only, without the exercise-2 row.
		// It carries qtdDec 2 and a label of the indicator description followed by its unit. With
		// isPrevisto false it shows real values, and the null February values become empty
		// elements.
		assertEquals("<periodos qtdDec=\"2\" labelIndicador=\"Faturamento (R$)\"><periodo><descricao>Janeiro</descricao><infoPeriodo>90</infoPeriodo>"
				+ "<infoPeriodoAcumulado>90</infoPeriodoAcumulado><fechado>S</fechado><dtInit>01/01/2026</dtInit></periodo><periodo><descricao>Fevereiro</descricao>"
				+ "<infoPeriodo></infoPeriodo><infoPeriodoAcumulado></infoPeriodoAcumulado><fechado>N</fechado><dtInit>01/02/2026</dtInit></periodo></periodos>",
				entidades.getChild("entity").getChildText("INFOPERIODO"));
		String previsto = carregar("<dataSet rootEntity=\"PrevisoesPlanejamento\"><properties CODEXE=\"1\" isPrevisto=\"true\"/>"
				+ "<criteria expression=\"this.NUMET = ?\"><parameter>1</parameter></criteria></dataSet>").getChild("entity").getChildText("INFOPERIODO");
		// The regex pulls the first period's predicted pair, VLRPREV 100 and VLRPREVACUM 100.
		assertEquals("100|100", previsto.replaceAll(".*?<infoPeriodo>(\\d+)</infoPeriodo><infoPeriodoAcumulado>(\\d+)<.*", "$1|$2"));
	}

	@Test
	public void previsoesPlanejamentoGravaOsPeriodosAlteradosELiberaODependentes() throws Exception {
		// January's 90 equals the stored value. February gets 130, and 220 through periodosAcum.
		ok("crud.saveRecord", "<dataSet rootEntity=\"PrevisoesPlanejamento\"><properties CODEXE=\"1\" isPrevisto=\"false\"/><dataRow><localFields>"
				+ "<DESCRICAO>Vendas totais</DESCRICAO><INFOPERIODO><![CDATA[<info><periodos><periodo><dtInit>01/01/2026</dtInit><infoPeriodo>90</infoPeriodo></periodo>"
				+ "<periodo><dtInit>01/02/2026</dtInit><infoPeriodo>130</infoPeriodo></periodo></periodos><periodosAcum><periodo><dtInit>01/02/2026</dtInit>"
				+ "<infoPeriodo>220</infoPeriodo></periodo></periodosAcum></info>]]></INFOPERIODO></localFields><key><NUMET>1</NUMET></key></dataRow></dataSet>");
		// Only February is written, with DHALTERREAL set and CODUSU set to caller 5. January's
		// unchanged row keeps both null.
		assertEquals("90|90|null|null;130|220|S|5", consulta("SELECT VLRREAL, VLRREALACUM, CASE WHEN DHALTERREAL IS NULL THEN NULL ELSE 'S' END, CODUSU"
				+ " FROM TMIRME WHERE NUMET = 1 AND CODEXE = 1 ORDER BY PERINI"));
		assertEquals("Vendas totais", consulta("SELECT DESCRICAO FROM TMIMET WHERE NUMET = 1"));
		// The schedule check runs only after waitQueue returns.
		AsyncAction.waitQueue();
		// DHPROXATUAL is cleared for meta 1 and for meta 2, whose script reads real(1). Meta 3
		// keeps its value.
		assertEquals("1|null;2|null;3|S", consulta("SELECT NUMET, CASE WHEN DHPROXATUAL IS NULL THEN NULL ELSE 'S' END FROM TMIMET ORDER BY 1"));
	}

	@Test
	public void previsoesPlanejamentoSemChaveInsereAMetaEDepoisOsPeriodos() throws Exception {
		// No key and no isPrevisto are given. The meta is inserted first, and the period value
		// lands in VLRPREV.
		ok("crud.saveRecord", "<dataSet rootEntity=\"PrevisoesPlanejamento\"><properties CODEXE=\"1\"/><dataRow><localFields><NUMET>9</NUMET>"
				+ "<DESCRICAO>Nova</DESCRICAO><CODIND>1</CODIND><INFOPERIODO><![CDATA[<info><periodos><periodo><dtInit>01/01/2026</dtInit>"
				+ "<infoPeriodo>55</infoPeriodo></periodo></periodos></info>]]></INFOPERIODO></localFields></dataRow></dataSet>");
		assertEquals("Nova|1", consulta("SELECT DESCRICAO, CODIND FROM TMIMET WHERE NUMET = 9"));
		// The seeded January row of meta 9 takes 55 and caller 5.
		assertEquals("55|5", consulta("SELECT VLRPREV, CODUSU FROM TMIRME WHERE NUMET = 9"));
	}

	@Test
	public void parametroMetaEscondeAFonte() throws Exception {
		sql("INSERT INTO TMIPME VALUES (1, 'LOJA', 'N', 'N', 'tabela X', '7')");
		// The loaded record has no FONTE child, even though the seeded row holds five values after
		// the meta number.
		Element parametro = carregar("<dataSet rootEntity=\"ParametroMeta\"/>").getChild("entity");
		assertEquals("LOJA|7", parametro.getChildText("NOMEPAR") + "|" + parametro.getChildText("VALOR"));
		assertNull(parametro.getChild("FONTE"));
	}

	@Test
	public void causaEfeitoProblemaDesligaConfiguracaoEFiltro() throws Exception {
		Element entidades = carregar("<dataSet rootEntity=\"CausaEfeitoProblema\"/>");
		// Both attributes are set to false on the entities element.
		assertEquals("false|false", entidades.getAttributeValue("useFormConfigger") + "|" + entidades.getAttributeValue("usePersonalizedFilter"));
	}
}
