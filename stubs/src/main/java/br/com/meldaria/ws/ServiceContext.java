/*
 * Stand-in (stubs/) for the host ERP's service context: the request body, the response body and the
 * caller.
 */
package br.com.meldaria.ws;

import org.jdom.Element;

public class ServiceContext {

	private final Element requestBody;
	private final Element responseBody = new Element("responseBody");
	private final Object autenticacao;

	public ServiceContext(Element requestBody, Object autenticacao) {
		this.requestBody = requestBody;
		this.autenticacao = autenticacao;
	}

	public Element getRequestBody() {
		return requestBody;
	}

	public Element getBodyElement() {
		return responseBody;
	}

	public Object getAutentication() {
		return autenticacao;
	}
}
