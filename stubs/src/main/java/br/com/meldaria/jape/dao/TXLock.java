/*
 * Stand-in (stubs/) for the host ERP's TXLock: a named lock held until the transaction that took it
 * ends.
 */
package br.com.meldaria.jape.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import br.com.meldaria.jape.core.JapeSession;

public class TXLock {

	private static final TXLock singleton = new TXLock();
	private final Map<String, ReentrantLock> travas = new HashMap<String, ReentrantLock>();

	public static TXLock getSingleton() {
		return singleton;
	}

	public void lockResource(String nome) {
		final ReentrantLock trava;
		synchronized (travas) {
			if (!travas.containsKey(nome)) {
				travas.put(nome, new ReentrantLock());
			}
			trava = travas.get(nome);
		}
		trava.lock();
		JapeSession.onTransactionEnd(new Runnable() {
			public void run() {
				trava.unlock();
			}
		});
	}
}
