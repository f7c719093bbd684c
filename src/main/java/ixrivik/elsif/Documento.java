/*
 * Builds a client's billing document from that client's Movimentos rows, joined to Produtos and
 * Animais, all inside the constructor, which opens and closes the DB_Empresa database. Each row
 * becomes a LinhaMov with its own net, VAT and gross. Its VAT is also added into a per-tab Iva
 * entry in Ivas, kept in first-seen order. The document totals are then taken from those Iva
 * groups, not by summing the line totals. Every rounding goes through MainMod.Arredonda_Valores
 * with a numeric code for the kind of value. The MBWAY transaction id is stored apart, through its
 * setter.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Documento implements Serializable {
	private Cliente mcli;
	public double TotIliq,TotDesconto,TotIva,TotGeral;
	public boolean Proforma;
	private String m_MBWAY_transactionID = "";
	
	/**
	 * With mb_POnaoFacturavel true every price becomes 0, so the lines are kept but every total is
	 * zero.
	 */
	public Documento(Context context,Cliente cli,boolean mb_POnaoFacturavel) {
		mcli = cli;
		TotIliq = 0.0;
		TotDesconto = 0.0;
		TotIva = 0.0;
		TotGeral = 0.0;
		
		DB_Empresa dbempresa = new DB_Empresa(context,MainMod.DB_EmpresaName);
		dbempresa.open();
		
		LinhasDoc = new ArrayList<LinhaMov>();
		Ivas = new LinkedHashMap<String, Iva>();
		
		Cursor c = null;
		try{
			// Rows come in date and then record-number order, which fixes the order of LinhasDoc
			// and of the first-seen VAT tabs in Ivas.
			c = dbempresa.Database().rawQuery("Select Movimentos.*, Produtos.Descricao as ProdutoDesc, Produtos.TaxaIva, Produtos.IvaIncluido, Produtos.TabIva, Produtos.Unidade, Animais.Raca From Movimentos Inner Join Produtos on Produtos.Codigo = Movimentos.Produto Inner Join Animais on Animais.NumSanitario = Movimentos.Animal Where Movimentos.Cliente=?" + "Order By Movimentos.Data, Movimentos.NumRegisto ", new String[] {mcli.Codigo});
			while(c.moveToNext()){
				
				double lineTotalIliq = 0.0;
				double lineTotalDes = 0.0;
				double lineTotalIva = 0.0;
				double lineTotalGeral = 0.0;
				
				// Overwritten on every row, so it ends with the last row's flag, or false when
				// there are no rows.
				Proforma = Funcoes.IntToBool(c.getInt(c.getColumnIndex("Proforma")));
				
				// The billed quantity adds ArreQuantidade to Quantidade; LinhaMov still receives
				// both separately.
				double quantidade = c.getDouble(c.getColumnIndex("Quantidade"))+c.getDouble(c.getColumnIndex("ArreQuantidade"));
				double taxaiva = c.getDouble(c.getColumnIndex("TaxaIva"));
				String tabiva = c.getString(c.getColumnIndex("TabIva"));
				String ivaincluido = c.getString(c.getColumnIndex("IvaIncluido"));
				double preco = Funcoes.Arredonda(c.getDouble(c.getColumnIndex("Preco")), MainMod.Config_DecimaisPreco);
				
				if(mb_POnaoFacturavel){
					preco = 0;
				}
				
				double PrecoOriginal = preco;
				
				// For VAT-included products the stored price becomes net: 12.30 at 23% gives 12.30
				// / 1.23 = 10.00.
				if(ivaincluido.equals("1")){
					preco = Funcoes.Arredonda(preco/(1+(taxaiva/100)), MainMod.Config_DecimaisPreco);
				}
				
				lineTotalIliq = preco * quantidade;
					
				lineTotalIliq = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, lineTotalIliq, 4);

				lineTotalIva =  MainMod.Arredonda_Valores(context, "C", mcli.Codigo, (lineTotalIliq-lineTotalDes)*(taxaiva/100), 6);
				
				// For VAT-included lines, net and VAT are recomputed from the original gross so
				// that they add back to it: 3 × 12.30 = 36.90 splits into 30.00 net and 6.90 VAT.
				if(ivaincluido.equals("1")){
					double tmpSub = quantidade * PrecoOriginal;
					lineTotalIliq = tmpSub / (1+(taxaiva/100));
					lineTotalIliq = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, lineTotalIliq, 4);
					lineTotalIva = tmpSub - lineTotalIliq;
					lineTotalIva = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, lineTotalIva, 6);
				}
				
				// With lineTotalDes at 0.0, the gross is net plus VAT, rounded with code 10.
				lineTotalGeral = (lineTotalIliq - lineTotalDes) + lineTotalIva;
				lineTotalGeral = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, lineTotalGeral, 10);
				
				TotDesconto+=lineTotalDes;
				
				// Movement type "I" maps to "INS" and any other value to "VET".
				String Tipo = c.getString(c.getColumnIndex("Tipo")).equals("I")?"INS":"VET"; 
				
				LinhaMov linha = new LinhaMov(c.getInt(c.getColumnIndex("NumRegisto")), c.getString(c.getColumnIndex("Cliente")), c.getString(c.getColumnIndex("Animal")), c.getString(c.getColumnIndex("Raca")), c.getString(c.getColumnIndex("Data")), c.getString(c.getColumnIndex("Tipo")), c.getString(c.getColumnIndex("Semen")), c.getDouble(c.getColumnIndex("Quantidade")), c.getDouble(c.getColumnIndex("ArreQuantidade")), c.getString(c.getColumnIndex("Produto")), c.getString(c.getColumnIndex("ProdutoDesc")), c.getString(c.getColumnIndex("Patologia")), c.getString(c.getColumnIndex("Observacao")), preco, c.getString(c.getColumnIndex("PVP")),c.getString(c.getColumnIndex("Armazem")),c.getString(c.getColumnIndex("Vendedor")),c.getInt(c.getColumnIndex("Proforma")), c.getString(c.getColumnIndex("Unidade")), tabiva, taxaiva, ivaincluido, lineTotalIliq, lineTotalIva,0, 0,0,0,0,0,0, lineTotalGeral,Tipo,c.getString(c.getColumnIndex("GuiaRef")),c.getString(c.getColumnIndex("Lote")),c.getString(c.getColumnIndex("DataValidade")),c.getString(c.getColumnIndex("DataFabrico")),c.getString(c.getColumnIndex("Localizacao")),PrecoOriginal);
				LinhasDoc.add(linha);
				
				
				// The first row of a VAT tab sets Taxa and Incluido for its group; later rows only
				// add incidence and VAT, so rows that share a tab are taken to share the rate and
				// the inclusion flag.
				if(!Ivas.containsKey(tabiva)){
					Iva Ivatmp = new Iva();
					Ivatmp.Tab = linha.totIvaTab;
					Ivatmp.Taxa = linha.totIvaTaxa;
					Ivatmp.Incidencia = lineTotalIliq;
					Ivatmp.Valor = lineTotalIva;
					Ivatmp.Incluido = ivaincluido;
					Ivas.put(linha.totIvaTab, Ivatmp);
				}else{
					Ivas.get(linha.totIvaTab).Incidencia		+= lineTotalIliq; 
					Ivas.get(linha.totIvaTab).Valor				+= lineTotalIva;
				}
			}
			c.close();
		}catch (Exception e){
			e.printStackTrace();
			// A row that can't be read leaves no document at all, never one with part of the
			// lines and their totals.
			if (c != null) c.close();
			LinhasDoc.clear();
			Ivas.clear();
		}
		
		// After an empty or cleared read, Ivas is empty, so this loop adds nothing and every total
		// ends at 0.
		dbempresa.close();
		for (Iva Ivatmp:Ivas.values()) {
			Ivatmp.Incidencia = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, Ivatmp.Incidencia, 1);
			// With FormulaIva 1 the group VAT is recomputed from the rounded group incidence:
			// 30.00 at 23% gives 6.90. For included groups, incidence plus VAT is split again from
			// the rounded gross.
			if(mcli.FormulaIva==1){
				if(Ivatmp.Incluido.equals("0")){
					Ivatmp.Valor = Ivatmp.Incidencia * (Ivatmp.Taxa / 100);
				}else{
					double tmp = Ivatmp.Incidencia + Ivatmp.Valor;
					Ivatmp.Incidencia = (tmp) / (1 + (Ivatmp.Taxa / 100));
					Ivatmp.Incidencia = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, Ivatmp.Incidencia, 1);
					Ivatmp.Valor = tmp - Ivatmp.Incidencia;
				}
			}
			Ivatmp.Valor = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, Ivatmp.Valor, 3);			
			
			TotIliq+=Ivatmp.Incidencia;
			TotIva+=Ivatmp.Valor;
		}
		TotIliq = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, TotIliq, 7);
		TotDesconto = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, TotDesconto, 8);
		TotIva = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, TotIva, 9);
		// The grand total is built from the rounded group-based totals, not from the line gross
		// values.
		TotGeral=(TotIliq-TotDesconto)+TotIva;
		TotGeral = MainMod.Arredonda_Valores(context, "C", mcli.Codigo, TotGeral, 10);
	}
	
	public ArrayList<LinhaMov> LinhasDoc;
	
	public LinkedHashMap<String, Iva> Ivas;
	/**
	 * One VAT group per tab; MotivoIse is not set by this class, and Incluido keeps "0" unless the
	 * first line of its tab sets it.
	 */
	public class Iva implements Serializable
	{
		public String Tab;
		public double Taxa,Incidencia,Valor;
		public String MotivoIse,Incluido;
		
		public Iva()
		{
			Tab = "";
			Taxa = 0;
			Incidencia = 0;
			Valor = 0;
			MotivoIse = "";
			Incluido = "0";
		}
	}
	
	/**
	 * Defaults to "" until a payment stores its transaction id here.
	 */
	public void setM_MBWAY_transactionID(String m_MBWAY_transactionID) {
		this.m_MBWAY_transactionID = m_MBWAY_transactionID;
	}
	
	public String getM_MBWAY_transactionID() {
		return m_MBWAY_transactionID;
	}
}
