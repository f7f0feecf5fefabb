/*
 * Stand-in (stubs/) for the host ERP's form helper base: no hidden fields and the default toolbar.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class DynaformHelperAdapter {

	public Collection<String> getInvisibleFields() throws Exception {
		return new ArrayList<String>();
	}

	public DynaformToolBarManager getToolBarManager() throws Exception {
		return new DynaformToolBarManager();
	}
}
