/*
 * Hides TMIPME.FONTE from the form by returning it as the only invisible field, in a new list on
 * each call.
 */
package br.com.meldaria.mgegi.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class ParametroMetaDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		fields.add("TMIPME.FONTE");
		return fields;
	}
}
