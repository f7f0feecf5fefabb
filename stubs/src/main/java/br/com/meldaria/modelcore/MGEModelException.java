/*
 * Stand-in (stubs/) for the host ERP's checked service exception.
 */
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	/** Rethrows an MGEModelException as it is and wraps anything else with its message. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
	}
}
