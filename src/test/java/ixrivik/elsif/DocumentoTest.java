package ixrivik.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;
import standin.server.Servidor;

/**
 * Closing a document (J11), printing documents (J12), the QR-code test print (J13), and the rules
 * under them: totals and rounding, the signature chain, MB WAY unpaid, the printer drivers' bytes.
 */
public class DocumentoTest extends AppTest {

	private static final String MAC = "00:11:22:33:44:55";
	private PipedInputStream saida;
	private ByteArrayOutputStream bytes;

	/** The paired printer; what the app writes to its socket is read on a thread of its own. */
	private void impressora() throws Exception {
		ShadowBluetoothDevice.reset();
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance(MAC);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
		BluetoothSocket s = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
		PipedInputStream in = shadowOf(s).getOutputStreamSink();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Thread t = new Thread(() -> {
			try { int c; while ((c = in.read()) >= 0) synchronized (b) { b.write(c); } } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
		saida = in;
		bytes = b;
	}

	/** What reached the printer (Latin-1), once the socket is drained and no progress dialog shows. */
	private String impresso() throws Exception {
		waitFor(() -> bytes.size() > 0 && saida.available() == 0
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		Thread.sleep(100);
		synchronized (bytes) { return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1); }
	}

	/** Printer model, address and copies as frmConfig saves them for the active company. */
	private void configura(String modelo, int vias) throws Exception {
		frmConfig f = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "A", MainMod.NumRegEmpSel)).setup().get();
		((Esel) f.findViewById(R.id.conf_eselModeloImpressora)).SetChave(modelo);
		type(f, R.id.conf_txtBlueAddr, MAC);
		((Inteiro) f.findViewById(R.id.conf_eintNumVias)).setValor(vias);
		menu(f, android.view.Menu.FIRST);
	}

	/** A pending veterinary line, saved as frmMovimentosInsVet saves it. */
	private void linha(String cliente, String animal, String produto, double qt, double preco, String lote) throws Exception {
		DB_Empresa db = new DB_Empresa(app, MainMod.DB_EmpresaName);
		db.open();
		GravaMovimentos.MovGravaLinha(db, cliente, animal, Funcoes.getCurrentDateAMD(), "V", "", qt, 0, produto, "", "",
				preco, "1", MainMod.Config_Armazem, "01", 0, " /", lote, "", "", "", 0);
	}

	/** "Encerrar Documento": the closing screen, with the document type and the payment chosen. */
	private frmMovimentosEncerra encerra(frmMovimentos fm, String tipo, String pagaComo) throws Exception {
		menu(fm, 4);
		waitFor(() -> shadowOf(fm).peekNextStartedActivity() != null);
		frmMovimentosEncerra fe = started(fm, frmMovimentosEncerra.class);
		((Esel) fe.findViewById(R.id.movencerra_eselTipoDoc)).SetChave(tipo);
		((Esel) fe.findViewById(R.id.movencerra_eselPagaComo)).SetChave(pagaComo);
		settle();
		return fe;
	}

	private static String numero(frmMovimentosEncerra fe) {
		return ((EditText) fe.findViewById(R.id.movencerra_editNumero)).getText().toString();
	}

	private void grava(frmMovimentos fm, frmMovimentosEncerra fe, int docs) throws Exception {
		click(fe, R.id.movencerra_butGravar);
		assertTrue(fe.isFinishing());
		finishInto(fe, fm, MainMod.FRMMOVIMENTOSENCERRA);
		waitFor(() -> one("select count(*) from MovCliente").equals(String.valueOf(docs)));
	}

