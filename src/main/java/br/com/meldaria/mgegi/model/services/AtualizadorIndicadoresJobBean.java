/*
 * Scheduled job that refreshes goal indicators inside a Jape session. onSchedule opens a session
 * with timeout disabled, and only when the mgegi.executa.job.atualizador.indicadores parameter is
 * true runs one of two goal updaters, chosen by GEATUALIZANTIGO. The session is closed on every
 * outcome.
 */
package br.com.meldaria.mgegi.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgegi.model.AtualizadorMetas;
import br.com.meldaria.mgegi.model.AtualizadorMetasAntigo;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class AtualizadorIndicadoresJobBean
  implements SessionBean
{
  private static final long serialVersionUID = 1L;
  private SessionContext ctx;
  
  public void onSchedule()
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try
    {
      hnd = JapeSession.open();
      // Turned off so that a long update run is not cut short by a session timeout.
      hnd.setCanTimeout(false);
      if (MGECoreParameter.getParameterAsBoolean("mgegi.executa.job.atualizador.indicadores")) {
        // GEATUALIZANTIGO = "S" selects the legacy goal updater
        if ("S".equals(MGECoreParameter.getParameter("GEATUALIZANTIGO")))
        {
          AtualizadorMetasAntigo.atualizaMetas();
        }
        else
        {
          AtualizadorMetas.atualizaMetas();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any failure, including a parameter lookup error, is printed and then rethrown as
      // MGEModelException.
      MGEModelException.throwMe(e);
    }
    finally
    {
      // Also runs when open() threw, so hnd may still be null here.
      JapeSession.close(hnd);
    }
  }
  
  public void setSessionContext(SessionContext ctx)
    throws EJBException, RemoteException
  {
    this.ctx = ctx;
  }
}
