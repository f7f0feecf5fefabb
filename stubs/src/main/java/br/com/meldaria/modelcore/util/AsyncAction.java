/*
 * Stand-in (stubs/) for the host ERP's background tasks: a queue run by one worker thread.
 */
package br.com.meldaria.modelcore.util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Runs tasks one by one on a single daemon thread, each in a new session and optionally its own
 * transaction. A name stays queued from addTask until its task ends; commit-waiting tasks start
 * after the caller's transaction.
 */
public class AsyncAction {

	private static final Set<String> naFila = new HashSet<String>();
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncAction");
			t.setDaemon(true);
			return t;
		}
	});

	public static boolean containsTaskQueued(String nome) {
		synchronized (naFila) {
			return naFila.contains(nome);
		}
	}

	/** Queues the task; one that waits for the commit is handed to the worker when the caller's transaction ends. */
	public static void addTask(final AsyncTask task) {
		synchronized (naFila) {
			naFila.add(task.nome);
		}
		Runnable enfileirar = new Runnable() {
			public void run() {
				executor.submit(new Runnable() {
					public void run() {
						executar(task);
					}
				});
			}
		};
		if (task.aposCommit) {
			JapeSession.onTransactionEnd(enfileirar);
		} else {
			enfileirar.run();
		}
	}

	private static void executar(final AsyncTask task) {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			if (task.novaTransacao) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						task.corpo.run();
					}
				});
			} else {
				task.corpo.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			synchronized (naFila) {
				naFila.remove(task.nome);
			}
		}
	}

	/** Waits until every task queued so far has run. */
	public static void waitQueue() throws Exception {
		while (true) {
			synchronized (naFila) {
				if (naFila.isEmpty()) {
					return;
				}
			}
			executor.submit(new Runnable() {
				public void run() {
				}
			}).get();
		}
	}

	public static class AsyncTask {
		private final String nome;
		private final boolean aposCommit;
		private final boolean novaTransacao;
		private Runnable corpo;

		public AsyncTask(String nome, boolean aposCommit, boolean novaTransacao) {
			this.nome = nome;
			this.aposCommit = aposCommit;
			this.novaTransacao = novaTransacao;
		}

		public void setTaskBody(Runnable corpo) {
			this.corpo = corpo;
		}
	}
}
