/*
 * Serializable holder of per-animal fields with no methods; its fixed serialVersionUID keeps
 * serialized copies compatible.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class HistInseminaParto implements Serializable {

	private static final long serialVersionUID = -1303001356926303500L;
	String NumSanitario;
	String NomeAnimal;
	int Tentativas;
	String DataPrevista;
	int DiasParto;
	
	String UltIns;
	String UltSemen;

}
