/*
 * Evaluates a user-written JavaScript expression with Mozilla Rhino and turns its result into a
 * BigDecimal for one Meta. The constructor wraps the expression once, adding helper functions that
 * call the `contexto` object and a try/catch that records the line of a failing statement.
 * buscarResultadoJs then builds an IndicadoresContext, runs the wrapped source in a fresh scope
 * and reads back the global `resultado`. Every failure is rethrown as a
 * ResolucaoIndicadorException carrying the meta and a readable copy of the expression, which
 * LoggerAtualizadorIndicadores writes to the meta's log file.
 */
package br.com.meldaria.mgegi.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.IndicadoresContext;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.Meta;
import br.com.meldaria.ws.ServiceCanceledException;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;

public class IndicadoresAction {

	/**
	 * Full source that is evaluated: the helper prelude, then the caller's expression inside a try
	 * block, then the catch that fills errorLine.
	 */
	private StringBuffer script;
	private String originalScript;

	/**
	 * Responsável por resolver JavaScript para metas normais
	 */
	public IndicadoresAction(String script) {
		this.originalScript = script;
		this.script = new StringBuffer();
		// Each helper forwards its argument to the same-named getter on the `contexto` object and
		// passes the returned value through parseFloat, so a non-numeric value becomes NaN.
		this.script.append("function real(valor){\n");
		this.script.append("	return parseFloat(contexto.getReal(valor));\n");
		this.script.append("}\n");
		this.script.append("function realAcum(valor){\n");
		this.script.append("	return parseFloat(contexto.getRealAcum(valor));\n");
		this.script.append("}\n");
		this.script.append("function prev(valor){\n");
		this.script.append("	return parseFloat(contexto.getPrev(valor));\n");
		this.script.append("}\n");
		this.script.append("function prevAcum(valor){\n");
		this.script.append("	return parseFloat(contexto.getPrevAcum(valor));\n");
		this.script.append("}\n");
		
		this.script.append("function temPrev(valor){\n");
		this.script.append("	return parseFloat(contexto.temPrev(valor));\n");
		this.script.append("}\n");
		this.script.append("function temReal(valor){\n");
		this.script.append("	return parseFloat(contexto.temReal(valor));\n");
		this.script.append("}\n");
		this.script.append("function temRealAcum(valor){\n");
		this.script.append("	return parseFloat(contexto.temRealAcum(valor));\n");
		this.script.append("}\n");
		this.script.append("function temPrevAcum(valor){\n");
		this.script.append("	return parseFloat(contexto.temPrevAcum(valor));\n");
		this.script.append("}\n");
		

		// Set only by the catch below; after evaluation a non-null value means the user's code
		// failed at that line.
		this.script.append("var errorLine = null;\n");
		this.script.append("try{\n");
		
		int firstRow = this.script.toString().split("\n").length;
		this.script.append(script);
		
		this.script.append("\n} catch (err) {\n");
		this.script.append("     if(err.hasOwnProperty('lineNumber') && err.lineNumber > " + firstRow + "){\n");
		this.script.append("         errorLine =  err.lineNumber - " + firstRow + ";\n");
		this.script.append("     } else {\n");
		this.script.append("         throw err;\n");
		this.script.append("     }\n");
		this.script.append("}\n");
	}

