/*
 * Stand-in (stubs/) for the host ERP's XML helpers over JDOM: attributes and contents read as typed
 * values, dates as dd/MM/yyyy[ HH:mm[:ss]], booleans "true"/"S"; a null value writes no attribute.
 */
package com.meldaria.util;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XMLUtils {

	public static String getAttributeAsString(Element elem, String nome) {
		return elem.getAttributeValue(nome);
	}

	public static String getRequiredAttributeAsString(Element elem, String nome) throws Exception {
		String valor = elem.getAttributeValue(nome);
		if (valor == null || valor.length() == 0) {
			throw new IllegalArgumentException("Atributo obrigatório ausente: " + elem.getName() + "/@" + nome);
		}
		return valor;
	}

	public static BigDecimal getAttributeAsBigDecimal(Element elem, String nome) {
		return toBigDecimal(elem.getAttributeValue(nome));
	}

	public static BigDecimal getAttributeAsBigDecimalOrZero(Element elem, String nome) {
		BigDecimal valor = getAttributeAsBigDecimal(elem, nome);
		return valor == null ? BigDecimal.ZERO : valor;
	}

	public static BigDecimal getRequiredAttributeAsBigDecimal(Element elem, String nome) throws Exception {
		return toBigDecimal(getRequiredAttributeAsString(elem, nome));
	}

	public static boolean getAttributeAsBoolean(Element elem, String nome) {
		String valor = elem.getAttributeValue(nome);
		return "true".equalsIgnoreCase(valor) || "S".equals(valor);
	}

	public static Timestamp getAttributeAsTimestamp(Element elem, String nome) throws Exception {
		return toTimestamp(elem.getAttributeValue(nome));
	}

	public static Timestamp getRequiredAttributeAsTimestamp(Element elem, String nome) throws Exception {
		return toTimestamp(getRequiredAttributeAsString(elem, nome));
	}

	public static Element getRequiredChild(Element elem, String nome) throws Exception {
		Element filho = elem.getChild(nome);
		if (filho == null) {
			throw new IllegalArgumentException("Elemento obrigatório ausente: " + elem.getName() + "/" + nome);
		}
		return filho;
	}

	public static BigDecimal getContentAsBigDecimal(Element elem) {
		return toBigDecimal(elem.getTextTrim());
	}

	public static BigDecimal getRequiredContentAsBigDecimal(Element elem) throws Exception {
		BigDecimal valor = getContentAsBigDecimal(elem);
		if (valor == null) {
			throw new IllegalArgumentException("Conteúdo obrigatório ausente: " + elem.getName());
		}
		return valor;
	}

	public static BigDecimal getContentChildAsBigDecimal(Element elem, String nome) {
		return toBigDecimal(elem.getChildTextTrim(nome));
	}

	public static Timestamp getContentChildAsTimeStamp(Element elem, String nome) throws Exception {
		return toTimestamp(elem.getChildTextTrim(nome));
	}

	public static Collection<BigDecimal> getChildrenContentAsBigDecimalCollection(Element elem, String nome) {
		Collection<BigDecimal> valores = new ArrayList<BigDecimal>();
		for (Object filho : elem.getChildren(nome)) {
			valores.add(getContentAsBigDecimal((Element) filho));
		}
		return valores;
	}

	public static void addContentElement(Element pai, String nome, Object valor) {
		Element filho = new Element(nome);
		if (valor != null) {
			filho.setText(toText(valor));
		}
		pai.addContent(filho);
	}

	public static void addAttributeElement(Element elem, String nome, Object valor) {
		setAttibuteValue(elem, nome, valor);
	}

	public static void setAttibuteValue(Element elem, String nome, Object valor) {
		if (valor != null) {
			elem.setAttribute(nome, toText(valor));
		}
	}

	public static Document buildDocumentFromString(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static String elementToString(Element elem) {
		return new XMLOutputter().outputString(elem);
	}

	/** Text of a value: numbers plain, dates dd/MM/yyyy, with HH:mm:ss when they have a time. */
	private static String toText(Object valor) {
		if (valor instanceof BigDecimal) {
			return ((BigDecimal) valor).toPlainString();
		}
		if (valor instanceof java.util.Date) {
			String texto = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(valor);
			return texto.endsWith(" 00:00:00") ? texto.substring(0, 10) : texto;
		}
		return valor.toString();
	}

	private static BigDecimal toBigDecimal(String texto) {
		return texto == null || texto.trim().length() == 0 ? null : new BigDecimal(texto.trim());
	}

	/** Parses dd/MM/yyyy[ HH:mm[:ss]]; null or blank text gives null. */
	public static Timestamp toTimestamp(String texto) throws Exception {
		if (texto == null || texto.trim().length() == 0) {
			return null;
		}
		texto = texto.trim();
		String formato = texto.length() > 16 ? "dd/MM/yyyy HH:mm:ss" : texto.length() > 10 ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(formato);
		sdf.setLenient(false);
		return new Timestamp(sdf.parse(texto).getTime());
	}
}
