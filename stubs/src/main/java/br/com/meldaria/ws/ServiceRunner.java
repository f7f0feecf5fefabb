/*
 * The runner (stubs/): plays the host ERP's part. Each argument in order: a .sql file is run as a
 * script on the database; an .xml file is a service request "Bean.method", answered on standard
 * output. Beans come from META-INF/ejb-jar.xml and run in a container-managed transaction as the
 * user of setting mgegi.codusu; "crud.loadRecords" and "crud.saveRecord" are the host's record
 * service, which calls the CRUD listeners and form helpers of the entity dictionary. Not the host's
 * code.
 */
package br.com.meldaria.ws;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

public class ServiceRunner {

	public static void main(String[] args) throws Exception {
		PrintStream saida = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		for (String arquivo : args) {
			if (arquivo.toLowerCase().endsWith(".sql")) {
				runScript(new File(arquivo));
			} else {
				saida.println(outputter.outputString(callService(new SAXBuilder().build(new File(arquivo)).getRootElement())));
			}
		}
		AsyncAction.waitQueue();
	}

	public static void runScript(File script) throws Exception {
		Statement st = JapeSession.getConnection().createStatement();
		try {
			st.execute("RUNSCRIPT FROM '" + script.getAbsolutePath().replace("'", "''") + "' CHARSET 'UTF-8'");
		} finally {
			st.close();
		}
	}

	/** Answers a serviceRequest element with a serviceResponse element, status 1 or 0. */
	public static Element callService(Element requisicao) {
		String servico = requisicao.getAttributeValue("serviceName");
		Element resposta = new Element("serviceResponse").setAttribute("serviceName", String.valueOf(servico));
		Element corpo = requisicao.getChild("requestBody");
		try {
			int ponto = servico.lastIndexOf('.');
			String bean = servico.substring(0, ponto);
			corpo = corpo == null ? new Element("requestBody") : corpo;
			Element respostaCorpo = "crud".equals(bean) ? chamarCrud(servico.substring(ponto + 1), corpo) : chamarBean(bean, servico.substring(ponto + 1), corpo);
			resposta.setAttribute("status", "1").addContent(respostaCorpo);
		} catch (Throwable e) {
			Throwable causa = e instanceof InvocationTargetException ? e.getCause() : e;
			resposta.setAttribute("status", "0");
			resposta.addContent(new Element("statusMessage").setText(causa.getMessage() != null ? causa.getMessage() : causa.toString()));
		}
		return resposta;
	}

