/*
 * Gathers, from an XML element of exercicio children, the set of exercise codes and the set of
 * meta numbers together with their dependents. For each meta of each exercise it calls the
 * METAS_DEPENDENTES procedure with the meta and exercise code, reads every NUMET row from
 * METAS_UTIL, then deletes METAS_UTIL before the next meta. Both statements are reused across
 * iterations and released in the finally block. Results accumulate in one MetasComDependentes
 * object.
 */
package br.com.meldaria.mgegi.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class MetasGerenciaisUtil
{


    public static MetasComDependentes getMetasComDependentes( Element exerciciosElement, JdbcWrapper jdbc ) throws Exception
    {

        MetasComDependentes metasComDependencias = new MetasComDependentes();

        List<?> exeElement = exerciciosElement.getChildren( "exercicio" );

        // The same connection carries the procedure calls, while the NativeSql statements run
        // through jdbc.
        Connection conn = jdbc.getConnection();

        NativeSql sqlDependentes = null;
        NativeSql deleteMetasUtil = null;

        try
        {

            sqlDependentes = new NativeSql( jdbc );
            sqlDependentes.appendSql( "SELECT NUMET FROM METAS_UTIL" );
            sqlDependentes.setReuseStatements( true );

            deleteMetasUtil = new NativeSql( jdbc );
            deleteMetasUtil.appendSql( "DELETE METAS_UTIL" );
            deleteMetasUtil.setReuseStatements( true );

            Iterator<?> ite = exeElement.iterator();

            while( ite.hasNext() )
            {

                Element exercicioElement = (Element) ite.next();
                BigDecimal codExe = XMLUtils.getRequiredAttributeAsBigDecimal( exercicioElement, "CODEXE" );
                metasComDependencias.exercicios.add( codExe ); // add exercício

                List<?> metasElements = exercicioElement.getChildren( "meta" );

                Iterator<?> iteMetas = metasElements.iterator();

                while( iteMetas.hasNext() )
                {
                    Element meta = (Element) iteMetas.next();
                    BigDecimal nuMet = XMLUtils.getRequiredContentAsBigDecimal( meta );
                    // The primary meta is kept even when the procedure yields no dependent rows.
                    metasComDependencias.metas.add( nuMet ); // add meta primária
                    ProcedureCaller caller = new ProcedureCaller( "METAS_DEPENDENTES" );
                    caller.addInputParameter( nuMet );
                    caller.addInputParameter( codExe );
                    caller.execute( conn );

                    //Pecorre METAS_UTIL recuperando as metas dependentes
                    ResultSet rset = sqlDependentes.executeQuery();

                    // This read must follow the procedure call and precede the delete, or
                    // dependents of the previous meta would be mixed in.
                    while( rset.next() )
                        metasComDependencias.metas.add( rset.getBigDecimal( "NUMET" ) ); // add meta dependente

                    rset.close();

                    //Apaga as metas da tabela METAS_UTIL passando para a proxima meta primária
                    deleteMetasUtil.executeUpdate();
                }
            }
        }
        finally
        {

            NativeSql.releaseResources( sqlDependentes );
            NativeSql.releaseResources( deleteMetasUtil );
        }

        return metasComDependencias;
    }

    /**
     * Holds the results in package-visible fields; the getters return the live sets, not copies.
     */
    public static class MetasComDependentes
    {

        Collection<BigDecimal> metas;
        Collection<BigDecimal> exercicios;

        public MetasComDependentes()
        {

            // HashSet stores a meta shared by several primaries once, but BigDecimal equality
            // counts scale, so 1 and 1.0 would both be kept.
            metas = new HashSet<BigDecimal>();
            exercicios = new HashSet<BigDecimal>();
        }

        public Collection<BigDecimal> getMetas()
        {

            return metas;
        }

        public Collection<BigDecimal> getExercicios()
        {

            return exercicios;
        }
    }
}
