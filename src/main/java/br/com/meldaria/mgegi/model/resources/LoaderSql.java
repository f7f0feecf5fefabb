/*
 * Declares LoaderSql, a public class with no fields, constructors or methods.
 */
package br.com.meldaria.mgegi.model.resources;

public class LoaderSql {
}
