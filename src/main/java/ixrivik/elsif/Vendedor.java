/*
 * Serializable record with a registration number and four text values, all public and changeable.
 * Fields start at 0 or empty, and the five-argument constructor sets each one in order.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class Vendedor implements Serializable {
	private static final long serialVersionUID = 1279223254158654418L;
	public int NumRegisto = 0;
	public String Codigo = "";
	public String Descricao = "";
	public String ArmazemIns = "";
	public String CodigoInseminador = "";

	public Vendedor() {
	}

	public Vendedor(int pNumRegisto, String pCodigo, String pDescricao,
			String pArmazemIns, String pCodigoInseminador) {
		this.NumRegisto = pNumRegisto;
		this.Codigo = pCodigo;
		this.Descricao = pDescricao;
		this.ArmazemIns = pArmazemIns;
		this.CodigoInseminador = pCodigoInseminador;
	}
}
