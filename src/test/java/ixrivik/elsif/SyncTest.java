/*
 * Exercises the import from and export to the head office end to end: each test drives frmImporta,
 * frmExporta or frmExportaECN through Robolectric, answers their dialogs, then compares the
 * device's company database with the head office's sede.db read over JDBC. importaDirecto must
 * come first in the export and ECN tests, since it fills the company database and the menu it
 * starts loads the configuration the later steps read. To make one SOAP operation fail, frente
 * swaps the static MainMod.ServerAddress for a local HttpServer that forwards every other
 * operation. The old address is restored in a finally block so later steps reach the real server
 * again.
 */
package ixrivik.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Servidor;

/**
 * Import from and export to the head office, directly and through ECN (J3-J6), and the rules they
 * rest on. The export tests use vendor 02 and read the series where they stand.
 */
public class SyncTest extends AppTest {

	/**
	 * A fresh company is imported directly, the menu is checked, and so are the config and key
	 * tables; then the same import is run with file pieces failing.
	 */
	@Test
	public void j3_importaDoServidor() throws Exception {
		newCompany("01");
		frmMenu m = startMenu();
		// The menu offers the import; the licence check (which the stand-in always refuses) stands before frmImporta.
		answer("Ainda não Importou Dados", AlertDialog.BUTTON_POSITIVE);
		answer("Falha no licenciamento", AlertDialog.BUTTON_POSITIVE);
		// The activity is built directly, so the menu only hears of the import through the
		// onActivityResult call made by hand further down.
		frmImporta f = Robolectric.buildActivity(frmImporta.class).setup().get();
		importa(f);
		assertEquals("Importação|Importação terminada com sucesso!", alertText(alert()));
		// Even with RESULT_CANCELED the menu is expected to reload its label from the imported
		// config, which the waitFor on the next line polls for.
		m.onActivityResult(MainMod.FRMIMPORTA, Activity.RESULT_CANCELED, null);
		waitFor(() -> texto(m, R.id.mnu_lblInfo).equals("AgroVet Minho - Serviços Veterinários, Lda\r\nDr. João Ferreira\r\nArm.: Viatura Dr. João Ferreira"));
		assertTrue(texto(m, R.id.mnu_text_ultImport).contains(Funcoes.getCurrentDateAMD()));

		// State 1 is what a company database holds after a complete import.
		assertEquals(1, FuncoesDB.getDatabaseState(app, MainMod.DB_EmpresaName));
		// The device must hold exactly as many clients as the head office, so every client row
		// came across.
		assertEquals(sede("select count(*) from Clientes"), one("select count(*) from Clientes"));
		assertEquals("Dr. João Ferreira", one("select VendedorNome from Config"));
		DB_Config c = new DB_Config(app, MainMod.DB_ConfigName);
		c.open();
		assertEquals("AgroVet Minho - Serviços Veterinários, Lda|" + MainMod.Mov_AppVersion,
				texto(c.Database().rawQuery("select NomeEmpresa||'|'||LastVersion from Configura where Activo=1", null)));
		// This date in NV is not computed on the device; it comes from the head-office data.
		assertEquals("2025-01-06 09:00:00", texto(c.Database().rawQuery("select Date from NV", null)));
		// The eight key parts from WEG_getPars (each Blowfish with the device id) and the device key.
		for (int i = 1; i <= 8; i++)
			assertTrue(CryptBlowFish.decrypt(texto(c.Database().rawQuery("select par" + i + " from NV", null)), MainMod.AEResult).length() > 0);
		// Exactly one NK_CRY row may carry a non-empty par1; a second row would make the count 2
		// and fail.
		assertEquals("1", texto(c.Database().rawQuery("select count(*) from NK_CRY where length(par1)>0", null)));

		// Pieces of the file that can't be fetched: the import ends in error, not in success.
		String endereco = MainMod.ServerAddress;
		// The operation list is not checked in this test; it only has to exist for frente to fill.
		HttpServer h = frente("GetFileChunk", new ArrayList<>());
		try {
			importa(Robolectric.buildActivity(frmImporta.class).setup().get());
			// The error text ends with a name starting "exp_", so only the prefix is compared.
			assertTrue(alertText(alert()).startsWith("Erro|A Importação terminou com erros.\nexp_"));
		} finally {
			h.stop(0);
			MainMod.ServerAddress = endereco;
		}
	}

