/*
 * Drives the movements screens under Robolectric against the imported company "01", then checks
 * the stock, lot, price-key and situation rules those screens rely on. The UI tests start at the
 * menu and open a search screen from its parent activity. They pick a row by its text and hand the
 * result back to the parent through finishInto with a MainMod request code. The helper abre
 * returns the movements screen with vendor and client already set. Within a test, later assertions
 * build on lines saved earlier (stock drops, row counts), so the steps must run in the order
 * written.
 */
package ixrivik.elsif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Movements: opening the screen, insemination and veterinary lines, pending lines; stock, prices, situations. */
public class MovimentosTest extends AppTest {

	/** Waits for the list to fill, then taps the row whose text holds the given value. */
	private static void escolhe(View lv, String valor) throws Exception {
		ListView l = lista(lv);
		// The adapter is filled by a background search, so the loop waits until it holds rows
		// before reading any.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Builds each row fresh from the adapter rather than reading on-screen children, so
			// rows that are not laid out can still be matched.
			View row = l.getAdapter().getView(i, null, l);
			if (textos(row).contains(valor)) {
				// Passes the position as the id too; the chosen row's click listener does the
				// rest, and settle lets its work finish.
				l.performItemClick(row, i, i);
				settle();
				return;
			}
		}
		// Fails the test when no row's text contains the value, instead of tapping nothing.
		throw new AssertionError(valor + " not listed");
	}

	/**
	 * Flattens a view tree into the texts of its TextViews, each followed by '|'. A row showing
	 * "C0001" and "Quinta" gives "C0001|Quinta|", so contains() matches a value held in any one
	 * field. Views that are neither TextView nor ViewGroup add nothing.
	 */
	private static String textos(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textos(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The movements screen opened from the menu button, vendor 01 chosen, then the client found by name. */
	private frmMovimentos abre(String cliente) throws Exception {
		importCompany("01");
		frmMenu m = startMenu();
		click(m, R.id.mnu_butMovimentos);
		frmMovimentos mov = started(m, frmMovimentos.class);
		frmSelVendedores sv = started(mov, frmSelVendedores.class);
		escolhe(sv.findViewById(R.id.lvwselvend), "Dr. João Ferreira");
		// The vendor screen is started by the movements screen itself when it opens, which is why
		// started() finds it without a click.
		finishInto(sv, mov, MainMod.FRMSELVENDEDORES);
		if (cliente == null) return mov;
		click(mov, R.id.movs_butSelCli);
		frmPesqClientes pc = started(mov, frmPesqClientes.class);
		type(pc, R.id.pesqcli_txtdescricao, cliente);
		click(pc, R.id.pesqcli_butpesq);
		escolhe(pc.findViewById(R.id.lvwpesqcli), cliente);
		finishInto(pc, mov, MainMod.FRMPESQCLIENTES);
		settle();
		return mov;
	}

	/**
	 * Searches with no filter and picks the semen whose listed text contains the sanitary number.
	 */
	private void semenEscolhido(frmMovimentosInsInsem ins, String numSanitario) throws Exception {
		click(ins, R.id.movsinsemin_butSelSemen);
		frmPesqSemen ps = started(ins, frmPesqSemen.class);
		click(ps, R.id.pesqsemen_butpesq);
		escolhe(ps.findViewById(R.id.lvwpesqsemen), numSanitario);
		finishInto(ps, ins, MainMod.FRMPESQSEMEN);
	}

	/**
	 * Takes the button id because the insemination and veterinary screens each have their own
	 * select-animal button.
	 */
	private void animalEscolhido(Activity ins, int botao, String numSanitario) throws Exception {
		click(ins, botao);
		frmPesqAnimais pa = started(ins, frmPesqAnimais.class);
		click(pa, R.id.frmpesqanimais_butpesq);
		escolhe(pa.findViewById(R.id.lvwpesqanimais), numSanitario);
		finishInto(pa, ins, MainMod.FRMPESQANIMAIS);
	}

	/**
	 * The search text goes into the code field, and the row is picked by the product code, so a
	 * partial code such as "OXI" still lands on "OXI200".
	 */
	private void produtoEscolhido(Activity vet, String pesquisa, String codigo) throws Exception {
		click(vet, R.id.movinsvet_butSelProduto);
		frmPesqProdutos pp = started(vet, frmPesqProdutos.class);
		type(pp, R.id.pesqpro_txtcodigo, pesquisa);
		click(pp, R.id.pesqpro_butpesq);
		escolhe(pp.findViewById(R.id.lvwpesqpro), codigo);
		finishInto(pp, vet, MainMod.FRMPESQPRODUTOS);
	}

	/**
	 * Lots load in the background after a product or semen is chosen; callers rely on at least one
	 * lot row being there before they save or read columns.
	 */
	private static ListViewManager lotesCarregados(Activity a, int id) throws Exception {
		ListViewManager l = (ListViewManager) a.findViewById(id);
		waitFor(() -> l._getRecordCount() > 0);
		return l;
	}

	/** A press held past the long-press time, then released, as a user asks for a button's hint. */
	static void pressiona(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		settle();
	}

	@Test
	public void abrirMovimentosPedeVendedorECliente() throws Exception {
		frmMovimentos mov = abre(null);
		assertEquals("Dr. João Ferreira", texto(mov, R.id.movs_lblvendedor));
		assertEquals("Sem cliente seleccionado", texto(mov, R.id.movs_lblDescricao));
		// Asking for a new line with no client chosen raises a warning that the test accepts.
		menu(mov, 1);
		answer("sem indicar o Cliente", AlertDialog.BUTTON_POSITIVE);

		click(mov, R.id.movs_butSelCli);
		frmPesqClientes pc = started(mov, frmPesqClientes.class);
		// A second search keeps the rows on show until its own arrive.
		type(pc, R.id.pesqcli_txtcodigo, "C0001");
		// The code filter "C0001" gives one row; the blank search that follows runs inline while
		// rows are shown, and the count staying at 1 proves the old rows remain until new ones
		// arrive.
		click(pc, R.id.pesqcli_butpesq);
		type(pc, R.id.pesqcli_txtcodigo, "");
		clickRunningTaskInline(pc, R.id.pesqcli_butpesq);
		assertEquals(1, ((ListView) pc.findViewById(R.id.lvwpesqcli)).getAdapter().getCount());
		// A blank search run normally lists every client of the company, 4 here.
		click(pc, R.id.pesqcli_butpesq);
		escolhe(pc.findViewById(R.id.lvwpesqcli), "Quinta do Vale Formoso");
		assertEquals(4, ((ListView) pc.findViewById(R.id.lvwpesqcli)).getAdapter().getCount());
		finishInto(pc, mov, MainMod.FRMPESQCLIENTES);
		settle();
		assertEquals("Quinta do Vale Formoso, Lda", texto(mov, R.id.movs_lblDescricao));
		assertEquals("Estrada Nacional 205, km 12", texto(mov, R.id.movs_lblMorada));
		assertEquals("507334981", texto(mov, R.id.movs_lblContribuinte));

		// Closing the search while it runs takes its progress dialog with it.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		ActivityController<frmPesqClientes> fecha = Robolectric.buildActivity(frmPesqClientes.class, frmPesqClientes.GetBaseIntent(mov)).setup();
		// With the executor set just above to drop tasks, this search never runs, so its progress
		// dialog is still up when the activity is destroyed.
		fecha.get().findViewById(R.id.pesqcli_butpesq).performClick();
		fecha.pause().stop().destroy();
		// Resetting the executor lets later tests run background tasks again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void linhaDeInseminacao() throws Exception {
		frmMovimentos mov = abre("Casal da Ribeira");
		menu(mov, 1);
		frmMovimentosInsInsem ins = started(mov, frmMovimentosInsInsem.class);
		// Saving without an animal is refused with a warning.
		click(ins, R.id.movsinsemin_butGravar);
		answer("sem indicar o Animal", AlertDialog.BUTTON_POSITIVE);

		// a new animal for the client, then a beef semen with stock in the vendor's nitrogen tank
		click(ins, R.id.movsinsemin_butSelAnimal);
		frmPesqAnimais pa = started(ins, frmPesqAnimais.class);
		// The -1 menu entry on the animal search opens animal creation.
		menu(pa, -1);
		frmCriaAnimal ca = started(pa, frmCriaAnimal.class);
		type(ca, R.id.frmCriaAnimal_editNumS1, "PT");
		type(ca, R.id.frmCriaAnimal_editNumS2, "3124");
		type(ca, R.id.frmCriaAnimal_editNumS3, "5690");
		type(ca, R.id.frmCriaAnimal_editNumS4, "1");
		type(ca, R.id.frmCriaAnimal_editDescricao, "Pintada");
		((ComboBox) ca.findViewById(R.id.frmCriaAnimal_eselTipo)).setText("Bovino");
		((ComboBox) ca.findViewById(R.id.frmCriaAnimal_eselRaca)).setText("Holstein-Frísia");
		click(ca, R.id.frmCriaAnimal_butGravar);
		answer("Confirma a criação", AlertDialog.BUTTON_POSITIVE);
		finishInto(ca, pa, MainMod.FRMCRIAANIMAL);
		finishInto(pa, ins, MainMod.FRMPESQANIMAIS);
		// The four number fields are joined: "PT" + "3124" + "5690" + "1" gives "PT312456901".
		assertEquals("PT312456901", texto(ins, R.id.movsinsemin_lblNumSanitario));
		// The new animal belongs to the chosen client C0001 and is flagged ParaCriar.
		assertEquals("C0001|1", one("select ProprietarioActual||'|'||ParaCriar from Animais where NumSanitario='PT312456901'"));

		semenEscolhido(ins, "FR296541870");
		assertEquals("30.00", texto(ins, R.id.movsinsemin_lblExistenciaSemen));
		ListViewManager lotes = lotesCarregados(ins, R.id.movsinsemin_lvwLotes);
		assertEquals("C2", lotes._getStringColumnValue("Localizacao"));
		// Price key "1" is the price list of client C0001, as chavePrecoESituacao also checks.
		assertEquals("1", ((Esel) ins.findViewById(R.id.movsinsemin_eselPreco)).GetChave());
		// a semen whose product is blocked is refused; the one shown stays chosen
		exec("update Produtos set Situacao=? where Codigo=?", "1", "SEMLEI");
		semenEscolhido(ins, "NL559812347");
		// The previous semen stays chosen after the refusal, so the save below stores FR296541870.
		answer("SEMLEI está bloqueado", AlertDialog.BUTTON_POSITIVE);
		exec("update Produtos set Situacao=? where Codigo=?", "0", "SEMLEI");
		// With this option set the saved line holds Quantidade 0.5; the second line, saved without
		// it, holds 1.0.
		click(ins, R.id.movsinsemin_optDupla);
		pressiona(ins.findViewById(R.id.movsinsemin_butGravar));
		assertFalse(ins.isFinishing());
		click(ins, R.id.movsinsemin_butGravar);
		finishInto(ins, mov, MainMod.FRMMOVIMENTOSINSINSE);
		// The row keeps type I, the semen's product SEMCAR at price 22.0 with key 1, the vendor's
		// warehouse B01, Proforma 0 and the lot location C2.
		assertEquals("I|PT312456901|FR296541870|SEMCAR|0.5|22.0|1|B01|01|0|C2",
				one("select Tipo||'|'||Animal||'|'||Semen||'|'||Produto||'|'||Quantidade||'|'||Preco||'|'||PVP||'|'||Armazem||'|'||Vendedor||'|'||Proforma||'|'||Localizacao from Movimentos where Cliente='C0001'"));
		// Saving a line for the animal marks it ParaActualizar.
		assertEquals("1", one("select ParaActualizar from Animais where NumSanitario='PT312456901'"));

		// a second line: an existing animal and a new semen (stocked as the default product)
		menu(mov, 1);
		ins = started(mov, frmMovimentosInsInsem.class);
		animalEscolhido(ins, R.id.movsinsemin_butSelAnimal, "PT312456792");
		click(ins, R.id.movsinsemin_butSelSemen);
		frmPesqSemen ps = started(ins, frmPesqSemen.class);
		menu(ps, -1);
		frmCriaSemen cs = started(ps, frmCriaSemen.class);
		type(cs, R.id.frmCriaSemen_editNumS1, "DE");
		type(cs, R.id.frmCriaSemen_editNumS2, "0567");
		type(cs, R.id.frmCriaSemen_editNumS3, "1234");
		type(cs, R.id.frmCriaSemen_editNumS4, "5");
		type(cs, R.id.frmCriaSemen_editDescricao, "Gold Star");
		((ComboBox) cs.findViewById(R.id.frmCriaSemen_eselTipo)).setText("Bovino");
		((ComboBox) cs.findViewById(R.id.frmCriaSemen_eselRaca)).setText("Holstein-Frísia");
		click(cs, R.id.frmCriaSemen_butGravar);
		answer("Confirma a criação", AlertDialog.BUTTON_POSITIVE);
		finishInto(cs, ps, MainMod.FRMCRIASEMEN);
		click(ps, R.id.pesqsemen_butpesq);
		escolhe(ps.findViewById(R.id.lvwpesqsemen), "DE056712345");
		finishInto(ps, ins, MainMod.FRMPESQSEMEN);
		assertEquals("Gold Star", texto(ins, R.id.movsinsemin_lblDescSemen));
		// The new semen is stocked as product SEMLEI, shown with 60.00 in stock and saved at price
		// 18.5.
		assertEquals("60.00", texto(ins, R.id.movsinsemin_lblExistenciaSemen));
		lotesCarregados(ins, R.id.movsinsemin_lvwLotes);
		click(ins, R.id.movsinsemin_butGravar);
		finishInto(ins, mov, MainMod.FRMMOVIMENTOSINSINSE);
		assertEquals("2", one("select count(*) from Movimentos where Cliente='C0001'"));
		assertEquals("SEMLEI|1.0|18.5", one("select Produto||'|'||Quantidade||'|'||Preco from Movimentos where Semen='DE056712345'"));
		// The movements list shows both saved lines.
		assertEquals(2, ((ListView) mov.findViewById(R.id.movs_lvwMovs)).getAdapter().getCount());
	}

	@Test
	public void linhaVeterinaria() throws Exception {
		frmMovimentos mov = abre("José Manuel Pereira");
		menu(mov, 2);
		frmMovimentosInsVet vet = started(mov, frmMovimentosInsVet.class);
		animalEscolhido(vet, R.id.movinsvet_butSelAnimal, "PT318774131");
		click(vet, R.id.movinsvet_butSelProduto);
		frmPesqProdutos pp = started(vet, frmPesqProdutos.class);
		type(pp, R.id.pesqpro_txtdescricao, "oxitetra");
		click(pp, R.id.pesqpro_butpesq);
		// A second search keeps the rows on show until its own arrive.
		ListView lp = pp.findViewById(R.id.lvwpesqpro);
		waitFor(() -> lp.getAdapter() != null);
		// Keeps the first search's row count so the blank search run inline can be checked against
		// it.
		int mostradas = lp.getAdapter().getCount();
		type(pp, R.id.pesqpro_txtdescricao, "");
		clickRunningTaskInline(pp, R.id.pesqpro_butpesq);
		assertEquals(mostradas, lp.getAdapter().getCount());
		type(pp, R.id.pesqpro_txtdescricao, "oxitetra");
		click(pp, R.id.pesqpro_butpesq);
		escolhe(pp.findViewById(R.id.lvwpesqpro), "OXI200");
		finishInto(pp, vet, MainMod.FRMPESQPRODUTOS);
		ListViewManager lotes = lotesCarregados(vet, R.id.movinsvet_lvwLotes);
		assertEquals(2, lotes._getRecordCount());
		assertEquals("L2405A", lotes._getStringColumnValue("Lote"));
		assertEquals("10.00", texto(vet, R.id.movinsvet_lblExistenciaProduto));
		// Client C0002 uses price key "2".
		assertEquals("2", ((Esel) vet.findViewById(R.id.movinsvet_eselPreco)).GetChave());
		// a blocked product is refused; the one shown stays chosen
		exec("update Produtos set Situacao=? where Codigo=?", "1", "IVE1");
		produtoEscolhido(vet, "IVE1", "IVE1");
		answer("IVE1 está bloqueado", AlertDialog.BUTTON_POSITIVE);

		click(vet, R.id.movinsvet_butGravar);
		// A quantity of zero is refused.
		answer("quantidade zero", AlertDialog.BUTTON_POSITIVE);
		// Two taps raise the quantity to 2, stored as 2.0 in the row below.
		click(vet, R.id.movinsvet_butMais);
		click(vet, R.id.movinsvet_butMais);
		type(vet, R.id.movinsvet_editPatologia, "Mamite");
		// holding the save button only shows its hint
		pressiona(vet.findViewById(R.id.movinsvet_butGravar));
		assertFalse(vet.isFinishing());
		click(vet, R.id.movinsvet_butGravar);
		finishInto(vet, mov, MainMod.FRMMOVIMENTOSINSVET);
		// Lot L2405A is taken first, with its dates and location G1; the price 13.9 is OXI200's
		// key-2 price.
		assertEquals("V|PT318774131|OXI200|2.0|13.9|2|V01|L2405A|2027-04-30|2025-05-02|G1|Mamite",
				one("select Tipo||'|'||Animal||'|'||Produto||'|'||Quantidade||'|'||Preco||'|'||PVP||'|'||Armazem||'|'||Lote||'|'||DataValidade||'|'||DataFabrico||'|'||Localizacao||'|'||Patologia from Movimentos where Cliente='C0002'"));

		// a second line of the same product: the first lot has 4 left, 5 is refused
		menu(mov, 2);
		// Builds the next activity from its intent by hand so the controller can later recreate
		// it.
		Intent it = shadowOf(mov).getNextStartedActivity();
		ActivityController<frmMovimentosInsVet> cv = Robolectric.buildActivity(frmMovimentosInsVet.class, it).setup();
		vet = cv.get();
		animalEscolhido(vet, R.id.movinsvet_butSelAnimal, "PT318774120");
		produtoEscolhido(vet, "OXI", "OXI200");
		lotesCarregados(vet, R.id.movinsvet_lvwLotes);
		// the screen recreated (e.g. turned) shows the chosen product and its lots again
		vet = cv.recreate().get();
		settle();
		lotesCarregados(vet, R.id.movinsvet_lvwLotes);
		// The product's stock in V01 is 10 less the 2 of the first line, giving 8.00.
		assertEquals("8.00", texto(vet, R.id.movinsvet_lblExistenciaProduto));
		((Valor) vet.findViewById(R.id.movinsvet_evalQuantidade)).setValor(5);
		click(vet, R.id.movinsvet_butGravar);
		// Lot L2405A holds 6 (the pending line of 6 in existenciasELotes empties it); after the
		// first line's 2, 4 remain, so 5 is refused.
		answer("Não tem Existência", AlertDialog.BUTTON_POSITIVE);
		((Valor) vet.findViewById(R.id.movinsvet_evalQuantidade)).setValor(4);
		click(vet, R.id.movinsvet_butGravar);
		finishInto(vet, mov, MainMod.FRMMOVIMENTOSINSVET);
		// 6 - 2 - 4 leaves the lot at 0.
		assertEquals(0, MainMod.GetExistencia_Lote(app, "OXI200", "V01", "L2405A", "G1"), 1e-9);
		assertEquals(2, ((ListView) mov.findViewById(R.id.movs_lvwMovs)).getAdapter().getCount());
	}

	@Test
	public void linhasPendentesProformaEEliminar() throws Exception {
		frmMovimentos mov = abre("Casal da Ribeira");
		// Keeps the normal label colour to check that switching proforma off restores it.
		int cor = ((TextView) mov.findViewById(R.id.movs_lblvendedor)).getCurrentTextColor();
		// Menu entry 3 switches proforma mode on, and the client label turns red.
		menu(mov, 3);
		assertEquals(Color.RED, ((TextView) mov.findViewById(R.id.movs_lblDescricao)).getCurrentTextColor());

		// in proforma the semen search does not ask for stock; the line is stored as proforma
		menu(mov, 1);
		frmMovimentosInsInsem ins = started(mov, frmMovimentosInsInsem.class);
		animalEscolhido(ins, R.id.movsinsemin_butSelAnimal, "PT312456781");
		semenEscolhido(ins, "NL559812347");
		lotesCarregados(ins, R.id.movsinsemin_lvwLotes);
		click(ins, R.id.movsinsemin_butGravar);
		finishInto(ins, mov, MainMod.FRMMOVIMENTOSINSINSE);
		assertEquals("1", one("select Proforma from Movimentos where Cliente='C0001'"));

		// delete it through the line's context menu: Cancelar keeps it, Ok removes it
		ListView lv = (ListView) mov.findViewById(R.id.movs_lvwMovs);
		// The first pass cancels and must leave the line; the second confirms and deletes it. Each
		// pass waits for the list to show a row again.
		for (int botao : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			waitFor(() -> lv.getChildCount() > 0);
			lv.showContextMenuForChild(lv.getChildAt(0));
			settle();
			// The context menu is the app's own ContextMenuDialog; its first item is built from
			// the adapter, and its button is clicked.
			ContextMenuDialog cmd = (ContextMenuDialog) ShadowDialog.getLatestDialog();
			ListView itens = lista(cmd.getWindow().getDecorView());
			View eliminar = itens.getAdapter().getView(0, null, itens);
			assertTrue(textos(eliminar).contains("Eliminar Linha"));
			eliminar.findViewById(R.id.butRowMenuItem).performClick();
			answer("Eliminar a Linha", botao);
		}
		assertEquals("0", one("select count(*) from Movimentos"));
		assertEquals(0, lv.getAdapter().getCount());

		// with the list empty the mode can be switched back
		menu(mov, 3);
		assertEquals(cor, ((TextView) mov.findViewById(R.id.movs_lblDescricao)).getCurrentTextColor());
	}

	/**
	 * Runs CarregaLotes directly on a detached ListViewManager for one product and warehouse, then
	 * waits for its first record.
	 */
	private ListViewManager lotes(Activity a, String produto, String armazem) throws Exception {
		ListViewManager l = new ListViewManager(a);
		new CarregaLotes(a, l, Produto.LoadProduto(a, produto), armazem, false).execute();
		waitFor(() -> l._getRecordCount() > 0);
		return l;
	}

	@Test
	public void existenciasELotes() throws Exception {
		importCompany("01");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Before any movement, OXI200 holds 10 in warehouse V01.
		assertEquals(10, MainMod.GetExistencia(app, "OXI200", "V01"), 1e-9);
		ListViewManager l = lotes(a, "OXI200", "V01");
		assertEquals(2, l._getRecordCount());
		assertEquals("L2405A", l._getStringColumnValue("Lote"));

		// a pending line empties the first lot; a closed document line takes one from the other
		DB_Empresa db = new DB_Empresa(app, MainMod.DB_EmpresaName);
		db.open();
		// A pending veterinary line of 6 from lot L2405A, and a pending insemination line of 0.5
		// of SEMCAR in tank B01.
		GravaMovimentos.MovGravaLinha(db, "C0002", "PT318774131", "2026-01-05", "V", "", 6, 0, "OXI200", "", "", 13.9, "2",
				"V01", "01", 0, " /", "L2405A", "2027-04-30", "2025-05-02", "G1", 0);
		GravaMovimentos.MovGravaLinha(db, "C0001", "PT312456781", "2026-01-05", "I", "FR296541870", 0.5, 0, "SEMCAR", "", "", 22, "1",
				"B01", "01", 0, " /", "", "", "", "C2", 0);
		db.close();
		// A closed document line of 1 from lot L2511C.
		exec("insert into MovProduto (Tipo, Numero, Produto, Armazem, Quantidade, Lote, Localizacao) values (?,?,?,?,?,?,?)",
				"FV1", "00000001", "OXI200", "V01", 1, "L2511C", "G1");
		// 10 - 6 - 1 = 3. L2405A is at 6 - 6 = 0, L2511C keeps 3, and location G1 totals 3. V02 is
		// untouched at 5.
		assertEquals(3, MainMod.GetExistencia(app, "OXI200", "V01"), 1e-9);
		assertEquals(0, MainMod.GetExistencia_Lote(app, "OXI200", "V01", "L2405A", "G1"), 1e-9);
		assertEquals(3, MainMod.GetExistencia_Lote(app, "OXI200", "V01", "L2511C", "G1"), 1e-9);
		assertEquals(3, MainMod.GetExistencia_Localizacao(app, "OXI200", "V01", "G1"), 1e-9);
		assertEquals(5, MainMod.GetExistencia(app, "OXI200", "V02"), 1e-9);
		// The emptied lot is no longer listed, leaving only L2511C with 3.
		l = lotes(a, "OXI200", "V01");
		assertEquals(1, l._getRecordCount());
		assertEquals("L2511C", l._getStringColumnValue("Lote"));
		assertEquals(3, l._getDoubleColumnValue("Existencia"), 1e-9);

		// a lot-controlled product with no date control is listed by lot
		exec("update Produtos set ControlaDataValidade_Fabrico=? where Codigo=?", 0, "IVE1");
		assertEquals("IV2507", lotes(a, "IVE1", "V01")._getStringColumnValue("Lote"));

		// a product without lots is listed by location
		l = lotes(a, "CAL40", "V01");
		assertEquals("G3", l._getStringColumnValue("Localizacao"));
		assertEquals("", l._getStringColumnValue("Lote"));
		assertEquals(12, l._getDoubleColumnValue("Existencia"), 1e-9);

		// semen stock: the vendor's tank, less every pending line of its product
		Semen s = new Semen(0, "FR296541870", "", "", "", "", "SEMCAR", "Sim", 0);
		s.UpdateExistencia(app, "B01");
		// Tank B01 shows 29.5, that is 30 less the pending 0.5.
		assertEquals(29.5, s.Existencia, 1e-9);
		s.UpdateExistencia(app, "B02");
		// B02 also drops by the same 0.5, since pending lines of SEMCAR count against any tank.
		assertEquals(19.5, s.Existencia, 1e-9);
	}

	@Test
	public void chavePrecoESituacao() throws Exception {
		importCompany("01");
		assertEquals("1", MainMod.ChavePreco(app, "C0001"));
		assertEquals("2", MainMod.ChavePreco(app, "C0002"));
		// With the client's Precario emptied, C0003 takes Config.Preco "3"; with "9" the key falls
		// back to "1".
		exec("update Clientes set Precario=? where Codigo=?", "", "C0003");
		exec("update Config set Preco=?", "3");
		assertEquals("3", MainMod.ChavePreco(app, "C0003"));
		exec("update Config set Preco=?", "9");
		assertEquals("1", MainMod.ChavePreco(app, "C0003"));

		Produto p = Produto.LoadProduto(app, "OXI200");
		assertEquals(14.9, p.GetPrecoFromChave("1"), 1e-9);
		assertEquals(13.9, p.GetPrecoFromChave("2"), 1e-9);
		// Unknown keys, including the empty one, give a price of 0.
		assertEquals(0, p.GetPrecoFromChave("5"), 1e-9);
		assertEquals(0, p.GetPrecoFromChave(""), 1e-9);
		// Each price key is listed as key:name and the price to two decimals, separated by ';'.
		assertTrue(MainMod.GetListaPrecos(p).startsWith("1:PV1  14.90;2:PV2  13.90;"));

		assertTrue(MainMod.CheckSituacaoCliPro(app, "C", "C0002", false).blnRet);
		exec("update Clientes set Situacao=? where Codigo=?", "2", "C0002");
		exec("update Produtos set Situacao=? where Codigo=?", "1", "OXI200");
		// A client with Situacao 2 is refused with a message that contains "bloqueado".
		FuncoesWEuroGest_Val_Msg_RET r = MainMod.CheckSituacaoCliPro(app, "C", "C0002", false);
		assertFalse(r.blnRet);
		assertTrue(r.Msg, r.Msg.contains("bloqueado"));
		assertFalse(MainMod.CheckSituacaoCliPro(app, "P", "OXI200", false).blnRet);
		assertTrue(MainMod.CheckSituacaoCliPro(app, "P", "IVE1", false).blnRet);
		// An unknown client code is refused.
		assertFalse(MainMod.CheckSituacaoCliPro(app, "C", "C7777", false).blnRet);
		// MovimentaClientesBloqueados lets the blocked client through, but the blocked product is
		// still refused.
		exec("update Config set MovimentaClientesBloqueados=?", "1");
		assertTrue(MainMod.CheckSituacaoCliPro(app, "C", "C0002", false).blnRet);
		assertFalse(MainMod.CheckSituacaoCliPro(app, "P", "OXI200", false).blnRet);
	}
}
