/*
 * Keeps one SQLCipher connection to the company database for the whole process and gives screens a
 * small handle on it. Each DB_Empresa instance finds that connection through MainMod.dbEmp: the
 * constructor swaps it when the file name differs, and Base() makes it again when a caller has
 * nulled it. open() and Database() open the file with MainMod.Device_ID, and the no-argument
 * close() leaves it open. Opening runs the helper's schema routine, which creates missing tables
 * and adds missing columns without touching existing data.
 */
package ixrivik.elsif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Thin wrapper over the process-wide MainMod.dbEmp, the company database. Every instance works on
 * that one shared connection, so a screen may open a second instance while another is open and
 * an inner close() does not end an outer transaction (EncerraDocumento calls
 * MainMod.Referencia_MB and Funcoes.GetATCUD inside its own). Only MainMod.dbEmp.close() closes
 * it; the callers that replace or copy the file do that first and set dbEmp to null.
 */
public class DB_Empresa {

	/**
	 * Used only when Base() has to make a new connection, so it must be able to outlive short
	 * screen calls.
	 */
	private Context mctx;
	/**
	 * The file this instance asked for, and the name used if Base() has to make the connection
	 * again.
	 */
	private String mDbName = "";

	public DB_Empresa(Context ctx, String aDbName)
	{
		mctx = ctx;
		mDbName = aDbName;

		// The shared connection follows the company file: another name closes the old one.
		synchronized (DB_Empresa.class) {
			// Names are compared with equals, so case matters. A different name closes the old
			// file for every holder, not just this instance.
			if (MainMod.dbEmp != null && !MainMod.dbEmp.Nome().equals(mDbName)) {
				MainMod.dbEmp.close();
				// Nulling after close makes the next step build a fresh helper for the new file,
				// rather than reopening the old one.
				MainMod.dbEmp = null;
			}
			// With the same name the existing connection is reused as it stands, open or not.
			if (MainMod.dbEmp == null)
				MainMod.dbEmp = new DB_EmpresaBase(mctx, mDbName);
		}
	}

	/**
	 * The shared connection, made again for this name when a caller set it to null.
	 */
	private DB_EmpresaBase Base()
	{
		// The class lock is the same one the constructor takes, so a swap and a re-create cannot
		// interleave.
		synchronized (DB_Empresa.class) {
			// The connection's name is not checked here: an instance built for another file gets
			// whatever connection is current, unless it is null.
			if (MainMod.dbEmp == null)
				MainMod.dbEmp = new DB_EmpresaBase(mctx, mDbName);
			return MainMod.dbEmp;
		}
	}

	/**
	 * Skips the reopen when the file is already open, so calling it inside another instance's
	 * transaction does not disturb that transaction.
	 */
	public DB_EmpresaBase open() throws SQLException
	{
		if (!Base().IsOpen())
			Base().open();
		// Returns the shared base, not this wrapper, so callers can reach IsOpen, Nome and close
		// on it.
		return Base();
	}

	public SQLiteDatabase Database()
	{
		// Delegates to DB_EmpresaBase.Database(), which opens the file if needed. A call without
		// open() first still works.
		return Base().Database();
	}

	/**
	 * Only this overload, with true, actually closes anything; it closes the shared connection for
	 * every holder.
	 */
	public void close(boolean aForcar) {
		// False behaves exactly like close() and does nothing.
		if (aForcar)
			Base().close();
	}

	/**
	 * Empty on purpose: callers' open/close pairs leave the connection open, so it lives until
	 * close(true) or MainMod.dbEmp.close().
	 */
	public void close()
	{
	}

	/**
	 * Throws android.database.SQLException when the row is not inserted.
	 */
	public long Insert(String aTabela, ContentValues args) {
		// Returns the new row id; with NumRegisto as integer primary key that is the NumRegisto
		// value.
		return Database().insertOrThrow(aTabela, null, args);
	}

