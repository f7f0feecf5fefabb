/*
 * Writes resolution errors to text files in one folder per exercise and meta under the repository
 * base folder. There is one file per update type, plus a `farol` subfolder holding one file for
 * realizado and one for acumulado. The inicializa methods empty or create these files before a
 * run. The log methods then replace a file's whole contents with a header, the expression and the
 * message, so each file keeps only the most recent error for its meta and type. The exception
 * overloads turn a resolution exception into a message with its stack trace and delegate to the
 * Meta-based overloads.
 */
package br.com.meldaria.mgegi.model.helper;

import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.Meta;
import br.com.meldaria.mgegi.model.helper.AtualizadorIndicadoresHelper.TipoAtualizacao;
import br.com.meldaria.mgegi.model.helper.FarolAction.ResolucaoFarolException;
import br.com.meldaria.mgegi.model.helper.FarolAction.TipoFarol;
import br.com.meldaria.mgegi.model.helper.IndicadoresAction.ResolucaoIndicadorException;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class LoggerAtualizadorIndicadores {

	/**
	 * Relative to SWRepositoryUtils.getBaseFolder(), for example <base>/log/Gestão por
	 * Indicadores/exercicio_<codExe>/meta_<numet>/realizado.
	 */
	private static final String PATH_BASE = "log/Gestão por Indicadores/";
	private static final String PREVISTO_STR = "previsto";
	private static final String REALIZADO_STR = "realizado";
	private static final String ACUMULADO_STR = "acumulado";
	private static final String PREVISTOACUM_STR = "previsto_acumulado";
	private static final String REALIZADOACUM_STR = "realizado_acumulado";

	/**
	 * Run before resolving metas so that files left over from an earlier run are emptied.
	 */
	public static void inicializaLogsIndicadores(Collection<Meta> metas, TipoAtualizacao tipo) throws Exception {
		for (Meta meta : metas) {
				createFileIndicador(meta, tipo);
		}
	}

	public static void inicializaLogsFarois(Collection<Meta> metas) throws Exception {
		for (Meta meta : metas) {
			createFileFarol(meta, TipoFarol.REALIZADO);
			createFileFarol(meta, TipoFarol.ACUMULADO);
		}
	}

	public static void log(ResolucaoIndicadorException e, TipoAtualizacao tipo) throws Exception {

		StringWriter strWriter = new StringWriter();
		PrintWriter printer = new PrintWriter(strWriter);
		e.printStackTrace(printer);

		// When the exception was built from a cause, getMessage is the cause's toString, so the
		// null branch applies only when the message itself was null.
		String mensagem = (e.getMessage() == null ? "Sem mensagem de erro" : "Mensagem de erro: " + e.getMessage()) + ".\r\n\r\nStack Trace:\r\n\r\n" + strWriter.toString();

		log(e.getMeta(), tipo, mensagem, e.getScript());

		printer.close();
		strWriter.close();
	}

	/**
	 * FileWriter opens without append, truncating the file. I/O failures are printed rather than
	 * thrown, so logging never interrupts the caller.
	 */
	public static void log(Meta meta, TipoAtualizacao tipo, String message, String script) {
		try {
			File log = getLogFileIndicador(meta, tipo, false);
			FileWriter writer = new FileWriter(log);
			writer.write("Meta: " + meta.getNumet() + ". Data de alteração: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " \r\n");
			writer.write("Tempo de processamento: " + TimeUtils.formataIntervalo(meta.getTempoResolucaoEmMilissegundos()) + ".");
			writer.write("\r\n\r\n");
			// The script text arrives already wrapped in the "Expressão:" header by
			// IndicadoresAction, so it is written as it is.
			if(StringUtils.getEmptyAsNull(script) != null){
				writer.write(script);
				writer.write("\r\n\r\n");
			}
			writer.write(message);
			writer.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void log(ResolucaoFarolException e) throws Exception {

		StringWriter strWriter = new StringWriter();
		PrintWriter printer = new PrintWriter(strWriter);
		e.printStackTrace(printer);

		String mensagem = (e.getMessage() == null ? "Sem mensagem de erro" : "Mensagem de erro: " + e.getMessage()) + ".\r\n\r\nStack Trace:\r\n\r\n" + strWriter.toString();

		log(e.getMeta(), e.getTipoFarol(), mensagem, e.getScript());

		printer.close();
		strWriter.close();
	}

	/**
	 * Unlike the indicator overload, this one adds the "Expressão:" header itself around the
	 * script and writes no processing time.
	 */
	public static void log(Meta meta, TipoFarol tipo, String message,String script) {
		try {
			File log = getLogFileFarol(meta, tipo, false);
			FileWriter writer = new FileWriter(log);
			writer.write("Farol: " + meta.getNumet() + ". Data de alteração: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " \r\n\r\n");
			if(StringUtils.getEmptyAsNull(script) != null){
				writer.write("Expressão:\r\n\r\n");
				writer.write(script);
				writer.write("\r\n\r\nFim da expressão.\r\n\r\n");
			}
			writer.write(message);
			writer.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private static void createFileIndicador(Meta meta, TipoAtualizacao tipo) throws Exception {

		getLogFileIndicador(meta, tipo, true);

	}

	private static void createFileFarol(Meta meta, TipoFarol tipo) throws Exception {

		getLogFileFarol(meta, tipo, true);
	}

	/**
	 * Creates the folder tree when missing. With createNewFile true, an existing file is deleted
	 * and recreated empty; otherwise an existing file is kept for the caller to overwrite.
	 */
	private static File getLogFileIndicador(Meta meta, TipoAtualizacao tipo, boolean createNewFile) throws Exception {
		File logFolder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + "exercicio_" + meta.getCodExe() + "/" + "meta_" + meta.getNumet());
		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File log = new File(logFolder, getDescricaoTipoAtualizacao(tipo));

		if (createNewFile && log.exists()) {
			log.delete();
			log.createNewFile();
		} else if (!log.exists()) {
			log.createNewFile();
		}
		return log;
	}

	private static File getLogFileFarol(Meta meta, TipoFarol tipo, boolean createNewFile) throws Exception {
		File logFolder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE + "exercicio_" + meta.getCodExe() + "/" + "meta_" + meta.getNumet() + "/" +"farol");
		if (!logFolder.exists()) {
			logFolder.mkdirs();
		}

		File log = new File(logFolder, getDescricaoTipoFarol(tipo));

		if (createNewFile && log.exists()) {
			log.delete();
			log.createNewFile();
		} else if (!log.exists()) {
			log.createNewFile();
		}
		return log;
	}

	private static String getDescricaoTipoFarol(TipoFarol tipo) {
		String tipoStr = null;
		switch (tipo) {
		case REALIZADO:
			tipoStr = REALIZADO_STR;
			break;
		case ACUMULADO:
			tipoStr = ACUMULADO_STR;
			break;
		}
		return tipoStr;
	}

	private static String getDescricaoTipoAtualizacao(TipoAtualizacao tipo) {
		String tipoStr = null;
		switch (tipo) {
		case PREVISTO:
			tipoStr = PREVISTO_STR;
			break;
		case REALIZADO:
			tipoStr = REALIZADO_STR;
			break;
		case PREVISTOACUM:
			tipoStr = PREVISTOACUM_STR;
			break;
		case REALIZADOACUM:
			tipoStr = REALIZADOACUM_STR;
			break;
		}
		// An update type outside the four listed ones yields an empty string rather than null.
		return StringUtils.getNullAsEmpty(tipoStr);
	}

}
