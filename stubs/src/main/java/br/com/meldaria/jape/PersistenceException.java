/*
 * Stand-in (stubs/) for the host ERP's persistence error.
 */
package br.com.meldaria.jape;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String mensagem) {
		super(mensagem);
	}
}
