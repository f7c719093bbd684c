package ixrivik.elsif;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.server.Servidor;

/**
 * What the job tests share: the stand-in server on a free local port (the ECN hosts reached through
 * the JVM's HTTP proxy setting), the app's static state reset between tests, and the steps a user
 * takes to reach a company with imported data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static int port;
	protected static File serverDir;
	private static Class<?> serverFor;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(asked);
		if (MainMod.dbEmp_IsOpen()) MainMod.dbEmp.close();
		if (MainMod.dbConfig_IsOpen()) MainMod.dbConfig.close();
		MainMod.dbEmp = null;
		MainMod.dbConfig = null;
		MainMod.DB_EmpresaName = "";
		MainMod.SQLCipherLoadLibs = false;
		MainMod.Device_ID = "";
		MainMod.AEResult = "";
		CEncripta.ClearKeys();
		if (serverFor != getClass()) {
			// Each test class gets the head office as seeded.
			if (port != 0) Servidor.stop();
			try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
			serverDir = Files.createTempDirectory("servidor").toFile();
			Servidor.start(port, serverDir.getPath());
			serverFor = getClass();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
		System.setProperty("standin.server.chave", new String(MainMod.GlobalCache, "UTF-8"));
		Servidor.setPagamentosAceites(false);
	}

	protected String serverAddress() {
		return "http://127.0.0.1:" + port + "/AndroidImportService";
	}

	/** Runs the main looper, with background tasks going on, until the condition holds. */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) return;
			Thread.sleep(50);
		}
		assertTrue("timed out", cond.call());
	}

	protected static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	protected static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Waits for an alert showing the given text, then presses the given button. */
	protected static AlertDialog answer(String text, int button) throws Exception {
		waitFor(() -> alert() != null && alertText(alert()).contains(text));
		AlertDialog a = alert();
		a.getButton(button).performClick();
		settle();
		return a;
	}

	protected static String alertText(AlertDialog a) {
		return shadowOf(a).getTitle() + "|" + shadowOf(a).getMessage();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void menu(Activity a, int itemId) {
		a.onOptionsItemSelected(new RoboMenuItem(itemId));
	}

	protected static void click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
		settle();
	}

	/** The activity the given one started, created and resumed. */
	protected static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", it != null);
		assertTrue(it.getComponent().getClassName(), it.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Hands an activity's result back to the one that started it. */
	protected static void finishInto(Activity child, Activity parent, int requestCode) {
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A new company through frmConfig, as the company maintenance screen opens it. */
	protected frmConfig newCompany(String vendedor) throws Exception {
		frmConfig f = Robolectric.buildActivity(frmConfig.class, frmConfig.GetBaseIntent(app, "N", 0)).setup().get();
		type(f, R.id.conf_txtServerAddress, serverAddress());
		type(f, R.id.conf_txtSQLServer, "SEDE");
		type(f, R.id.conf_txtSQLDatabase, "AGROVET");
		type(f, R.id.conf_txtSQLLogin, "mobvet");
		type(f, R.id.conf_txtSQLPassword, "Vet#2024");
		type(f, R.id.conf_txtVendedor, vendedor);
		type(f, R.id.conf_txtCodigoECNVendedor, "10" + vendedor);
		menu(f, android.view.Menu.FIRST);
		return f;
	}

	/** The menu as it opens at the start, with its start-up work done. */
	protected frmMenu startMenu() throws Exception {
		ActivityController<frmMenu> c = Robolectric.buildActivity(frmMenu.class).setup();
		settle();
		waitFor(() -> alert() != null || texto(c.get(), R.id.mnu_lblInfo).length() > 0);
		return c.get();
	}

	/** A company saved and its data imported directly from the server (behind the licence check). */
	protected frmImporta importCompany(String vendedor) throws Exception {
		newCompany(vendedor);
		startMenu();
		frmImporta f = Robolectric.buildActivity(frmImporta.class).setup().get();
		click(f, R.id.but_frmImporta_Importar);
		answer("Confirma a Importação", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> alert() != null && alertText(alert()).contains("mporta"));
		return f;
	}

	protected static String one(String sql, String... args) {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		Cursor c = db.Database().rawQuery(sql, args);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	protected static void exec(String sql, Object... args) {
		DB_Empresa db = new DB_Empresa(RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		db.Database().execSQL(sql, args);
		db.close();
	}

	/** Clicks with the click's background work run at once, its result still to be handed to the screen. */
	protected static void clickRunningTaskInline(Activity a, int id) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			a.findViewById(id).performClick();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	protected static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static ListView lista(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = lista(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** frmMovimentos from the menu's button, with the vendor and the client chosen on their screens. */
	protected frmMovimentos movimentos(frmMenu menu, String cliente) throws Exception {
		click(menu, R.id.mnu_butMovimentos);
		frmMovimentos fm = started(menu, frmMovimentos.class);
		frmSelVendedores sv = started(fm, frmSelVendedores.class);
		ListView lv = sv.findViewById(R.id.lvwselvend);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		lv.performItemClick(null, 0, 0);
		finishInto(sv, fm, MainMod.FRMSELVENDEDORES);
		click(fm, R.id.movs_butSelCli);
		frmPesqClientes pc = started(fm, frmPesqClientes.class);
		type(pc, R.id.pesqcli_txtcodigo, cliente);
		click(pc, R.id.pesqcli_butpesq);
		ListView lc = pc.findViewById(R.id.lvwpesqcli);
		waitFor(() -> lc.getAdapter() != null && lc.getAdapter().getCount() > 0);
		lc.performItemClick(null, 0, 0);
		finishInto(pc, fm, MainMod.FRMPESQCLIENTES);
		settle();
		return fm;
	}
}
