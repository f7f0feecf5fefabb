/*
 * Stand-in (stubs/) for the host ERP's persistent entity: one row found by its key.
 */
package br.com.meldaria.jape.bmp;

import java.util.List;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistentLocalEntity {

	private final EntityFacade facade;
	private final DynamicVO vo;
	private final Object[] chave;

	public PersistentLocalEntity(EntityFacade facade, DynamicVO vo) throws Exception {
		this.facade = facade;
		this.vo = vo;
		List<String> colunas = facade.getPrimaryKey(vo.getEntityName());
		chave = new Object[colunas.size()];
		for (int i = 0; i < chave.length; i++) {
			chave[i] = vo.getProperty(colunas.get(i));
		}
	}

	public EntityVO getValueObject() {
		return vo;
	}

	/** Writes the VO's table columns back to this row. */
	public void setValueObject(EntityVO novo) throws Exception {
		facade.update((DynamicVO) novo, chave);
	}
}
