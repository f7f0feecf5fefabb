/*
 * Stand-in (stubs/) for the host ERP's form toolbar flags; both buttons are on by default.
 */
package br.com.meldaria.modelcore.util;

public class DynaformToolBarManager {

	private boolean useFormConfigger = true;
	private boolean usePersonalizedFilter = true;

	public boolean isUseFormConfigger() {
		return useFormConfigger;
	}

	public void setUseFormConfigger(boolean useFormConfigger) {
		this.useFormConfigger = useFormConfigger;
	}

	public boolean isUsePersonalizedFilter() {
		return usePersonalizedFilter;
	}

	public void setUsePersonalizedFilter(boolean usePersonalizedFilter) {
		this.usePersonalizedFilter = usePersonalizedFilter;
	}
}