	/**
	 * After a direct import, the same company is imported again through ECN, and every table is
	 * checked against the direct result.
	 */
	@Test
	public void j4_importaPorECN() throws Exception {
		importaDirecto("02");
		String[] tabelas = { "select Armazem,DecimaisPreco,VendedorNome,Fornecedor_CodigoECN,Fornecedor_Contribuinte,NomeEmpresa,"
				+ "UltNumeroRec,EmpresaCab1,EmpresaCab7,ProdutoDefault,SubCentro,ArmazemDescricao from Config",
				"select Codigo,Descricao,Deferencia,Morada,CodigoPostal,Contribuinte,Situacao,Telemovel,Email,Precario,LimiteCredito,"
						+ "Desconto1,Saldo,NumSercla,DecTotalGeral,Diversos,CodigoPostal_Codigo,CondPag,Grupo,Subfamilia from Clientes order by Codigo",
				"select Codigo,Descricao,Situacao,Unidade,IvaIncluido,TaxaIva,PrecoVenda1,PrecoVenda4,PrecoVenda7,Desconto3,Lote,"
						+ "Existencia,PrecoMedioCusto,TabIva,Grupo,Familia,Subfamilia from Produtos order by Codigo",
				"select Codigo,Descricao from PagaComo order by Codigo",
				"select NumSanitario,Descricao,Tipo,Raca,Activo,ProprietarioActual,DiasQuebraParto,DiasGestacao from Animais order by NumSanitario",
				"select NumSanitario,Descricao,Raca,Activo,Fornecedor,Produto from Semen order by NumSanitario",
				"select Codigo,Descricao,UltNumero,UltData,UltHash,AfectaCli,AfectaStk from TipoMov order by Codigo",
				"select Codigo,Descricao,ArmazemINS,CodigoInseminador from Vendedores order by Codigo",
				"select Produto,Armazem,Existencia from ArmazensExistencias order by Produto,Armazem" };
		// These queries contain no "?", so the second argument of linhas has no effect and the
		// same SQL runs before and after the ECN import.
		String[] directo = new String[tabelas.length];
		for (int i = 0; i < tabelas.length; i++)
			directo[i] = linhas(tabelas[i], "0");
		// Rows above this NumRegisto are the ones the ECN import adds to the history.
		String ultimo = one("select max(NumRegisto) from MovProdutoHist");
		// An event recorded at the head office after the direct import.
		sede("insert into MovProdutoHist (Sede_Empresa, Data, Vendedor, Cliente, Movimento, NumSanitario_Animal, NumSanitario_Semen,"
				+ " Patologia, Produto, ProdutoDescricao, Quantidade, Preco, IvaTaxa, DataSys) values ('AGV', '2025-12-15', '01', 'C0003',"
				+ " 'DIA', 'PT320015467', '', 'Quisto ovárico', 'ECOG', 'Ecografia', 1, 12.5, 23, '2025-12-15 10:20:00')");
		ligaECN();

		// No data file yet: the user asks for one (5024), then imports it.
		frmImporta f = Robolectric.buildActivity(frmImporta.class).setup().get();
		((RadioButton) f.findViewById(R.id.frmimporta_ecn)).setChecked(true);
		// The first run finds no data file and offers to request an update instead of importing.
		importa(f);
		answer("Pretende efectuar o pedido de actualização", AlertDialog.BUTTON_POSITIVE);
		// The head office answers the 5024 request with a 5025 transaction, so the test waits for
		// that row before going on.
		waitFor(() -> sede("select count(*) from EcnTransaccoes where CodEcnVendedor='1002' and Transaccao='5025'").equals("1"));
		String pedido = sede("select Mensagem from EcnTransaccoes where CodEcnVendedor='1002' and Transaccao='5024'");
		// The header is the vendor code and another code, each padded to 10, then the date and the
		// transaction: 10 + 10 + 10 + 4 = 34, so the date must be 10 characters.
		assertEquals("1002      AV01      " + Funcoes.getCurrentDateAMD() + "5024", pedido.substring(0, 34));
		assertTrue(pedido.startsWith("CNPedido de Actualiza", 621));
		assertEquals(699, pedido.length());
		// The same activity runs again, now that a 5025 with a data file exists.
		importa(f);
		assertEquals("Mensagem:|Processo Terminado!", alertText(alert()));

		// Every field of records a..j lands where the direct import put the same head-office data.
		for (int i = 0; i < tabelas.length; i++)
			assertEquals(tabelas[i], directo[i], linhas(tabelas[i], ultimo));
		// The device kept its history: records i bring only the new event, and every row is there once.
		assertEquals("2025-12-15|C0003|DIA|PT320015467||Quisto ovárico|ECOG|Ecografia|1|12.5|23\n", linhas("select Data,Cliente,Movimento,"
				+ "NumSanitario_Animal,NumSanitario_Semen,Patologia,Produto,ProdutoDescricao,Quantidade,Preco,IvaTaxa from MovProdutoHist where NumRegisto>?", ultimo));
		// The left side gives "n|n" for the head office's AGV rows; the right gives
		// "total|distinct" on the device, so equality means no row was lost and none duplicated.
		assertEquals(sede("select count(*)||'|'||count(*) from MovProdutoHist where Sede_Empresa='AGV'"), one("select count(*)||'|'||(select count(*) from"
				+ " (select distinct Data,Cliente,Movimento,NumSanitario_Animal,NumSanitario_Semen,Produto from MovProdutoHist)) from MovProdutoHist"));
		// The last ECN import date is taken from the 5025 transaction, not from the device clock.
		assertEquals(sede("select Data from EcnTransaccoes where CodEcnVendedor='1002' and Transaccao='5025'"), one("select UltimaImportacaoECN from Config"));
		// The same file again: the date the ECN gives is not newer than the last import.
		f = Robolectric.buildActivity(frmImporta.class).setup().get();
		((RadioButton) f.findViewById(R.id.frmimporta_ecn)).setChecked(true);
		importa(f);
		assertEquals("Já Importou este ficheiro:|Pretende Continuar?", alertText(alert()));
		// The ECN names no data file: the import says so.
		sede("update EcnTransaccoes set NomeFicheiro='' where CodEcnVendedor='1002' and Transaccao='5025'");
		answer("Pretende Continuar?", AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> alert() != null && alertText(alert()).startsWith("Falha"));
		assertEquals("Falha na Importação:|Ainda não existem actualizações disponíveis.", alertText(alert()));
	}

