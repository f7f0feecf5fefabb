/*
 * Evaluates a user-written farol condition for one meta with Rhino JavaScript. The constructor
 * wraps the script in helper functions real(), prev(), percReal(), temReal() and temPrev(), which
 * read from a contexto object. It also adds a try/catch that turns errors in the user's lines into
 * a relative errorLine. buscarResultadoJs builds that context, runs the script and requires it to
 * leave a Boolean in the variable resultado. Any failure becomes a ResolucaoFarolException
 * carrying the meta, the farol type and the original script.
 */
package br.com.meldaria.mgegi.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.ws.ServiceCanceledException;

import java.math.BigDecimal;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public class FarolAction {
	private StringBuffer script;
	/**
	 * Kept apart from the wrapped script so that exceptions report the script as the user wrote
	 * it.
	 */
	private String originalScript;
	private BigDecimal farol;

	public FarolAction(String script, BigDecimal farol) throws Exception {
		originalScript = script;
		this.script = new StringBuffer();
		this.script.append("function real(){\n");
		this.script.append("	var real = contexto.getReal();\n");
		// A Java null from the context becomes JavaScript undefined for the user script.
		this.script.append("	if(real == null)return undefined;\n");
		this.script.append("	return real;\n");
		this.script.append("}\n");
		this.script.append("function prev(){\n");
		this.script.append("	var prev = contexto.getPrev();\n");
		this.script.append("	if(prev == null)return undefined;\n");
		this.script.append("	return prev;\n");
		this.script.append("}\n");
		this.script.append("function percReal(){\n");
		this.script.append("	var percReal = contexto.getPercReal();\n");
		this.script.append("	if(percReal == null)return undefined;\n");
		this.script.append("	return percReal;\n");
		this.script.append("}\n");
		this.script.append("function temReal(){\n");
		this.script.append("	return contexto.temReal();\n");
		this.script.append("}\n");
		this.script.append("function temPrev(){\n");
		this.script.append("	return contexto.temPrev();\n");
		this.script.append("}\n");
		this.script.append("var errorLine = null;\n");
		this.script.append("try{\n");
		int firstRow = this.script.toString().split("\n").length;
		this.script.append(script);
		this.script.append("\n} catch (err) {\n");
		this.script.append("     if(err.hasOwnProperty('lineNumber') && err.lineNumber > "+firstRow+"){\n");
		this.script.append("         errorLine =  err.lineNumber - "+firstRow+";\n");
		this.script.append("     } else {\n");
		this.script.append("         throw err;\n");
		this.script.append("     }\n");
		this.script.append("}\n");
		this.farol = farol;
	}

	public boolean buscarResultadoJs(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, AtualizadorIndicadoresHelper.Meta meta, TipoFarol tipoFarol) throws ResolucaoFarolException {
		Object resultado;

		AtualizadorIndicadoresHelper.FarolContext farolContext = null;
		Context scriptCtx = null;

		try {
			try {
				// Failures while building the context are wrapped together with the original
				// script.
				farolContext = new AtualizadorIndicadoresHelper.FarolContext(dwfEntityFacade, jdbc, meta, tipoFarol);
			} catch (Exception e) {
				throw new ResolucaoFarolException(meta, tipoFarol, e, originalScript);
			}

			resultado = null;
			// Every enter is paired with the exit in finally; a context build that throws never enters.
			scriptCtx = AtualizadorIndicadoresHelper.FABRICA_SCRIPTS.enterContext();
			Scriptable scope = scriptCtx.initStandardObjects();
			ScriptableObject.putProperty(scope, "contexto", farolContext);

			try {
				// Line numbering starts at 1 so that it matches the firstRow arithmetic in the
				// constructor.
				scriptCtx.evaluateString(scope, script.toString(), "IndicadoresAction", 1, null);
			} catch (JavaScriptException e) {
				// Prefers the Java exception carried inside the script error, when there is one,
				// so the reported cause is the underlying one.
				Throwable t = AtualizadorIndicadoresHelper.getJavaThrowable(e);
				if (t != null) {
					throw new ResolucaoFarolException(meta, tipoFarol, t, originalScript);
				}
				throw new ResolucaoFarolException(meta, tipoFarol, e, originalScript);
			} catch (Exception e) {
				throw new ResolucaoFarolException(meta, tipoFarol, e, originalScript);
			}
			// A non-null errorLine means the user's code threw. It is read as a Double and
			// truncated for the message.
			Double errorLine = (Double) unwrapValue(ScriptableObject.getProperty(scope, "errorLine"));
			if (errorLine != null) {
				throw new ResolucaoFarolException(meta, tipoFarol, " \nERRO na expressão do farol \"" + getDescrFarol() + "\" da meta " + meta.getNumet() + ". Linha do Script: " + errorLine.intValue(), originalScript);
			}
			resultado = unwrapValue(ScriptableObject.getProperty(scope, "resultado"));
			// An undeclared resultado unwraps to null and is rejected the same way as a
			// non-Boolean value.
			if (resultado == null || !(resultado instanceof Boolean)) {
				throw new ResolucaoFarolException(meta, tipoFarol, "ERRO na expressão do farol \"" + getDescrFarol() + "\" da meta " + meta.getNumet() + ". A variável \"resultado\" não foi declarada ou não é do tipo Boolean. Ela aceita apenas true/false (verdadeiro/falso) como valor.", originalScript);
			}

			return (Boolean) resultado;
		} catch (ServiceCanceledException e) {
			throw e;
		} finally {
			// Releases the context's native SQL and leaves the Rhino context on every exit path,
			// including the exceptions thrown above.
			if (farolContext != null) {
				farolContext.releaseNativeSql();
			}
			/* Encerrando o contexto */
			if (scriptCtx != null) {
				Context.exit();
			}
		}
	}

	public BigDecimal getFarol() {
		return farol;
	}

	private String getDescrFarol() {
		return getDescrFarol(farol);
	}

	public static String getDescrFarol(BigDecimal farol) {
		String descrFarol = null;
		// intValue truncates, so 1.7 reads as "Bom". Any value outside -2 to 1, such as 2, gives
		// "Muito bom".
		switch (farol.intValue()) {
		case -2:
			descrFarol = "Muito ruim";
			break;
		case -1:
			descrFarol = "Ruim";
			break;
		case 0:
			descrFarol = "Neutro";
			break;
		case 1:
			descrFarol = "Bom";
			break;
		default:
			descrFarol = "Muito bom";
			break;
		}
		return descrFarol;
	}

	/**
	 * Turns Rhino values into Java ones: missing or null tags become null, and wrapped Java
	 * objects are unwrapped. Concatenated strings become a Double if numeric, otherwise
	 * Boolean.valueOf, which is true only for "true" in any case, so "12.5" gives 12.5 and "abc"
	 * gives false.
	 */
	private Object unwrapValue(Object value) {
		Object unwrapped = null;
		if (value instanceof UniqueTag) {
			UniqueTag ut = (UniqueTag) value;
			if (ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)) {
				unwrapped = null;
			}
		} else if (value instanceof NativeJavaObject) {
			unwrapped = ((NativeJavaObject) value).unwrap();
		} else if (value instanceof ConsString) {
			String val = ((ConsString) value).toString();
			try {
				unwrapped = Double.valueOf(val);
			} catch (NumberFormatException e) {
				unwrapped = Boolean.valueOf(val);
			}
		} else {
			unwrapped = value;
		}
		return unwrapped;
	}

	public enum TipoFarol {
		REALIZADO, ACUMULADO
	}

	/**
	 * Em caso de erro nas resolução do farol
	 *
	 */
	public static class ResolucaoFarolException extends Exception {
		private AtualizadorIndicadoresHelper.Meta meta;
		private TipoFarol tipo;
		private String script;

		public ResolucaoFarolException(AtualizadorIndicadoresHelper.Meta meta, TipoFarol tipo, String message, String script) {
			super(message);
			this.meta = meta;
			this.tipo = tipo;
			this.script = script;
		}

		public ResolucaoFarolException(AtualizadorIndicadoresHelper.Meta meta, TipoFarol tipo, Throwable throwable, String script) {
			super(throwable);
			this.meta = meta;
			this.tipo = tipo;
			this.script = script;
		}

		public AtualizadorIndicadoresHelper.Meta getMeta() {
			return meta;
		}

		public TipoFarol getTipoFarol(){
			return tipo;
		}

		public String getScript(){
			return script;
		}
	}
}
