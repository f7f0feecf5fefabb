// Functions put before a farol's expression: the values of the period being judged.
function real(){
	var real = contexto.getValorRealizado();
	if(real == null)return undefined;
	return parseFloat(real);
}
function prev(){
	var prev = contexto.getValorPrevisto();
	if(prev == null)return undefined;
	return parseFloat(prev);
}
function percReal(){
	var pr = contexto.getPercReal();
	if(pr == null)return undefined;
	return parseFloat(pr);
}
function temReal(){
	return contexto.temReal();
}
function temPrev(){
	return contexto.temPrev();
}