	@Test
	public void encerraDocumento() throws Exception {
		importCompany("01");
		configura("1", 1);
		impressora();
		linha("C0001", "PT312456781", "OXI200", 2, 14.9, "L2405A");
		linha("C0001", "PT312456792", "CONSVET", 1, 35, "");
		frmMovimentos fm = movimentos(startMenu(), "C0001");
		frmMovimentosEncerra fe = encerra(fm, "FV1", "1");
		assertEquals("00000001", numero(fe));
		assertEquals("74.64", ((Valor) fe.findViewById(R.id.movencerra_evalTotalDocumento)).getText().toString());
		grava(fm, fe, 1);
		String txt = impresso();

		String ano = Funcoes.getCurrentDateAMD().substring(0, 4);
		assertEquals("FV1|00000001|" + ano + "|74.64|FT FV1" + ano + "/00000001|J46563126-00000001|1",
				one("select Tipo||'|'||Numero||'|'||Ano||'|'||TotalGeral||'|'||NumDocAT||'|'||ATCUD||'|'||PagaComo from MovCliente"));
		assertEquals(one("select Hash from MovCliente"), one("select UltHash from TipoMov where Codigo='FV1'"));
		assertEquals("00000001", one("select UltNumero from TipoMov where Codigo='FV1'"));
		assertEquals("OXI200 2.0 L2405A|CONSVET 1.0 ", one("select group_concat(Produto||' '||Quantidade||' '||Lote, '|') from MovProduto"));
		assertEquals("2", one("select count(*) from MovProdutoHist where Cliente='C0001' and Data=?", Funcoes.getCurrentDateAMD()));
		assertEquals("0", one("select count(*) from Movimentos"));
		assertEquals(0, ((ListView) fm.findViewById(R.id.movs_lvwMovs)).getAdapter().getCount());
		assertTrue(one("select QRCode from MovCliente").contains("*G:FT FV1" + ano + "/00000001*"));
		assertTrue(txt.startsWith("\u001b@") && txt.contains("No: FT FV1" + ano + "/00000001\r\n"));
		assertTrue(txt.contains("        64.80           9.84               74.64\r\n"));
	}

	/** Holding save only hints; a product row with no VAT-included flag: no document is built, closing fails, the lines stay, nothing is printed. */
	@Test
	public void encerraDocumentoFalhado() throws Exception {
		importCompany("01");
		configura("1", 1);
		impressora();
		exec("update Produtos set IvaIncluido=null where Codigo='CONSVET'");
		linha("C0001", "PT312456781", "OXI200", 2, 14.9, "L2405A");
		linha("C0001", "PT312456792", "CONSVET", 1, 35, "");
		frmMovimentos fm = movimentos(startMenu(), "C0001");
		frmMovimentosEncerra fe = encerra(fm, "FV1", "1");
		MovimentosTest.pressiona(fe.findViewById(R.id.movencerra_butGravar));
		assertFalse(fe.isFinishing());
		click(fe, R.id.movencerra_butGravar);
		finishInto(fe, fm, MainMod.FRMMOVIMENTOSENCERRA);
		answer("Documento sem produtos!", AlertDialog.BUTTON_POSITIVE);
		assertEquals("0|2", one("select (select count(*) from MovCliente)||'|'||count(*) from Movimentos"));
		assertEquals(0, bytes.size());
	}

	/** A zero-rate VAT table whose exemption reason is the withdrawn M08, or has none: the reason is left to choose. */
	@Test
	public void motivoDeIsencao() throws Exception {
		importCompany("01");
		exec("insert into TabMotivosIseIva (Codigo, Mencao, MotivoOficial) values ('M98', 'IVA - autoliquidação', 'M08')");
		exec("update Produtos set TabIva='4', TaxaIva=0 where Codigo='CONSVET'");
		linha("C0001", "PT312456792", "CONSVET", 1, 35, "");
		frmMovimentos fm = movimentos(startMenu(), "C0001");
		for (String motivo : new String[] { "'M98'", "null" }) {
			exec("update TabIva set MotivoIseIva=" + motivo + " where Codigo='4'");
			Esel m = encerra(fm, "FV1", "1").findViewById(R.id.movencerra_eselMotivosIse1);
			assertEquals(View.VISIBLE, m.getVisibility());
			assertEquals("", m.GetChave());
			assertTrue(m.isEnabled());
		}
	}

