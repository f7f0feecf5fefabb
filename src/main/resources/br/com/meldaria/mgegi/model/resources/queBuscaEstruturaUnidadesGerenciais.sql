-- Every management unit; VISIVEL when it has a meta linked to the exercise that passes the tag and
-- indicator filters, and the unit itself passes the unit and access filters.
SELECT
	UNG.CODUNG,
	UNG.CODUNGPAI,
	UNG.DESCRICAO,
	CASE WHEN EXISTS (SELECT 1 FROM TMIMET MET INNER JOIN TMIMXE MXE ON MXE.NUMET = MET.NUMET
			WHERE MXE.CODEXE = :CODEXE AND MET.CODUNG = UNG.CODUNG
			/*$ADICIONALTAG AND MET.AD_TAG = :ADTAG */
			/*$INDICADOR AND MET.CODIND = :CODIND */)
		/*$UNG AND UNG.CODUNG = :CODUNG */
		/*$FILHOS AND UNG.UNIDADE LIKE '$nivelUnidadePai' */
		/*$ACESSO*/
		THEN 'S' ELSE 'N' END AS VISIVEL
FROM TMIUNG UNG
ORDER BY UNG.CODUNG
