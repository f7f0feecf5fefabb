/*
 * Stand-in (stubs/) for the host ERP's value object type.
 */
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
