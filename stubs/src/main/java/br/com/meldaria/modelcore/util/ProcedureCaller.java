/*
 * Stand-in (stubs/) for the host ERP's stored procedure caller.
 */
package br.com.meldaria.modelcore.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs CALL name(?, ...) on the given connection, binding inputs in the order added.
 */
public class ProcedureCaller {

	private final String nome;
	private final List<Object> entradas = new ArrayList<Object>();

	public ProcedureCaller(String nome) {
		this.nome = nome;
	}

	public void addInputParameter(Object valor) {
		entradas.add(valor);
	}

	public void execute(Connection conexao) throws Exception {
		StringBuilder sql = new StringBuilder("CALL ").append(nome).append("(");
		for (int i = 0; i < entradas.size(); i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		PreparedStatement ps = conexao.prepareStatement(sql.append(")").toString());
		try {
			for (int i = 0; i < entradas.size(); i++) {
				ps.setObject(i + 1, entradas.get(i));
			}
			ps.execute();
		} finally {
			ps.close();
		}
	}
}
