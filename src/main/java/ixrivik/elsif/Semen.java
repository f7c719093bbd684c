package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A Semen row. Produto is the product it is billed and stocked as; Existencia is its stock in the
 * warehouse last given to UpdateExistencia.
 */
public class Semen implements Serializable {

	private static final long serialVersionUID = -2851346127706542190L;

	public int NumRegisto=0;
	public String NumSanitario="";
	public String Descricao="";
	public String Tipo="";
	public String Raca="";
	public String Fornecedor="";
	public String Produto="";
	public String Activo="";
	public double Existencia=0;

	public Semen() {

	}

	public Semen(int lNumRegisto, String lNumSanitario, String lDescricao, String lTipo, String lRaca,
	             String lFornecedor, String lProduto, String lActivo, double lExistencia) {
		this.NumRegisto=lNumRegisto;
		this.NumSanitario=lNumSanitario;
		this.Descricao=lDescricao;
		this.Tipo=lTipo;
		this.Raca=lRaca;
		this.Fornecedor=lFornecedor;
		// Callers compare Produto with equals, so it is never null.
		this.Produto=(lProduto==null) ? "" : lProduto;
		this.Activo=lActivo;
		this.Existencia=lExistencia;
	}

	/**
	 * Existencia becomes the stock of Produto in the warehouse, as frmPesqSemen computes it: the
	 * imported stock in that warehouse, minus the document lines (MovProduto) in that warehouse,
	 * minus every pending line (Movimentos) of the product. A failed read leaves it unchanged.
	 */
	public void UpdateExistencia(Context ctx, String armazem) {
		String strsql = "Select IfNull((Select sum(ArmazensExistencias.Existencia) from ArmazensExistencias Where ArmazensExistencias.Produto=? and ArmazensExistencias.Armazem=?),Cast(0 as real)) " +
				" - IfNull((Select sum(MovProduto.Quantidade) from MovProduto Where MovProduto.Produto=? and MovProduto.Armazem=?),Cast(0 as real)) " +
				" - IfNull((Select sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto=?),Cast(0 as real)) as Existencia";
		String arm = (armazem==null) ? "" : armazem;
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor cu = db.Database().rawQuery(strsql, new String[] {Produto, arm, Produto, arm, Produto});
			if (cu.moveToFirst())
				Existencia = cu.getDouble(cu.getColumnIndex("Existencia"));
			cu.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}
}
