/*
 * Stand-in (stubs/) for the host ERP's signed-in caller: a user and a group, set by the runner. Sign-in
 * is not rebuilt.
 */
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {

	private static final ThreadLocal<AuthenticationInfo> atual = new ThreadLocal<AuthenticationInfo>();
	private final BigDecimal usuario;
	private final BigDecimal grupo;

	public AuthenticationInfo(BigDecimal usuario, BigDecimal grupo) {
		this.usuario = usuario;
		this.grupo = grupo;
	}

	public static void setCurrent(AuthenticationInfo info) {
		atual.set(info);
	}

	public static AuthenticationInfo getCurrentOrNull() {
		return atual.get();
	}

	public static AuthenticationInfo getCurrent() {
		if (atual.get() == null) {
			throw new IllegalStateException("Nenhum usuário autenticado");
		}
		return atual.get();
	}

	public BigDecimal getUserID() {
		return usuario;
	}

	public BigDecimal getGroupID() {
		return grupo;
	}
}
