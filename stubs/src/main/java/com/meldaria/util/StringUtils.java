/*
 * Stand-in (stubs/) for the host ERP's string helpers.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringUtils {

	public interface TokenBuilder {
		Object buildToken(String token);
	}

	public static boolean isEmpty(String texto) {
		return texto == null || texto.trim().length() == 0;
	}

	public static String getEmptyAsNull(String texto) {
		return isEmpty(texto) ? null : texto;
	}

	public static String getNullAsEmpty(String texto) {
		return texto == null ? "" : texto;
	}

	public static String joinArray(Object[] itens, String separador) {
		StringBuilder sb = new StringBuilder();
		for (Object item : itens) {
			sb.append(sb.length() > 0 ? separador : "").append(item);
		}
		return sb.toString();
	}

	/** Replaces the first occurrence of the text in the buffer, or every one. */
	public static void replaceString(String antigo, String novo, StringBuffer buf, boolean todas) {
		int i = buf.indexOf(antigo);
		while (i >= 0) {
			buf.replace(i, i + antigo.length(), novo);
			i = todas ? buf.indexOf(antigo, i + novo.length()) : -1;
		}
	}

	/** The non-blank tokens of the text, each built by the builder; null text gives none. */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> buildTokens(String texto, String separador, TokenBuilder builder) {
		Collection<T> tokens = new ArrayList<T>();
		if (texto != null) {
			for (String token : texto.split(java.util.regex.Pattern.quote(separador))) {
				if (token.trim().length() > 0) {
					tokens.add((T) builder.buildToken(token.trim()));
				}
			}
		}
		return tokens;
	}
}
