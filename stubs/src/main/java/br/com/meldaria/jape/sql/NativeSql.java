/*
 * Stand-in (stubs/) for the host ERP's NativeSql: SQL text with :NAME and ? parameters, loaded from
 * resources beside a class, with optional sections in comments. Not the host's code.
 */
package br.com.meldaria.jape.sql;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * Builds SQL from appended text and class resources, then rewrites :NAME and ? outside quotes and
 * comments into JDBC placeholders. Named values are matched by upper-cased name and positional
 * ones in order; unset ones bind NULL, and java.util.Date becomes Timestamp. Query statements stay
 * open, keyed by their result set. A later query closes those whose result set is closed, and
 * releaseResources closes the rest. The reuse and cache settings do nothing.
 */
public class NativeSql {

	private final JdbcWrapper jdbc;
	private final StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> nomeados = new HashMap<String, Object>();
	private final List<Object> posicionais = new ArrayList<Object>();
	private final Map<ResultSet, PreparedStatement> consultas = new LinkedHashMap<ResultSet, PreparedStatement>();

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> base, String recurso) throws Exception {
		this(jdbc);
		loadSql(base, recurso);
	}

	/** Appends the text of a resource that lies beside the class. */
	public void loadSql(Class<?> base, String recurso) throws Exception {
		InputStream in = base.getResourceAsStream(recurso);
		if (in == null) {
			throw new IllegalArgumentException("Recurso SQL não encontrado: " + recurso);
		}
		Reader leitor = new InputStreamReader(in, "UTF-8");
		char[] buf = new char[4096];
		for (int lidos; (lidos = leitor.read(buf)) > 0;) {
			sqlBuf.append(buf, 0, lidos);
		}
		leitor.close();
	}

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void setNamedParameter(String nome, Object valor) {
		nomeados.put(nome.toUpperCase(), valor);
	}

	public void addParameter(Object valor) {
		posicionais.add(valor);
	}

	public void cleanParameters() {
		nomeados.clear();
		posicionais.clear();
	}

	public void setReuseStatements(boolean reusar) {
	}

	public void setIdStatementFromCache(String id) {
	}

	/** Turns every section "/*$NAME text *&#47;" into " text ". */
	public void removeSQLComment(String nome) {
		Matcher m = Pattern.compile("/\\*" + Pattern.quote(nome) + "(?![A-Za-z0-9_])(.*?)\\*/", Pattern.DOTALL).matcher(sqlBuf.toString());
		StringBuffer novo = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(novo, Matcher.quoteReplacement(" " + m.group(1) + " "));
		}
		m.appendTail(novo);
		sqlBuf.setLength(0);
		sqlBuf.append(novo);
	}

	public ResultSet executeQuery() throws Exception {
		return executeQuery(sqlBuf.toString());
	}

	public ResultSet executeQuery(String sql) throws Exception {
		for (Iterator<Map.Entry<ResultSet, PreparedStatement>> it = consultas.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ResultSet, PreparedStatement> anterior = it.next();
			if (anterior.getKey().isClosed()) {
				anterior.getValue().close();
				it.remove();
			}
		}
		PreparedStatement ps = preparar(sql);
		ResultSet rs = ps.executeQuery();
		consultas.put(rs, ps);
		return rs;
	}

	public int executeUpdate() throws Exception {
		PreparedStatement ps = preparar(sqlBuf.toString());
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Replaces :NAME and ? outside quotes and comments by JDBC placeholders and binds their values;
	 * a name never set binds NULL.
	 */
	private PreparedStatement preparar(String sql) throws Exception {
		StringBuilder saida = new StringBuilder();
		List<Object> valores = new ArrayList<Object>();
		int posicional = 0;
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int fim = i + 1;
			if (c == '\'' || c == '"') {
				fim = sql.indexOf(c, i + 1) + 1;
			} else if (sql.startsWith("--", i)) {
				fim = sql.indexOf('\n', i) + 1;
			} else if (sql.startsWith("/*", i)) {
				fim = sql.indexOf("*/", i + 2) + 2;
				fim = fim < 2 ? 0 : fim;
			} else if (c == '?') {
				valores.add(posicional < posicionais.size() ? posicionais.get(posicional) : null);
				posicional++;
				saida.append('?');
				i = fim;
				continue;
			} else if (c == ':' && fim < n && (Character.isLetter(sql.charAt(fim)) || sql.charAt(fim) == '_')) {
				while (fim < n && (Character.isLetterOrDigit(sql.charAt(fim)) || sql.charAt(fim) == '_')) {
					fim++;
				}
				valores.add(nomeados.get(sql.substring(i + 1, fim).toUpperCase()));
				saida.append('?');
				i = fim;
				continue;
			}
			if (fim <= i) {
				fim = n;
			}
			saida.append(sql, i, fim);
			i = fim;
		}
		PreparedStatement ps = jdbc.getConnection().prepareStatement(saida.toString());
		for (int p = 0; p < valores.size(); p++) {
			Object valor = valores.get(p);
			if (valor instanceof java.util.Date && !(valor instanceof Timestamp)) {
				valor = new Timestamp(((java.util.Date) valor).getTime());
			}
			ps.setObject(p + 1, valor);
		}
		return ps;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			for (PreparedStatement ps : sql.consultas.values()) {
				try {
					ps.close();
				} catch (Exception e) {
					// already closed
				}
			}
			sql.consultas.clear();
		}
	}
}
