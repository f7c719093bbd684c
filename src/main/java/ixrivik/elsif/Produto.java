package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * A Produtos row: sale prices PV1..PV7 (PrecoVenda1..7), Lote "1" for lot-controlled products,
 * FormulaLote (lot order: 1 by date, 2 by date descending, 3 by lot and location) and
 * ControlaDataValidade_Fabrico (1 manufacture date, 2 expiry date).
 */
public class Produto implements Serializable {

	private static final long serialVersionUID = 4518823306174150273L;

	public int NumRegisto=0;
	public String Codigo="";
	public String Descricao="";
	public double PV1=0;
	public double PV2=0;
	public double PV3=0;
	public double PV4=0;
	public double PV5=0;
	public double PV6=0;
	public double PV7=0;
	public String Lote="";
	public int FormulaLote=0;
	public int ControlaDataValidade_Fabrico=0;

	public Produto() {

	}

	public Produto(int lNumRegisto, String lCodigo, String lDescricao,
	               double lPV1, double lPV2, double lPV3, double lPV4, double lPV5, double lPV6, double lPV7,
	               String lLote, int lFormulaLote, int lControlaDataValidade_Fabrico) {
		this.NumRegisto=lNumRegisto;
		this.Codigo=lCodigo;
		this.Descricao=lDescricao;
		this.PV1=lPV1;
		this.PV2=lPV2;
		this.PV3=lPV3;
		this.PV4=lPV4;
		this.PV5=lPV5;
		this.PV6=lPV6;
		this.PV7=lPV7;
		// Callers compare Lote with equals, so it is never null.
		this.Lote=(lLote==null) ? "" : lLote;
		this.FormulaLote=lFormulaLote;
		this.ControlaDataValidade_Fabrico=lControlaDataValidade_Fabrico;
	}

	/**
	 * Never null: a code with no row (or a failed read) gives a product with that code, no prices
	 * and no lot control.
	 */
	public static Produto LoadProduto(Context ctx, String codigo) {
		Produto prod = new Produto();
		prod.Codigo = (codigo==null) ? "" : codigo;

		String strsql = "Select NumRegisto, Codigo, IfNull(Descricao,'') as Descricao, PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, PrecoVenda5, PrecoVenda6, PrecoVenda7, IfNull(Lote,'') as Lote, FormulaLote, ControlaDataValidade_Fabrico From Produtos Where Codigo=?";
		DB_Empresa db = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		try {
			db.open();
			Cursor cu = db.Database().rawQuery(strsql, new String[] {prod.Codigo});
			if (cu.moveToFirst()) {
				prod = new Produto(cu.getInt(cu.getColumnIndex("NumRegisto")),
						cu.getString(cu.getColumnIndex("Codigo")),
						cu.getString(cu.getColumnIndex("Descricao")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda1")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda2")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda3")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda4")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda5")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda6")),
						cu.getDouble(cu.getColumnIndex("PrecoVenda7")),
						cu.getString(cu.getColumnIndex("Lote")),
						cu.getInt(cu.getColumnIndex("FormulaLote")),
						cu.getInt(cu.getColumnIndex("ControlaDataValidade_Fabrico")));
			}
			cu.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return prod;
	}

	/**
	 * The price for a key of MainMod.GetListaPrecos: "1".."7" give PV1..PV7; any other key gives 0.
	 */
	public double GetPrecoFromChave(String chave) {
		if (chave==null)
			return 0;
		switch (chave.trim()) {
			case "1": return PV1;
			case "2": return PV2;
			case "3": return PV3;
			case "4": return PV4;
			case "5": return PV5;
			case "6": return PV6;
			case "7": return PV7;
			default: return 0;
		}
	}
}
