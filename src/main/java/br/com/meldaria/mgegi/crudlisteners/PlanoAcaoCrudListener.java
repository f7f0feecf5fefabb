/*
 * Before each record is loaded, rewrites the ESFORCOREALIZADO and ESFORCOPREVISTO minute counts as
 * h:mm text. For example, 135 becomes "2:15", and a null value shows as "0:00".
 */
package br.com.meldaria.mgegi.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.math.BigDecimal;

public class PlanoAcaoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		int esforcoReal = 0;
		
		if(vo.asString("ESFORCOREALIZADO")!=null){
			// intValue drops any fraction, so 90.9 minutes formats as "1:30".
			esforcoReal = new BigDecimal(vo.asString("ESFORCOREALIZADO")).intValue();			
		}

		vo.setProperty("ESFORCOREALIZADO",String.format("%d:%02d", esforcoReal / 60, esforcoReal % 60));
		
		int esforcoPrev = 0;
		
		if(vo.asString("ESFORCOPREVISTO")!=null){
			esforcoPrev = new BigDecimal(vo.asString("ESFORCOPREVISTO")).intValue();			
		}

		vo.setProperty("ESFORCOPREVISTO",String.format("%d:%02d", esforcoPrev / 60, esforcoPrev % 60));
	}
	
	
}
