/*
 * Keeps pending movement lines in the Movimentos table, checks that a customer's "I" quantities
 * add up to whole units, and closes a document into its final tables. MovGravaLinha inserts one
 * line, records its GuiaRef in Config, flags the animal with its new owner, and returns a LinhaMov
 * with breed and product description added. VerificaQuantidadesLancamentos clears a customer's "I"
 * rounding values, then asks VerificaQuantidadeSemen for each semen whether the quantities close
 * at 1; corrections are written through MartelaLinha. EncerraDocumento writes the lines, the
 * signature and the header in one transaction, then deletes the customer's Movimentos rows. When
 * it fails, it rolls back, sets the shared static LastErrorMsg and returns false.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class GravaMovimentos {

	private int mContaLanca;
	/**
	 * Shared by every caller. EncerraDocumento sets it on each failed return but never clears it
	 * on success, so it can still hold a message from an earlier call.
	 */
	public static String LastErrorMsg = "";

	public GravaMovimentos() {
		mContaLanca = 0;
	}

	/**
	 * Inserts one line into Movimentos and returns it as a LinhaMov whose id is the new row id.
	 * Most text values pass through Funcoes.ReplacePelicula, but Lote, DataValidade, DataFabrico
	 * and Localizacao are stored as given. valorTotal is not stored and only goes into the
	 * returned object. Any failure is rethrown, and writes already made by this call stay unless
	 * the caller wraps it in a transaction.
	 */
	public static LinhaMov MovGravaLinha(DB_Empresa dB_Empresa, String cliente, String animal, String data,
			String tipo, String semen, double quantidade, double arreQuantidade, String _produto, 
			String patologia, String observacao, double preco, String pvp, String armazem,
			String vendedor,int proforma,String guiaRef,String lote,String dataValidade,String dataFabrico,String localizacao,double valorTotal) throws SQLiteException, Exception {

		ContentValues values2;

		long registo = 0;
		String AuxRaca = "";
		String AuxProdutoDescricao = "";

		try {
			values2 = new ContentValues();

			values2.put("Cliente", Funcoes.ReplacePelicula(cliente));
			values2.put("Animal", Funcoes.ReplacePelicula(animal));
			values2.put("Data", Funcoes.ReplacePelicula(data));
			values2.put("Tipo", Funcoes.ReplacePelicula(tipo));
			values2.put("Semen", Funcoes.ReplacePelicula(semen));
			values2.put("Quantidade", quantidade);
			values2.put("ArreQuantidade", arreQuantidade);
			values2.put("Produto", Funcoes.ReplacePelicula(_produto));
			values2.put("Patologia", Funcoes.ReplacePelicula(patologia));
			values2.put("Observacao", Funcoes.ReplacePelicula(observacao));
			values2.put("Preco", preco);
			values2.put("PVP", Funcoes.ReplacePelicula(pvp));
			values2.put("Armazem", Funcoes.ReplacePelicula(armazem));
			values2.put("Vendedor", Funcoes.ReplacePelicula(vendedor));
			values2.put("Proforma", proforma);
			values2.put("GuiaRef", Funcoes.ReplacePelicula(guiaRef));
			values2.put("Lote", lote);
			values2.put("DataValidade", dataValidade);
			values2.put("DataFabrico", dataFabrico);
			values2.put("Localizacao", localizacao);
			
			registo = dB_Empresa.Database().insertOrThrow("Movimentos", null,
					values2);
			
			// tipo must be non-null. A "V" line records its GuiaRef in Config.VETGuiaRef, and any
			// other type records it in Config.GuiaRef; the statement has no WHERE, so every Config
			// row gets the value.
			if (tipo.equals("V"))
				dB_Empresa.Database().execSQL("Update Config set VETGuiaRef='"+Funcoes.ReplacePelicula(guiaRef)+"'");
			else
				dB_Empresa.Database().execSQL("Update Config set GuiaRef='"+Funcoes.ReplacePelicula(guiaRef)+"'");
			
			// A fresh ContentValues keeps the movement fields out of this update. An animal with
			// no matching NumSanitario row is skipped without error, and cliente is written
			// without ReplacePelicula.
			values2 = new ContentValues();
			values2.put("ParaActualizar", 1);
			values2.put("ProprietarioActual", cliente);
			dB_Empresa.Database().update("Animais", values2, "NumSanitario=?",
					new String[] { animal });

			Cursor Animais;
			Animais = dB_Empresa.Database().rawQuery(
					"Select Raca from Animais Where NumSanitario=?",
					new String[] { animal });
			// Breed, and the product description below, stay empty strings when no row matches, so
			// the LinhaMov is still built.
			if (Animais.moveToNext()) {
				AuxRaca = Animais.getString(Animais.getColumnIndex("Raca"));
			}
			Animais.close();
			
			Cursor Produtos;
			Produtos = dB_Empresa.Database().rawQuery(
					"Select Descricao from Produtos Where Codigo=?",
					new String[] { _produto });
			if (Produtos.moveToNext()) {
				AuxProdutoDescricao = Produtos.getString(Produtos.getColumnIndex("Descricao"));
			}
			Produtos.close();
			

			// The row id returned by insertOrThrow is a long and is narrowed to int for LinhaMov.
			LinhaMov linhaMov = new LinhaMov((int) registo, cliente, animal,
					AuxRaca, data, tipo, semen, quantidade,arreQuantidade, _produto,AuxProdutoDescricao, patologia,
					observacao, preco, pvp, armazem,vendedor,proforma,guiaRef,lote,dataValidade,dataFabrico,localizacao, valorTotal);

			return linhaMov;

		} catch (SQLiteException cx) {
			throw cx;
		} catch (Exception e) {
			throw e;
		}
	}

	
	/**
	 * Writes a rounding correction into ArreQuantidade of the Movimentos row with this NumRegisto.
	 * It returns true even when no row matches, because the update count is not checked. Only an
	 * exception gives false, after its stack trace is printed.
	 */
	private static boolean MartelaLinha(DB_Empresa dB_Empresa, int numRegisto,double arreQuantidade) {
		
		try {
			ContentValues values = new ContentValues();

			values.put("ArreQuantidade", arreQuantidade);
		
			dB_Empresa.Database().update("Movimentos", values,"NumRegisto=?",new String[] { String.valueOf(numRegisto) });			
			
			return true;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	
	}

	
	/**
	 * Walks a customer's "I" lines for one semen, ordered by Quantidade and then NumRegisto, and
	 * sums Quantidade in groups that should each reach exactly 1. A group that reaches 1 resets
	 * the count. A group that falls short by only the smallest decimal step gets that step written
	 * to its last row and also resets. The return value is the shortfall of the last open group,
	 * or 0 when every group closed or there were no rows.
	 */
	private static double VerificaQuantidadeSemen(DB_Empresa dB_Empresa,String cliente,String semen) {
		
		double acumula=0;
		double falta=0;
		Cursor cursor;

		cursor = dB_Empresa.Database().rawQuery(
				"Select NumRegisto, Quantidade, Semen from Movimentos "
						+ "Where Tipo=? and Cliente=? and Semen=? Order By Quantidade, NumRegisto", new String[] { "I" ,cliente,semen});

		while (cursor.moveToNext()) { 

			// Each sum is rounded to MainMod.Config_DecimaisQuantidade so that the exact == tests
			// below can match despite floating-point drift.
			acumula=Funcoes.Arredonda(acumula+cursor.getDouble(cursor.getColumnIndex("Quantidade")), MainMod.Config_DecimaisQuantidade);
			
			// Unidade completa: recomeça a contagem
			if (acumula==1) {
				acumula=0;
				falta=0;
				continue;
			}
		
			if (acumula!=0) {
   
				acumula=Funcoes.Arredonda(acumula, MainMod.Config_DecimaisQuantidade);

				falta=Funcoes.Arredonda(1-acumula, MainMod.Config_DecimaisQuantidade);
				
				// Falta apenas a menor casa decimal: acerta a linha por arredondamento
				if (falta==1/Math.pow(10, MainMod.Config_DecimaisQuantidade)) {
					
					double arredonda=1/Math.pow(10, MainMod.Config_DecimaisQuantidade);
					
					MartelaLinha(dB_Empresa, cursor.getInt(cursor.getColumnIndex("NumRegisto")), arredonda);	
					
					acumula=0;
					falta=0;
					continue;
				}
			}	
			
		}

		cursor.close();
		
		return falta;
		
		
	}
	
	/**
	 * Returns the semen codes whose "I" quantities for cliente do not close into whole units; an
	 * empty list means they all closed. It opens and closes its own DB_Empresa. On any exception,
	 * an error message is appended after any codes already found, so a failure also yields a
	 * non-empty list.
	 */
	public static ArrayList<String> VerificaQuantidadesLancamentos(Context context,String cliente) {

		
		ArrayList<String> ListaSemens = new ArrayList<String>();
		
		Cursor cursor;

		DB_Empresa dB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		dB_Empresa.open();
		
		try {
		
			ContentValues values = new ContentValues();

			values.put("ArreQuantidade", 0.0);
			
			// Clearing ArreQuantidade first means that only corrections written in this run
			// remain. The sums read Quantidade only, so this reset does not change them.
			dB_Empresa.Database().update("Movimentos", values,"Tipo=? and Cliente=? ",new String[] { "I",cliente });
			
			cursor = dB_Empresa.Database().rawQuery(
					"Select Distinct Semen from Movimentos "
							+ "Where Tipo=? and Cliente=?", new String[] { "I",cliente });
	
			while (cursor.moveToNext()) { 

				// Each call can write corrections, so rows are updated while this cursor is still
				// open.
				if (VerificaQuantidadeSemen(dB_Empresa, cliente, cursor.getString(cursor.getColumnIndex("Semen")))!=0) 
				
					ListaSemens.add(cursor.getString(cursor.getColumnIndex("Semen")));
				
			}	
	
			cursor.close();
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ListaSemens.add("Falha ao Verificar Quantidades dos Lançamentos!");
			
		}

		dB_Empresa.close();
		
		return ListaSemens;	
		
	}		
	
	/**
	 * Closes a document. It needs a non-empty doc.LinhasDoc, a data value that starts with the
	 * four-character year, and a non-null MBWAY transaction ID, which may be blank. All writes
	 * share one transaction that commits only at setTransactionSuccessful near the end. Each
	 * caught failure ends the transaction without it, rolling back this call's writes, then sets
	 * LastErrorMsg and returns false.
	 */
	public static boolean EncerraDocumento(Context context,boolean atualizarRgpd,int rgpd, Documento doc,Cliente cli,String tipoMov,String numero,String data,String pagarComo,String hashAnterior,String vendedor,String armazem)  {
		
		int contador=0;
		int c=0;
		
		String UltimoHash="";
		String NsrHash="";
		String RsaNotaCertificacao="";
		
		String TipoClassifica="";
		
		DB_Empresa dB_Empresa = new DB_Empresa(context, MainMod.DB_EmpresaName);
		dB_Empresa.open();	
		
		Cursor cursor;
		// This read happens before the transaction starts. TipoClassifica stays empty when tipoMov
		// has no TipoMov row, and it is used only by GetNumDocAT.
		cursor = dB_Empresa.Database().rawQuery("Select TipoMovClassifica from TipoMov Where Codigo=?", new String[] {tipoMov});
		if (cursor.moveToFirst())
			TipoClassifica=cursor.getString(cursor.getColumnIndex("TipoMovClassifica"));
		cursor.close();
		
		dB_Empresa.Database().beginTransaction();		
		
		String ano=data.substring(0,4);
		
		// The transaction has just begun and holds no writes, so ending it here discards nothing.
		if (doc.LinhasDoc.size() == 0)
		{
			dB_Empresa.Database().endTransaction();
			dB_Empresa.close();
			
			LastErrorMsg="Documento sem produtos!";
			return false;					
		}			
		
		for (contador=0; contador < doc.LinhasDoc.size(); contador++) {
		    
		    ContentValues values;
		    ContentValues values_Novos_Movimentos;
		    LinhaMov m; 
		    
 	    	try {
			    
			    values = new ContentValues();
			    
			    m = doc.LinhasDoc.get(contador);
				
				// This changes the caller's LinhaMov, not only the stored row.
				if (m.Observacao == null)
					m.Observacao = "";   
				
			    values.put("Tipo",tipoMov);
			    values.put("Numero",numero);
			    values.put("Ano",ano);
			    values.put("Data",data);           
			    values.put("Cliente", cli.Codigo);
			    values.put("Vendedor",m.Vendedor);
			    values.put("Armazem",m.Armazem);
				values.put("Movimento",m.totMovimento);
				values.put("NumSanitario_Animal", m.Animal); 
				values.put("NumSanitario_Semen", m.Semen); 
				values.put("Patologia", m.Patologia);
			    values.put("Produto",m.Produto);
			    values.put("ProdutoDescricao",m.ProdutoDesc);
				// MovProduto stores the quantity plus its rounding correction, while
				// MovProdutoHist below keeps only Qty. For example, Qty 0.33 with ArreQty 0.01 is
				// stored as 0.34 here and 0.33 there.
				values.put("Quantidade", m.Qty+m.ArreQty);
				values.put("PVP", m.PVP);  
			    values.put("Preco",m.Preco);
			    values.put("DescontoPer1",m.totDescPer1);
				values.put("DescontoPer2",m.totDescPer2);
				values.put("DescontoPer3",m.totDescPer3);
			    values.put("DescontoVal1",m.totDescVal1);
				values.put("DescontoVal2",m.totDescVal2);
				values.put("DescontoVal3",m.totDescVal3);
			    values.put("IvaTabela",m.totIvaTab);
			    values.put("IvaTaxa",m.totIvaTaxa);
			    values.put("Iliquido",m.totIliquido);
			    values.put("Desconto",m.totDesconto);
			    values.put("Iva",m.totIvaVal);
			    values.put("Total",m.totTotal);		    
			    values.put("ObsLinha",m.Observacao);
			    values.put("Integrado","N");
			    values.put("Utilizador",MainMod.Utilizador);
			    values.put("Unidade",m.totUnidade);
			    values.put("GuiaRef",m.GuiaRef);
				values.put("Lote",m.Lote);
				values.put("DataValidade",m.DataValidade);
				values.put("DataFabrico",m.DataFabrico);
				values.put("Localizacao",m.Localizacao);
				values.put("DataSys", Funcoes.getCurrentDateTime());                  
				values.put("PrecoAplicado",m.PrecoAplicado);     
			    
			    dB_Empresa.Database().insertOrThrow("MovProduto", null, values);
	
			    values_Novos_Movimentos = new ContentValues();
		    	
				values_Novos_Movimentos.put("Data",m.Data); 
				values_Novos_Movimentos.put("Vendedor",m.Vendedor);
				// The history row takes the customer from the line, whereas MovProduto used
				// cli.Codigo.
				values_Novos_Movimentos.put("Cliente", m.Cliente);
				values_Novos_Movimentos.put("Movimento",m.totMovimento); 
				values_Novos_Movimentos.put("NumSanitario_Animal", m.Animal); 
				values_Novos_Movimentos.put("NumSanitario_Semen", m.Semen); 
				values_Novos_Movimentos.put("Patologia", m.Patologia);
			
				values_Novos_Movimentos.put("Produto",m.Produto);			
				values_Novos_Movimentos.put("Lote",m.Lote);
				values_Novos_Movimentos.put("DataValidade",m.DataValidade);
				values_Novos_Movimentos.put("DataFabrico",m.DataFabrico);
				values_Novos_Movimentos.put("Localizacao",m.Localizacao);
			
				values_Novos_Movimentos.put("ProdutoDescricao",m.ProdutoDesc);
				values_Novos_Movimentos.put("Quantidade", m.Qty);
		
				values_Novos_Movimentos.put("Preco",m.Preco);
				values_Novos_Movimentos.put("DescontoPer1",m.totDescPer1);
				values_Novos_Movimentos.put("DescontoPer2",m.totDescPer2);
				values_Novos_Movimentos.put("DescontoPer3",m.totDescPer3);
				values_Novos_Movimentos.put("IvaTaxa",m.totIvaTaxa); 
				values_Novos_Movimentos.put("DataSys", Funcoes.getCurrentDateTime());   
		
				
				dB_Empresa.Database().insertOrThrow("MovProdutoHist", null, values_Novos_Movimentos); 
			    
		    	}
		    	catch (Exception e)  {
		    		
		    		e.printStackTrace();
		    		// Ending without setTransactionSuccessful rolls back every line inserted so
		    		// far.
		    		dB_Empresa.Database().endTransaction();
		    		dB_Empresa.close();
		    		
		    		LastErrorMsg=e.getMessage();
		    		return false;
		    	}
		    
		}

		// One clock reading feeds both the stored DataSys, with a space separator, and the signed
		// stamp, with a "T" separator, so the two agree.
		String DataAMD=Funcoes.getCurrentDateAMD();
		String Time=Funcoes.getCurrentTime();
		String DataSys=DataAMD+" "+Time;
		String DataEstampilha=DataAMD+"T"+Time;
			
		String PlainString=Funcoes.FDNumHash(doc.TotGeral,2);
		
		String NumDocAT = Funcoes.GetNumDocAT(TipoClassifica, tipoMov, numero, ano);
		// GetATCUD runs on this open connection, inside the transaction.
		String ATCUD = Funcoes.GetATCUD(dB_Empresa, tipoMov, numero, ano);
		
		// The signed text is the date, the timestamp with a "T" separator, NumDocAT, the total
		// with two decimals, and hashAnterior, joined by ";".
		PlainString=data+";"+DataEstampilha+";"+NumDocAT+";"+PlainString+";"+ hashAnterior;
		
		ContentValues values;
		
		RSASign rs = null;
		// The full signature is kept as UltimoHash in both TipoMov.UltHash and MovCliente.Hash.
		// The printed note joins the four one-character pieces cut from it at offsets 0, 10, 20
		// and 30, followed by the fixed certification text.
		try {
			rs = new RSASign(context);
			RsaNotaCertificacao = rs.Sign(PlainString);
		
			UltimoHash=RsaNotaCertificacao;	
			
			NsrHash="";
			NsrHash+=Funcoes.cSubString(UltimoHash, 0, 1,true);
			NsrHash+=Funcoes.cSubString(UltimoHash, 10, 1,true);
			NsrHash+=Funcoes.cSubString(UltimoHash, 20, 1,true);
			NsrHash+=Funcoes.cSubString(UltimoHash, 30, 1,true);      
			RsaNotaCertificacao=NsrHash+"-Processado por Programa Certificado nº 0365/ AT";
			
			values = new ContentValues();
	        
			// The last number, date and hash are recorded inside the transaction, so a later
			// caught failure undoes this step too.
			values.put("UltNumero",numero);
			values.put("UltData",data);
			values.put("UltHash",UltimoHash);
	        dB_Empresa.Database().update("TipoMov",values,"Codigo=?",new String[] { tipoMov });				
		} catch (Exception e) {
			e.printStackTrace();
			dB_Empresa.Database().endTransaction();
			dB_Empresa.close();

			LastErrorMsg = e.getMessage();
			return false;
		}
		
		String TabIva1="";
		String TabIva2="";
		String TabIva3="";
		String TabIva4="";
		String TabIva5="";
		String TabIva6="";

		double TaxaIva1=0.0;
		double TaxaIva2=0.0;
		double TaxaIva3=0.0;
		double TaxaIva4=0.0;
		double TaxaIva5=0.0;
		double TaxaIva6=0.0;  
		
		double Iliquido1=0.0;
		double Iliquido2=0.0;
		double Iliquido3=0.0;
		double Iliquido4=0.0;
		double Iliquido5=0.0;
		double Iliquido6=0.0;

		double Iva1=0.0;
		double Iva2=0.0;
		double Iva3=0.0;
		double Iva4=0.0;
		double Iva5=0.0;
		double Iva6=0.0;     
		
		String TabIva1MotivoIse="";
		String TabIva2MotivoIse="";
		String TabIva3MotivoIse="";
		String TabIva4MotivoIse="";
		String TabIva5MotivoIse="";
		String TabIva6MotivoIse="";
		
		// Copies the first six entries of doc.Ivas into slots 1 to 6, in the order values() yields
		// them. Unused slots keep empty text and 0.0. Entries past the sixth are counted by c but
		// not stored.
		for (Documento.Iva Iva:doc.Ivas.values())  {
			if (c==0) {
	       	 	TabIva1 = Iva.Tab;
	       	 	TaxaIva1 = Iva.Taxa;
	       	 	Iliquido1 = Iva.Incidencia;
	       	 	Iva1 = Iva.Valor;
	       	 	TabIva1MotivoIse = Iva.MotivoIse;
	       	}
			else if (c==1) {
				TabIva2 = Iva.Tab;
				TaxaIva2 = Iva.Taxa;
				Iliquido2 = Iva.Incidencia;
				Iva2 = Iva.Valor;
				TabIva2MotivoIse = Iva.MotivoIse;
			}
			else if (c==2) {
				TabIva3 = Iva.Tab;
				TaxaIva3 = Iva.Taxa;
				Iliquido3 = Iva.Incidencia;
				Iva3 = Iva.Valor;
				TabIva3MotivoIse = Iva.MotivoIse;
			}
			else if (c==3) {
				TabIva4 = Iva.Tab;
				TaxaIva4 = Iva.Taxa;
				Iliquido4 = Iva.Incidencia;
				Iva4 = Iva.Valor;
				TabIva4MotivoIse = Iva.MotivoIse;
			}
			else if (c==4) {
				TabIva5 = Iva.Tab;
				TaxaIva5 = Iva.Taxa;
				Iliquido5 = Iva.Incidencia;
				Iva5 = Iva.Valor;
				TabIva5MotivoIse = Iva.MotivoIse;
			}
			else if (c==5) {
				TabIva6 = Iva.Tab;
				TaxaIva6 = Iva.Taxa;
				Iliquido6 = Iva.Incidencia;
				Iva6 = Iva.Valor;
				TabIva6MotivoIse = Iva.MotivoIse;
			}   
			
			c+=1;
		} 
		
		try {
	    
		    values = new ContentValues();
			
		    values.put("Tipo",tipoMov);
			values.put("Numero",numero);
			values.put("Ano",ano);
			values.put("Data",data);
			values.put("Cliente",cli.Codigo);
			values.put("ClienteDescricao",cli.Descricao);
			values.put("Contribuinte",cli.Contribuinte);
			values.put("Deferencia",cli.Deferencia);
			values.put("Morada",cli.Morada);
			values.put("Localidade",cli.Localidade);
			values.put("CodigoPostal",cli.CodigoPostal);
			values.put("Vendedor",vendedor);
			// Armazem comes from MainMod.Config_Armazem, and Desconto1 to Desconto6 are always
			// 0.0.
			values.put("Armazem", MainMod.Config_Armazem);
			values.put("TabIva1",TabIva1);
			values.put("TabIva2",TabIva2);
			values.put("TabIva3",TabIva3);
			values.put("TabIva4",TabIva4);
			values.put("TabIva5",TabIva5);
			values.put("TabIva6",TabIva6);
			values.put("TaxaIva1",TaxaIva1);
			values.put("TaxaIva2",TaxaIva2);
			values.put("TaxaIva3",TaxaIva3);
			values.put("TaxaIva4",TaxaIva4);
			values.put("TaxaIva5",TaxaIva5);
			values.put("TaxaIva6",TaxaIva6);
			values.put("Iliquido1",Iliquido1);
			values.put("Iliquido2",Iliquido2);
			values.put("Iliquido3",Iliquido3);
			values.put("Iliquido4",Iliquido4);
			values.put("Iliquido5",Iliquido5);
			values.put("Iliquido6",Iliquido6);
			values.put("Desconto1", 0.0);
			values.put("Desconto2", 0.0);
			values.put("Desconto3", 0.0);
			values.put("Desconto4", 0.0);
			values.put("Desconto5", 0.0);
			values.put("Desconto6", 0.0);
			values.put("Iva1",Iva1);
			values.put("Iva2",Iva2);
			values.put("Iva3",Iva3);
			values.put("Iva4",Iva4);
			values.put("Iva5",Iva5);
			values.put("Iva6",Iva6);
			values.put("TabIva1MotivoIse",TabIva1MotivoIse);
			values.put("TabIva2MotivoIse",TabIva2MotivoIse);
			values.put("TabIva3MotivoIse",TabIva3MotivoIse);
			values.put("TabIva4MotivoIse",TabIva4MotivoIse);
			values.put("TabIva5MotivoIse",TabIva5MotivoIse);
			values.put("TabIva6MotivoIse",TabIva6MotivoIse);
			values.put("TotalIliquido",doc.TotIliq);
			values.put("TotalDesconto",doc.TotDesconto);
			values.put("TotalIva",doc.TotIva);
			values.put("TotalGeral",doc.TotGeral);                
			values.put("Hash",UltimoHash);
			values.put("HashControl",1);
			values.put("NotaCertificacao",RsaNotaCertificacao);
			values.put("CondPag", cli.CondPag);
			values.put("PagaComo",pagarComo);
			values.put("Integrado","N");
			values.put("Utilizador",MainMod.Utilizador);                		
			values.put("EnviadoECN", "N"); 
			values.put("EnviadoSQL", "N"); 
			values.put("DataSys",DataSys);
			values.put("QRCode","");
			values.put("NumDocAT", NumDocAT);
			values.put("ATCUD", ATCUD);

		    
		    dB_Empresa.Database().insertOrThrow("MovCliente", null, values); 
		}
		catch (Exception e)  {
			
    		e.printStackTrace();
    		dB_Empresa.Database().endTransaction();
    		dB_Empresa.close();
    		
    		LastErrorMsg=e.getMessage();
    		return false;
		}

		try {
	        // Deletes every pending Movimentos row of this customer, not only the rows behind this
	        // document's lines.
	        dB_Empresa.Database().delete("Movimentos", "Cliente=?", new String[] { cli.Codigo });	
		}
		catch (Exception e) {
			e.printStackTrace();
    		dB_Empresa.Database().endTransaction();
    		dB_Empresa.close();
    		
    		LastErrorMsg=e.getMessage();
    		return false;			
		}
		
		//Actualizar dados pessoais
		
		if (atualizarRgpd)  {
	        // The customer's RGPD value is written inside the same transaction, and only when
	        // atualizarRgpd is set.
	        values = new ContentValues();

			values.put("RGPD", rgpd);
			
			dB_Empresa.Database().update("Clientes", values," Codigo=?",new String[] { cli.Codigo });
		}

        // Pagamentos Electronicos - MBW  
		if (doc.getM_MBWAY_transactionID().trim().length() > 0) {
			
			  // Links the existing transaction row to this document's Tipo, Numero and Ano. The ID
			  // is trimmed for the test but matched untrimmed.
			  values = new ContentValues();
		      
			  values.put("Tipo",tipoMov);
			  values.put("Numero",numero);
			  values.put("Ano",ano);
			  
			  dB_Empresa.Database().update("ECU4_EPagamentos_Transactions", values," TransactionID=?",new String[] { doc.getM_MBWAY_transactionID() });
			  
		}

	    // Called before the commit, with the document total and a due date of data plus
	    // cli.CondPag days, formatted as yyyy-MM-dd.
	    MainMod.Referencia_MB(context,tipoMov,numero,data,Funcoes.getCalendarDate(Funcoes.DateAdd("d",cli.CondPag,data), "yyyy-MM-dd"),doc.TotGeral);		

		// Only here do the line, history, TipoMov, MovCliente, delete and update writes commit
		// together.
		dB_Empresa.Database().setTransactionSuccessful();
		dB_Empresa.Database().endTransaction();
		
		// The payment request below casts context to Activity, so context must be an Activity
		// whenever a transaction ID is present. A cast failure there comes after the commit.
		dB_Empresa.close(); 
		
		// Enviar comando servidor para executar o pagamento, só depois de o documento estar gravado
		if (doc.getM_MBWAY_transactionID().trim().length() > 0)
			new ServiceConnect((Activity) context,context,MainMod.ServerAddress).Final_Pagamento_MBWAY(tipoMov, numero,ano,doc.getM_MBWAY_transactionID() );
		
		return true;
	}  	
	
	
}