	/** The print list recreated while its load runs keeps showing the saved rows until the load hands its own over. */
	@Test
	public void listaDeDocumentosRecriada() throws Exception {
		importCompany("01");
		String ins = "insert into MovCliente (Tipo, Numero, Ano, Data, Cliente, ClienteDescricao, TotalGeral) values ('FV1', ?, '2026', '2026-01-05', 'C0001', 'Casal da Ribeira', 10)";
		exec(ins.replace("?", "'00000001'"));
		ActivityController<frmImprimeDocumentos> c = Robolectric.buildActivity(frmImprimeDocumentos.class).setup();
		ListView lv = c.get().findViewById(R.id.frmimprimedoc_lvwMovimentos);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
		exec(ins.replace("?", "'00000002'"));
		List<Runnable> fila = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(fila::add);
		ListView lr = c.recreate().get().findViewById(R.id.frmimprimedoc_lvwMovimentos);
		assertEquals(1, lr.getCount());
		fila.remove(0).run();
		assertEquals(lr.getCount(), lr.getAdapter().getCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		waitFor(() -> lr.getCount() == 2);
	}

	@Test
	public void imprimeDocumentos() throws Exception {
		importCompany("01");
		configura("0", 1);
		linha("C0003", "PT320015467", "IVE1", 1, 21.4, "IV2507");
		frmMenu menu = startMenu();
		frmMovimentos fm = movimentos(menu, "C0003");
		frmMovimentosEncerra fe = encerra(fm, "FV1", "2");
		click(fe, R.id.movencerra_butMenos);
		grava(fm, fe, 1);
		impressora();
		click(menu, R.id.mnu_butImpMov);
		frmImprimeDocumentos fi = started(menu, frmImprimeDocumentos.class);
		ListView lv = fi.findViewById(R.id.frmimprimedoc_lvwMovimentos);
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() == 1);
		assertEquals("22.68€", ((android.widget.TextView) lv.getChildAt(0).findViewById(R.id.frmimprimedoc_valor)).getText().toString());
		lv.getChildAt(0).performLongClick();
		settle();
		Dialog cm = ShadowDialog.getLatestDialog();
		ListView itens = (ListView) ((ViewGroup) cm.findViewById(android.R.id.content)).getChildAt(0);
		Button imprime = itens.getChildAt(0).findViewById(R.id.butRowMenuItem);
		assertEquals("Imprime Documento", imprime.getText().toString());
		imprime.performClick();
		String txt = impresso();

		String ano = Funcoes.getCurrentDateAMD().substring(0, 4);
		assertTrue(txt.startsWith("! U1 COUNTRY LATIN9\r\n"));
		assertTrue(txt.contains(" Factura Dr. Joao Ferreira No: FT FV1" + ano + "/00000001\r\n"));
		assertTrue(txt.contains("  Codigo:C0003 Sercla:BCL0030"));
		assertTrue(txt.contains("B QR 0 0 M 2 U 5\r\nMA," + one("select QRCode from MovCliente") + "\r\nENDQR\r\nFORM\r\n"));
	}

	@Test
	public void testeQRCode() throws Exception {
		importCompany("01");
		configura("4", 1);
		impressora();
		menu(startMenu(), 4);
		String txt = impresso();

		String q = MainMod.String_Teste_QRCode;
		assertTrue(txt.startsWith("\u001b@Conteudo representado pelo QR-Code"));
		assertTrue(txt.contains("\nATCUD 1234567\n"));
		assertTrue(txt.contains("\u001d(k" + (char) (q.length() + 3) + "\u00001P0" + q + "\u001d(k\u0003\u00001Q0"));
	}

	@Test
	public void totaisEArredondamentos() throws Exception {
		importCompany("01");
		exec("update Produtos set IvaIncluido='1' where Codigo='CONSVET'");
		linha("C0002", "PT318774120", "OXI200", 1, 43.75, "L2511C");
		linha("C0002", "PT318774131", "CONSVET", 2, 35, "");
		Cliente cli = new Cliente(0, "C0002", "José Manuel Pereira", "");

		// 6% on 43.75 is 2.625: half-even by default; 35.00 with VAT included splits into 28.46 + the rest.
		Documento d = new Documento(app, cli, false);
		assertEquals(28.46, d.LinhasDoc.get(1).Preco, 0);
		assertEquals("43.75/2.62 56.91/13.09", grupos(d));
		assertEquals("100.66 15.71 116.37", d.TotIliq + " " + d.TotIva + " " + d.TotGeral);

		// The client's own rules: line VAT half-up, the total with no decimals.
		exec("update Clientes set ArreIvaLin=3, DecTotalGeral=0, ArreTotalGeral=3 where Codigo='C0002'");
		d = new Documento(app, cli, false);
		assertEquals("43.75/2.63 56.91/13.09", grupos(d));
		assertEquals("100.66 15.72 116.0", d.TotIliq + " " + d.TotIva + " " + d.TotGeral);

		// A pro-forma carries no prices.
		d = new Documento(app, cli, true);
		assertEquals("0.0/0.0 0.0/0.0", grupos(d));
		assertEquals(0, d.TotGeral, 0);
	}