	/**
	 * Two invoices are closed, an export with a failing piece is tried, then a good one runs,
	 * followed by an import that must keep the series.
	 */
	@Test
	public void j5_exportaParaOServidor() throws Exception {
		importaDirecto("02");
		String[] d1 = fechaDocumento("C0002", "PT318774131", "OXI200", 2, 13.9);
		String[] d2 = fechaDocumento("C0003", "PT320015467", "CONSVET", 1, 35);
		// A piece the server does not take ends the export: the server is not asked to import, the documents stay.
		List<String> ops = new ArrayList<>();
		String endereco = MainMod.ServerAddress;
		// Only SendFileChunk answers 500; the other operations go on to the real server and are
		// listed in ops.
		HttpServer h = frente("SendFileChunk", ops);
		try {
			frmExporta f0 = Robolectric.buildActivity(frmExporta.class).setup().get();
			click(f0, R.id.but_frmExporta_Exportar);
			answer("Confirma a exportação dos dados?", AlertDialog.BUTTON_POSITIVE);
			// The export has ended when its progress dialog closes, whatever the result.
			waitFor(() -> !f0.dialog.isShowing());
			assertTrue(alertText(alert()).contains("Ocorreu um erro no servidor.\nexp_"));
			// ops is shown in the message so that a failure lists the operations that were
			// actually called.
			assertFalse(ops.toString(), ops.contains("MobVetDeviceToSQL_new"));
			// Both closed documents are still on the device after the failed export.
			assertEquals("2", one("select count(*) from MovCliente"));
		} finally {
			h.stop(0);
			MainMod.ServerAddress = endereco;
		}
		frmExporta f = Robolectric.buildActivity(frmExporta.class).setup().get();
		click(f, R.id.but_frmExporta_Exportar);
		answer("Confirma a exportação dos dados?", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> alert() != null && alertText(alert()).contains("Exportação Terminada"));
		// RESULT_OK tells the caller that the export succeeded.
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

		// A successful export empties both document tables on the device.
		assertEquals("0|0", one("select (select count(*) from MovCliente)||'|'||(select count(*) from MovProduto)"));
		assertTrue(one("select UltimaExportacao from Config").startsWith(Funcoes.getCurrentDateAMD()));
		// Each document must reach the head office with the hash made on the device, Sede_Origem
		// SQL and its single product line.
		for (String[] d : new String[][] { d1, d2 })
			assertEquals(d[1] + "|SQL|1", sede("select Hash||'|'||Sede_Origem||'|'||(select count(*) from MovProduto p where p.Tipo=c.Tipo and p.Numero=c.Numero"
					+ " and p.Ano=c.Ano) from MovCliente c where Sede_Vendedor='02' and Tipo='FV2' and Numero=?", d[0]));

		// The next import continues the series from the last document exported.
		frmImporta i = Robolectric.buildActivity(frmImporta.class).setup().get();
		importa(i);
		// The import takes the number and hash of the second, later document as the series' last,
		// so the next invoice chains from it.
		assertEquals(d2[0] + "|" + d2[1], one("select UltNumero||'|'||UltHash from TipoMov where Codigo='FV2'"));
		assertTrue(one("select UltimaExportacao from Config").startsWith(Funcoes.getCurrentDateAMD()));
	}

