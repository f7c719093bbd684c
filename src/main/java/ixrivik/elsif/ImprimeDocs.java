/*
 * Prints a sales document on a Bluetooth printer, reading it from the company SQLite database.
 * ImprimeFactura opens DB_Empresa and looks up the document type's classification. It then runs
 * one joined query whose rows are the document lines, each carrying the header columns too. From
 * the first row it writes the company header, customer block, a line table, the VAT summary and
 * the totals. It then adds the configured free text, the certification note, a signature line, an
 * optional artificial insemination report, the QR code and a Multibanco payment block.
 * ImprimeTesteQRCode prints a fixed test string with its QR code and then calls EndPrinterTask,
 * which ImprimeFactura itself never calls.
 */
package ixrivik.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class ImprimeDocs {

	/**
	 * Callback that receives one text message; setOnImprimiuListener stores a single instance in
	 * onImprimiu, and each call replaces the previous one.
	 */
	public interface onImprimiuListener{
		void onImprimiu(String mensagem);
	}
	
	/**
	 * Stays null until setOnImprimiuListener is called.
	 */
	private onImprimiuListener onImprimiu = null;
	public void setOnImprimiuListener(onImprimiuListener value){
		this.onImprimiu = value;
	}
	
	private ProgressDialog pgPrint;
	private String m_modelodoc_R_F_E = "";

	
   	/**
   	 * Prints one document, identified by TipoDoc, NumDoc and the first four characters of AnoDoc,
   	 * so AnoDoc needs at least four characters or substring throws. NumCopia chooses the copy
   	 * label and the copy notice. The cursor and the database are closed before returning, and the
   	 * method returns false in every case, whether or not any line was found.
   	 */
   	public static boolean ImprimeFactura(Context ctx, BluetoothPrinter bluetoothPrinter, String TipoDoc, String NumDoc, String AnoDoc, int NumCopia, int nModelo)
	{
	   	//Lista das inseminações
	   	ArrayList<Insemina> Ll_Insemina = new ArrayList<Insemina>();
	   	
	   	String Sql;
	   	
	   	// Copy label printed under the company name; it stays blank for copy numbers outside 1 to
	   	// 4.
	   	String Desc_Copia="";
	   	
	   	// *********************************     Preenche os dados do documento   ***************************************
	   	String Ano = AnoDoc.substring(0,4);
	   	
	   	// Opened here and closed at the end of the method, only after the line cursor has been
	   	// closed.
	   	DB_Empresa dbEmp = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
		dbEmp.open();

		// Classification code of the document type; it stays empty when TipoMov has no row for
		// TipoDoc.
		String ClassifTipo="";
		
		Sql = "Select TipoMovClassifica from TipoMov Where Codigo=?";
		
		Cursor cTipo = dbEmp.Database().rawQuery(Sql, new String[]{TipoDoc});
		if (cTipo.moveToNext()) {
			ClassifTipo = cTipo.getString(cTipo.getColumnIndex("TipoMovClassifica"));
		}
		cTipo.close();   
		
		
		
		
		String ATCUD="";
		
		// Inner joins on TipoMov, MovCliente and Clientes drop any line without a matching type,
		// header or customer. Left joins let animal, semen, seller and exemption data be missing.
		// IfNull turns missing Lote, date, location and exemption texts into empty strings, so
		// later trim() calls on them are fine. Every row repeats the header columns, and the Order
		// By Vendedor groups lines by seller, which the insemination report depends on.
		Sql =  "Select MovCliente.Tipo, MovCliente.Numero, MovCliente.Ano, MovCliente.NumDocAT, MovCliente.QRCode, MovCliente.ATCUD, " +
	 					"MovProduto.ObsLinha," +
				 		"MovProduto.Unidade, MovProduto.Produto," +
				 		"MovProduto.ProdutoDescricao," +
				 		"MovProduto.Vendedor, MovProduto.IvaTaxa , MovProduto.Quantidade, MovProduto.Preco," +
				 		"MovProduto.Iliquido, MovProduto.Movimento, MovProduto.NumSanitario_Animal, MovProduto.NumSanitario_Semen, MovProduto.GuiaRef, " +
				 		"iFNull(MovProduto.Lote,'') as Lote, iFNull(MovProduto.DataValidade,'') as DataValidade, iFNull(MovProduto.DataFabrico,'') as DataFabrico, iFNull(MovProduto.Localizacao,'') as Localizacao," +
				 		"Animais.Descricao as AnimalNome, Animais.Raca as AnimalRaca, Animais.Tipo as AnimalTipo, Semen.Descricao as SemenNome, Semen.Raca as SemenRaca, Semen.Tipo as SemenTipo, Vendedores.Descricao as VendedorNome, Vendedores.CodigoInseminador, Clientes.NumSercla, MovCliente.Cliente, MovCliente.ClienteDescricao, MovCliente.Contribuinte, MovCliente.Deferencia, MovCliente.Morada, MovCliente.Localidade," +
				 		"MovCliente.CodigoPostal, MovCliente.Data, MovCliente.TotalIliquido, MovCliente.TotalIliquido, MovCliente.TotalIva, MovCliente.TotalGeral, " +
				 		"MovCliente.TabIva1, MovCliente.TabIva2, MovCliente.TabIva3, MovCliente.TabIva4, MovCliente.TabIva5, MovCliente.TabIva6, " +
				 		"MovCliente.TaxaIva1, MovCliente.TaxaIva2, MovCliente.TaxaIva3, MovCliente.TaxaIva4, MovCliente.TaxaIva5, MovCliente.TaxaIva6, " +
				 		"MovCliente.Iliquido1, MovCliente.Iliquido2, MovCliente.Iliquido3, MovCliente.Iliquido4, MovCliente.Iliquido5, MovCliente.Iliquido6, " +
				 		"MovCliente.Iva1, MovCliente.Iva2, MovCliente.Iva3, MovCliente.Iva4, MovCliente.Iva5, MovCliente.Iva6,  " +
				 		"IfNull(MotivoIse1.Mencao,'') as TabIva1MotivoIse, IfNull(MotivoIse2.Mencao,'') as TabIva2MotivoIse, IfNull(MotivoIse3.Mencao,'') as TabIva3MotivoIse, IfNull(MotivoIse4.Mencao,'') as TabIva4MotivoIse, IfNull(MotivoIse5.Mencao,'') as TabIva5MotivoIse, IfNull(MotivoIse6.Mencao,'') as TabIva6MotivoIse," +
				 		"MovCliente.NotaCertificacao,MovCliente.DataSys, " +
				 		" VendMC.Descricao as VendedorMC, "+
				 		" Tipomov.Descricao as TipoDesc "+
			
				 		" from MovProduto " +
				 		" inner join TipoMov on TipoMov.Codigo=MovProduto.Tipo "+
				 		" inner join MovCliente on MovCliente.Tipo=MovProduto.Tipo and MovCliente.Numero=MovProduto.Numero and MovCliente.Ano=MovProduto.Ano "+
			
				 		" Left outer Join TabTipoMovSeriesAT on TabTipoMovSeriesAT.Tipo = MovCliente.Tipo and TabTipoMovSeriesAT.Ano = MovCliente.Ano " +
				 		" Inner Join Clientes on Clientes.Codigo=MovCliente.Cliente "+
			
				 		" Left outer Join Animais on Animais.NumSanitario=MovProduto.NumSanitario_Animal " +
				 		" Left outer Join Semen on Semen.NumSanitario=MovProduto.NumSanitario_Semen " +
			
				 		" Left Outer Join Vendedores on Vendedores.Codigo=MovProduto.Vendedor "+
				 		" Left Outer Join Vendedores  as VendMC on VendMC.Codigo=MovCliente.Vendedor "+
			
				 		"Left Outer Join TabMotivosIseIva as MotivoIse1 on MotivoIse1.Codigo = MovCliente.TabIva1MotivoIse " +
				 		"Left Outer Join TabMotivosIseIva as MotivoIse2 on MotivoIse2.Codigo = MovCliente.TabIva2MotivoIse " +
				 		"Left Outer Join TabMotivosIseIva as MotivoIse3 on MotivoIse3.Codigo = MovCliente.TabIva3MotivoIse " +
				 		"Left Outer Join TabMotivosIseIva as MotivoIse4 on MotivoIse4.Codigo = MovCliente.TabIva4MotivoIse " +
				 		"Left Outer Join TabMotivosIseIva as MotivoIse5 on MotivoIse5.Codigo = MovCliente.TabIva5MotivoIse " +
				 		"Left Outer Join TabMotivosIseIva as MotivoIse6 on MotivoIse6.Codigo = MovCliente.TabIva6MotivoIse " +
				 		"Where movproduto.tipo=? and movproduto.numero=? and movproduto.ano=? " +
				 		" Order By MovProduto.Vendedor ";
			
		// The three parameters bind, in order, to the type, number and year placeholders in the
		// Where clause.
		Cursor movprod = dbEmp.Database().rawQuery(Sql, new String[]{TipoDoc, NumDoc, Ano});
		
		String QRCode="";
		String ATATRaw="";
		// With no rows nothing at all is printed; otherwise the first row supplies every header
		// and total value read below.
		if (movprod.moveToFirst()){
			
			QRCode = movprod.getString(movprod.getColumnIndex("QRCode"));
			ATATRaw = movprod.getString(movprod.getColumnIndex("ATCUD"));
			// The ATCUD caption is built only when the stored code is not blank; it is later
			// printed beside the QR code.
			if (ATATRaw.trim().length() > 0)
			{
				ATCUD = "ATCUD: " + movprod.getString(movprod.getColumnIndex("ATCUD"));
			}
			
			String DataDoc = Funcoes.gData(movprod.getString(movprod.getColumnIndex("Data")));
			String DataSys = movprod.getString(movprod.getColumnIndex("DataSys"));
			
			String NotaCertificacao = movprod.getString(movprod.getColumnIndex("NotaCertificacao"));
			
	 		// Document totals come from the header columns, so they are not recalculated from the
	 		// lines printed below.
	 		double TotalIliquido = movprod.getDouble(movprod.getColumnIndex("TotalIliquido"));
			double TotalIva = movprod.getDouble(movprod.getColumnIndex("TotalIva"));
			double TotalGeral = movprod.getDouble(movprod.getColumnIndex("TotalGeral"));
	
			// Six VAT slots; a slot appears in the summary only when its TabIva code is not blank,
			// and its exemption text is shown only when its rate is zero.
			String IVA_Tab1 = movprod.getString(movprod.getColumnIndex("TabIva1"));
			String IVA_Tab2 = movprod.getString(movprod.getColumnIndex("TabIva2"));
			String IVA_Tab3 = movprod.getString(movprod.getColumnIndex("TabIva3"));
			String IVA_Tab4 = movprod.getString(movprod.getColumnIndex("TabIva4"));
			String IVA_Tab5 = movprod.getString(movprod.getColumnIndex("TabIva5"));
			String IVA_Tab6 = movprod.getString(movprod.getColumnIndex("TabIva6"));
			
			double IVA_Taxa1 = movprod.getDouble(movprod.getColumnIndex("TaxaIva1"));
			double IVA_Taxa2 = movprod.getDouble(movprod.getColumnIndex("TaxaIva2"));
			double IVA_Taxa3 = movprod.getDouble(movprod.getColumnIndex("TaxaIva3"));
			double IVA_Taxa4 = movprod.getDouble(movprod.getColumnIndex("TaxaIva4"));
			double IVA_Taxa5 = movprod.getDouble(movprod.getColumnIndex("TaxaIva5"));
			double IVA_Taxa6 = movprod.getDouble(movprod.getColumnIndex("TaxaIva6"));
	
			double IVA_Val1 = movprod.getDouble(movprod.getColumnIndex("Iva1"));
			double IVA_Val2 = movprod.getDouble(movprod.getColumnIndex("Iva2"));
			double IVA_Val3 = movprod.getDouble(movprod.getColumnIndex("Iva3"));
			double IVA_Val4 = movprod.getDouble(movprod.getColumnIndex("Iva4"));
			double IVA_Val5 = movprod.getDouble(movprod.getColumnIndex("Iva5"));
			double IVA_Val6 = movprod.getDouble(movprod.getColumnIndex("Iva6"));
	
			double IVA_ILiq1 = movprod.getDouble(movprod.getColumnIndex("Iliquido1"));
			double IVA_ILiq2 = movprod.getDouble(movprod.getColumnIndex("Iliquido2"));
			double IVA_ILiq3 = movprod.getDouble(movprod.getColumnIndex("Iliquido3"));
			double IVA_ILiq4 = movprod.getDouble(movprod.getColumnIndex("Iliquido4"));
			double IVA_ILiq5 = movprod.getDouble(movprod.getColumnIndex("Iliquido5"));
			double IVA_ILiq6 = movprod.getDouble(movprod.getColumnIndex("Iliquido6"));
	
			String Motivo_i1 = movprod.getString(movprod.getColumnIndex("TabIva1MotivoIse"));
			String Motivo_i2 = movprod.getString(movprod.getColumnIndex("TabIva2MotivoIse"));
			String Motivo_i3 = movprod.getString(movprod.getColumnIndex("TabIva3MotivoIse"));
			String Motivo_i4 = movprod.getString(movprod.getColumnIndex("TabIva4MotivoIse"));
			String Motivo_i5 = movprod.getString(movprod.getColumnIndex("TabIva5MotivoIse"));
			String Motivo_i6 = movprod.getString(movprod.getColumnIndex("TabIva6MotivoIse"));
	
	
			
			//------------------------------------------------------------------------
			// FORMATAÇÃO DO DOCUMENTO A ENVIAR
			//------------------------------------------------------------------------
	
			bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
			// Company name in bold and the larger font setting; the copy label that follows
			// switches back to normal.
			bluetoothPrinter.SetBold(2);
			bluetoothPrinter.L(MainMod.EmpresaCab1);
			bluetoothPrinter.NewLine();
			
			Desc_Copia = "";
			// Copy numbers map 1 Original, 2 Duplicado, 3 Triplicado and 4 Quadriplicado; any
			// other number leaves the label empty, so the block at the next if is skipped.
			if (NumCopia==1) 
				Desc_Copia = "Original";
			else 
				if (NumCopia==2) 
					 Desc_Copia = "Duplicado";
			else
				  if (NumCopia==3) 
						 Desc_Copia = "Triplicado";
				  else
						  if (NumCopia==4) 
							  Desc_Copia = "Quadriplicado";
			
			if (Desc_Copia.trim().length() > 0)
			{
				bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
				bluetoothPrinter.SetBold(0);
				bluetoothPrinter.R(Desc_Copia);
				bluetoothPrinter.NewLine();
			}
			
			bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
			bluetoothPrinter.SetBold(0);
			bluetoothPrinter.NewLine();
			
			if (MainMod.EmpresaCab2.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab2);
				bluetoothPrinter.NewLine();
			}
			if (MainMod.EmpresaCab3.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab3);
				bluetoothPrinter.NewLine();
			}
			
			if (MainMod.EmpresaCab4.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab4);
				bluetoothPrinter.NewLine();
			}
			
			if (MainMod.EmpresaCab5.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab5);
				bluetoothPrinter.NewLine();
			}
			if (MainMod.EmpresaCab6.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab6);
				bluetoothPrinter.NewLine();
			}
			if (MainMod.EmpresaCab7.trim().length() > 0)
			{
				bluetoothPrinter.L("  " + MainMod.EmpresaCab7);
				bluetoothPrinter.NewLine();
			}
			
			
			// Customer block: reference, name, address, locality, then postal code with locality,
			// tax number, and customer code with Sercla number.
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L("  " + movprod.getString(movprod.getColumnIndex("Deferencia")));
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L("  " + movprod.getString(movprod.getColumnIndex("ClienteDescricao")));
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L("  " + movprod.getString(movprod.getColumnIndex("Morada")));
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L("  " + movprod.getString(movprod.getColumnIndex("Localidade")));
			bluetoothPrinter.NewLine();
			
			bluetoothPrinter.L("  " + movprod.getString(movprod.getColumnIndex("CodigoPostal")).trim() + " " + movprod.getString(movprod.getColumnIndex("Localidade")));
			bluetoothPrinter.NewLine();
			
			bluetoothPrinter.L("  " + "Contribuinte: " + movprod.getString(movprod.getColumnIndex("Contribuinte")));
			bluetoothPrinter.NewLine();
			
			bluetoothPrinter.L("  " + "Código:" + movprod.getString(movprod.getColumnIndex("Cliente")) + " Sercla:" + movprod.getString(movprod.getColumnIndex("NumSercla")));
			bluetoothPrinter.NewLine();
			
			
	
			
			// Trimmed type description capped at 30 characters; a 42-character description prints
			// only its first 30.
			String DescMov = movprod.getString(movprod.getColumnIndex("TipoDesc")).trim();
			if (DescMov.trim().length() > 30)
			{
				DescMov = DescMov.substring(0, 30);
			}
			
			String TipoR = movprod.getString(movprod.getColumnIndex("Tipo"));
			
			String ano = movprod.getString(movprod.getColumnIndex("Data")).substring(0,4);
			
			
			bluetoothPrinter.SetBold(2);
			// Document title shows the AT document number, not NumDoc.
			bluetoothPrinter.L(DescMov + " Nº: " + movprod.getString(movprod.getColumnIndex("NumDocAT")), 2);
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L(" Data do Documento: "+ DataDoc);
			bluetoothPrinter.NewLine();
			

			// contains matches substrings of the list, so any part of it, including "FC" or an
			// empty classification, counts as a match. Those documents get the not-an-invoice
			// notice and the system emission date instead of the copy notice.
			if ("CM;FC;CC;FO;NE;OU;OR;PF;DC".contains(ClassifTipo))
			{
				bluetoothPrinter.L(" ESTE DOCUMENTO NÃO SERVE DE FATURA");
				bluetoothPrinter.NewLine();
				bluetoothPrinter.L(" Emitido em: "+ DataSys);
				bluetoothPrinter.NewLine();
				
			}
			else
			{
			   // Only for classifications outside the list, copies numbered 4 or more get the
			   // notice that the copy is not valid under the goods-in-transit regime.
			   if (NumCopia >= 4)
			   {
					bluetoothPrinter.L("Cópia de Documento não válida para os fins");
					bluetoothPrinter.NewLine();
					bluetoothPrinter.L("previstos no Regime de Bens em Circulação");
					bluetoothPrinter.NewLine();
			   }
			}
			
			// Seller taken from the document header, not from the per-line sellers.
			bluetoothPrinter.L(" Vendedor: " + movprod.getString(movprod.getColumnIndex("VendedorMC")));
			bluetoothPrinter.NewLine();
			
			
			bluetoothPrinter.NewLine();
			
			// Separator made of "=" repeated getPrintCols times, so it spans the full printer
			// width.
			bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
			bluetoothPrinter.SetBold(0);
			
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L("Produto");
			bluetoothPrinter.NewLine();
			// Heading positions 10, 15, 29 and 39 match the value positions used for each line in
			// the loop, so a change to one set needs the same change to the other.
			bluetoothPrinter.R("Qty", 10);
			bluetoothPrinter.L("Und.", 15);
			bluetoothPrinter.R("Preço Un.", 29);
			bluetoothPrinter.R("Valor", 39);
			bluetoothPrinter.R("% Iva");
			bluetoothPrinter.NewLine();
			
			bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
			
			bluetoothPrinter.NewLine();
			
			
			// do-while because moveToFirst already placed the cursor on the first row; each row
			// prints one product line.
			do
			{
				// Product is loaded only to decide whether the lot line shows the manufacture date
				// or the expiry date.
				Produto prod = Produto.LoadProduto(ctx, movprod.getString(movprod.getColumnIndex("Produto")));
				
				String Lote = movprod.getString(movprod.getColumnIndex("Lote"));
				String DataFabrico = movprod.getString(movprod.getColumnIndex("DataFabrico"));
				String DataValidade = movprod.getString(movprod.getColumnIndex("DataValidade"));
				
				double Quantidade = movprod.getDouble(movprod.getColumnIndex("Quantidade"));
				double Preco = movprod.getDouble(movprod.getColumnIndex("Preco"));
				
				String Descricao = movprod.getString(movprod.getColumnIndex("ProdutoDescricao")); 
				String Unid = movprod.getString(movprod.getColumnIndex("Unidade"));
				double TaxaIva = movprod.getDouble(movprod.getColumnIndex("IvaTaxa"));
				double ValorIliq = movprod.getDouble(movprod.getColumnIndex("Iliquido"));
				
				// Rows whose Movimento is INS are also collected for the insemination report
				// printed after the signature.
				if (movprod.getString(movprod.getColumnIndex("Movimento")).equals("INS"))
				{
					Insemina i = new Insemina();
					i.animal = movprod.getString(movprod.getColumnIndex("NumSanitario_Animal"));
					i.animal_tipo = movprod.getString(movprod.getColumnIndex("AnimalTipo"));
					i.animal_raca = movprod.getString(movprod.getColumnIndex("AnimalRaca"));
					i.animal_nome = movprod.getString(movprod.getColumnIndex("AnimalNome"));
					
					i.semen = movprod.getString(movprod.getColumnIndex("NumSanitario_Semen"));
					i.semen_tipo = movprod.getString(movprod.getColumnIndex("SemenTipo"));
					i.semen_raca = movprod.getString(movprod.getColumnIndex("SemenRaca"));
					i.semen_nome = movprod.getString(movprod.getColumnIndex("SemenNome"));
					
					i.data = movprod.getString(movprod.getColumnIndex("Data"));
					i.colaborador = movprod.getString(movprod.getColumnIndex("VendedorNome"));
					i.codigoinseminador = movprod.getString(movprod.getColumnIndex("CodigoInseminador"));
					i.observacao = movprod.getString(movprod.getColumnIndex("ObsLinha"));
					
					// Quantity picks the dose label: 0.25 gives Quadrupla and 0.5 gives Dupla. Any
					// value from 0.33 to 0.35 gives Tripla, because a third is stored inexactly
					// (for example 0.333). When there is an observation the label ends in " - ",
					// so the report reads "Dupla - observation".
					if (Quantidade == 0.25) {
						if (i.observacao.trim().length() > 0) {
							i.descricao_quantidade = "Quadrupla - ";
						}
						else {
							i.descricao_quantidade = "Quadrupla ";
						}
					}

					else if (Quantidade == 0.5) {
						if (i.observacao.trim().length() > 0) {
							i.descricao_quantidade = "Dupla - ";
						}
						else {
							i.descricao_quantidade = "Dupla ";
						}
					}
					else if (Quantidade >= 0.33 && Quantidade <= 0.35) {
						if (i.observacao.trim().length() > 0) {
							i.descricao_quantidade = "Tripla - ";
						}
						else {
							i.descricao_quantidade = "Tripla ";
						}
					}
					
					Ll_Insemina.add(i);
					
					
				}
				
				bluetoothPrinter.L(Descricao);
				bluetoothPrinter.NewLine();
				
				// A lot line prints only when Lote is not blank.
				if (Lote.trim().length()>0)
				{
					String strData = "";
					// When the product's flag is 1, the lot line shows the manufacture date; every
					// other value shows the expiry date.
					if (prod.ControlaDataValidade_Fabrico == 1)
					{
						strData = "Fabrico: " + Funcoes.gData(DataFabrico);
					}
					else
					{
						strData = "Validade: " + Funcoes.gData(DataValidade);
					}
					bluetoothPrinter.L("Lote: " + Funcoes.ZerarD(Lote,20," "  ));	
					bluetoothPrinter.R(strData);
					bluetoothPrinter.NewLine();
				}
				
				
				// Quantity and unit price both use the quantity decimals setting, the line value
				// uses the general decimals setting, and the VAT rate is fixed at two decimals.
				bluetoothPrinter.R(Funcoes.FDNum(Quantidade, MainMod.Config_DecimaisQuantidade), 10);
				bluetoothPrinter.L(Unid, 15);
				bluetoothPrinter.R(Funcoes.FDNum(Preco, MainMod.Config_DecimaisQuantidade), 29);
				bluetoothPrinter.R(Funcoes.FDNum(ValorIliq, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.R(Funcoes.FDNum(TaxaIva,2));
				bluetoothPrinter.NewLine();
			
				// The guide reference prints only when its trimmed text has more than one
				// character.
				if (movprod.getString(movprod.getColumnIndex("GuiaRef")).trim().length() > 1)
				{
					bluetoothPrinter.L("Ref. Guia:" + movprod.getString(movprod.getColumnIndex("GuiaRef")));
					bluetoothPrinter.NewLine();
				}
			} while (movprod.moveToNext());
			
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
			bluetoothPrinter.NewLine();
	
			//Tabela das taxas de IVA
			bluetoothPrinter.R("%Iva", 10);
			// VAT summary columns end at positions 10, 25 and 39, matching the values printed for
			// each slot below.
			bluetoothPrinter.R("Incidência", 25);
			bluetoothPrinter.R("Val.Iva", 39);
			bluetoothPrinter.NewLine();
	
			// Same pattern for all six slots: rate, taxable base and VAT amount, followed by the
			// exemption mention when the rate is exactly zero.
			if (IVA_Tab1.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa1,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq1, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val1, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa1 == 0) {
					bluetoothPrinter.L(Motivo_i1);
					bluetoothPrinter.NewLine();
				}
			}
			if (IVA_Tab2.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa2,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq2, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val2, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa2 == 0) {
					bluetoothPrinter.L(Motivo_i2);
					bluetoothPrinter.NewLine();
				}
	
				
			}
			if (IVA_Tab3.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa3,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq3, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val3, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa3 == 0) {
					bluetoothPrinter.L(Motivo_i3);
					bluetoothPrinter.NewLine();
				}

				
			}
	
			if (IVA_Tab4.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa4,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq4, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val4, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa4 == 0) {
					bluetoothPrinter.L(Motivo_i4);
					bluetoothPrinter.NewLine();
				}
			}
			
			
			if (IVA_Tab5.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa5,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq5, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val5, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa5 == 0) {
					bluetoothPrinter.L(Motivo_i5);
					bluetoothPrinter.NewLine();
				}
	
			
			}
			if (IVA_Tab6.trim().length() > 0) {
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Taxa6,2), 10);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_ILiq6, MainMod.Config_DecimaisGeral), 25);
				bluetoothPrinter.R(Funcoes.FDNum(IVA_Val6, MainMod.Config_DecimaisGeral), 39);
				bluetoothPrinter.NewLine();
				if (IVA_Taxa6 == 0) {
					bluetoothPrinter.L(Motivo_i6);
					bluetoothPrinter.NewLine();
				}
	
		   
			}
			bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
			bluetoothPrinter.NewLine();
			
			// Totals row in bold, with headings and values at the same positions 13 and 28; the
			// last column has no position.
			bluetoothPrinter.SetBold(2);
			bluetoothPrinter.R("Total Merc.", 13);
			bluetoothPrinter.R("Total Iva", 28);
			bluetoothPrinter.R("Total Doc.");
			bluetoothPrinter.NewLine();
			
			bluetoothPrinter.R(Funcoes.FDNum(TotalIliquido, MainMod.Config_DecimaisGeral), 13);
			bluetoothPrinter.R(Funcoes.FDNum(TotalIva, MainMod.Config_DecimaisGeral), 28);
			bluetoothPrinter.R(Funcoes.FDNum(TotalGeral, MainMod.Config_DecimaisGeral));
			bluetoothPrinter.NewLine();
			bluetoothPrinter.SetBold(0);
			
	
			// Assinatura do Cliente na fatura
			
			bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
			
			// Two blank lines separate the totals from the configured free text.
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			
			
			// Free text is cut into chunks of getPrintCols characters, each trimmed and printed on
			// its own line. With a width of 40, a 100-character text prints as 40, 40 and 20
			// characters. Any exception during this is ignored, and printing continues with the
			// blank line after it.
			if (MainMod.Config_TextoPrintPDA.trim().length() > 0)
			{
				String sLines = MainMod.Config_TextoPrintPDA.trim();
				
				try {
					while (sLines.length() > 0)
					{
						if (sLines.length() >= bluetoothPrinter.getPrintCols()) {
							bluetoothPrinter.L(sLines.substring(0, bluetoothPrinter.getPrintCols()).trim());
							sLines = sLines.substring(bluetoothPrinter.getPrintCols());
						}
						else {
							bluetoothPrinter.L(sLines.trim());
							sLines = "";
						}
						bluetoothPrinter.NewLine();
					}
					
				}
				catch (Exception erro) {
				}
				bluetoothPrinter.NewLine();
				
			}
			
			// NotaCertificacao is split into its first 40 characters and the rest. A shorter or
			// missing note prints on the first line and leaves the second empty.
			if (NotaCertificacao == null) NotaCertificacao = "";
			bluetoothPrinter.L(NotaCertificacao.substring(0, Math.min(40, NotaCertificacao.length())).trim());
			bluetoothPrinter.NewLine();
			bluetoothPrinter.L(NotaCertificacao.substring(Math.min(40, NotaCertificacao.length())).trim());
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			
			// Signature line, followed by six blank lines of paper feed.
			bluetoothPrinter.L("Assinatura :________________________________");
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			bluetoothPrinter.NewLine();
			
			
			
			// The insemination report is printed only when at least one INS line was collected.
			if (Ll_Insemina.size() != 0) {
				
				//------------------------------------------------------------------------
				// RELATÓRIO DE INSEMINAÇÃO
				//------------------------------------------------------------------------
				bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
				// Centered title, then the configured subcenter name, then the column headings at
				// positions 9 and 34.
				bluetoothPrinter.NewLine();
				bluetoothPrinter.C("Relatório de Inseminação Artificial");
				bluetoothPrinter.NewLine();
				bluetoothPrinter.C(MainMod.Config_SubCentro);
				bluetoothPrinter.NewLine();
	
				bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
				bluetoothPrinter.NewLine();
				
				bluetoothPrinter.L("Ani/Sem");
				bluetoothPrinter.L("Nome / N. Sanitário", 9);
				bluetoothPrinter.L("Raça", 34);
				bluetoothPrinter.NewLine();
				
				
				bluetoothPrinter.L(Funcoes.getString("=", bluetoothPrinter.getPrintCols()));
				bluetoothPrinter.NewLine();
				
				// Holds the last inseminator printed; a new "Inseminador" heading appears whenever
				// the name changes. The query's seller ordering keeps each inseminator's lines
				// together, and a blank line separates groups but does not precede the first one.
				String colaborador = ""; 
				for (Insemina ins : Ll_Insemina) {
					
					
					
					if (!colaborador.equals(ins.colaborador)) {
						if (colaborador.trim().length() > 0) {
							bluetoothPrinter.NewLine();
						}
						colaborador = ins.colaborador; 
						bluetoothPrinter.L("Inseminador : " + ins.colaborador + " (" + ins.codigoinseminador + ")");
						bluetoothPrinter.NewLine();
					}
					
					bluetoothPrinter.SetBold(2);
					bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					String AnimalTipo = ins.animal_tipo;
					// Animal and semen types are cut to 8 characters so they end before the name
					// column at position 9.
					if (AnimalTipo.length() > 8) {
						AnimalTipo = AnimalTipo.substring(0, 8);
					}
					
					String SemenTipo = ins.semen_tipo;
					if (SemenTipo.length() > 8) {
						SemenTipo = SemenTipo.substring(0, 8);
					}
					
					bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 1);
					// The animal line uses bold and the larger font, and its sanitary number
					// follows at position 12. The semen lines then return to the normal font
					// without bold.
					bluetoothPrinter.L(AnimalTipo);
					bluetoothPrinter.L(ins.animal_nome, 9);
					bluetoothPrinter.L(ins.animal_raca, 34);
					bluetoothPrinter.NewLine();
					bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					bluetoothPrinter.SetBold(1);
					bluetoothPrinter.L(ins.animal, 12);
					bluetoothPrinter.NewLine();
					
					bluetoothPrinter.PFont(BluetoothPrinter.ZFONT_Warwick_P4, 0);
					bluetoothPrinter.SetBold(0);
					bluetoothPrinter.L(SemenTipo);
					bluetoothPrinter.L(ins.semen_nome, 9);
					bluetoothPrinter.L(ins.semen_raca, 34);
					bluetoothPrinter.NewLine();
					bluetoothPrinter.L(ins.semen, 12);
					bluetoothPrinter.NewLine();
					

					
					
					// The dose label and observation print together as wrapped text only when at
					// least one of them is not blank; a dashed line closes each entry.
					if (ins.observacao.trim().length() > 0 || ins.descricao_quantidade.trim().length() > 0) {
						bluetoothPrinter.LMultiLine((ins.descricao_quantidade + " " + ins.observacao).trim(), false);
					}
					
					bluetoothPrinter.L(Funcoes.getString("-", bluetoothPrinter.getPrintCols()));
					bluetoothPrinter.NewLine();		

					
				}
				// Without a QR code, two blank lines feed the report clear of the printer.
				if (QRCode.trim().length() == 0) {
					bluetoothPrinter.NewLine();
					bluetoothPrinter.NewLine();
				}
			
			}
	
			//***************************************************************************
			//*************************** RODAPÉ ****************************************
			//***************************************************************************
			// ********** QRCODE
			if (QRCode.trim().length() > 0)
			{
				// The QR code is printed only when the stored content is not blank, with 37 as its
				// size argument and the ATCUD caption, which may be empty.
				bluetoothPrinter.printQRCode(QRCode, 37, ATCUD);
			}
			
			//***************************************************************************
			//****************************RODAPÉ MBREF **********************************
			//***************************************************************************
			MainMod.MBRef_Return mbref = MainMod.GetReferencia_2_Imprimir(ctx, TipoDoc, NumDoc, Ano);	
			
			// The Multibanco block appears only when GetReferencia_2_Imprimir reports ok for the
			// same type, number and year. Labels sit at position 2 and values at 15, the amount
			// has two decimals, and four blank lines follow.
			if (mbref.ok)
			{
				bluetoothPrinter.C("Pagamento por Multibanco", 0, bluetoothPrinter.getPrintCols());
				bluetoothPrinter.NewLine();
				bluetoothPrinter.NewLine();
				bluetoothPrinter.L("Entidade :", 2);
				bluetoothPrinter.L(mbref.entidade, 15);
				bluetoothPrinter.NewLine();
				bluetoothPrinter.L("Referência :", 2);
				bluetoothPrinter.L(mbref.referencia, 15);
				bluetoothPrinter.NewLine();
				bluetoothPrinter.L("Montante :", 2);
				bluetoothPrinter.L(Funcoes.string_FDNum(mbref.valor, 2), 15);
				bluetoothPrinter.NewLine();
				bluetoothPrinter.L("Validade :", 2);
				bluetoothPrinter.L(Funcoes.gData(mbref.validade), 15);
				bluetoothPrinter.NewLine();
				
				bluetoothPrinter.NewLine();
				bluetoothPrinter.NewLine();
				bluetoothPrinter.NewLine();
				bluetoothPrinter.NewLine();
			}	
	
		}
		// Reached whether or not any row was found, so the cursor and then the database are always
		// closed.
		movprod.close();

		dbEmp.close();
		return false;
	}

	/**
	 * Prints a caption and the test string as wrapped text, then its QR code with size argument 57
	 * and a sample ATCUD caption. It ends the printer task and always returns true.
	 */
	public static boolean ImprimeTesteQRCode(BluetoothPrinter bluetoothPrinter)
    {

		bluetoothPrinter.L("Conteúdo representado pelo QR-Code");
    	bluetoothPrinter.NewLine();
    	bluetoothPrinter.NewLine();
    	bluetoothPrinter.LMultiLine(MainMod.String_Teste_QRCode, false);
    	bluetoothPrinter.printQRCode(MainMod.String_Teste_QRCode, 57, "ATCUD 1234567");
    	bluetoothPrinter.EndPrinterTask();
    	return true;
    }
	
}