	private static String grupos(Documento d) {
		StringBuilder s = new StringBuilder();
		for (Documento.Iva i : d.Ivas.values())
			s.append(s.length() == 0 ? "" : " ").append(i.Incidencia).append('/').append(i.Valor);
		return s.toString();
	}

	@Test
	public void assinaturaEmCadeia() throws Exception {
		importCompany("01");
		frmMenu menu = startMenu();
		for (int n = 1; n <= 2; n++) {
			linha("C0001", "PT312456803", "CONSVET", n, 35, "");
			frmMovimentos fm = movimentos(menu, "C0001");
			frmMovimentosEncerra fe = encerra(fm, "FV1", "1");
			assertEquals("0000000" + n, numero(fe));
			grava(fm, fe, n);
		}

		// Each document's hash signs: date; timestamp; AT number; total; the previous hash.
		PublicKey chave = chavePublica();
		String anterior = "";
		for (int n = 1; n <= 2; n++) {
			String[] m = one("select Data||'|'||DataSys||'|'||NumDocAT||'|'||TotalGeral||'|'||Hash||'|'||ATCUD||'|'||NotaCertificacao"
					+ " from MovCliente where Numero=?", "0000000" + n).split("\\|");
			String texto = m[0] + ";" + m[1].replace(' ', 'T') + ";" + m[2] + ";" + String.format(Locale.US, "%.2f", Double.parseDouble(m[3])) + ";" + anterior;
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(chave);
			s.update(texto.getBytes(StandardCharsets.UTF_8));
			assertTrue(texto, s.verify(Base64.getDecoder().decode(m[4])));
			assertEquals("J46563126-0000000" + n, m[5]);
			assertEquals("" + m[4].charAt(0) + m[4].charAt(10) + m[4].charAt(20) + m[4].charAt(30) + "-Processado por Programa Certificado nº 0365/ AT", m[6]);
			anterior = m[4];
		}
		assertEquals("00000002|" + anterior, one("select UltNumero||'|'||UltHash from TipoMov where Codigo='FV1'"));
	}

