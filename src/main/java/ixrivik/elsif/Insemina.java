/*
 * Plain holder of one record's animal, semen, date, collaborator, inseminator-code and note
 * fields. Every field is public and starts as an empty string rather than null.
 */
package ixrivik.elsif;

public class Insemina {

	public String animal = "";
	public String animal_nome = "";
	public String animal_raca = "";
	public String animal_tipo = "";
	public String semen = "";
	public String semen_nome = "";
	public String semen_raca = "";
	public String semen_tipo = "";
	public String descricao_quantidade = "";
	public String data = "";
	public String colaborador = ""; 
	public String codigoinseminador = "";
	public String observacao = ""; 
	
}
