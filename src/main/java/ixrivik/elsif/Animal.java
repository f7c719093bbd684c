/*
 * Serializable holder for one animal's fields, with a static lookup by NumSanitario in the Animais
 * table of the DB_Empresa database.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

public class Animal implements Serializable  {
	
	/**
	 * A fixed value keeps serialized objects readable after recompiling, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID =8884013843955149527L;
	public int NumRegisto=0;
	public String NumSanitario="";
	public String Descricao="";
	public String Tipo="";
	public String Raca="";
	public String Proprietario="";
	public String Activo="";
	
	public Animal () {}
	
	public Animal (int pNumRegisto, String pNumSanitario, String pDescricao, String pTipo, String pRaca, String pProprietario, String pActivo) {
		NumRegisto=pNumRegisto;
		NumSanitario=pNumSanitario;
		Descricao=pDescricao;
		Tipo=pTipo;
		Raca=pRaca;
		Proprietario=pProprietario;
		Activo=pActivo;
	}

	/**
	 * Returns null when no row matches or when the query throws, after printing the stack trace.
	 */
	public static Animal LoadAnimal(Context ctx,String numSanitario) {
		String strsql = "Select * from Animais Where NumSanitario=?";
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		db.open();
		Animal ani = null;
		try {
			
			Cursor cu = db.Database().rawQuery(strsql, new String[]{numSanitario});
			if (cu.moveToNext()) {
				// Only the first matching row is used; the Proprietario field is filled from the
				// ProprietarioActual column.
				ani = new Animal(cu.getInt(cu.getColumnIndex("NumRegisto")), 
								 cu.getString(cu.getColumnIndex("NumSanitario")), 
								 cu.getString(cu.getColumnIndex("Descricao")), 
								 cu.getString(cu.getColumnIndex("Tipo")), 
								 cu.getString(cu.getColumnIndex("Raca")), 
								 cu.getString(cu.getColumnIndex("ProprietarioActual")), 
								 cu.getString(cu.getColumnIndex("Activo")));
				
			}
			cu.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ani;
	}
}
