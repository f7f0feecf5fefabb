/*
 * Stand-in (stubs/) for the host ERP's BigDecimal helpers.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {

	public static BigDecimal getValueOrZero(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}

	/** The value rounded half up to the given places, without trailing zeros. */
	public static BigDecimal getRounded(BigDecimal valor, int casas) {
		BigDecimal arredondado = valor.setScale(casas, RoundingMode.HALF_UP).stripTrailingZeros();
		return arredondado.scale() < 0 ? arredondado.setScale(0) : arredondado;
	}

	public static BigDecimal getRounded(double valor, int casas) {
		return getRounded(BigDecimal.valueOf(valor), casas);
	}
}