	private static Element chamarBean(String bean, String metodo, Element corpo) throws Throwable {
		Element sessao = descritor(bean);
		Namespace ns = sessao.getNamespace();
		Method declarado = null;
		for (String visao : new String[] { "remote", "local" }) {
			String interfaceBean = sessao.getChildTextTrim(visao, ns);
			if (interfaceBean != null) {
				for (Method m : Class.forName(interfaceBean).getMethods()) {
					if (m.getName().equals(metodo)) {
						declarado = m;
					}
				}
			}
		}
		if (declarado == null) {
			throw new IllegalArgumentException("Método " + metodo + " não declarado pelo bean " + bean);
		}
		Class<?> classe = Class.forName(sessao.getChildTextTrim("ejb-class", ns));
		Object instancia = classe.newInstance();
		final boolean[] rollbackOnly = { false };
		// The SessionContext given to the bean answers only setRollbackOnly and getRollbackOnly,
		// through a flag that endTransaction reads below. Every other method, such as
		// getCallerPrincipal, throws UnsupportedOperationException here, unlike a SessionContext
		// from an EJB container, which implements them.
		SessionContext contexto = (SessionContext) Proxy.newProxyInstance(ServiceRunner.class.getClassLoader(),
				new Class<?>[] { SessionContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("setRollbackOnly")) {
							rollbackOnly[0] = true;
							return null;
						}
						if (m.getName().equals("getRollbackOnly")) {
							return rollbackOnly[0];
						}
						throw new UnsupportedOperationException(m.getName());
					}
				});
		classe.getMethod("setSessionContext", SessionContext.class).invoke(instancia, contexto);
		classe.getMethod("ejbCreate").invoke(instancia);

		AuthenticationInfo chamador = chamador();
		AuthenticationInfo.setCurrent(chamador);
		ServiceContext ctx = new ServiceContext(corpo, chamador);
		JapeSession.SessionHandle hnd = JapeSession.open();
		JapeSession.beginTransaction();
		boolean confirmar = false;
		try {
			boolean semArgumento = declarado.getParameterTypes().length == 0;
			classe.getMethod(metodo, declarado.getParameterTypes()).invoke(instancia, semArgumento ? new Object[0] : new Object[] { ctx });
			confirmar = true;
		} catch (InvocationTargetException e) {
			confirmar = !(e.getCause() instanceof RuntimeException || e.getCause() instanceof Error);
			throw e.getCause();
		} finally {
			JapeSession.endTransaction(confirmar && !rollbackOnly[0]);
			JapeSession.close(hnd);
		}
		return ctx.getBodyElement();
	}

	/**
	 * loadRecords: the entity's rows (optional criteria), each through the listener's
	 * beforeLoadRecord, without the form helper's invisible fields. saveRecord: with a key, the row
	 * is found, changed, passed to beforeUpdate and written; without, created and passed to
	 * afterInsert. The dataSet's properties are session properties during the call.
	 */
	private static Element chamarCrud(String metodo, Element corpo) throws Exception {
		Element dataSet = corpo.getChild("dataSet");
		String entidade = dataSet.getAttributeValue("rootEntity");
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		String classeListener = facade.getDictionaryEntry(entidade + ".crudListener");
		CRUDServiceListenerAdapter listener = classeListener == null ? new CRUDServiceListenerAdapter()
				: (CRUDServiceListenerAdapter) Class.forName(classeListener).newInstance();
		String classeHelper = facade.getDictionaryEntry(entidade + ".dynaformHelper");
		DynaformHelperAdapter helper = classeHelper == null ? new DynaformHelperAdapter() : (DynaformHelperAdapter) Class.forName(classeHelper).newInstance();
		Map<String, Integer> colunas = facade.getColumns(entidade);

		AuthenticationInfo.setCurrent(chamador());
		JapeSession.SessionHandle hnd = JapeSession.open();
		JapeSession.beginTransaction();
		boolean confirmar = false;
		try {
			Element propriedades = dataSet.getChild("properties");
			if (propriedades != null) {
				for (Object atributo : propriedades.getAttributes()) {
					JapeSession.putProperty(((Attribute) atributo).getName(), ((Attribute) atributo).getValue());
				}
			}
			Collection<DynamicVO> linhas = new ArrayList<DynamicVO>();
			if ("loadRecords".equals(metodo)) {
				Element criterio = dataSet.getChild("criteria");
				List<Object> parametros = new ArrayList<Object>();
				if (criterio != null) {
					for (Object parametro : criterio.getChildren("parameter")) {
						parametros.add(((Element) parametro).getTextTrim());
					}
				}
				linhas = facade.findByDynamicFinderAsVO(new FinderWrapper(entidade, criterio == null ? null : criterio.getAttributeValue("expression"), parametros.toArray()));
				for (DynamicVO vo : linhas) {
					listener.beforeLoadRecord(vo);
				}
			} else if ("saveRecord".equals(metodo)) {
				Element linha = dataSet.getChild("dataRow");
				Element chave = linha.getChild("key");
				DynamicVO vo;
				PersistentLocalEntity registro = null;
				if (chave != null) {
					List<String> colunasChave = facade.getPrimaryKey(entidade);
					Object[] valores = new Object[colunasChave.size()];
					for (int i = 0; i < valores.length; i++) {
						valores[i] = converter(chave.getChildText(colunasChave.get(i)), colunas.get(colunasChave.get(i)));
					}
					registro = facade.findEntityByPrimaryKey(entidade, valores);
					vo = (DynamicVO) registro.getValueObject();
				} else {
					vo = (DynamicVO) facade.getDefaultValueObjectInstance(entidade);
				}
				for (Object campo : linha.getChild("localFields").getChildren()) {
					String nome = ((Element) campo).getName().toUpperCase();
					vo.setProperty(nome, converter(((Element) campo).getText(), colunas.get(nome)));
				}
				if (registro != null) {
					listener.beforeUpdate(vo);
					registro.setValueObject(vo);
				} else {
					facade.createEntity(entidade, vo);
					listener.afterInsert(vo);
				}
				linhas.add(vo);
			} else {
				throw new IllegalArgumentException("Método desconhecido do serviço de registros: " + metodo);
			}
			confirmar = true;
			return entidades(linhas, facade.getDictionaryEntry(entidade), helper);
		} finally {
			JapeSession.clearProperties();
			JapeSession.endTransaction(confirmar);
			JapeSession.close(hnd);
		}
	}

	private static Element entidades(Collection<DynamicVO> linhas, String tabela, DynaformHelperAdapter helper) throws Exception {
		Collection<String> invisiveis = helper.getInvisibleFields();
		DynaformToolBarManager barra = helper.getToolBarManager();
		Element entidades = new Element("entities");
		entidades.setAttribute("useFormConfigger", String.valueOf(barra.isUseFormConfigger()));
		entidades.setAttribute("usePersonalizedFilter", String.valueOf(barra.isUsePersonalizedFilter()));
		for (DynamicVO vo : linhas) {
			Element entidade = new Element("entity");
			for (Map.Entry<String, Object> campo : vo.getProperties().entrySet()) {
				if (!invisiveis.contains(tabela + "." + campo.getKey())) {
					XMLUtils.addContentElement(entidade, campo.getKey(), campo.getValue());
				}
			}
			entidades.addContent(entidade);
		}
		return new Element("responseBody").addContent(entidades);
	}

	/** The text of a field as its column's type: number, date or text; a field that is no column stays text. */
	private static Object converter(String texto, Integer tipo) throws Exception {
		if (tipo == null || tipo == Types.VARCHAR || tipo == Types.CHAR || tipo == Types.CLOB) {
			return texto;
		}
		if (texto == null || texto.trim().length() == 0) {
			return null;
		}
		if (tipo == Types.DATE || tipo == Types.TIMESTAMP) {
			return XMLUtils.toTimestamp(texto);
		}
		return new BigDecimal(texto.trim());
	}

	private static Element descritor(String bean) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		Element raiz = builder.build(ServiceRunner.class.getResource("/META-INF/ejb-jar.xml")).getRootElement();
		Namespace ns = raiz.getNamespace();
		for (Object sessao : raiz.getChild("enterprise-beans", ns).getChildren("session", ns)) {
			if (bean.equals(((Element) sessao).getChildTextTrim("ejb-name", ns))) {
				return (Element) sessao;
			}
		}
		throw new IllegalArgumentException("Bean desconhecido: " + bean);
	}

	/** The user of setting mgegi.codusu (0 by default) with his group in USUARIO, 0 when absent. */
	private static AuthenticationInfo chamador() throws Exception {
		BigDecimal codUsu = new BigDecimal(System.getProperty("mgegi.codusu", "0"));
		BigDecimal codGrupo = BigDecimal.ZERO;
		NativeSql sql = new NativeSql(new JdbcWrapper(null));
		try {
			sql.setNamedParameter("CODUSU", codUsu);
			ResultSet rs = sql.executeQuery("SELECT CODGRUPO FROM USUARIO WHERE CODUSU = :CODUSU");
			if (rs.next() && rs.getBigDecimal(1) != null) {
				codGrupo = rs.getBigDecimal(1);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		return new AuthenticationInfo(codUsu, codGrupo);
	}
}