	/**
	 * Returns the number of rows changed. A null aWhere updates every row of the table, and each ?
	 * in aWhere takes the next aWhereArgs value in order.
	 */
	public int Update(String aTabela, ContentValues args, String aWhere, String... aWhereArgs) {
		return Database().update(aTabela, args, aWhere, aWhereArgs);
	}


	/**
	 * Opens the company database through SQLCipher, with MainMod.Device_ID as the password.
	 */
	public static class DB_EmpresaBase {

		/**
		 * Raising this number makes onUpgrade run CreateAlterTables again on existing files. A
		 * file from the server comes with version 0, so onCreate completes its schema.
		 */
		private static final int DATABASE_VERSION = 1;
		/**
		 * Bound to one file name for the life of this object; after close() its next
		 * getWritableDatabase call reopens the same file.
		 */
		private DatabaseHelper mDbHelper;
		/**
		 * The last handle from open() or Database(); null after close(). IsOpen reads it without
		 * opening anything.
		 */
		private SQLiteDatabase mDb;
		/**
		 * Final, so the DB_Empresa constructor can compare it with a requested name to decide
		 * whether to swap connections.
		 */
		private final String mNome;

		/**
		 * SQLCipher's SQLiteOpenHelper compares the file's stored version with DATABASE_VERSION on
		 * the first getWritableDatabase and calls onCreate or onUpgrade accordingly.
		 */
		private static class DatabaseHelper extends SQLiteOpenHelper {