	@SuppressWarnings("deprecation")
	public BigDecimal buscarResultadoJs(BigDecimal vlrExpSql, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, Meta meta) throws Exception {
		IndicadoresContext indicadoresContext = null;
		Context scriptCtx = null;
		String expressao = null;
		// Readable form of the raw expression, without the prelude, used only in error messages
		// and logs.
		if(StringUtils.getEmptyAsNull(originalScript) != null){
			expressao = "Expressão:\r\n\r\n" + originalScript + "\r\n\r\nFim da expressão.";
		} else {
			expressao = "Sem expressão javascript.";
		}
		try {
			indicadoresContext = new IndicadoresContext(dwfEntityFacade, jdbc, meta);

			// The entered Context must be left through Context.exit in the finally block below,
			// which runs only when scriptCtx was assigned.
			scriptCtx = AtualizadorIndicadoresHelper.FABRICA_SCRIPTS.enterContext();
			Scriptable scope = scriptCtx.initStandardObjects();
			// Exposes the context object the helper functions call, and the SQL-computed value the
			// expression may read as `val_sql`.
			ScriptableObject.putProperty(scope, "contexto", indicadoresContext);
			ScriptableObject.putProperty(scope, "val_sql", vlrExpSql);
			
			try {
				scriptCtx.evaluateString(scope, script.toString(), "IndicadoresAction", 1, null);
			} catch (JavaScriptException e) {
				// If the JavaScript error wraps a Java throwable, the Java cause is reported
				// instead of the script wrapper.
				Throwable t = AtualizadorIndicadoresHelper.getJavaThrowable(e);
				// A JavaScript exception with no wrapped Java cause is reported as it is.
				if (t != null) {
					throw new ResolucaoIndicadorException(meta, t, expressao);
				} 
				throw new ResolucaoIndicadorException(meta, e, expressao);
			} catch (Exception e) {
				throw new ResolucaoIndicadorException(meta, e, expressao);
			}

			// Read after evaluation, because a script error caught inside the wrapper does not
			// reach Java as an exception.
			BigDecimal errorLine = unwrapValue(ScriptableObject.getProperty(scope, "errorLine"));
			
			if (errorLine != null) {
				throw new ResolucaoIndicadorException(meta, " \nERRO : Linha do Script: " + errorLine.intValue(), expressao);
			}

			// The expression must assign the global `resultado`; if it never does, Rhino returns
			// NOT_FOUND and the method returns null. An infinite number, such as 1/0, is rejected
			// before conversion.
			Object resultado = ScriptableObject.getProperty(scope, "resultado");
			if (resultado instanceof Number && Double.isInfinite(((Number) resultado).doubleValue())) {
				throw new ResolucaoIndicadorException(meta, "Parece haver uma divisão por zero na expressão.", expressao);
			}
			return unwrapValue(resultado);
		} catch(ServiceCanceledException e){
			throw e;
		} catch (Exception e) {
			// Cancellation skips this console dump; every other failure prints the meta number and
			// the composed source before being rethrown.
			System.out.println("META : " + meta.getNumet() + " " + expressao);
			System.out.println(script.toString());
			throw e;
		} finally {
			// Context.exit pairs with Context.enter when it was reached; the native SQL of the
			// context is released even when evaluation fails.
			if (indicadoresContext != null) {
				indicadoresContext.releaseNativeSql();
			}
			if (scriptCtx != null) {
				Context.exit();
			}
		}
	}

	/**
	 * Converts a Rhino value to BigDecimal: NOT_FOUND or null gives null, a wrapped Java object or
	 * a concatenated string is parsed from its text, and a number is parsed unless it is NaN. Any
	 * other type gives null. Text that is not numeric makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	private BigDecimal unwrapValue(Object value) {
		BigDecimal d = null;
		if (value instanceof UniqueTag) {
			UniqueTag ut = (UniqueTag) value;
			if (ut.equals(UniqueTag.NOT_FOUND) || ut.equals(UniqueTag.NULL_VALUE)) {
				d = null;
			}
		} else if (value instanceof NativeJavaObject) {
			d = new BigDecimal(((NativeJavaObject) value).unwrap().toString());
		} else if (value instanceof ConsString) {
			d = new BigDecimal(((ConsString) value).toString());
		} else if (value instanceof Number) {
			// NaN, for example parseFloat of non-numeric text, has no BigDecimal form, so it is
			// mapped to null.
			if (Double.isNaN(Double.valueOf(value.toString()).doubleValue())) {
				return null;
			}
			d = new BigDecimal(value.toString());
		}
		return d;

	}

	/**
	 * Carries the failing Meta and the formatted expression text built in buscarResultadoJs, not
	 * the composed script, so the logger can write both beside the message.
	 */
	public static class ResolucaoIndicadorException extends Exception {

		private Meta meta;
		private String script;

		public ResolucaoIndicadorException(Meta meta, String message, String script) {
			super(message);
			this.meta = meta;
			this.script = script;
		}

		public ResolucaoIndicadorException(Meta meta, Throwable throwable, String script) {
			super(throwable);
			this.meta = meta;
			this.script = script;
		}

		public Meta getMeta() {
			return meta;
		}

		public String getScript() {
			return script;
		}
	}
}
