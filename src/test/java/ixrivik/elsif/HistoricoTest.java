package ixrivik.elsif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J14-J18: the animal's history, the history list, the control map, productivity, inseminations/births. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoricoTest extends AppTest {

	/** The texts of a row view, joined with "|". */
	private static String textos(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().replace("\r\n", " ");
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = textos(((ViewGroup) v).getChildAt(i));
				if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
			}
		return s.toString();
	}

	/** The rows a list shows, once it has its adapter. */
	private static List<String> linhas(ListView l) throws Exception {
		waitFor(() -> l.getAdapter() != null && alert() == null && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		List<String> r = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(textos(l.getAdapter().getView(i, null, l)));
		return r;
	}

	private static void escolhe(ListView l, int pos) throws Exception {
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		settle();
	}

	/** Long-press of a list row, then the item of the app's context menu dialog with that text. */
	private static void menuContexto(ListView l, int pos, String item) throws Exception {
		// The app's dialog takes the items and empties the framework's menu, which then reports nothing shown.
		l.showContextMenuForChild(l.getChildAt(pos));
		settle();
		ListView items = lista(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			Button b = items.getAdapter().getView(i, null, items).findViewById(R.id.butRowMenuItem);
			if (b.getText().toString().equals(item)) { b.performClick(); settle(); return; }
		}
		fail("no item " + item);
	}

	/** Movements opened on the imported company, with vendor 01 and the client found by its code. */
	private frmMovimentos movimentos(String cli) throws Exception {
		importCompany("01");
		alert().dismiss();
		return movimentos(startMenu(), cli);
	}

	private static void escolheCliente(Activity from, String cli) throws Exception {
		frmPesqClientes pc = started(from, frmPesqClientes.class);
		type(pc, R.id.pesqcli_txtcodigo, cli);
		click(pc, R.id.pesqcli_butpesq);
		ListView lc = pc.findViewById(R.id.lvwpesqcli);
		waitFor(() -> lc.getAdapter() != null && lc.getAdapter().getCount() > 0);
		escolhe(lc, 0);
		finishInto(pc, from, MainMod.FRMPESQCLIENTES);
		settle();
	}

	private static void escolheAnimal(Activity from, String descricao) throws Exception {
		frmPesqAnimais pa = started(from, frmPesqAnimais.class);
		type(pa, R.id.pesqanimais_txtdescricao, descricao);
		click(pa, R.id.frmpesqanimais_butpesq);
		ListView la = pa.findViewById(R.id.lvwpesqanimais);
		waitFor(() -> la.getAdapter() != null && la.getAdapter().getCount() > 0);
		escolhe(la, 0);
		finishInto(pa, from, MainMod.FRMPESQANIMAIS);
		settle();
	}

	/** The date the given number of days before today, as the app stores it. */
	private static String diasAtras(int dias) {
		return Funcoes.GetAMDFromCalendar(Funcoes.DateAdd("d", -dias, new GregorianCalendar()));
	}

	/** A history movement as the head office or a closed document leaves it. */
	private static void hist(String cli, String animal, String data, String mov, String semen) {
		DB_Empresa db = new DB_Empresa(org.robolectric.RuntimeEnvironment.getApplication(), MainMod.DB_EmpresaName);
		db.open();
		ContentValues v = new ContentValues();
		v.put("Data", data);
		v.put("Vendedor", "01");
		v.put("Cliente", cli);
		v.put("Movimento", mov);
		v.put("NumSanitario_Animal", animal);
		v.put("NumSanitario_Semen", semen);
		v.put("ProdutoDescricao", semen.isEmpty() ? "" : "Sémen " + semen);
		v.put("Quantidade", semen.isEmpty() ? 0 : 1);
		v.put("Patologia", "");
		v.put("ObsLinha", "");
		v.put("NR_MovPro", 0);
		db.Database().insertOrThrow("MovProdutoHist", null, v);
		db.close();
	}

	/** J14: the animal's history from the insemination screen's button and from a pending line's context menu. */
	@Test
	public void historicoDoAnimal() throws Exception {
		frmMovimentos m = movimentos("C0001");
		menu(m, 1);
		frmMovimentosInsInsem ins = started(m, frmMovimentosInsInsem.class);
		click(ins, R.id.movsinsemin_butHistAnimal);
		answer("Não pode consultar o histórico sem seleccionar o Animal!", AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(ins).getNextStartedActivity());
		click(ins, R.id.movsinsemin_butSelAnimal);
		escolheAnimal(ins, "Estrela");
		click(ins, R.id.movsinsemin_butHistAnimal);
		ActivityController<frmHistoricoAnimal> c = Robolectric.buildActivity(frmHistoricoAnimal.class, shadowOf(ins).getNextStartedActivity()).setup();
		frmHistoricoAnimal ha = c.get();
		String[] esperado = { "09/12/2025|PAR|0.00", "11/03/2025|CIO|0.00",
				"11/04/2025|INS|NL559812347|1.00|Dose de sémen bovino leiteiro", "12/10/2025|DIA|0.00" };
		assertEquals(List.of(esperado), linhas(ha.findViewById(R.id.lvwhistanimal)));
		assertEquals("PT312456781", ((TextView) ha.findViewById(R.id.histanimal_lblnumsanitario)).getText().toString());

		// Going to the background writes the saved state into a parcel; the screen comes back from it.
		Bundle estado = new Bundle();
		c.pause().stop().saveInstanceState(estado);
		Parcel p = Parcel.obtain();
		estado.writeToParcel(p, 0);
		p.setDataPosition(0);
		Bundle lido = p.readBundle(getClass().getClassLoader());
		frmHistoricoAnimal volta = Robolectric.buildActivity(frmHistoricoAnimal.class, ha.getIntent()).setup(lido).get();
		assertEquals(List.of(esperado), linhas(volta.findViewById(R.id.lvwhistanimal)));

		// A second animal, through a pending insemination line's context menu.
		click(ins, R.id.movsinsemin_butSelAnimal);
		escolheAnimal(ins, "Bonita");
		click(ins, R.id.movsinsemin_butSelSemen);
		frmPesqSemen ps = started(ins, frmPesqSemen.class);
		click(ps, R.id.pesqsemen_butpesq);
		ListView ls = lista(ps.findViewById(R.id.lvwpesqsemen));
		waitFor(() -> ls.getAdapter() != null && ls.getAdapter().getCount() > 0);
		escolhe(ls, 0);
		finishInto(ps, ins, MainMod.FRMPESQSEMEN);
		ListViewManager lotes = ins.findViewById(R.id.movsinsemin_lvwLotes);
		waitFor(() -> lotes._getRecordCount() > 0);
		click(ins, R.id.movsinsemin_butGravar);
		finishInto(ins, m, MainMod.FRMMOVIMENTOSINSINSE);
		settle();
		menuContexto(m.findViewById(R.id.movs_lvwMovs), 0, "Hist. do Animal");
		frmHistoricoAnimal hb = started(m, frmHistoricoAnimal.class);
		assertEquals("PT312456792", ((TextView) hb.findViewById(R.id.histanimal_lblnumsanitario)).getText().toString());
		assertEquals(List.of(), linhas(hb.findViewById(R.id.lvwhistanimal)));
	}

	/** J15: the history list, filtered by animal and client, two new records, one refused, one deleted. */
	@Test
	public void movimentosHistorico() throws Exception {
		frmMovimentos m = movimentos("C0001");
		menu(m, 6);
		frmMovimentosHistLista hl = started(m, frmMovimentosHistLista.class);
		ListView lv = hl.findViewById(R.id.lvwhistmov);
		assertEquals(List.of("09/12/2025|PAR|PT312456781|Estrela|Parto normal, vitela", "11/03/2025|CIO|PT312456781|Estrela",
				"11/04/2025|INS|PT312456781|Estrela", "12/10/2025|DIA|PT312456781|Estrela|Gestante 36 dias"), linhas(lv));
		// An imported record is not deleted here.
		lv.showContextMenuForChild(lv.getChildAt(0));
		assertEquals("O registo Seleccionado já foi integrado. Elimine no WLocalVet!", ShadowToast.getTextOfLatestToast());

		// Filtered by an animal with no history yet; a new record without an animal is refused.
		click(hl, R.id.movhistlista_butSelAnimal);
		escolheAnimal(hl, "Bonita");
		assertEquals(List.of(), linhas(lv));
		click(hl, R.id.movhistlista_butClrAnimal);
		menu(hl, Menu.FIRST);
		frmMovimentosHistIns hi = started(hl, frmMovimentosHistIns.class);
		click(hi, R.id.movinshist_butGravar);
		answer("Não pode gravar sem indicar o Animal!", AlertDialog.BUTTON_POSITIVE);
		assertFalse(hi.isFinishing());
		click(hi, R.id.movinshist_butSelAnimal);
		escolheAnimal(hi, "Bonita");
		grava(hi, hl, 0, "Cio observado");
		menu(hl, Menu.FIRST);
		grava(started(hl, frmMovimentosHistIns.class), hl, 3, "");
		String hoje = Funcoes.gData(Funcoes.getCurrentDateAMD());
		assertEquals(List.of(hoje + "|CIO|PT312456792|Bonita|Cio observado", hoje + "|PAR|PT312456792|Bonita"), linhas(lv));
		assertEquals("CIO|Cio observado|01|C0001", one("select h.Movimento||'|'||h.ObsLinha||'|'||p.Vendedor||'|'||p.Cliente from MovProdutoHist h"
				+ " join MovProduto p on p.NumRegisto=h.NR_MovPro and p.Movimento=h.Movimento where h.NumSanitario_Animal='PT312456792' order by h.NumRegisto"));

		// The first is deleted, with the movement it wrote.
		menuContexto(lv, 0, "Eliminar Registo");
		answer("Pretende Eliminar o Registo Seleccionado?", AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(hoje + "|PAR|PT312456792|Bonita"), linhas(lv));
		assertEquals("PAR", one("select group_concat(Movimento) from MovProdutoHist where NumSanitario_Animal='PT312456792'"));
		assertEquals("PAR", one("select group_concat(Movimento) from MovProduto where NumSanitario_Animal='PT312456792'"));

		// Another client: the animal filter goes, the client's history shows.
		click(hl, R.id.movhistlista_butSelCli);
		escolheCliente(hl, "C0002");
		assertEquals(List.of("10/20/2025|INS|PT318774120|Laranja", "11/25/2025|VET|PT318774131|Serrana|Quarto posterior esquerdo"), linhas(lv));
	}

	/** J15 opened with no client and no vendor: a reload, the animal search, holding save, saving without a vendor. */
	@Test
	public void historicoSemClienteNemVendedor() throws Exception {
		importCompany("01");
		alert().dismiss();
		startMenu();
		frmMovimentosHistLista hl = Robolectric.buildActivity(frmMovimentosHistLista.class,
				frmMovimentosHistLista.GetBaseIntent(app, null, null, null)).setup().get();
		ListView lv = hl.findViewById(R.id.lvwhistmov);
		int n = linhas(lv).size();

		// A reload keeps the rows shown until it hands its own over.
		List<Runnable> fila = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(fila::add);
		hl.findViewById(R.id.movhistlista_butClrAnimal).performClick();
		hist("C0002", "PT318774120", diasAtras(1), "CIO", "");
		fila.remove(0).run();
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(n + 1, linhas(lv).size());

		// The animal searches open without an owner; a record without a client is refused.
		click(hl, R.id.movhistlista_butSelAnimal);
		escolheAnimal(hl, "Bonita");
		menu(hl, Menu.FIRST);
		frmMovimentosHistIns hi = started(hl, frmMovimentosHistIns.class);
		click(hi, R.id.movinshist_butSelAnimal);
		escolheAnimal(hi, "Laranja");
		click(hi, R.id.movinshist_butGravar);
		answer("sem indicar o Cliente", AlertDialog.BUTTON_POSITIVE);

		// With a client and still no vendor the record is saved; holding save first only shows its hint.
		click(hl, R.id.movhistlista_butSelCli);
		escolheCliente(hl, "C0001");
		menu(hl, Menu.FIRST);
		hi = started(hl, frmMovimentosHistIns.class);
		click(hi, R.id.movinshist_butSelAnimal);
		escolheAnimal(hi, "Bonita");
		MovimentosTest.pressiona(hi.findViewById(R.id.movinshist_butGravar));
		assertFalse(hi.isFinishing());
		grava(hi, hl, 0, "Sem vendedor");
		assertEquals("CIO||C0001", one("select Movimento||'|'||Vendedor||'|'||Cliente from MovProdutoHist where ObsLinha='Sem vendedor'"));
	}

	/** Saves a history record of the chosen type (position in the list of types) and hands it back to the list. */
	private static void grava(frmMovimentosHistIns hi, frmMovimentosHistLista hl, int tipo, String obs) throws Exception {
		((Spinner) hi.findViewById(R.id.movinshist_eselMovimento)).setSelection(tipo);
		type(hi, R.id.movinshist_editObservacoes, obs);
		settle();
		click(hi, R.id.movinshist_butGravar);
		assertTrue(hi.isFinishing());
		finishInto(hi, hl, MainMod.FRMMOVIMENTOSHISTINS);
		settle();
	}

	/** The history list of the client, as the movements menu opens it. */
	private frmMovimentosHistLista historico(String cli) throws Exception {
		frmMovimentos m = movimentos(cli);
		menu(m, 6);
		frmMovimentosHistLista hl = started(m, frmMovimentosHistLista.class);
		linhas(hl.findViewById(R.id.lvwhistmov));
		return hl;
	}

	/** The control map's filter screen: the option (radio id), its days (field id) when given, applied. */
	private static List<String> filtra(frmMapaControloAnimal mc, int opcao, int campo, String dias) throws Exception {
		click(mc, R.id.mpctrlanimal_butfiltros);
		frmMapaControloAnimal_Filtros mf = started(mc, frmMapaControloAnimal_Filtros.class);
		mf.findViewById(opcao).performClick();
		if (campo != 0) {
			assertTrue(mf.findViewById(campo).requestFocus());
			type(mf, campo, dias);
		}
		click(mf, R.id.mpctrlanimalft_butAplicar);
		finishInto(mf, mc, MainMod.FRMMAPACONTROLOANIMAL_FILTROS);
		return linhas(mc.findViewById(R.id.mpctrlanimal_lvwresultados));
	}

	/** J16: the control map of the client, then of all clients, from the history list's menu. */
	@Test
	public void mapaControloAnimal() throws Exception {
		frmMovimentosHistLista hl = historico("C0001");
		menu(hl, Menu.FIRST + 2);
		frmMapaControloAnimal mc = started(hl, frmMapaControloAnimal.class);
		String hoje = Funcoes.gData(Funcoes.getCurrentDateAMD());
		assertEquals("Data Referência: " + hoje + "\r\nCliente: C0001 - Casal da Ribeira - Sociedade Agrícola, Lda\r\nSó animais activos\r\nSem excepções",
				((TextView) mc.findViewById(R.id.mpctrlanimal_descfiltros)).getText().toString());
		assertNull(((ListView) mc.findViewById(R.id.mpctrlanimal_lvwresultados)).getAdapter());
		assertEquals(List.of("PT312456781 Estrela|11/04/2025|12/10/2025|Gestante 36 dias|(36 dias)"),
				filtra(mc, R.id.mpctrlanimalft_opSemFiltros, 0, ""));

		click(mc, R.id.mpctrlanimal_butfiltros);
		frmMapaControloAnimal_Filtros mf = started(mc, frmMapaControloAnimal_Filtros.class);
		click(mf, R.id.mpctrlanimalft_butClrCliente);
		click(mf, R.id.mpctrlanimalft_butAplicar);
		finishInto(mf, mc, MainMod.FRMMAPACONTROLOANIMAL_FILTROS);
		assertEquals(List.of("PT312456781", "PT318774120", "PT318774131", "PT320015467"), animais(linhas(mc.findViewById(R.id.mpctrlanimal_lvwresultados))));
		assertTrue(((TextView) mc.findViewById(R.id.mpctrlanimal_descfiltros)).getText().toString().contains("Todos os Clientes"));

		// With no client chosen, the animal is chosen among every owner's animals.
		click(mc, R.id.mpctrlanimal_butfiltros);
		mf = started(mc, frmMapaControloAnimal_Filtros.class);
		click(mf, R.id.mpctrlanimalft_butSelAnimal);
		escolheAnimal(mf, "Serrana");
		click(mf, R.id.mpctrlanimalft_butAplicar);
		finishInto(mf, mc, MainMod.FRMMAPACONTROLOANIMAL_FILTROS);
		assertEquals(List.of("PT318774131"), animais(linhas(mc.findViewById(R.id.mpctrlanimal_lvwresultados))));
	}

	/** J17: productivity of the client for last year's range, then of all clients. */
	@Test
	public void analiseProdutividade() throws Exception {
		frmMovimentosHistLista hl = historico("C0001");
		menu(hl, Menu.FIRST + 3);
		frmAnaliseProdutividade ap = started(hl, frmAnaliseProdutividade.class);
		ListView lv = ap.findViewById(R.id.lvwanal);
		assertEquals(List.of(), linhas(lv));
		((Edata) ap.findViewById(R.id.analprod_edatIni)).setDataAMD("2025-01-01");
		((Edata) ap.findViewById(R.id.analprod_edatFim)).setDataAMD("2025-12-31");
		click(ap, R.id.analprod_butPesq);
		assertEquals(List.of("Total de Inseminações|Total executado|1|Total com sucesso  (100.00%)|1|Total sem sucesso  (0.00%)|0",
				"Inseminação (1ª)|Total executado|1|Total com sucesso  (100.00%)|1|Total sem sucesso  (0.00%)|0",
				"Diagnóstico|Total executado|1|Total com sucesso  (0.00%)|0|Total sem sucesso  (0.00%)|0"), linhas(lv));
		click(ap, R.id.analprod_butClrCliente);
		assertEquals("Todos os Clientes", ((TextView) ap.findViewById(R.id.analprod_lblCliente)).getText().toString());
		assertEquals("Total de Inseminações|Total executado|2|Total com sucesso  (50.00%)|1|Total sem sucesso  (50.00%)|1", linhas(lv).get(0));
	}

	/** J18: the client's animals in gestation, sorted by a column's header. */
	@Test
	public void inseminacoesPartos() throws Exception {
		frmMovimentos m = movimentos("C0001");
		hist("C0001", "PT312456792", diasAtras(30), "INS", "NL559812347");
		hist("C0001", "PT312456803", diasAtras(100), "INS", "US074128563");
		hist("C0001", "PT312456803", diasAtras(121), "INS", "US074128563");
		menu(m, 5);
		frmHistInseminaParto hp = started(m, frmHistInseminaParto.class);
		assertEquals("BCL0412", ((TextView) hp.findViewById(R.id.frmhistinseminaparto_numsercla)).getText().toString());
		String bonita = "PT312456792|Bonita|" + Funcoes.gData(diasAtras(30)) + "|1|Sémen NL559812347|252|" + Funcoes.gData(diasAtras(-252));
		String mimosa = "PT312456803|Mimosa|" + Funcoes.gData(diasAtras(100)) + "|2|Sémen US074128563|182|" + Funcoes.gData(diasAtras(-182));
		assertEquals(List.of(bonita, mimosa), grelha(hp, R.id.lvwHistorico));
		cabecalho(hp, "D.P.").performClick();
		settle();
		assertEquals(List.of(mimosa, bonita), grelha(hp, R.id.lvwHistorico));
	}

	private static TextView cabecalho(View v, String texto) {
		if (v instanceof EButton && ((TextView) v).getText().toString().equals(texto)) return (TextView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = cabecalho(((ViewGroup) v).getChildAt(i), texto);
			if (t != null) return t;
		}
		return null;
	}

	private static TextView cabecalho(Activity a, String texto) {
		return cabecalho(a.getWindow().getDecorView(), texto);
	}

	/** The rows a ListViewManager shows. */
	private static List<String> grelha(Activity a, int id) throws Exception {
		return linhas(lista(a.findViewById(id)));
	}

	/** Attempts are the inseminations closer than the calving break to the next; the expected calving is the last one plus the gestation. */
	@Test
	public void tentativasEDataPrevista() throws Exception {
		frmMovimentos m = movimentos("C0001");
		hist("C0001", "PT312456792", diasAtras(100), "INS", "NL559812347");
		hist("C0001", "PT312456792", diasAtras(140), "INS", "US074128563");
		hist("C0001", "PT312456792", diasAtras(230), "INS", "US074128563");
		hist("C0001", "PT312456803", diasAtras(20), "INS", "FR296541870");
		hist("C0001", "PT312456803", diasAtras(400), "INS", "FR296541870");
		hist("C0001", "PT312456803", diasAtras(800), "INS", "FR296541870");
		menu(m, 5);
		frmHistInseminaParto hp = started(m, frmHistInseminaParto.class);
		assertEquals(List.of("PT312456792|Bonita|" + Funcoes.gData(diasAtras(100)) + "|2|Sémen NL559812347|182|" + Funcoes.gData(diasAtras(-182)),
				"PT312456803|Mimosa|" + Funcoes.gData(diasAtras(20)) + "|1|Sémen FR296541870|262|" + Funcoes.gData(diasAtras(-262))),
				grelha(hp, R.id.lvwHistorico));
	}

	/** The map's exceptions: heat without insemination (1), no diagnosis (2), no calving (3), no heat after calving (4). */
	@Test
	public void filtrosDoMapa() throws Exception {
		frmMovimentosHistLista hl = historico("C0001");
		hist("C0001", "PT312456792", diasAtras(300), "INS", "NL559812347");
		hist("C0001", "PT312456792", diasAtras(20), "PAR", "");
		hist("C0001", "PT312456792", diasAtras(5), "CIO", "");
		hist("C0001", "PT312456803", diasAtras(330), "INS", "NL559812347");
		hist("C0001", "PT312456803", diasAtras(305), "DIA", "");
		hist("C0001", "PT312456803", diasAtras(50), "PAR", "");
		menu(hl, Menu.FIRST + 2);
		frmMapaControloAnimal mc = started(hl, frmMapaControloAnimal.class);
		assertEquals(List.of("PT312456781", "PT312456792", "PT312456803"), animais(filtra(mc, R.id.mpctrlanimalft_opSemFiltros, 0, "")));
		List<String> op1 = filtra(mc, R.id.mpctrlanimalft_opSemInsComCio, R.id.mpctrlanimalft_eintSemInsComCio, "10");
		assertEquals(List.of("PT312456792 Bonita|" + Funcoes.gData(diasAtras(300)) + "|" + Funcoes.gData(diasAtras(20)) + "|(280 dias)|"
				+ Funcoes.gData(diasAtras(5)) + "|(5 dias)"), op1);
		assertEquals(List.of(), filtra(mc, R.id.mpctrlanimalft_opSemInsComCio, R.id.mpctrlanimalft_eintSemInsComCio, "4"));
		// A count of a thousand days or more is kept as typed for the next time.
		filtra(mc, R.id.mpctrlanimalft_opSemInsComCio, R.id.mpctrlanimalft_eintSemInsComCio, "1200");
		click(mc, R.id.mpctrlanimal_butfiltros);
		assertEquals(1200, ((Inteiro) started(mc, frmMapaControloAnimal_Filtros.class).findViewById(R.id.mpctrlanimalft_eintSemInsComCio)).getValor());
		// Estrela was diagnosed 36 days after, Mimosa 25 days after, Bonita never.
		assertEquals(List.of("PT312456781", "PT312456792"), animais(filtra(mc, R.id.mpctrlanimalft_opSemDiaComInsem, R.id.mpctrlanimalft_eintSemDiaComInsem, "30")));
		assertTrue(((TextView) mc.findViewById(R.id.mpctrlanimal_descfiltros)).getText().toString().endsWith("Animais sem diagnóstico 30 dias após a inseminação"));
		assertEquals(List.of("PT312456781"), animais(filtra(mc, R.id.mpctrlanimalft_opSemParAboAposInsem, R.id.mpctrlanimalft_eintSemParAboAposInsem, "40")));
		assertEquals(List.of("PT312456803"), animais(filtra(mc, R.id.mpctrlanimalft_opSemCioAposParAbor, R.id.mpctrlanimalft_eintSemCioAposParAbor, "30")));
		assertEquals(List.of(), filtra(mc, R.id.mpctrlanimalft_opSemCioAposParAbor, R.id.mpctrlanimalft_eintSemCioAposParAbor, "51"));
	}

	private static List<String> animais(List<String> linhas) {
		List<String> r = new ArrayList<>();
		for (String l : linhas) r.add(l.substring(0, l.indexOf(' ')));
		return r;
	}

	/** Productivity counts each insemination by its order, a following movement as its success, and the diagnoses' outcomes. */
	@Test
	public void numerosDaProdutividade() throws Exception {
		frmMovimentosHistLista hl = historico("C0001");
		hist("C0001", "PT312456792", diasAtras(150), "INS", "NL559812347");
		hist("C0001", "PT312456792", diasAtras(129), "INS", "NL559812347");
		hist("C0001", "PT312456792", diasAtras(90), "DIA", "");
		hist("C0001", "PT312456792", diasAtras(10), "PAR", "");
		hist("C0001", "PT312456803", diasAtras(100), "INS", "NL559812347");
		hist("C0001", "PT312456803", diasAtras(40), "ABO", "");
		menu(hl, Menu.FIRST + 3);
		frmAnaliseProdutividade ap = started(hl, frmAnaliseProdutividade.class);
		((Edata) ap.findViewById(R.id.analprod_edatIni)).setDataAMD(diasAtras(200));
		click(ap, R.id.analprod_butPesq);
		ListView lv = ap.findViewById(R.id.lvwanal);
		assertEquals(List.of("Total de Inseminações|Total executado|3|Total com sucesso  (66.67%)|2|Total sem sucesso  (33.33%)|1",
				"Inseminação (1ª)|Total executado|2|Total com sucesso  (50.00%)|1|Total sem sucesso  (50.00%)|1",
				"Inseminação (2ª)|Total executado|1|Total com sucesso  (100.00%)|1|Total sem sucesso  (0.00%)|0",
				"Diagnóstico|Total executado|1|Total com sucesso  (0.00%)|1|Total sem sucesso  (0.00%)|1"), linhas(lv));
		// From a start after Bonita's inseminations only Mimosa counts.
		((Edata) ap.findViewById(R.id.analprod_edatIni)).setDataAMD(diasAtras(120));
		// While that search runs, the rows on show stay those of the last one.
		clickRunningTaskInline(ap, R.id.analprod_butPesq);
		assertEquals(4, lv.getAdapter().getCount());
		click(ap, R.id.analprod_butPesq);
		assertEquals("Total de Inseminações|Total executado|1|Total com sucesso  (100.00%)|1|Total sem sucesso  (0.00%)|0", linhas(lv).get(0));
	}
}