			DatabaseHelper(Context context, String aDbName) {
				// The null argument uses the default cursor factory.
				super(context, aDbName, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs the same additive routine as onUpgrade, so a new file and a file from the
				// server end with the same schema.
				CreateAlterTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// oldVersion and newVersion are ignored; the routine checks the real tables and
				// columns, so skipping versions needs no chain of steps.
				CreateAlterTables(db);
			}

			/**
			 * Adds every missing table and column, keeping what exists, so it serves a new file,
			 * a file from the server and the ECN import (which only deletes and inserts rows).
			 * Every table has NumRegisto integer primary key autoincrement.
			 */
			private void CreateAlterTables(SQLiteDatabase db) {
				// Columns missing from an existing Config table are appended; existing ones keep
				// their declared type even if it differs from this list. MainMod reads the first
				// row with NumRegisto>0.
				Tabela(db, "Config", "Armazem text null", "TabDescontosMandaDataVazia text null",
						"TipoPreco text null", "Preco text null", "TipoDesconto text null",
						"Desconto1 text null", "Desconto2 text null", "Desconto3 text null",
						"DecimaisPreco integer null", "DecimaisQuantidade integer null", "DecimaisGeral integer null",
						"VendedorNome text null", "Fornecedor_CodigoECN text null", "Fornecedor_Contribuinte text null",
						"NomeEmpresa text null", "AlteraPrecos text null", "AlteraDescontos text null",
						"TipoRec text null", "UltNumeroRec text null", "MovimentaClientesBloqueados text null",
						"EmpresaCab1 text null", "EmpresaCab2 text null", "EmpresaCab3 text null", "EmpresaCab4 text null",
						"EmpresaCab5 text null", "EmpresaCab6 text null", "EmpresaCab7 text null",
						"TipoRec1 text null", "UltNumeroRec1 text null", "PodeLancarZero text null",
						"FornecedorDefault text null", "ProdutoDefault text null", "SubCentro text null",
						"ArmazemDescricao text null", "Comando text null", "UltimaImportacao text null",
						"UltimaExportacao text null", "UltimaImportacaoECN text null", "GuiaRef text null",
						"VETGuiaRef text null", "TextoPrintPDA text null", "ClassificaRGPD integer null",
						"ContribuinteEmpresa text null", "QRCode_AnoIniQRCode text null",
						"QRCode_AnoIniValidaSeries text null", "SIBS_Entidade text null", "SIBS_SubEntidade text null");

				// The Dec* and Arre* pairs must keep the suffixes MainMod.Arredonda_Valores
				// builds, for example DecMerLin and ArreMerLin for tipoValor 4.
				Tabela(db, "Clientes", "Codigo text null", "Descricao text null", "Deferencia text null",
						"Morada text null", "Localidade text null", "CodigoPostal text null", "Contribuinte text null",
						"Situacao text null", "Telefone text null", "Telemovel text null", "Fax text null", "Email text null",
						"Precario text null", "LimiteCredito real null", "Desconto1 real null", "Desconto2 real null",
						"Desconto3 real null", "Saldo real null", "NumSercla text null",
						"DecValor integer null", "DecDesc integer null", "DecIva integer null", "DecMerLin integer null",
						"DecDescLin integer null", "DecIvaLin integer null", "DecMerGeral integer null",
						"DecDescGeral integer null", "DecIvaGeral integer null", "DecTotalGeral integer null",
						"ArreValor integer null", "ArreDesc integer null", "ArreIva integer null", "ArreMerLin integer null",
						"ArreDescLin integer null", "ArreIvaLin integer null", "ArreMerGeral integer null",
						"ArreDescGeral integer null", "ArreIvaGeral integer null", "ArreTotalGeral integer null",
						"FormulaIva integer null", "Diversos integer null", "CodigoPostal_Codigo text null",
						"CondPag integer null", "Grupo text null", "Familia text null", "Subfamilia text null",
						"RGPD integer null");

				Tabela(db, "Produtos", "Codigo text null", "Descricao text null", "Situacao text null",
						"Unidade text null", "IvaIncluido text null", "TaxaIva real null",
						"PrecoVenda1 real null", "PrecoVenda2 real null", "PrecoVenda3 real null", "PrecoVenda4 real null",
						"PrecoVenda5 real null", "PrecoVenda6 real null", "PrecoVenda7 real null",
						"Desconto1 real null", "Desconto2 real null", "Desconto3 real null", "Lote text null",
						"Existencia real null", "QtyConverteEtiquetas real null", "UltPrecoCompra real null",
						"UltPrecoCusto real null", "PrecoMedioCusto real null", "ValorImposto real null",
						"TabIva text null", "Grupo text null", "Familia text null", "Subfamilia text null",
						"Referencia text null", "FormulaLote integer null", "ControlaDataValidade_Fabrico integer null");

				// MainMod.Existencia subtracts MovProduto and Movimentos from this table by
				// Produto, Armazem, Lote and Localizacao, so all three tables need those column
				// names.
				Tabela(db, "ArmazensExistencias", "Produto text null", "Armazem text null", "Existencia real null",
						"Lote text null", "DataFabrico text null", "DataValidade text null", "Localizacao text null");

				Tabela(db, "Armazens", "Codigo text null", "ClassificacaoIvaIsento text null");

				Tabela(db, "PagaComo", "Codigo text null", "Descricao text null");

				Tabela(db, "TipoMov", "Codigo text null", "Descricao text null", "UltNumero text null",
						"UltData text null", "UltHash text null", "AfectaCli text null", "AfectaStk text null",
						"AfectaCaixa text null", "TipoMovClassifica text null", "Modulo text null",
						"GuiaTransp integer null", "AutoFacturacao integer null", "SAFT_DocResumo integer null");

				Tabela(db, "TabIva", "Codigo text null", "MotivoIseIva text null", "Saft_TaxType text null",
						"Saft_TaxCountryRegion text null", "Saft_TaxCode text null",
						"QRCode_EnquadraIvaNaoSuj integer null");

				Tabela(db, "TabMotivosIseIva", "Codigo text null", "Mencao text null", "MotivoOficial text null");

				// MainMod.Referencia_MB reads Considera_MB here by Tipo and Ano.
				Tabela(db, "TabTipoMovSeriesAT", "Tipo text null", "Ano text null", "CodigoValidaAT text null",
						"DataInicio text null", "SerieComunicada text null", "Anulada integer null",
						"Finalizada integer null", "Considera_MB integer null", "Considera_IBAN integer null",
						"IBAN text null");

				Tabela(db, "Animais", "NumSanitario text null", "Descricao text null", "Tipo text null",
						"Raca text null", "Activo text null", "ProprietarioActual text null",
						"DiasQuebraParto integer null", "DiasGestacao integer null", "ParaCriar integer null",
						"ParaActualizar integer null");

				Tabela(db, "Semen", "NumSanitario text null", "Descricao text null", "Tipo text null",
						"Raca text null", "Activo text null", "Fornecedor text null", "Produto text null",
						"ParaCriar integer null");

				Tabela(db, "Vendedores", "Codigo text null", "Descricao text null", "ArmazemINS text null",
						"CodigoInseminador text null");

				// Linhas pendentes (ainda sem documento)
				Tabela(db, "Movimentos", "Cliente text null", "Animal text null", "Data text null", "Tipo text null",
						"Semen text null", "Quantidade real null", "ArreQuantidade real null", "Produto text null",
						"Patologia text null", "Observacao text null", "Preco real null", "PVP text null",
						"Armazem text null", "Vendedor text null", "Proforma integer null", "GuiaRef text null",
						"Lote text null", "DataValidade text null", "DataFabrico text null", "Localizacao text null");

				// Cabeçalhos dos documentos
				Tabela(db, "MovCliente", "Tipo text null", "Numero text null", "Ano text null", "Data text null",
						"Cliente text null", "ClienteDescricao text null", "Contribuinte text null",
						"Deferencia text null", "Morada text null", "Localidade text null", "CodigoPostal text null",
						"Vendedor text null", "Armazem text null",
						"TabIva1 text null", "TabIva2 text null", "TabIva3 text null",
						"TabIva4 text null", "TabIva5 text null", "TabIva6 text null",
						"TaxaIva1 real null", "TaxaIva2 real null", "TaxaIva3 real null",
						"TaxaIva4 real null", "TaxaIva5 real null", "TaxaIva6 real null",
						"Iliquido1 real null", "Iliquido2 real null", "Iliquido3 real null",
						"Iliquido4 real null", "Iliquido5 real null", "Iliquido6 real null",
						"Desconto1 real null", "Desconto2 real null", "Desconto3 real null",
						"Desconto4 real null", "Desconto5 real null", "Desconto6 real null",
						"Iva1 real null", "Iva2 real null", "Iva3 real null",
						"Iva4 real null", "Iva5 real null", "Iva6 real null",
						"TabIva1MotivoIse text null", "TabIva2MotivoIse text null", "TabIva3MotivoIse text null",
						"TabIva4MotivoIse text null", "TabIva5MotivoIse text null", "TabIva6MotivoIse text null",
						"TotalIliquido real null", "TotalDesconto real null", "TotalIva real null", "TotalGeral real null",
						"Hash text null", "HashControl integer null", "NotaCertificacao text null",
						"CondPag integer null", "PagaComo text null", "Integrado text null", "Utilizador text null",
						"EnviadoECN text null", "EnviadoSQL text null", "DataSys text null", "QRCode text null",
						"NumDocAT text null", "ATCUD text null");

				// Linhas dos documentos
				Tabela(db, "MovProduto", "Tipo text null", "Numero text null", "Ano text null", "Data text null",
						"Cliente text null", "Vendedor text null", "Armazem text null", "Movimento text null",
						"NumSanitario_Animal text null", "NumSanitario_Semen text null", "Patologia text null",
						"Produto text null", "ProdutoDescricao text null", "Quantidade real null", "PVP text null",
						"Preco real null", "DescontoPer1 real null", "DescontoPer2 real null", "DescontoPer3 real null",
						"DescontoVal1 real null", "DescontoVal2 real null", "DescontoVal3 real null",
						"IvaTabela text null", "IvaTaxa real null", "Iliquido real null", "Desconto real null",
						"Iva real null", "Total real null", "ObsLinha text null", "Integrado text null",
						"Utilizador text null", "Unidade text null", "GuiaRef text null", "Lote text null",
						"DataValidade text null", "DataFabrico text null", "Localizacao text null",
						"DataSys text null", "PrecoAplicado real null");

				// Histórico dos animais
				Tabela(db, "MovProdutoHist", "Data text null", "Cliente text null", "Movimento text null",
						"NumSanitario_Animal text null", "NumSanitario_Semen text null", "Patologia text null",
						"Produto text null", "ProdutoDescricao text null", "Quantidade real null", "Preco real null",
						"DescontoPer1 real null", "DescontoPer2 real null", "DescontoPer3 real null",
						"IvaTaxa real null", "Vendedor text null", "Lote text null", "DataValidade text null",
						"DataFabrico text null", "Localizacao text null", "ObsLinha text null", "DataSys text null",
						"NR_MovPro integer null");

				// Pagamentos electrónicos: transacções MB WAY (TransactionID) e referências Multibanco
				// (Entidade/Referencia), ligadas ao documento por Tipo, Numero e Ano
				Tabela(db, "ECU4_EPagamentos_Transactions", "TransactionID text null", "Tipo text null",
						"Numero text null", "Ano text null", "Telemovel text null", "Valor real null",
						"DataSys text null", "Entidade text null", "Referencia text null", "Validade text null");
			}

			/**
			 * Creates the table when missing and adds each "Name type" column it lacks. Table and
			 * column names are constants from CreateAlterTables.
			 */
			private static void Tabela(SQLiteDatabase db, String aTabela, String... aCampos) {
				// lower() on both sides matches a table whatever its case, as SQLite names are
				// case-insensitive. The name is bound as a parameter here.
				Cursor c = db.rawQuery("Select name from sqlite_master Where type='table' and lower(name)=lower(?)", new String[] {aTabela});
				boolean existe = c.moveToFirst();
				// Closed before CreateTable so no open cursor spans the schema change.
				c.close();
				if (!existe)
					FuncoesDB.CreateTable(db, aTabela);

				ArrayList<String> existentes = new ArrayList<String>();
				c = db.rawQuery("PRAGMA table_info(" + aTabela + ")", null);
				while (c.moveToNext())
					existentes.add(c.getString(c.getColumnIndex("name")).toLowerCase());
				c.close();

				for (String campo : aCampos) {
					// Every entry must contain a space. Without one p is -1 and substring throws
					// StringIndexOutOfBoundsException.
					int p = campo.indexOf(' ');
					// For example, "LimiteCredito real null" gives nome "LimiteCredito" and type
					// "real null".
					String nome = campo.substring(0, p);
					// The list is read once before the loop, so columns added in this loop are not
					// in it.
					if (!existentes.contains(nome.toLowerCase()))
						FuncoesDB.AlterTable(db, aTabela, nome, campo.substring(p + 1));
				}
			}
		}

