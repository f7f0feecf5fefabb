/*
 * Collects the messages of one goal-update run in memory and writes them to a single text file
 * under "log/Gestão Estratégica" when write is called. Each message carries a processing time:
 * exceptions use -1, and write sorts entries so the longest times come first. The file name fixes
 * the run type and creation time in the constructor, and write returns the file's path relative to
 * the repository base folder.
 */
package br.com.meldaria.mgegi.model.helper;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoggerAtualizadorMetas {

	private static final String PATH_BASE = "log/Gestão Estratégica";
	private String fileName;
	private Collection<LogInfo> memoLogInfo;

	public LoggerAtualizadorMetas(boolean isAtualizacaoJOB) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH mm ss");
		// Yields a name such as "Manual  - dd-MM-yyyy HH mm ss.txt", with two spaces after the
		// mode word and spaces in place of colons in the time.
		fileName = (isAtualizacaoJOB ? "Automatica " : "Manual ") + " - " + sdf.format(TimeUtils.getNow()) + ".txt";
		memoLogInfo = new ArrayList<LoggerAtualizadorMetas.LogInfo>();
	}

	public void log(Exception e) {

		try {
			StringWriter strWriter = new StringWriter();
			PrintWriter printer = new PrintWriter(strWriter);
			e.printStackTrace(printer);

			StringBuffer strMsg = new StringBuffer();
			strMsg.append("\r\n\r").append(e.getMessage() == null ? "Sem mensagem de erro" : e.getMessage());
			strMsg.append("\r\n\r\nStack Trace:\r\n\r\n").append(strWriter);
			strMsg.append("----------------------------------------------------------------------------------------");
			strMsg.append("\r\n\r\n");

			// A time of -1 puts exceptions after every entry with a non-negative time once
			// buildLog sorts descending.
			LogInfo info = new LogInfo(strMsg.toString(), -1);
			memoLogInfo.add(info);

			printer.close();
			strWriter.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	public void log(String mensagem, long tempoTotal) {
		// Appends a separator line so consecutive entries stay apart in the file.
		mensagem += "\r\n----------------------------------------------------------------------------------------";
		LogInfo info = new LogInfo(mensagem, tempoTotal);
		memoLogInfo.add(info);
	}

	public String write() {
		try {
			StringBuffer log = buildLog();

			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE);
			if (!logFolder.exists()) {
				logFolder.mkdirs();
			}

			File fileLog = new File(logFolder, fileName);

			// Deleting and recreating the file means the append-mode writer below starts from an
			// empty file.
			if (fileLog.exists()) {
				fileLog.delete();
				fileLog.createNewFile();
			} else if (!fileLog.exists()) {
				fileLog.createNewFile();
			}
			try (FileWriter writer = new FileWriter(fileLog, true)) {
				writer.append(log);
			}

			// Returns, for example, "/log/Gestão Estratégica/<fileName>" on a '/' separator; null
			// signals that writing failed.
			return String.format("%s%s%s%s", File.separator, PATH_BASE, File.separator,fileName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private StringBuffer buildLog() {
		StringBuffer buff = new StringBuffer();

		// The cast holds because the constructor creates an ArrayList. The comparator orders by
		// time descending, so 500, -1, 1200 become 1200, 500, -1, and the stable sort keeps equal
		// times in the order they were logged.
		Collections.sort((List<LogInfo>) memoLogInfo, new Comparator<LogInfo>() {
			@Override
			public int compare(LogInfo info, LogInfo outra) {

				if (info.time < outra.time) {
					return 1;
				} else if (info.time == outra.time) {
					return 0;
				}
				return -1;
			}
		});

		for (LogInfo logInfo : memoLogInfo) {
			buff.append(logInfo.msg);
		}
		return buff;
	}

	private class LogInfo {
		String msg;
		long time;

		public LogInfo(String msg, long time) {
			this.msg = msg;
			this.time = time;
		}
	}
}
