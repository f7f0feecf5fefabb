/*
 * Stand-in (stubs/) for the host ERP's ORM facade: entities of the dictionaries host/ and
 * mgegi/entities.properties read and written as DynamicVO over their tables. Not the host's code.
 */
package br.com.meldaria.jape;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.ejb.FinderException;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class EntityFacade {

	private final Properties dicionario = new Properties();
	private final Map<String, Tabela> tabelas = new HashMap<String, Tabela>();

	public EntityFacade() {
		try {
			for (String recurso : new String[] { "/host/entities.properties", "/mgegi/entities.properties" }) {
				InputStream in = EntityFacade.class.getResourceAsStream(recurso);
				dicionario.load(in);
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Dicionário de entidades ilegível", e);
		}
	}

	/** A key of the dictionary: an entity's table, or Entity.crudListener / Entity.dynaformHelper. */
	public String getDictionaryEntry(String chave) {
		return dicionario.getProperty(chave);
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper(null);
	}

	public static JdbcWrapper getJdbcWrapperFromOtherDataSource(String nome) throws Exception {
		String url = System.getProperty("mgegi.datasource." + nome);
		if (url == null) {
			throw new IllegalArgumentException("Fonte de dados \"" + nome + "\" desconhecida: informe a configuração mgegi.datasource." + nome);
		}
		return new JdbcWrapper(DriverManager.getConnection(url));
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		Tabela t = getTabela(finder.getEntityName());
		NativeSql sql = new NativeSql(getJdbcWrapper());
		sql.appendSql("SELECT this.* FROM " + t.nome + " this");
		String criterio = finder.getCriteria();
		if (criterio != null && criterio.trim().length() > 0) {
			sql.appendSql(" WHERE " + criterio);
		}
		if (finder.getOrderBy() != null) {
			sql.appendSql(" ORDER BY " + finder.getOrderBy());
		}
		for (Object parametro : finder.getParameters()) {
			sql.addParameter(parametro);
		}
		List<DynamicVO> linhas = new ArrayList<DynamicVO>();
		try {
			ResultSet rs = sql.executeQuery();
			while (rs.next() && (finder.getMaxResults() <= 0 || linhas.size() < finder.getMaxResults())) {
				linhas.add(lerLinha(finder.getEntityName(), rs));
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		return linhas;
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entidade, Object chave) throws Exception {
		Object[] valores = chave instanceof Object[] ? (Object[]) chave : new Object[] { chave };
		DynamicVO vo = buscarPorChave(entidade, valores);
		if (vo == null) {
			throw new FinderException("Registro não encontrado: " + entidade + " " + java.util.Arrays.toString(valores));
		}
		return new PersistentLocalEntity(this, vo);
	}

	public EntityVO findEntityByPrimaryKeyAsVO(String entidade, Object chave) throws Exception {
		return findEntityByPrimaryKey(entidade, chave).getValueObject();
	}

	/** The entity's row whose key columns hold the values of the same names in the VO, or null. */
	public DynamicVO findRelated(String entidade, DynamicVO origem) throws Exception {
		List<String> chave = getTabela(entidade).chave;
		Object[] valores = new Object[chave.size()];
		for (int i = 0; i < valores.length; i++) {
			valores[i] = origem.getProperty(chave.get(i));
			if (valores[i] == null) {
				return null;
			}
		}
		return buscarPorChave(entidade, valores);
	}

	public EntityVO getDefaultValueObjectInstance(String entidade) {
		return new DynamicVO(entidade);
	}

	/**
	 * Inserts the VO's non-null columns; an empty numeric last key column gets MAX+1 within the
	 * other key columns. The VO then holds the row as stored, defaults included.
	 */
	public PersistentLocalEntity createEntity(String entidade, EntityVO entityVO) throws Exception {
		DynamicVO vo = (DynamicVO) entityVO;
		Tabela t = getTabela(entidade);
		String ultima = t.chave.get(t.chave.size() - 1);
		if (vo.getProperty(ultima) == null && t.numerica(ultima)) {
			NativeSql max = new NativeSql(getJdbcWrapper());
			max.appendSql("SELECT COALESCE(MAX(" + ultima + "), 0) + 1 FROM " + t.nome + " WHERE 1 = 1");
			for (String coluna : t.chave.subList(0, t.chave.size() - 1)) {
				max.appendSql(" AND " + coluna + " = :" + coluna);
				max.setNamedParameter(coluna, vo.getProperty(coluna));
			}
			ResultSet rs = max.executeQuery();
			rs.next();
			vo.setProperty(ultima, rs.getBigDecimal(1));
			NativeSql.releaseResources(max);
		}
		StringBuilder colunas = new StringBuilder();
		StringBuilder valores = new StringBuilder();
		NativeSql insert = new NativeSql(getJdbcWrapper());
		for (String coluna : t.colunas.keySet()) {
			if (vo.getProperty(coluna) != null) {
				colunas.append(colunas.length() > 0 ? ", " : "").append(coluna);
				valores.append(valores.length() > 0 ? ", :" : ":").append(coluna);
				insert.setNamedParameter(coluna, vo.getProperty(coluna));
			}
		}
		insert.appendSql("INSERT INTO " + t.nome + " (" + colunas + ") VALUES (" + valores + ")");
		insert.executeUpdate();
		DynamicVO gravado = findRelated(entidade, vo);
		for (String coluna : t.colunas.keySet()) {
			vo.setProperty(coluna, gravado.getProperty(coluna));
		}
		return new PersistentLocalEntity(this, vo);
	}

	/** Writes the VO's table columns to the row of the given key. */
	public void update(DynamicVO vo, Object[] chaveOriginal) throws Exception {
		Tabela t = getTabela(vo.getEntityName());
		NativeSql update = new NativeSql(getJdbcWrapper());
		StringBuilder sets = new StringBuilder();
		for (String coluna : t.colunas.keySet()) {
			if (vo.containsProperty(coluna)) {
				sets.append(sets.length() > 0 ? ", " : "").append(coluna).append(" = :").append(coluna);
				update.setNamedParameter(coluna, vo.getProperty(coluna));
			}
		}
		update.appendSql("UPDATE " + t.nome + " SET " + sets + " WHERE " + t.condicaoChave());
		for (Object valor : chaveOriginal) {
			update.addParameter(valor);
		}
		update.executeUpdate();
	}

	public void removeEntity(String entidade, Object chave) throws Exception {
		Tabela t = getTabela(entidade);
		NativeSql delete = new NativeSql(getJdbcWrapper());
		delete.appendSql("DELETE FROM " + t.nome + " WHERE " + t.condicaoChave());
		for (Object valor : chave instanceof Object[] ? (Object[]) chave : new Object[] { chave }) {
			delete.addParameter(valor);
		}
		if (delete.executeUpdate() == 0) {
			throw new FinderException("Registro não encontrado: " + entidade);
		}
	}

	public void removeByCriteria(FinderWrapper finder) throws Exception {
		NativeSql delete = new NativeSql(getJdbcWrapper());
		delete.appendSql("DELETE FROM " + getTabela(finder.getEntityName()).nome + " this WHERE " + finder.getCriteria());
		for (Object parametro : finder.getParameters()) {
			delete.addParameter(parametro);
		}
		delete.executeUpdate();
	}

	/** The SQL type of each column of the entity's table, by name. */
	public Map<String, Integer> getColumns(String entidade) throws Exception {
		return getTabela(entidade).colunas;
	}

	public List<String> getPrimaryKey(String entidade) throws Exception {
		return getTabela(entidade).chave;
	}

	private DynamicVO buscarPorChave(String entidade, Object[] valores) throws Exception {
		Tabela t = getTabela(entidade);
		NativeSql sql = new NativeSql(getJdbcWrapper());
		sql.appendSql("SELECT * FROM " + t.nome + " WHERE " + t.condicaoChave());
		for (Object valor : valores) {
			sql.addParameter(valor);
		}
		try {
			ResultSet rs = sql.executeQuery();
			return rs.next() ? lerLinha(entidade, rs) : null;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private DynamicVO lerLinha(String entidade, ResultSet rs) throws Exception {
		DynamicVO vo = new DynamicVO(entidade);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Object valor = rs.getObject(i);
			if (valor instanceof Clob) {
				valor = ((Clob) valor).getSubString(1, (int) ((Clob) valor).length());
			} else if (valor instanceof java.util.Date) {
				valor = new Timestamp(((java.util.Date) valor).getTime());
			} else if (valor instanceof Number && !(valor instanceof java.math.BigDecimal)) {
				valor = new java.math.BigDecimal(valor.toString());
			}
			vo.setProperty(md.getColumnLabel(i).toUpperCase(), valor);
		}
		return vo;
	}

	private synchronized Tabela getTabela(String entidade) throws Exception {
		Tabela t = tabelas.get(entidade);
		if (t == null) {
			String nome = dicionario.getProperty(entidade);
			if (nome == null) {
				throw new IllegalArgumentException("Entidade desconhecida: " + entidade);
			}
			t = new Tabela(nome);
			DatabaseMetaData md = JapeSession.getConnection().getMetaData();
			ResultSet rs = md.getColumns(null, null, nome, null);
			while (rs.next()) {
				t.colunas.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
			}
			rs.close();
			TreeMap<Integer, String> chave = new TreeMap<Integer, String>();
			rs = md.getPrimaryKeys(null, null, nome);
			while (rs.next()) {
				chave.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
			rs.close();
			t.chave.addAll(chave.values());
			tabelas.put(entidade, t);
		}
		return t;
	}

	private static class Tabela {
		final String nome;
		final Map<String, Integer> colunas = new LinkedHashMap<String, Integer>();
		final List<String> chave = new ArrayList<String>();

		Tabela(String nome) {
			this.nome = nome;
		}

		boolean numerica(String coluna) {
			int tipo = colunas.get(coluna);
			return tipo == Types.NUMERIC || tipo == Types.DECIMAL || tipo == Types.INTEGER || tipo == Types.BIGINT;
		}

		String condicaoChave() {
			StringBuilder sb = new StringBuilder();
			for (String coluna : chave) {
				sb.append(sb.length() > 0 ? " AND " : "").append(coluna).append(" = ?");
			}
			return sb.toString();
		}
	}
}
