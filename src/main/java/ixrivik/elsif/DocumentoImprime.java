/*
 * Holds a document's date, client, number, type and value as a serializable record.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class DocumentoImprime implements Serializable {

	private static final long serialVersionUID = 9182105550506017013L;

	public String Data;
	public String ClienteCodigo;
	public String ClienteDescricao;
	public String Numero;
	public String Tipo;
	public double Valor;
	
}
