/*
 * Stand-in (stubs/) for the host ERP's data dictionary field: its description and options.
 */
package br.com.meldaria.modelcore.metadata;

import java.util.ArrayList;
import java.util.Collection;

public class FieldMetadata {

	private final String description;
	private final Collection<FieldOption> options = new ArrayList<FieldOption>();

	public FieldMetadata(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public Collection<FieldOption> getOptions() {
		return options;
	}
}
