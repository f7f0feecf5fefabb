package br.com.meldaria.mgegi;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.ws.ServiceRunner;

/**
 * Base of the tests: an in-memory database emptied before each test, requests answered by the
 * runner, and queries read back as text.
 */
public abstract class TesteServico {

	static {
		// These are set before any test opens a connection. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive between connections, and MODE=Oracle accepts types such as NUMBER and
		// VARCHAR2.
		System.setProperty("mgegi.jdbc.url", "jdbc:h2:mem:mgegi;MODE=Oracle;DB_CLOSE_DELAY=-1");
		System.setProperty("mgegi.repository", "target/repositorio-teste");
	}

	@Before
	public void limparBanco() throws Exception {
		// The recalculation records this user as CODUSU.
		System.setProperty("mgegi.codusu", "0");
		Statement st = JapeSession.getConnection().createStatement();
		ResultSet rs = st.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
		// Integrity checks are off so the tables can be emptied in any order. The tables
		// themselves are kept.
		StringBuilder sql = new StringBuilder("SET REFERENTIAL_INTEGRITY FALSE;");
		while (rs.next()) {
			sql.append("DELETE FROM ").append(rs.getString(1)).append(";");
		}
		st.execute(sql.append("SET REFERENTIAL_INTEGRITY TRUE").toString());
		st.close();
	}

	/** Runs SQL statements separated by ";". */
	protected void sql(String comandos) throws Exception {
		Statement st = JapeSession.getConnection().createStatement();
		st.execute(comandos);
		st.close();
	}

	/** The rows of a query as "a|b" joined by ";". */
	protected String consulta(String sql) throws Exception {
		Statement st = JapeSession.getConnection().createStatement();
		ResultSet rs = st.executeQuery(sql);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			sb.append(sb.length() > 0 ? ";" : "");
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				// A SQL NULL is appended as the text null, which the expected strings rely on.
				sb.append(i > 1 ? "|" : "").append(rs.getString(i));
			}
		}
		st.close();
		return sb.toString();
	}

	protected Element chamar(String servico, String corpo) throws Exception {
		// corpo is inserted unescaped, so it must already be well-formed XML.
		String xml = "<serviceRequest serviceName=\"" + servico + "\"><requestBody>" + corpo + "</requestBody></serviceRequest>";
		return ServiceRunner.callService(new SAXBuilder().build(new StringReader(xml)).getRootElement());
	}

	/** The responseBody of a call that must succeed. */
	protected Element ok(String servico, String corpo) throws Exception {
		Element resposta = chamar(servico, corpo);
		// On failure, the service's statusMessage is shown as the assertion message.
		assertEquals(resposta.getChildText("statusMessage"), "1", resposta.getAttributeValue("status"));
		return resposta.getChild("responseBody");
	}

	/** The statusMessage of a call that must fail. */
	protected String erro(String servico, String corpo) throws Exception {
		Element resposta = chamar(servico, corpo);
		assertEquals("0", resposta.getAttributeValue("status"));
		return resposta.getChildText("statusMessage");
	}

	/** The text of each child's named grandchild, or attribute, joined by ",". */
	protected static String lista(Element pai, String campo) {
		StringBuilder sb = new StringBuilder();
		for (Object o : pai.getChildren()) {
			Element e = (Element) o;
			// A child with neither the grandchild nor the attribute adds the text null.
			String valor = e.getChildText(campo) != null ? e.getChildText(campo) : e.getAttributeValue(campo);
			sb.append(",").append(valor);
		}
		return sb.length() > 0 ? sb.substring(1) : "";
	}
}
