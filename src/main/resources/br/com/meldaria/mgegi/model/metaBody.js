// Functions put before a goal's expression: values of this or another goal in the same period.
function real(meta){
	if(meta == undefined){
	    var real = contexto.getValorNumerico('real');
	}else{
	    var real = contexto.getValorNumerico(meta, 'real');
	}
	if(real == null)return undefined
	return parseFloat(real);
}
function realAcum(meta){
	if(meta == undefined){
	    var realAcum = contexto.getValorNumerico('realAcum');
	}else{
	    var realAcum = contexto.getValorNumerico(meta, 'realAcum');
	}
	if(realAcum == null)return undefined
	return parseFloat(realAcum);
}
function prev(meta){
	if(meta == undefined){
	    var prev = contexto.getValorNumerico('prev');
	}else{
	    var prev = contexto.getValorNumerico(meta, 'prev');
	}
	if(prev == null)return undefined;
	return parseFloat(prev);
}
function prevAcum(meta){
	if(meta == undefined){
	    var prevAcum = contexto.getValorNumerico('prevAcum');
	}else{
	    var prevAcum = contexto.getValorNumerico(meta, 'prevAcum');
	}
	if(prevAcum == null)return undefined
	return parseFloat(prevAcum);
}
function temPrev(meta){
	if(meta == undefined){
	   return contexto.temPrev();
	}else{
	   return contexto.temPrev(meta);
	}
}
function temReal(meta){
	if(meta == undefined){
	   return contexto.temReal();
	}else{
	   return contexto.temReal(meta);
	}
}
function temRealAcum(meta){
	if(meta == undefined){
	   return contexto.temRealAcum();
	}else{
	   return contexto.temRealAcum(meta);
	}
}
function temPrevAcum(meta){
	if(meta == undefined){
	   return contexto.temPrevAcum();
	}else{
	   return contexto.temPrevAcum(meta);
	}
}
