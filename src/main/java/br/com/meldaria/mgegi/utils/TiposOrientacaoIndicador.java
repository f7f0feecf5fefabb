package br.com.meldaria.mgegi.utils;

/**
 * Codes that tell which direction of an indicator's calculated value counts as the better result.
 */
public interface TiposOrientacaoIndicador {
	
	/**
	 * Orientação do indicador maior é melhor, ou seja, quanto maior o valor da cálculo do indicadora, melhor é o resultado.
	 */
	String ORIENTACAO_INDICADOR_MAIOR_MELHOR = "A";
	
	/**
	 * Orientação do indicador menor é melhor, ou seja, quanto menor o valor da cálculo do indicadora, melhor é o resultado.
	 */
	String ORIENTACAO_INDICADOR_MENOR_MELHOR = "E";

}
