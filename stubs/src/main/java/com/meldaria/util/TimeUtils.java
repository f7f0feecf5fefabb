/*
 * Stand-in (stubs/) for the host ERP's date helpers.
 */
package com.meldaria.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	private static final long DIA = 24L * 60 * 60 * 1000;

	public static Timestamp getNow() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** Today at 00:00. */
	public static long getToday() {
		return clearTime(getNow()).getTime();
	}

	public static Timestamp clearTime(Timestamp data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	/** Whole days from the second date to the first (the module passes false as the third argument). */
	public static long getDifference(Timestamp ate, Timestamp desde, boolean horas) {
		return Math.round((clearTime(ate).getTime() - clearTime(desde).getTime()) / (double) DIA);
	}

	public static String formataDDMMYYYY(Date data) {
		return data == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(data);
	}

	public static String formataDDMMYYYY(long data) {
		return formataDDMMYYYY(new Date(data));
	}

	/** The last day of the month of the date, at 00:00. */
	public static long getMonthEnd(long data) {
		Calendar c = Calendar.getInstance();
		c.setTime(clearTime(new Timestamp(data)));
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTimeInMillis();
	}

	public static String milisegundos2HHmmssSSS(long ms) {
		return String.format("%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	public static String formataIntervalo(long ms) {
		return milisegundos2HHmmssSSS(ms);
	}
}
