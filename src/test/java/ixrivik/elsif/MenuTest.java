/*
 * Tests for the main menu's start, the company configuration form, the app update and the copy of
 * the databases, run under Robolectric against the test server and the app's databases. The menu
 * does its work in steps that open progress dialogs, so ready and busy wait until no progress
 * dialog is showing and the info label has text before anything is checked. cfg reads a single
 * value from the config database. The tests drive the activities through clicks and menu items and
 * hand each result back to the calling screen with finishInto. Some tests set MainMod's static
 * fields directly, such as the stored and installed versions and the database handles, before they
 * start the menu.
 */
package ixrivik.elsif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1 start, J2 company maintenance, J19 app update, J20 copy of the databases; the rules under them. */
public class MenuTest extends AppTest {

	/**
	 * True only while the latest dialog is a ProgressDialog that is still showing. A dialog that
	 * has closed, or a dialog of any other kind, counts as idle.
	 */
	private static boolean busy() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	/** The menu with DBCrypt and LoadDados done (their progress dialogs closed, the label set). */
	private static frmMenu ready(Intent it) throws Exception {
		frmMenu m = Robolectric.buildActivity(frmMenu.class, it).setup().get();
		// The label alone is not enough to wait on. The wait also needs every progress dialog
		// closed, so the checks that follow see the menu after both start steps have finished.
		waitFor(() -> !busy() && texto(m, R.id.mnu_lblInfo).length() > 0);
		return m;
	}

