/*
 * Holds one record's values as getter and setter pairs with no checks or defaults, so strings not
 * set are null and ints are 0. The fields pair a record number and an active flag with text
 * values: a seller code, a company name, a seller, an SQL server, a database and a file name.
 */
package ixrivik.elsif;

public class Empresa 
{


	/**
	 * Same name as the autoincrement key column that FuncoesDB.CreateTable gives every new table.
	 */
	private int    NumRegisto       ;//:INTEGER;
	private int    Activo           ;//: integer;
	private String CodECNVendedor   ;//:STRING ;
	private String NomeEmpresa      ;//:STRING ;
	private String Vendedor         ;//:STRING ;
	private String SQLServer        ;//:STRING ;
	private String SQLDatabase      ;//:STRING ;
	private String FileName         ;//:STRING ;

	
	public int getNumRegisto()
	{
		return NumRegisto;
	}
	
	public void setNumRegisto(int value)
	{
		NumRegisto = value;
	}
	
	
	public int  getActivo()
	{
		return Activo;
	}
	
	public void setActivo(int value)
	{
		Activo = value;
	}
	
	
	public String getCodEcnVendedor()
	{
		return CodECNVendedor;
	}
	
	public void setCodEcnVendedor(String value)
	{
		CodECNVendedor = value;
	}

	
	
	public String getNomeEmpresa()
	{
		return NomeEmpresa;
	}
	
	public void setNomeEmpresa(String value)
	{
		NomeEmpresa = value;
	}
	
	
	public String getVendedor()
	{
		return Vendedor;
	}
	
	public void setVendedor(String value)
	{
		Vendedor = value;
	}
	
	
	public String getSQLServer()
	{
		return SQLServer;
	}
	
	public void setSQLServer(String value)
	{
		SQLServer = value;
	}

	
	public String getSQLDatabase()
	{
		return SQLDatabase;
	}
	
	public void setSQLDatabase(String value)
	{
		SQLDatabase = value;
	}
	
	
	public String getFileName()
	{
		return FileName;
	}
	
	public void setFileName(String value)
	{
		FileName = value;
	}
}
