/*
 * Stand-in (stubs/) for the host ERP's repository folder: setting mgegi.repository, ./repository by
 * default.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {

	public static File getBaseFolder() {
		return new File(System.getProperty("mgegi.repository", "repository"));
	}
}