	/** The device's public key, as the head office (the server stand-in) issued it. */
	private static PublicKey chavePublica() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + serverDir + "/sede.db");
				ResultSet r = c.createStatement().executeQuery("select par1, par2 from ChavesDispositivo where Dispositivo='" + MainMod.Device_ID + "'")) {
			assertTrue(r.next());
			return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger(1, Base64.getDecoder().decode(r.getString(1))), new BigInteger(1, Base64.getDecoder().decode(r.getString(2)))));
		}
	}

	@Test
	public void mbwayPorPagar() throws Exception {
		importCompany("01");
		linha("C0002", "PT318774120", "CAL40", 1, 7.8, "");
		frmMovimentos fm = movimentos(startMenu(), "C0002");
		frmMovimentosEncerra fe = encerra(fm, "RV1", "5");
		click(fe, R.id.movencerra_butGravar);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dlg_PagMBWAY && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.frmmbwaypag_txtTelemovel)).setText("912345678");

		// Unpaid: the billing service's reason is shown, the dialog stays, nothing is saved.
		d.findViewById(R.id.frmmbwaypag_butContinuar).performClick();
		answer("não foi aceite no telemóvel 912345678", AlertDialog.BUTTON_POSITIVE);
		assertTrue(d.isShowing());
		assertFalse(fe.isFinishing());
		assertEquals("0", one("select count(*) from ECU4_EPagamentos_Transactions"));

		// Paid on the second try: the document is closed (after the client's RGPD choice) and linked.
		Servidor.setPagamentosAceites(true);
		d.findViewById(R.id.frmmbwaypag_butContinuar).performClick();
		waitFor(() -> fe.isFinishing());
		finishInto(fe, fm, MainMod.FRMMOVIMENTOSENCERRA);
		answer("RGPD", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> one("select count(*) from MovCliente").equals("1"));
		String ano = Funcoes.getCurrentDateAMD().substring(0, 4);
		assertEquals("RV1|00000001|8.27|5", one("select Tipo||'|'||Numero||'|'||TotalGeral||'|'||PagaComo from MovCliente"));
		String tx = one("select TransactionID from ECU4_EPagamentos_Transactions where Tipo='RV1' and Numero='00000001' and Ano=?", ano);
		assertTrue(tx.startsWith("MBW"));
		assertEquals("1", one("select RGPD from Clientes where Codigo='C0002'"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + serverDir + "/sede.db");
				ResultSet r = c.createStatement().executeQuery("select Tipo||'|'||Numero||'|'||Ano from Pagamentos where TransactionID='" + tx + "'")) {
			assertTrue(r.next());
			assertEquals("RV1|00000001|" + ano, r.getString(1));
		}
	}

	@Test
	public void impressorasMesmoDocumento() throws Exception {
		importCompany("01");
		linha("C0001", "PT312456781", "OXI200", 2, 14.9, "L2405A");
		frmMovimentos fm = movimentos(startMenu(), "C0001");
		grava(fm, encerra(fm, "FV1", "1"), 1);
		String data = Funcoes.getCurrentDateAMD();
		assertTrue(Funcoes.QRCode_Check(app, "FV1", "00000001", data.substring(0, 4), false));
		String qr = one("select QRCode from MovCliente");
		String linhaValores = "      2.00    FR        14.90     29.80     6.00\r\n";

		// ESC/POS (Zonerich, and Bixolon / XPrinter, which are the same driver): ESC @, ESC !, the QR as a raster image.
		String esc = imprime(BluetoothPrinter.modZonerichAB330, data);
		assertTrue(esc.startsWith("\u001b@\u001b!\u0000\u001b!\u0008AgroVet Minho") && esc.contains(linhaValores));
		assertEquals(qr, qrRaster(esc.substring(esc.indexOf("\u001dv0"))));

		// EuroSys (ESC/POS with the printer's own QR command, and a cut at the end of the copy).
		String eur = imprime(BluetoothPrinter.modEuroSysPOSIMP88UBT, data);
		assertTrue(eur.startsWith("\u001b@") && eur.contains(linhaValores));
		assertTrue(eur.contains("1P0" + qr + "\u001d(k\u0003\u00001Q0") && eur.contains("\u001bm"));

		// Zebra (CPCL line print): Latin-9, SETLP fonts, the QR as a CPCL barcode.
		String zeb = imprime(BluetoothPrinter.modZebraMZ320, data);
		assertTrue(zeb.startsWith("! U1 COUNTRY LATIN9\r\n! U1 SETLP 7 1 36\r\n! U1 SETBOLD 2\r\nAgroVet Minho") && zeb.contains(linhaValores));
		assertTrue(zeb.contains("MA," + qr + "\r\nENDQR\r\nFORM\r\n"));
	}

	@Test
	public void linhasCompridas() throws Exception {
		// A value as wide as the line, right-aligned, and one wider than its column: printed as they are.
		String total = "Valor total a pagar pelo cliente (EUR): 12345.67";
		for (int modelo : new int[] { BluetoothPrinter.modZebraMZ320, BluetoothPrinter.modZonerichAB330, BluetoothPrinter.modEuroSysPOSIMP88UBT }) {
			impressora();
			BluetoothPrinter p = new BluetoothPrinter(app, modelo, MAC);
			p.InitPrinter();
			p.R(total);
			p.NewLine();
			p.R("12345678.90", 10);
			p.L("UN", 15);
			p.EndPrinterTask();
			String txt = impresso();
			assertTrue(modelo + ": " + txt, txt.contains(total) && txt.contains("12345678.90   UN"));
		}

		// A word as wide as the row, then another word: each word keeps to its own row.
		String site = "www.agrovet-minho.pt/documentos/FV1/00000001.pdf";
		assertEquals("Ver: " + BluetoothPrinter.GetFiller(43) + site + " fim ", new BluetoothPrinter(app, 1, MAC).JustNaoCorta("Ver: " + site + " fim"));
	}

	@Test
	public void impressoraSemLigacao() throws Exception {
		// Printed once, then unpaired: the next start on the same printer object fails.
		for (int modelo : new int[] { BluetoothPrinter.modZonerichAB330, BluetoothPrinter.modEuroSysPOSIMP88UBT }) {
			impressora();
			BluetoothPrinter p = new BluetoothPrinter(app, modelo, MAC);
			boolean[] pronta = new boolean[1];
			p.setOnPrinterReadyListener((ok, n, s) -> pronta[0] = ok);
			p.InitPrinter();
			assertTrue(pronta[0]);
			p.EndPrinterTask();
			impressora();
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
			p.InitPrinter();
			assertFalse(modelo + " pronta sem estar emparelhada", pronta[0]);
		}

		// The link drops while the buffer is sent: the error is kept for the caller.
		for (int modelo : new int[] { BluetoothPrinter.modZonerichAB330, BluetoothPrinter.modEuroSysPOSIMP88UBT }) {
			impressora();
			BluetoothPrinter p = new BluetoothPrinter(app, modelo, MAC);
			p.InitPrinter();
			p.L("Factura FV1 00000001");
			saida.close();
			p.ShowList();
			assertFalse(modelo + " sem erro", p.getLastErrorMessage().isEmpty());
		}

		// The Zebra prints, then the printer is off: no model starts, and ending the task is harmless.
		impressora();
		BluetoothPrinter z = new BluetoothPrinter(app, BluetoothPrinter.modZebraMZ320, MAC);
		z.InitPrinter();
		z.EndPrinterTask();
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();
		for (int modelo : new int[] { BluetoothPrinter.modZebraMZ320, BluetoothPrinter.modZonerichAB330, BluetoothPrinter.modEuroSysPOSIMP88UBT }) {
			BluetoothPrinter p = new BluetoothPrinter(app, modelo, MAC);
			p.InitPrinter();
			assertFalse(p.getLastErrorMessage().isEmpty());
			p.EndPrinterTask();
		}

		// On again: an image goes to the new connection.
		impressora();
		z = new BluetoothPrinter(app, BluetoothPrinter.modZebraMZ320, MAC);
		z.InitPrinter();
		Bitmap img = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		img.eraseColor(Color.BLACK);
		z.PrintImage(img, 0);
		z.EndPrinterTask();
		assertTrue(impresso().contains("EG 2 2 0 0 FFFFFFFF\r\n"));
	}

	/** One copy of FV1 00000001 on the given model, as the print screens call it. */
	private String imprime(int modelo, String data) throws Exception {
		impressora();
		BluetoothPrinter p = new BluetoothPrinter(app, modelo, MAC);
		p.InitPrinter();
		ImprimeDocs.ImprimeFactura(app, p, "FV1", "00000001", data, 1, modelo);
		p.ShowList(true, true);
		p.EndPrinterTask();
		waitFor(() -> saida.available() == 0);
		Thread.sleep(100);
		synchronized (bytes) { return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1); }
	}

	/** The text of the QR code in an ESC/POS raster image (GS v 0). */
	private static String qrRaster(String gs) throws Exception {
		int larg = (gs.charAt(4) + 256 * gs.charAt(5)) * 8, alt = gs.charAt(6) + 256 * gs.charAt(7), m = 20;
		int[] px = new int[(larg + 2 * m) * (alt + 2 * m)];
		java.util.Arrays.fill(px, 0xffffffff);
		for (int y = 0; y < alt; y++)
			for (int x = 0; x < larg; x++)
				if ((gs.charAt(8 + y * larg / 8 + x / 8) & (0x80 >> (x % 8))) != 0)
					px[(y + m) * (larg + 2 * m) + x + m] = 0xff000000;
		BinaryBitmap b = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(larg + 2 * m, alt + 2 * m, px)));
		return new QRCodeReader().decode(b, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

}
