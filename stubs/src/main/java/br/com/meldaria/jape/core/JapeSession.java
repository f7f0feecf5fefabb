/*
 * Stand-in (stubs/) for the host ERP's JapeSession: thread-bound sessions (open/close nest), one JDBC
 * connection per thread, session properties and transactions. Not the host's code.
 */
package br.com.meldaria.jape.core;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;

public class JapeSession {

	private static final Set<String> bancosIniciados = new HashSet<String>();
	private static final ThreadLocal<JapeSession> porThread = new ThreadLocal<JapeSession>() {
		protected JapeSession initialValue() {
			return new JapeSession();
		}
	};

	private Connection conexao;
	private SessionHandle atual;
	private boolean emTransacao;
	private List<Runnable> aoFimDaTransacao = new ArrayList<Runnable>();
	private Map<String, Object> propriedades = new HashMap<String, Object>();

	public static SessionHandle open() {
		JapeSession estado = porThread.get();
		estado.atual = new SessionHandle(estado.atual);
		return estado.atual;
	}

	public static void close(SessionHandle hnd) {
		if (hnd != null) {
			JapeSession estado = porThread.get();
			estado.atual = hnd.anterior;
		}
	}

	public static boolean hasCurrentSession() {
		return porThread.get().atual != null;
	}

	public static SessionHandle getCurrentSession() {
		return porThread.get().atual;
	}

	public static Object getProperty(String nome) {
		return porThread.get().propriedades.get(nome);
	}

	public static void putProperty(String nome, Object valor) {
		porThread.get().propriedades.put(nome, valor);
	}

	public static void clearProperties() {
		porThread.get().propriedades.clear();
	}

	public static BigDecimal getPropertyAsBigDecimal(String nome) {
		Object valor = getProperty(nome);
		if (valor == null || valor instanceof BigDecimal) {
			return (BigDecimal) valor;
		}
		return new BigDecimal(valor.toString().trim());
	}

	public static boolean getPropertyAsBoolean(String nome, boolean padrao) {
		Object valor = getProperty(nome);
		if (valor == null) {
			return padrao;
		}
		return "true".equalsIgnoreCase(valor.toString()) || "S".equals(valor.toString());
	}

	/**
	 * The connection of this thread, opened on first use; the database gets the host's and the
	 * module's schema when it still lacks them.
	 */
	public static Connection getConnection() throws Exception {
		JapeSession estado = porThread.get();
		if (estado.conexao == null || estado.conexao.isClosed()) {
			String url = getUrl();
			Connection conexao = DriverManager.getConnection(url, "sa", "");
			Statement st = conexao.createStatement();
			st.execute("SET LOCK_TIMEOUT 10000");
			synchronized (bancosIniciados) {
				if (bancosIniciados.add(url)) {
					ResultSet rs = conexao.getMetaData().getTables(null, null, "TMIMET", null);
					if (!rs.next()) {
						st.execute("RUNSCRIPT FROM 'classpath:/host/schema.sql' CHARSET 'UTF-8'");
						st.execute("RUNSCRIPT FROM 'classpath:/mgegi/schema.sql' CHARSET 'UTF-8'");
					}
					rs.close();
				}
			}
			st.close();
			conexao.setAutoCommit(!estado.emTransacao);
			estado.conexao = conexao;
		}
		return estado.conexao;
	}

	/** Setting mgegi.jdbc.url, or a file database under the repository folder. */
	private static String getUrl() {
		String padrao = "jdbc:h2:" + SWRepositoryUtils.getBaseFolder().getAbsolutePath() + "/db/mgegi;MODE=Oracle";
		return System.getProperty("mgegi.jdbc.url", padrao);
	}

	public static boolean isInTransaction() {
		return porThread.get().emTransacao;
	}

	public static void beginTransaction() throws Exception {
		porThread.get().emTransacao = true;
		getConnection().setAutoCommit(false);
	}

	/** Ends the running transaction with a commit or a rollback and frees what it held. */
	public static void endTransaction(boolean confirmar) throws Exception {
		JapeSession estado = porThread.get();
		try {
			if (confirmar) {
				estado.conexao.commit();
			} else {
				estado.conexao.rollback();
			}
			estado.conexao.setAutoCommit(true);
		} finally {
			estado.emTransacao = false;
			for (Runnable r : estado.aoFimDaTransacao) {
				r.run();
			}
			estado.aoFimDaTransacao.clear();
		}
	}

	/** Runs the task when the transaction of this thread ends, or at once when none is running. */
	public static void onTransactionEnd(Runnable tarefa) {
		JapeSession estado = porThread.get();
		if (estado.emTransacao) {
			estado.aoFimDaTransacao.add(tarefa);
		} else {
			tarefa.run();
		}
	}

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class SessionHandle {
		private static int proximoUid;
		private final SessionHandle anterior;
		private final String uid;

		SessionHandle(SessionHandle anterior) {
			this.anterior = anterior;
			synchronized (SessionHandle.class) {
				this.uid = String.valueOf(++proximoUid);
			}
		}

		public String getUid() {
			return uid;
		}

		public void setCanTimeout(boolean podeExpirar) {
		}

		public void setReuseJDBCConnection(boolean reusar) {
		}

		/** Joins the running transaction, or runs the block in its own one. */
		public void execWithTX(TXBlock bloco) throws Exception {
			if (isInTransaction()) {
				bloco.doWithTx();
				return;
			}
			beginTransaction();
			boolean ok = false;
			try {
				bloco.doWithTx();
				ok = true;
			} finally {
				endTransaction(ok);
			}
		}
	}
}