	private String cfg(String sql, String... args) {
		// Opens the config database, runs the query with its arguments and returns the first
		// column of the first row. It returns null when there is no row. The cursor is closed
		// before the method returns.
		Cursor c = new DB_Config(app, MainMod.DB_ConfigName).open().Database().rawQuery(sql, args);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	private static void save(frmConfig c) {
		// Saving the form is the activity's first menu item.
		menu(c, Menu.FIRST);
	}

	@Test
	public void j1_startShowsWelcomeThenTheImportedCompanyBehindThePermissionGate() throws Exception {
		// On a first start with no company, the welcome alert shows, and its positive answer opens
		// the company chooser. Menu item 2, the import, is refused while there are no companies.
		frmMenu m0 = ready(null);
		assertTrue(alertText(alert()).contains("Para começar a trabalhar, crie uma empresa."));
		answer("Bem Vindo ao IxriVik", AlertDialog.BUTTON_POSITIVE);
		assertEquals(frmSelEmpresa.class.getName(), shadowOf(m0).getNextStartedActivity().getComponent().getClassName());
		menu(m0, 2);
		answer("Não pode importar enquanto não Existirem Empresas!", AlertDialog.BUTTON_POSITIVE);

		importCompany("01");
		// While BLUETOOTH_CONNECT is denied, the menu finishes at once and starts
		// CheckPermissions. That activity asks for this one permission only.
		shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		frmMenu gate = Robolectric.buildActivity(frmMenu.class).setup().get();
		assertTrue(gate.isFinishing());
		CheckPermissions cp = started(gate, CheckPermissions.class);
		assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, shadowOf(cp).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// Request code 10 and a result of 0 (PERMISSION_GRANTED) act as the system's answer. The
		// gate then starts the menu, and the test takes that intent to build the menu.
		cp.onRequestPermissionsResult(10, new String[] { Manifest.permission.BLUETOOTH_CONNECT }, new int[] { 0 });
		frmMenu m = ready(shadowOf(cp).getNextStartedActivity());

		assertEquals("AgroVet Minho - Serviços Veterinários, Lda\r\nDr. João Ferreira\r\nArm.: Viatura Dr. João Ferreira", texto(m, R.id.mnu_lblInfo));
		assertEquals("Última Importação : " + one("select UltimaImportacao from Config"), texto(m, R.id.mnu_text_ultImport));
		assertEquals("", texto(m, R.id.mnu_text_ultExport));
		assertNull("no version warning after a fresh import", alert());
		assertTrue(m.findViewById(R.id.mnu_butMovimentos).isEnabled());
		// getDatabaseState returns -1 for a missing file, 0 for a plain database and 1 for a keyed
		// one, as the last test shows.
		assertEquals("config DB keyed with the device id", 1, FuncoesDB.getDatabaseState(app, MainMod.DB_ConfigName));
	}

	/** The system's answer to the permission gate's question, as it reaches the activity. */
	private static void responde(CheckPermissions cp, String permissao, int resultado) {
		// Builds the result intent that the framework delivers for a permission request and
		// dispatches it under the requestPermissions tag with request code 10. The real system
		// dialog is never involved.
		Intent r = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { permissao })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { resultado });
		shadowOf(cp).internalCallDispatchActivityResult("@android:requestPermissions:", 10, Activity.RESULT_OK, r);
	}

	/** J1: the gate waits through a turn of the screen; a refusal asks again, a refusal for good ("don't ask again") closes it. */
	@Test
	public void j1_permissionRefusedForGoodClosesTheGate() {
		String p = Manifest.permission.BLUETOOTH_CONNECT;
		shadowOf(app).denyPermissions(p);
		// recreate() turns the screen before any answer comes. The gate has to live through it
		// without finishing.
		CheckPermissions cp = Robolectric.buildActivity(CheckPermissions.class).setup().recreate().get();
		assertFalse(cp.isFinishing());
		// While a rationale may still be shown, a refusal leaves the gate open so it can ask
		// again. Once the rationale is false, a refusal is the "don't ask again" case and the gate
		// finishes.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		responde(cp, p, PackageManager.PERMISSION_DENIED);
		assertFalse(cp.isFinishing());
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
		responde(cp, p, PackageManager.PERMISSION_DENIED);
		assertTrue(cp.isFinishing());
	}

	@Test
	public void j2_companiesCreatedFromQRCodeAndPrinterChoiceThenMadeActive() throws Exception {
		frmMenu m = ready(null);
		menu(m, 1);
		frmSelEmpresa s = started(m, frmSelEmpresa.class);
		menu(s, Menu.FIRST);
		frmConfig c = started(s, frmConfig.class);

		// Registers an activity for the SCAN intent, so the QR button finds a scanner and starts
		// it for a result. The scanned text is then fed back through receiveResult.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		click(c, R.id.butQRConfig);
		ShadowActivity.IntentForResult scan = shadowOf(c).getNextStartedActivityForResult();
		// The scanned text is a header line followed by key=value lines. The port is the test
		// server's, so the address field must equal serverAddress().
		Intent lido = new Intent().putExtra("SCAN_RESULT", "WEuroGest\nWS_Address=127.0.0.1\nWS_Port=" + port
				+ "\nWS_SQLServer=SEDE\nWS_SQLLogin=mobvet\nWS_SQLPassword=Vet#2024\nWS_SQLDB=AGROVET"
				+ "\nWS_SQLServerLIC=LICSRV\nWS_SQLLoginLIC=lic\nWS_SQLPasswordLIC=Lic#1");
		shadowOf(c).receiveResult(scan.intent, Activity.RESULT_OK, lido);
		assertEquals(serverAddress(), texto(c, R.id.conf_txtServerAddress));
		assertEquals("AGROVET", texto(c, R.id.conf_txtSQLDatabase));

		// A LinkedHashSet keeps the bonded devices in the order given, so list row 1 is the second
		// printer. Choosing its radio button and pressing Select puts its address into the field.
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice zebra = ba.getRemoteDevice("00:11:22:33:44:55"), xp = ba.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		shadowOf(zebra).setName("Zebra MZ320");
		shadowOf(xp).setName("XP-P300");
		shadowOf(ba).setBondedDevices(new LinkedHashSet<>(Arrays.asList(zebra, xp)));
		click(c, R.id.butPrintersDialog);
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView devs = dlg.findViewById(R.id.lvwDevices);
		// populateItems lays out the rows, so getChildAt can reach them.
		shadowOf(devs).populateItems();
		assertEquals("XP-P300\nAA:BB:CC:DD:EE:FF", ((TextView) devs.getChildAt(1).findViewById(R.id.radDevice)).getText().toString());
		devs.getChildAt(1).findViewById(R.id.radDevice).performClick();
		dlg.findViewById(R.id.butSeleccionar).performClick();
		assertEquals("AA:BB:CC:DD:EE:FF", texto(c, R.id.conf_txtBlueAddr));

		type(c, R.id.conf_txtVendedor, "01");
		save(c);
		assertTrue(c.isFinishing());
		finishInto(c, s, MainMod.FRMCONFIG);
		// The printer address goes into the shared settings under "zprinter". The licence server
		// from the QR text goes into the company's Configura row.
		assertEquals("AA:BB:CC:DD:EE:FF", SaveSettings.getStringSetting(app, "zprinter", ""));
		assertEquals("LICSRV", cfg("select Lic_SQL from Configura where Vendedor='01'"));

		menu(s, Menu.FIRST);
		frmConfig c2 = started(s, frmConfig.class);
		// The second company copies the first one's server fields and changes only the vendor, to
		// 02. After saving it is the active company (Activo=1).
		for (int id : new int[] { R.id.conf_txtServerAddress, R.id.conf_txtSQLServer, R.id.conf_txtSQLDatabase, R.id.conf_txtSQLLogin })
			type(c2, id, texto(c, id));
		type(c2, R.id.conf_txtVendedor, "02");
		save(c2);
		finishInto(c2, s, MainMod.FRMCONFIG);
		ListView lv = s.findViewById(R.id.selempresas_lvwEmpresas);
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getChildCount());
		assertEquals("Vendedor: 02", ((TextView) lv.getChildAt(1).findViewById(R.id.bottomtext)).getText().toString());
		assertEquals("02", cfg("select Vendedor from Configura where Activo=1"));

		// Choosing row 0 leaves vendor 01 as the only active company and closes the chooser. Back
		// in the menu, there has been no import for this company yet, so the menu offers to go to
		// the import.
		shadowOf(lv).performItemClick(0);
		assertTrue(s.isFinishing());
		assertEquals("01", cfg("select group_concat(Vendedor) from Configura where Activo=1"));
		finishInto(s, m, MainMod.FRMSELEMPRESAS);
		waitFor(() -> !busy() && alert() != null);
		assertEquals("Ainda não Importou Dados!|Pretende ir para a Importação de dados?", alertText(alert()));
		assertTrue(texto(m, R.id.mnu_lblInfo).startsWith("SEDE.AGROVET\r\n01\r\n"));
	}

	/** The update button answers with an alert holding texto, and nothing is handed to the installer. */
	private static void updateRecusado(frmMenu m, String texto) throws Exception {
		click(m, R.id.updClientButon);
		waitFor(() -> !busy() && alert() != null);
		assertTrue(alertText(alert()).contains(texto));
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void j19_updateRefusedWithDocumentsToSendThenDownloadedAndHandedToTheInstaller() throws Exception {
		// 150000 bytes from a fixed seed, so the file handed to the installer can be compared byte
		// for byte. The finally block deletes the file, so no other test sees an update on the
		// server.
		File apk = new File(serverDir, "actualizacoes/ixrivik.elsif_1.2.apk");
		byte[] bytes = new byte[150000];
		new Random(7).nextBytes(bytes);
		Files.write(apk.toPath(), bytes);
		try {
			importCompany("01");
			// A single MovCliente row counts as a document still to send, and that is enough to
			// refuse the update.
			exec("insert into MovCliente (NumRegisto) values (1)");
			frmMenu m = ready(null);
			waitFor(() -> m.findViewById(R.id.updClientParent).getVisibility() == View.VISIBLE);
			assertEquals("Existe uma nova versão de IxriVik (1.2). Versão instalada: 1.0.", texto(m, R.id.updClientTv));

			updateRecusado(m, "A actualização não é possível neste momento\r\n Tem documentos por enviar para o servidor.");

			exec("delete from MovCliente");
			// A count that can't be made refuses the update too.
			exec("alter table Movimentos rename to Movimentos_x");
			// The alert carries the database error text. The table is renamed back afterwards, so
			// the next click can go ahead.
			updateRecusado(m, "no such table");
			exec("alter table Movimentos_x rename to Movimentos");
			click(m, R.id.updClientButon);
			// peekNextStartedActivity waits without taking the intent off the queue, so
			// getNextStartedActivity can take it next.
			waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
			Intent it = shadowOf(m).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			assertEquals("application/vnd.android.package-archive", it.getType());
			// Reading the intent's data URI through the content resolver must return the
			// downloaded file unchanged.
			assertArrayEquals(bytes, app.getContentResolver().openInputStream(it.getData()).readAllBytes());
		} finally {
			apk.delete();
		}
	}

	@Test
	public void j20_longPressCopiesTheConfigAndCompanyDatabases() throws Exception {
		importCompany("01");
		frmMenu m = ready(null);
		File dir = new File(Environment.getExternalStorageDirectory(), "external_sd/elsif");
		// The folder is emptied before each button, so each compare reads copies made by that
		// long-press. Either button shows its own description as a toast and copies both
		// databases.
		for (int but : new int[] { R.id.mnu_butMovimentos, R.id.mnu_butImpMov }) {
			for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
			m.findViewById(but).performLongClick();
			assertEquals(but == R.id.mnu_butMovimentos ? "Lançar Movimentos" : "Imprimir Movimentos já Efectuados", ShadowToast.getTextOfLatestToast());
			for (String db : new String[] { MainMod.DB_ConfigName, MainMod.DB_EmpresaName })
				assertArrayEquals(db, Files.readAllBytes(app.getDatabasePath(db).toPath()), Files.readAllBytes(new File(dir, db).toPath()));
		}
		// A copy that can't be opened (a folder in its place) leaves the app running and the other copy made.
		File conf = new File(dir, MainMod.DB_ConfigName), emp = new File(dir, MainMod.DB_EmpresaName);
		// A folder stands where the config copy would go, so only that copy fails. The company
		// copy is deleted first, which proves that it is written again by this long-press.
		conf.delete();
		conf.mkdir();
		emp.delete();
		m.findViewById(R.id.mnu_butMovimentos).performLongClick();
		byte[] dados = Files.readAllBytes(app.getDatabasePath(MainMod.DB_EmpresaName).toPath());
		assertArrayEquals(dados, Files.readAllBytes(emp.toPath()));
		// Restoring from a backup that is not there leaves the database as it is.
		emp.delete();
		// There is no backup at this point. The database must stay byte for byte the same, and the
		// call must not create a backup file.
		Funcoes.CopiaDBFromSDCard(app, MainMod.DB_EmpresaName, "external_sd/elsif");
		assertArrayEquals(dados, Files.readAllBytes(app.getDatabasePath(MainMod.DB_EmpresaName).toPath()));
		assertFalse(emp.exists());
	}

	@Test
	public void versionCheckAsksForANewImportAfterTheAppIsUpdated() throws Exception {
		// Each case lists the stored version, the installed version and the expected result. Equal
		// versions, or a stored version above the installed one (…10 against …09), give true. An
		// installed version above the stored one, or an empty or null stored version, give false.
		String[][] casos = { { "000100000000", "000100000000", "true" }, { "000100000000", "000100000001", "false" },
				{ "000100000010", "000100000009", "true" }, { "", "000100000000", "false" }, { null, "000100000000", "false" } };
		for (String[] c : casos) {
			MainMod.lastVersion = c[0];
			MainMod.Mov_AppVersion = c[1];
			assertEquals(Arrays.toString(c), Boolean.parseBoolean(c[2]), MainMod.CheckLastVersion());
		}

		importCompany("01");
		assertEquals("000100000000", cfg("select LastVersion from Configura where Activo=1"));
		// versionName 1.10 is read as 000100000010, which is above the stored 000100000000. The
		// check fails, so the warning shows at the start and again on both buttons.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		frmMenu m = ready(null);
		assertEquals("000100000010", MainMod.Mov_AppVersion);
		answer(MainMod.Msg_lastVersionWarning, AlertDialog.BUTTON_POSITIVE);
		for (int but : new int[] { R.id.mnu_butMovimentos, R.id.mnu_butImpMov }) {
			click(m, but);
			answer(MainMod.Msg_lastVersionWarning, AlertDialog.BUTTON_POSITIVE);
			// Each button shows the warning again and starts no activity.
			assertNull(shadowOf(m).getNextStartedActivity());
		}
	}

	@Test
	public void plainDatabasesAreKeyedAtTheStartAndKeyedOnesAreLeftAlone() throws Exception {
		// The file does not exist yet, so its state is -1. It becomes 0 once it is written as a
		// plain database below, and 1 after the menu has started.
		assertEquals(-1, FuncoesDB.getDatabaseState(app, "antiga.db"));
		DB_Config cfg = new DB_Config(app, MainMod.DB_ConfigName);
		cfg.open().Database().execSQL("insert into Configura (Activo, NomeEmpresa, SQLServer, SQLDatabase, Vendedor, FileName,"
				+ " Lic_SQL, Lic_Login, Lic_Pwd) values (1, 'Velha', 'SEDE', 'AGROVET', '01', 'antiga.db', '', '', '')");
		cfg.close(true);
		DB_Empresa emp = new DB_Empresa(app, "antiga.db");
		emp.open().Database().execSQL("insert into Config (UltimaImportacao) values ('2024-05-01 10:00:00')");
		emp.close(true);
		MainMod.dbConfig = null;
		MainMod.dbEmp = null;
		assertEquals(0, FuncoesDB.getDatabaseState(app, MainMod.DB_ConfigName));
		assertEquals(0, FuncoesDB.getDatabaseState(app, "antiga.db"));

		frmMenu m = ready(null);
		assertTrue(texto(m, R.id.mnu_lblInfo).startsWith("Velha\r\n01"));
		assertEquals("Última Importação : 2024-05-01 10:00:00", texto(m, R.id.mnu_text_ultImport));
		assertEquals(1, FuncoesDB.getDatabaseState(app, MainMod.DB_ConfigName));
		assertEquals(1, FuncoesDB.getDatabaseState(app, "antiga.db"));

		// Records each file's inode and sets a known modification time. A second start must leave
		// keyed files alone: rewriting a file would change its time, and replacing it would change
		// its inode.
		File[] fs = { app.getDatabasePath(MainMod.DB_ConfigName), app.getDatabasePath("antiga.db") };
		Object[] inodes = new Object[2];
		for (int i = 0; i < 2; i++) {
			fs[i].setLastModified(1000000L);
			inodes[i] = Files.getAttribute(fs[i].toPath(), "unix:ino");
		}
		frmMenu m2 = ready(null);
		assertEquals("Última Importação : 2024-05-01 10:00:00", texto(m2, R.id.mnu_text_ultImport));
		for (int i = 0; i < 2; i++) {
			assertEquals(fs[i].getName(), inodes[i], Files.getAttribute(fs[i].toPath(), "unix:ino"));
			assertEquals(fs[i].getName(), 1000000L, fs[i].lastModified());
		}
		// The in-progress flag is cleared also when there is no file or the key is wrong.
		FuncoesDB.encryptDB(app, "nenhuma.db", MainMod.Device_ID);
		// The encrypt call is for a file that does not exist.
		assertFalse(FuncoesDB.isEncrypting_Decrypting);
		try {
			FuncoesDB.decryptDB(app, "antiga.db", "outra");
			fail("wrong key");
		} catch (RuntimeException e) {
			assertFalse(FuncoesDB.isEncrypting_Decrypting);
		}
	}

	@Test
	public void configRefusesEmptyFieldsAndADuplicateCompany() throws Exception {
		// "n" with id 0 opens a form for a new company. The server address starts as a template
		// address.
		frmConfig c = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "n", 0)).setup().get();
		assertEquals("http://nomedoservidor:porta/androidimportservice", texto(c, R.id.conf_txtServerAddress));
		type(c, R.id.conf_txtVendedor, "01");
		// Each step leaves one required field empty. A single space counts as empty for the
		// database name. Every step is refused with its own toast, and the form stays open.
		String[][] passos = { { "", "AGROVET", "mobvet", "Não pode gravar sem indicar o SQL Server!" },
				{ "SEDE", " ", "mobvet", "Não pode gravar sem indicar o Nome da Base de Dados!" },
				{ "SEDE", "AGROVET", "", "Não pode gravar sem indicar o Login de Acesso ao Servidor!" } };
		for (String[] p : passos) {
			type(c, R.id.conf_txtSQLServer, p[0]);
			type(c, R.id.conf_txtSQLDatabase, p[1]);
			type(c, R.id.conf_txtSQLLogin, p[2]);
			save(c);
			assertEquals(p[3], ShadowToast.getTextOfLatestToast());
			assertFalse(c.isFinishing());
		}
		type(c, R.id.conf_txtSQLLogin, "mobvet");
		// An empty server address is refused once, but the form then fills the address from the
		// SQL server, so the second save goes through. Before that second save, the Configura
		// table is still empty.
		type(c, R.id.conf_txtServerAddress, "");
		save(c);
		assertEquals("Não pode gravar sem indicar o endereço do Servidor de Transferência de dados!", ShadowToast.getTextOfLatestToast());
		assertEquals("http://SEDE/androidimportservice", texto(c, R.id.conf_txtServerAddress));
		assertFalse(c.isFinishing());
		assertEquals("0", cfg("select count(*) from Configura"));
		save(c);
		assertTrue(c.isFinishing());

		// This form has the same server, database and vendor as the saved row but a different
		// login. It is refused with the duplicate alert, and the count stays at 1.
		frmConfig dup = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0)).setup().get();
		type(dup, R.id.conf_txtSQLServer, "SEDE");
		type(dup, R.id.conf_txtSQLDatabase, "AGROVET");
		type(dup, R.id.conf_txtSQLLogin, "outro");
		type(dup, R.id.conf_txtVendedor, "01");
		save(dup);
		assertEquals("Atenção:|Já existe a empresa AGROVET para o servidor SEDE e vendedor 01!", alertText(alert()));
		assertFalse(dup.isFinishing());
		assertEquals("1", cfg("select count(*) from Configura"));

		// "A" with id 1 edits the saved row. Changing only the login passes the duplicate check,
		// and the row stays active.
		frmConfig edit = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "A", 1)).setup().get();
		assertEquals("01", texto(edit, R.id.conf_txtVendedor));
		type(edit, R.id.conf_txtSQLLogin, "mobvet2");
		save(edit);
		assertTrue("its own row is no duplicate", edit.isFinishing());
		assertEquals("1|mobvet2|1", cfg("select count(*) || '|' || max(SQLLogin) || '|' || max(Activo) from Configura"));

		// A database error while saving keeps the form open.
		new DB_Config(app, MainMod.DB_ConfigName).open().Database().execSQL("create trigger falha before update of SQLLogin on Configura"
				+ " begin select raise(abort, 'falha'); end");
		frmConfig erro = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "A", 1)).setup().get();
		type(erro, R.id.conf_txtSQLLogin, "mobvet3");
		save(erro);
		assertFalse(erro.isFinishing());
		assertEquals("1|mobvet2|1", cfg("select count(*) || '|' || max(SQLLogin) || '|' || max(Activo) from Configura"));
		new DB_Config(app, MainMod.DB_ConfigName).open().Database().execSQL("create trigger falhaNova before insert on Configura"
				+ " begin select raise(abort, 'falha'); end");
		frmConfig nova = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0)).setup().get();
		type(nova, R.id.conf_txtSQLServer, "SEDE");
		type(nova, R.id.conf_txtSQLDatabase, "AGROVET");
		type(nova, R.id.conf_txtSQLLogin, "mobvet");
		type(nova, R.id.conf_txtVendedor, "02");
		save(nova);
		assertFalse(nova.isFinishing());
		assertEquals("1|mobvet2|1", cfg("select count(*) || '|' || max(SQLLogin) || '|' || max(Activo) from Configura"));
	}
}