	/**
	 * Two invoices are closed with ECN on, and only the first is sent from frmExportaECN; the
	 * message it leaves at the head office is checked field by field.
	 */
	@Test
	public void j6_exportaDocumentosPorECN() throws Exception {
		importaDirecto("02");
		ligaECN();
		String[] d1 = fechaDocumento("C0002", "PT318774131", "OXI200", 2, 13.9);
		fechaDocumento("C0003", "PT320015467", "CONSVET", 1, 35);
		frmExporta f = Robolectric.buildActivity(frmExporta.class).setup().get();
		((RadioButton) f.findViewById(R.id.frmexporta_ecn)).setChecked(true);
		click(f, R.id.but_frmExporta_Exportar);
		// frmExportaECN is started by the Exportar button when the ECN option is checked.
		frmExportaECN x = started(f, frmExportaECN.class);
		settle();
		ListView lista = (ListView) x.findViewById(R.id.listView1);
		assertEquals(2, lista.getAdapter().getCount());
		// Robolectric creates no row views until populateItems runs, so getChildAt would return
		// null without it.
		shadowOf(lista).populateItems();
		View linha = lista.getChildAt(0);
		assertEquals("C0002 - José Manuel Pereira", texto(linha, R.id.exportaecncols_cliente));
		assertEquals(d1[0], texto(linha, R.id.exportaecncols_numero));
		// Only the first row is marked for sending.
		linha.findViewById(R.id.exportaecncols_toggleenviar).performClick();

		String antes = sede("select count(*) from EcnTransaccoes where Transaccao='5026'");
		menu(x, Menu.FIRST);
		// Declining the confirmation must send nothing: the count of 5026 rows stays as before.
		answer("Confirma o envio", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(antes, sede("select count(*) from EcnTransaccoes where Transaccao='5026'"));
		menu(x, Menu.FIRST);
		answer("Confirma o envio", AlertDialog.BUTTON_POSITIVE);
		// Ordered by Numero, "S|N" means the first invoice was sent and the second was not.
		waitFor(() -> "S|N".equals(one("select group_concat(EnviadoECN,'|') from (select EnviadoECN from MovCliente order by Numero)")));
		shadowOf(lista).populateItems();
		assertEquals("Já enviado", ((ToggleButton) lista.getChildAt(0).findViewById(R.id.exportaecncols_toggleenviar)).getText().toString());

		// The 5026 document record as the ECN received and integrated it.
		assertEquals("I", sede("select Estado from EcnTransaccoes where Transaccao='5026' order by NumRegisto desc limit 1"));
		// The message is split on CRLF into a header line, the document line, product lines and a
		// totals line last.
		String[] msg = sede("select Mensagem from EcnTransaccoes where Transaccao='5026' order by NumRegisto desc limit 1").split("\r\n");
		String data = Funcoes.getCurrentDateAMD();
		assertEquals("1002      AV01      " + data + "5026" + d1[0] + "  C0002     José Manuel Pereira", msg[0].substring(0, 73));
		String c = msg[1];
		assertEquals("CFV2" + d1[0] + data.substring(0, 4) + data + "C0002     José Manuel Pereira", c.substring(0, 55));
		// Characters 704 to 724 of the document line carry the document total, which must equal
		// the device's TotalGeral.
		assertEquals(Double.parseDouble(one("select TotalGeral from MovCliente where Numero=?", d1[0])), Double.parseDouble(c.substring(704, 724)), 0);
		// The next 200 characters carry the document hash, padded with spaces.
		assertEquals(d1[1], c.substring(724, 924).trim());
		assertEquals("     1", c.substring(924, 930));
		assertTrue(c.substring(930, 1030).trim().endsWith("-Processado por Programa Certificado nº 0365/ AT"));
		String p = msg[2];
		assertEquals("PFV2" + d1[0], p.substring(0, 12));
		assertEquals("PT318774131", p.substring(44, 55));
		assertEquals("OXI200", p.substring(116, 131).trim());
		assertEquals(2, Double.parseDouble(p.substring(181, 201)), 0);
		// The totals line is always the last one, whatever the number of product lines.
		String tot = msg[msg.length - 1];
		assertTrue(tot.startsWith("TOTAIS$$$$") && tot.length() == 90);
		// The totals line repeats the document total at its last 20 characters.
		assertEquals(c.substring(704, 724), tot.substring(70, 90));
		assertEquals("ECN|S", sede("select Sede_Origem||'|'||EnviadoECN from MovCliente where Sede_Vendedor='02' and Tipo='FV2' and Numero=?", d1[0]));

		// A restored screen follows "Ver enviados" again: ticked and unticked, the sent document goes.
		Bundle estado = new Bundle();
		x.onSaveInstanceState(estado);
		frmExportaECN y = Robolectric.buildActivity(frmExportaECN.class).setup(estado).get();
		click(y, R.id.exportaecn_verenviados);
		click(y, R.id.exportaecn_verenviados);
		// One row remains: the second invoice, the one not yet sent.
		waitFor(() -> ((ListView) y.findViewById(R.id.listView1)).getAdapter().getCount() == 1);
	}

	/** frmImporta counts open lines, documents not sent to the server and history linked to unsent lines. */
	@Test
	public void importaRecusaComDocumentosPorEnviar() throws Exception {
		// Each step adds or removes one cause that blocks the import, and the import is refused
		// until none is left.
		importaDirecto("01");
		DB_Empresa db = new DB_Empresa(app, MainMod.DB_EmpresaName);
		db.open();
		// An open line in Movimentos alone is enough to block the import.
		GravaMovimentos.MovGravaLinha(db, "C0002", "PT318774131", Funcoes.getCurrentDateAMD(), "V", "", 1, 0, "CAL40", "", "", 7.8, "1", "V01", "01", 0, "", "", "", "", "", 0);
		recusa();
		// Closing the document also takes the open CAL40 line, hence 0 open lines and 2 product
		// lines.
		fechaDocumento("C0002", "PT318774131", "OXI200", 1, 13.9);
		assertEquals("0|2", one("select (select count(*) from Movimentos)||'|'||(select count(*) from MovProduto)"));
		recusa();
		// With every document marked sent, only the history row linked to a product line still
		// blocks.
		db.Database().execSQL("update MovCliente set EnviadoSQL='S'");
		db.Database().execSQL("insert into MovProdutoHist (Data, Cliente, Movimento, NumSanitario_Animal, NR_MovPro) values ('2026-01-05', 'C0001', 'CIO', 'PT312456781', 7)");
		recusa();
		// NR_MovPro 0 unlinks the history row, so the confirmation dialog finally appears.
		db.Database().execSQL("update MovProdutoHist set NR_MovPro=0");
		frmImporta f = Robolectric.buildActivity(frmImporta.class).setup().get();
		click(f, R.id.but_frmImporta_Importar);
		assertEquals("Importação de Dados:|Confirma a Importação dos Dados?", alertText(alert()));
	}

	private void recusa() throws Exception {
		frmImporta f = Robolectric.buildActivity(frmImporta.class).setup().get();
		click(f, R.id.but_frmImporta_Importar);
		assertEquals("Atenção|Não pode importar, porque tem movimentos ainda por enviar para o SQL Server!", alertText(alert()));
		// The alert is dismissed so the next alert() call finds the new dialog, not this one.
		alert().dismiss();
	}

	/** The company imported directly, and the menu that loads its configuration. */
	private void importaDirecto(String vendedor) throws Exception {
		importCompany(vendedor);
		// importCompany ends with this success dialog, and it must be closed before the menu
		// starts.
		answer("Importação terminada com sucesso", AlertDialog.BUTTON_POSITIVE);
		startMenu();
	}

	/** Clicks Importar, confirms, and waits for what comes next. */
	private static void importa(frmImporta f) throws Exception {
		click(f, R.id.but_frmImporta_Importar);
		answer("Confirma a Importação", AlertDialog.BUTTON_POSITIVE);
		// The confirmation is closed once a different alert is showing, such as a result, an error
		// or a further question.
		waitFor(() -> alert() != null && !alertText(alert()).contains("Confirma"));
	}

	/**
	 * Points the app at a front of the stand-in that answers one operation with an HTTP error and
	 * passes the others on; ops gets every operation asked for.
	 */
	private HttpServer frente(String op, List<String> ops) throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the address.
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", ex -> {
			String accao = ex.getRequestHeaders().getFirst("SOAPAction");
			// Only the last path segment of the SOAPAction is kept, e.g. ".../SendFileChunk" gives
			// "SendFileChunk".
			ops.add(accao.substring(accao.lastIndexOf('/') + 1));
			// The failing operation gets these defaults: status 500 with an empty body.
			byte[] r = new byte[0];
			int codigo = 500;
			if (!accao.endsWith("/" + op)) {
				// serverAddress() is used rather than MainMod.ServerAddress, which by then points
				// back to this server.
				HttpURLConnection c = (HttpURLConnection) new URL(serverAddress()).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("SOAPAction", accao);
				c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
				c.getOutputStream().write(ex.getRequestBody().readAllBytes());
				codigo = c.getResponseCode();
				// From 400 up, HttpURLConnection throws on getInputStream, so the error stream is
				// read.
				r = (codigo < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
			}
			// For com.sun.net.httpserver, -1 means no body, while 0 would start a chunked one.
			ex.sendResponseHeaders(codigo, r.length > 0 ? r.length : -1);
			ex.getResponseBody().write(r);
			ex.close();
		});
		h.start();
		// Every later call in the app goes through this server until the caller restores the
		// address.
		MainMod.ServerAddress = "http://127.0.0.1:" + h.getAddress().getPort() + "/AndroidImportService";
		return h;
	}

	/** The active company set to import through ECN in frmConfig, and the menu reloaded. */
	private void ligaECN() throws Exception {
		DB_Config c = new DB_Config(app, MainMod.DB_ConfigName);
		c.open();
		frmConfig fc = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "A", c.GetNumRegistoEmpresaActiva())).setup().get();
		((Esel) fc.findViewById(R.id.conf_eselImportaDadosECN)).SetChave("1");
		menu(fc, Menu.FIRST);
		// The menu is started again so that MainMod.ImportaDadosECN is reloaded from the saved
		// config.
		startMenu();
		assertEquals(1, MainMod.ImportaDadosECN);
	}

	/**
	 * One veterinary line for the client, closed through GravaMovimentos as the next invoice of the
	 * vendor's FV series (numbered and chained from TipoMov as frmMovimentosEncerra does).
	 * Returns {number, hash}.
	 */
	private String[] fechaDocumento(String cli, String animal, String produto, double qt, double preco) throws Exception {
		DB_Empresa db = new DB_Empresa(app, MainMod.DB_EmpresaName);
		db.open();
		// The series follows the vendor code as a number: vendor "02" gives tipo "FV2".
		String data = Funcoes.getCurrentDateAMD(), tipo = "FV" + Integer.parseInt(MainMod.Vendedor);
		GravaMovimentos.MovGravaLinha(db, cli, animal, data, "V", "", qt, 0, produto, "", "", preco, "1", MainMod.Config_Armazem, MainMod.Vendedor, 0, "", "", "", "", "", 0);
		Cursor c = db.Database().rawQuery("select * from Clientes where Codigo=?", new String[] { cli });
		c.moveToFirst();
		Cliente k = new Cliente(c.getInt(c.getColumnIndex("NumRegisto")), cli, c.getString(c.getColumnIndex("Descricao")), "",
				c.getString(c.getColumnIndex("Morada")), c.getString(c.getColumnIndex("Localidade")), c.getString(c.getColumnIndex("Contribuinte")),
				0, 0, 0, "", "", 1);
		c.close();
		// The next number is UltNumero + 1, e.g. 41 gives 42, padded by Zerar to 8 characters, as
		// the 12-character "PFV2" + number prefix in j6 bears out.
		String numero = Funcoes.Zerar(String.valueOf(Integer.parseInt(one("select UltNumero from TipoMov where Codigo=?", tipo)) + 1), 8);
		// The previous hash from TipoMov is passed so that the new document's hash chains from it;
		// LastErrorMsg explains a failure.
		assertTrue(GravaMovimentos.LastErrorMsg, GravaMovimentos.EncerraDocumento(app, false, 0, new Documento(app, k, false), k, tipo, numero, data, "1",
				one("select UltHash from TipoMov where Codigo=?", tipo), MainMod.Vendedor, MainMod.Config_Armazem));
		// The hash is read back from MovCliente, because that is the value the export sends.
		return new String[] { numero, one("select Hash from MovCliente where Tipo=? and Numero=?", tipo, numero) };
	}

	/** The rows of a query on the company DB, one a line ("?" = the NumRegisto to start after). */
	private static String linhas(String sql, String desde) {
		DB_Empresa db = new DB_Empresa(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		// The "?" is replaced by plain text substitution, so every "?" in the SQL becomes desde.
		Cursor c = db.Database().rawQuery(sql.replace("?", desde), null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
		c.close();
		return sb.toString();
	}

	private static String texto(Cursor c) {
		// With no row it returns null, and the cursor is closed either way.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** First value from the head-office store of the stand-in server (null after a change). */
	private static String sede(String sql, String... args) throws Exception {
		// Each call opens its own connection, so a change made here is visible to the next read
		// right away.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + serverDir + "/sede.db"); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				s.setString(i + 1, args[i]);
			// execute is false for an update or insert, which then returns null rather than a
			// count.
			if (!s.execute())
				return null;
			ResultSet r = s.getResultSet();
			return r.next() ? r.getString(1) : null;
		}
	}
}