		public DB_EmpresaBase(Context ctx, String aDbName) {
			// The application context keeps the static connection from holding a screen; ctx is
			// the fallback when it is null.
			Context app = ctx.getApplicationContext();
			mNome = aDbName;
			mDbHelper = new DatabaseHelper(app != null ? app : ctx, aDbName);
		}

		/**
		 * The name given at construction, compared by DB_Empresa to decide whether to reuse or
		 * swap this connection.
		 */
		public String Nome() {
			return mNome;
		}

		/**
		 * Unlike Database(), keeps the handle and returns this for chaining. An open failure
		 * surfaces as an exception from SQLCipher.
		 */
		public DB_EmpresaBase open() throws SQLException {
			// Device_ID must already hold the value the file was encrypted with.
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
			return this;
		}

		/**
		 * Opens the file again when it was closed; once open, returns the same database object.
		 */
		public SQLiteDatabase Database() {
			// Reads Device_ID on every call, so a reopen after close uses the value current at
			// that moment.
			mDb = mDbHelper.getWritableDatabase(MainMod.Device_ID);
			return mDb;
		}

		/**
		 * Unlike Database(), does not open the file.
		 */
		public boolean IsOpen() {
			// True only between a successful open() or Database() call and close() on this object.
			return mDb != null && mDb.isOpen();
		}

		public void close() {
			// Closes the file through the helper; a later Database() or open() reopens it.
			mDbHelper.close();
			// Without this, IsOpen would test a closed handle; nulling makes it report false at
			// once.
			mDb = null;
		}
	}
}
