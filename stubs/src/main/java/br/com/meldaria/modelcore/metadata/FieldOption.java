/*
 * Stand-in (stubs/) for the host ERP's data dictionary option of a field.
 */
package br.com.meldaria.modelcore.metadata;

public class FieldOption {

	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
