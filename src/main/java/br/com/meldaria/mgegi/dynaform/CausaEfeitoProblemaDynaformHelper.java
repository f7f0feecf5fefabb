/*
 * Supplies this form's toolbar with both the form configurator and the personalized filter turned
 * off.
 */
package br.com.meldaria.mgegi.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

public class CausaEfeitoProblemaDynaformHelper extends DynaformHelperAdapter {

	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUseFormConfigger(false);
		toolBar.setUsePersonalizedFilter(false);
		return toolBar;
	}

}
