/*
 * Stand-in (stubs/) for the host ERP's DataSourceDescriptor: tells the default data source apart.
 */
package br.com.meldaria.jape.dao;

public class DataSourceDescriptor {

	public static boolean isDefaultDs(String nome) {
		return nome == null || nome.trim().length() == 0;
	}
}
