/*
 * Stand-in (stubs/) for the host ERP's unchecked service cancellation.
 */
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
