/*
 * Runs the screen where a seller records insemination and veterinary movement lines for one client
 * and then closes them into a document. On a fresh start it asks for a seller. Picking a client
 * makes LoadMovs read that client's stored Movimentos rows into mrecs, which MovimentosAdapter
 * shows in lvwMovs; each insertion screen hands back a LinhaMov that is appended to the list.
 * Closing runs VerificaQuantidadesLancamentos, then ShowEncerraDoc, then the closing screen, whose
 * result feeds FechaDocs; on success the grid reloads and, if copies were asked for, the Bluetooth
 * printer is set up and ImprimeClass prints them. mrecs, mcli, mvend and mproforma are shared by
 * all these steps and survive recreation through the saved instance state.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmMovimentos extends Activity {
	private TextView lblVendedor;
	private ImageButton butSelCli;
	private TextView lblCliDesc;
	private TextView lblCliMorada;
	private TextView lblCliLocalidade;
	private TextView lblCliContrib;

	private CheckBox chkManterAnimal;
	private CheckBox chkManterSemen;
	private CheckBox chkManterProduto;

	private ListView lvwMovs;
	private Context mctx;
	private Vendedor mvend;
	private Cliente mcli;
	/**
	 * Client whose lines are currently in mrecs. SetCli compares its Codigo with the newly chosen
	 * client to decide whether the list must be cleared.
	 */
	private Cliente mlastcli = null;
	private MenuItem mnuIns;
	private MenuItem mnuVet;
	private MenuItem mnuInsSemFac;
	private MenuItem mnuInseminaPartos;
	private MenuItem mnuEncerraDoc;
	private MenuItem mnuMovimentosHist;
	/**
	 * Chooses the tablet layouts (the _tab variants) and the 64px menu icons instead of the 48px
	 * ones.
	 */
	private boolean isBigDisplay = false;

	/**
	 * Last animal, semen and product, each kept only while its Manter checkbox is ticked, and
	 * passed to the insertion screens to prefill the next line.
	 */
	private Animal multanimal;
	private Semen multsemen;
	private Produto multpro;
	/**
	 * Lines shown in the grid. LoadMovs and state restore replace this list object, which is why
	 * the adapter reads the field on every call instead of holding its own reference.
	 */
	private ArrayList<LinhaMov> mrecs = new ArrayList<LinhaMov>();
	private MovimentosAdapter madapter = new MovimentosAdapter();
	/**
	 * True when the document is pro forma. LoadMovs sets it from the Proforma column and the
	 * "Inseminação s/ Fac." menu toggles it. While it is true the client labels turn red and the
	 * veterinary menu is disabled.
	 */
	private boolean mproforma = false;
	/**
	 * Printer address and model come from saved settings in onCreate. The model stays 0 when the
	 * stored text is not an integer.
	 */
	private String m_printeraddr = "";
	private int m_printermodel = 0;
	private BluetoothPrinter zprinter;
	/**
	 * Number of copies to print, returned by the closing screen. Zero skips printing after a
	 * successful close.
	 */
	private int mnumvias = 0;

	/**
	 * Type, number and date of the document to print, copied from the closing result before
	 * printing starts, and read by ImprimeClass.
	 */
	private String mImpTipo = "";
	private String mImpNumero = "";
	private String mImpData = "";

	/**
	 * Values returned by the closing screen. onActivityResult checks them and FechaDocs passes
	 * them on to GravaMovimentos.EncerraDocumento.
	 */
	private Cliente m_cligrava = null;
	private String m_tipo = "";
	private String m_pagacomo = "";
	private String m_numero = "";
	private String m_sdata = "";
	private String m_ulthash = "";

	/**
	 * Document built by ShowEncerraDoc to check the VAT groups and the total. It is replaced by
	 * the "DOC" extra from the closing screen and set to null after a successful close that
	 * prints.
	 */
	private Documento mdoc;
	/**
	 * Line under the context menu. It is set when the menu is built and read by both context
	 * actions.
	 */
	private LinhaMov mlinhasel;

	/**
	 * Semen entries not fully consumed, filled in the background by VerificaQuantidadesLancamentos
	 * and listed in its confirmation prompt.
	 */
	private ArrayList<String> mVerQuantLancSemen = new ArrayList<String>();

	/**
	 * Item ids for the grid's context menu, matched in onContextItemSelected.
	 */
	private static int cmnuEliminaLinha = 10;
	private static int cmnuHistAnimal = 11;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static int mnu_Insemina = 1;
	private static int mnu_Vet = 2;
	private static int mnu_InseminaSemFactura = 3;
	private static int mnu_EncerraDoc = 4;
	private static int mnu_HistInseminaPartos = 5;
	private static int mnu_MovimentosHist = 6;

	public frmMovimentos() {
		super();
	}

	/**
	 * Plain explicit intent with no extras, because the seller and the client are both chosen
	 * inside this screen.
	 */
	public static Intent GetBaseIntent(Context context) {
		Intent base = new Intent(context, frmMovimentos.class);
		return base;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isBigDisplay = Funcoes.IsBigDisplay(this);

		mctx = this;

		// The tablet layout and the phone layout must both contain every view id looked up below,
		// or findViewById returns null.
		if (isBigDisplay) {
			setContentView(R.layout.frmmovimentos_tab);
		} else {
			setContentView(R.layout.frmmovimentos);
		}

		this.m_printeraddr = SaveSettings
				.getStringSetting(this.mctx, "zprinter", "");
		// A non-numeric model setting is ignored and m_printermodel keeps its default of 0.
		try {
			this.m_printermodel = Integer.valueOf(SaveSettings.getStringSetting(
					mctx, "model", "0"));
		} catch (Exception e) {

		}

		Funcoes.SetCorCab(this, R.id.cabmovs_Tipo);
		Funcoes.SetCorCab(this, R.id.cabmovs_Animal);
		Funcoes.SetCorCab(this, R.id.cabmovs_Semen);
		Funcoes.SetCorCab(this, R.id.cabmovs_Qty);
		Funcoes.SetCorCab(this, R.id.cabmovs_Preco);
		Funcoes.SetCorCab(this, R.id.cabmovs_Patologia);
		Funcoes.SetCorCab(this, R.id.cabmovs_Observacoes);
		Funcoes.SetCorCab(this, R.id.cabmovs_Armazem);
		Funcoes.SetCorCab(this, R.id.cabmovs_Data);
		Funcoes.SetCorCab(this, R.id.cabmovs_Raca);
		Funcoes.SetCorCab(this, R.id.cabmovs_Produto);
		Funcoes.SetCorCab(this, R.id.cabmovs_ProdutoDesc);
		Funcoes.SetCorCab(this, R.id.cabmovs_GuiaRef);
		Funcoes.SetCorCab(this, R.id.cabmovs_Lote);
		Funcoes.SetCorCab(this, R.id.cabmovs_DataValidade);
		Funcoes.SetCorCab(this, R.id.cabmovs_DataFabrico);
		Funcoes.SetCorCab(this, R.id.cabmovs_Localizacao);

		this.lblVendedor = (TextView) this.findViewById(R.id.movs_lblvendedor);
		this.butSelCli = (ImageButton) this.findViewById(R.id.movs_butSelCli);
		this.lblCliDesc = (TextView) this.findViewById(R.id.movs_lblDescricao);
		this.lblCliMorada = (TextView) this.findViewById(R.id.movs_lblMorada);
		this.lblCliLocalidade = (TextView) this
				.findViewById(R.id.movs_lblLocalidade);
		this.lblCliContrib = (TextView) this
				.findViewById(R.id.movs_lblContribuinte);

		this.chkManterAnimal = (CheckBox) this
				.findViewById(R.id.movs_chkManterAnimal);
		this.chkManterSemen = (CheckBox) this
				.findViewById(R.id.movs_chkManterSemen);
		this.chkManterProduto = (CheckBox) this
				.findViewById(R.id.movs_chkManterProduto);

		this.lvwMovs = (ListView) this.findViewById(R.id.movs_lvwMovs);

		// The chosen client comes back through onActivityResult under request code
		// FRMPESQCLIENTES.
		this.butSelCli.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = frmPesqClientes.GetBaseIntent(mctx);
				startActivityForResult(intent, MainMod.FRMPESQCLIENTES);
			}
		});

		this.butSelCli
				.setOnLongClickListener(new View.OnLongClickListener() {

					public boolean onLongClick(View v) {
						Toast.makeText(mctx,
								"Seleccionar Cliente para efectuar movimentos.",
								Toast.LENGTH_SHORT).show();
						return false;
					}
				});

		// The items are added to the standard context menu, which is then handed to
		// ContextMenuDialog, and its selection is routed back to onContextItemSelected. mlinhasel
		// is taken from the pressed position before either action can run.
		this.lvwMovs
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {

						menu.setHeaderTitle("Op\u00e7\u00f5es diversas");
						menu.add(0, frmMovimentos.cmnuEliminaLinha, 1, "Eliminar Linha");
						menu.add(0, frmMovimentos.cmnuHistAnimal, 2,"Hist. do Animal");

						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						mlinhasel = mrecs.get(info.position);

						ContextMenuDialog cd = new ContextMenuDialog(mctx,
								"Op\u00e7\u00f5es diversas");

						cd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
							public void onMenu(MenuItem item) {
								onContextItemSelected(item);
							}
						});

						cd.PrepareDialog(menu);
					}

				});

		// Every restored key is optional, and a missing key leaves the field at its default. On a
		// fresh start (else branch) seller selection opens at once, and cancelling it finishes
		// this activity.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("vendedor")) {
				this.mvend = (Vendedor) savedInstanceState.getSerializable("vendedor");
			}

			if (savedInstanceState.containsKey("cliente")) {
				this.mcli = (Cliente) savedInstanceState.getSerializable("cliente");
			}

			if (savedInstanceState.containsKey("chkmanteranimal")) {
				this.chkManterAnimal.setChecked(savedInstanceState.getBoolean("chkmanteranimal"));
			}

			if (savedInstanceState.containsKey("chkmantersemen")) {
				this.chkManterSemen.setChecked(savedInstanceState.getBoolean("chkmantersemen"));
			}

			if (savedInstanceState.containsKey("chkmanterproduto")) {
				this.chkManterProduto.setChecked(savedInstanceState.getBoolean("chkmanterproduto"));
			}

			if (savedInstanceState.containsKey("ultanimal")) {
				this.multanimal = (Animal) savedInstanceState.getSerializable("ultanimal");
			}

			if (savedInstanceState.containsKey("ultsemen")) {
				this.multsemen = (Semen) savedInstanceState.getSerializable("ultsemen");
			}

			if (savedInstanceState.containsKey("ultpro")) {
				this.multpro = (Produto) savedInstanceState.getSerializable("ultpro");
			}

			if (savedInstanceState.containsKey("recs")) {
				this.mrecs = (ArrayList<LinhaMov>) savedInstanceState.getSerializable("recs");
			}

			if (savedInstanceState.containsKey("proforma")) {
				this.mproforma = savedInstanceState.getBoolean("proforma");
			}

		} else {
			Intent intent = frmSelVendedores.GetBaseIntent(mctx);
			startActivityForResult(intent, MainMod.FRMSELVENDEDORES);
		}

		// After a restore, mlastcli is still null, so the restored lines are kept. SetCli binds
		// them directly when the list is not empty, and otherwise reloads from the database.
		this.SetCli();

		if (this.mvend != null) {
			this.lblVendedor.setText(this.mvend.Descricao);
		}
	}

	/**
	 * Deleting asks for confirmation first. The database row is removed by NumRegisto before the
	 * line leaves mrecs, so if the delete throws, the line stays on screen. The database is closed
	 * whether or not the delete succeeded.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == frmMovimentos.cmnuEliminaLinha) {
			Alert a = new Alert(mctx);
			a.ShowOkCancelAlert("Confirmação:", "Pretende Eliminar a Linha Seleccionada?");
			a.setOnRetAlertListener(new Alert.RetAlertListener() {

				public void RetAlert(Context ctx, int ret, String input,String tag0, String tag1) {
					if (ret == Alert.Button1){
						int numregisto = mlinhasel.NumRegisto;
					
						DB_Empresa mDB;
						mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
						mDB.open();
						try {
							mDB.Database().delete("Movimentos",
									"NumRegisto=?", new String[] { String.valueOf(numregisto)});
							
							mrecs.remove(mlinhasel);
							madapter.notifyDataSetChanged();
							EnableMenus();
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						mDB.close();
					}

				}
			});

		} else if(item.getItemId() == frmMovimentos.cmnuHistAnimal){

			// The history screen gets the animal loaded by the line's animal code, not the animal
			// object from the line.
			Animal ani = Animal.LoadAnimal(mctx, mlinhasel.Animal);
			Intent i = frmHistoricoAnimal.GetBaseIntent(mctx, ani);
			startActivity(i);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are split into groups 1 to 3. Calling EnableMenus before returning makes the first
		// display of the menu match the current client, seller and document state.
		mnuIns = menu.add(1, mnu_Insemina, 1, "Inseminação");
		mnuVet = menu.add(1, mnu_Vet, 2, "Veterinária");
		mnuInsSemFac = menu.add(2, mnu_InseminaSemFactura, 3,"Inseminação s/ Fac.");
		mnuInseminaPartos = menu.add(2, mnu_HistInseminaPartos, 4,"Insem./Partos");
		mnuEncerraDoc = menu.add(3, mnu_EncerraDoc, 5, "Encerrar Documento");
		mnuMovimentosHist = menu.add(2, mnu_MovimentosHist, 6,"Histórico de Movimentos do Animal");

		this.EnableMenus();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Pro forma is marked by red client labels. Otherwise the labels copy the seller label's
	 * current colour, which undoes a previous red.
	 */
	private void SetLabelProforma() {
		try {
			if (this.mproforma == true) {
				this.lblCliDesc.setTextColor(Color.RED);
				this.lblCliMorada.setTextColor(Color.RED);
				this.lblCliLocalidade.setTextColor(Color.RED);
				this.lblCliContrib.setTextColor(Color.RED);
			} else {
				this.lblCliDesc.setTextColor(this.lblVendedor
						.getCurrentTextColor());
				this.lblCliMorada.setTextColor(this.lblVendedor
						.getCurrentTextColor());
				this.lblCliLocalidade.setTextColor(this.lblVendedor
						.getCurrentTextColor());
				this.lblCliContrib.setTextColor(this.lblVendedor
						.getCurrentTextColor());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets menu states in two passes. The first pass depends on the client: with no client, every
	 * item is disabled and shows a _bw icon. With a client, the veterinary item is disabled under
	 * pro forma, and "s/ Fac." is enabled only while the grid is empty. The second pass depends on
	 * the seller. For example, with a client, two lines, no pro forma and a seller whose
	 * ArmazemIns is blank, insemination and "s/ Fac." end up disabled while veterinary and closing
	 * stay enabled.
	 */
	private void EnableMenus() {
		if (this.mcli == null) {
			if (this.mnuIns != null) {
				this.mnuIns.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuIns.setIcon(R.drawable.injection_64_bw);
				}else{
					this.mnuIns.setIcon(R.drawable.injection_48_bw);
				}
			}
			if (this.mnuVet != null) {
				this.mnuVet.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuVet.setIcon(R.drawable.doctor_64_bw);
				}else{
					this.mnuVet.setIcon(R.drawable.doctor_48_bw);
				}
			}
			if (this.mnuEncerraDoc != null) {
				this.mnuEncerraDoc.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuEncerraDoc.setIcon(R.drawable.document_lock_64_bw);
				}else{
					this.mnuEncerraDoc.setIcon(R.drawable.document_lock_48_bw);
				}
			}
			
			if (this.mnuInsSemFac != null) {
				this.mnuInsSemFac.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuInsSemFac.setIcon(R.drawable.document_delete_64_bw);
				}else{
					this.mnuInsSemFac.setIcon(R.drawable.document_delete_48_bw);
				}
			}
			
			if (this.mnuInseminaPartos != null) {
				this.mnuInseminaPartos.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuInseminaPartos.setIcon(R.drawable.cow_64_bw);
				}else{
					this.mnuInseminaPartos.setIcon(R.drawable.cow_48_bw);
				}
				
			}

			if (this.mnuMovimentosHist != null) {
				this.mnuMovimentosHist.setEnabled(false);
				
				if(isBigDisplay == true){
					this.mnuMovimentosHist.setIcon(R.drawable.history_64_bw);
				}else{
					this.mnuMovimentosHist.setIcon(R.drawable.history_48_bw);
				}
			}

		} else {
			if (this.mnuIns != null) {
				this.mnuIns.setEnabled(true);

				if(isBigDisplay == true){
					this.mnuIns.setIcon(R.drawable.injection_64);
				}else{
					this.mnuIns.setIcon(R.drawable.injection_48);
				}
			}
			if (this.mnuVet != null) {
				if (this.mproforma == true) {
					this.mnuVet.setEnabled(false);
					
					if(isBigDisplay == true){
						this.mnuVet.setIcon(R.drawable.doctor_64_bw);
					}else{
						this.mnuVet.setIcon(R.drawable.doctor_48_bw);
					}
				} else {
					this.mnuVet.setEnabled(true);
					
					if(isBigDisplay == true){
						this.mnuVet.setIcon(R.drawable.doctor_64);
					}else{
						this.mnuVet.setIcon(R.drawable.doctor_48);
					}
				}

			}
			
			if (this.mnuInsSemFac != null) {
				if (this.mrecs.size() != 0) {
					this.mnuInsSemFac.setEnabled(false);
					
					if(isBigDisplay == true){
						this.mnuInsSemFac.setIcon(R.drawable.document_delete_64_bw);
					}else{
						this.mnuInsSemFac.setIcon(R.drawable.document_delete_48_bw);
					}
				} else {
					this.mnuInsSemFac.setEnabled(true);
					
					if(isBigDisplay == true){
						this.mnuInsSemFac.setIcon(R.drawable.document_delete_64);
					}else{
						this.mnuInsSemFac.setIcon(R.drawable.document_delete_48);
					}
				}
			}
			if (this.mnuEncerraDoc != null) {
				this.mnuEncerraDoc.setEnabled(true);
				if(isBigDisplay == true){
					this.mnuEncerraDoc.setIcon(R.drawable.document_lock_64);
				}else{
					this.mnuEncerraDoc.setIcon(R.drawable.document_lock_48);
				}
			}
			if (this.mnuInseminaPartos != null) {
				this.mnuInseminaPartos.setEnabled(true);
				
				if(isBigDisplay == true){
					this.mnuInseminaPartos.setIcon(R.drawable.cow_64);
				}else{
					this.mnuInseminaPartos.setIcon(R.drawable.cow_48);
				}
			}
			
			if (this.mnuMovimentosHist != null) {
				this.mnuMovimentosHist.setEnabled(true);
				if(isBigDisplay == true){
					this.mnuMovimentosHist.setIcon(R.drawable.history_64);
				}else{
					this.mnuMovimentosHist.setIcon(R.drawable.history_48);
				}
			}
		}

		// A blank insemination warehouse on the seller blocks the insemination entries, and having
		// no seller blocks the veterinary and "s/ Fac." entries. Icons are not changed in this
		// pass.
		if (this.mvend != null) {
			if (this.mvend.ArmazemIns.trim().length() == 0) {
				if (this.mnuIns != null) {
					this.mnuIns.setEnabled(false);
				}
				if (this.mnuInsSemFac != null) {
					this.mnuInsSemFac.setEnabled(false);
				}

			}
		} else {
			if (this.mnuVet != null) {
				this.mnuVet.setEnabled(false);
			}
			if (this.mnuInsSemFac != null) {
				this.mnuInsSemFac.setEnabled(false);
			}
		}

		this.SetLabelProforma();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opening either insertion screen needs a client and a true blnRet from
		// MainMod.CheckSituacaoCliPro for that client's code. The insemination screen also
		// receives the pro forma flag.
		if (item.getItemId() == mnu_Insemina) {
			if (this.mcli == null) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção:",
						"Não pode Inserir Movimentos sem indicar o Cliente",
						"Ok");
			} else if (MainMod.CheckSituacaoCliPro(mctx, "C", this.mcli.Codigo, true).blnRet == true) {
				Intent i = frmMovimentosInsInsem.GetBaseIntent(mctx,
						this.mcli, this.multanimal, this.multsemen,this.mproforma, this.mvend);
				startActivityForResult(i,
						MainMod.FRMMOVIMENTOSINSINSE);
			}

		} else if (item.getItemId() == mnu_Vet) {
			if (this.mcli == null) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção:",
						"Não pode Inserir Movimentos sem indicar o Cliente",
						"Ok");
			} else if (MainMod.CheckSituacaoCliPro(mctx, "C", this.mcli.Codigo, true).blnRet == true) {

				Intent i = frmMovimentosInsVet.GetBaseIntent(mctx, this.mvend,
						this.mcli, this.multanimal, this.multpro);
				startActivityForResult(i, MainMod.FRMMOVIMENTOSINSVET);
			}

		} else if (item.getItemId() == mnu_InseminaSemFactura) {
			if (MainMod
					.CheckSituacaoCliPro(mctx, "C", this.mcli.Codigo, true).blnRet == true) {
				// Toggles pro forma. The EnableMenus call at the end of this method then applies
				// the new colour and menu state.
				this.mproforma = !this.mproforma;
			}
		} else if (item.getItemId() == mnu_HistInseminaPartos) {
			Intent i = frmHistInseminaParto.GetBaseIntent(mctx, this.mcli.Codigo);
			startActivity(i);

		} else if (item.getItemId() == mnu_EncerraDoc) {
			// Closing starts with a background consistency check. ShowEncerraDoc is reached only
			// from that task's onPostExecute.
			new VerificaQuantidadesLancamentos().execute();

		} else if (item.getItemId() == mnu_MovimentosHist) {
			Intent i = frmMovimentosHistLista.GetBaseIntent(mctx, this.mvend,
					this.mcli, this.multanimal);
			startActivity(i);
		}

		this.EnableMenus();

		return super.onOptionsItemSelected(item);
	}

	private void ShowEncerraDoc() {
		// A document cannot be closed with no lines, or with more than six VAT groups in the
		// Documento built from the client and the pro forma flag. The closing screen receives
		// today's date and the document's total.
		if (this.mrecs.size() == 0) {
			Alert a = new Alert(mctx);
			a.ShowInfoAlert("Atenção", "Não pode Encerrar sem Lançamentos!",
					"Ok");
		} else {

			this.mdoc = new Documento(this.mctx, this.mcli, this.mproforma);

			if (this.mdoc.Ivas.size() > 6) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert(
						"Atenção",
						"Não pode encerrar este documento porque contém mais do que seis agrupamentos de iva!",
						"Ok");
			} else {
				Intent intent = frmMovimentosEncerra.GetBaseIntent(mctx,
						this.mproforma, Funcoes.getCurrentDateAMD(),
						this.mdoc.TotGeral, this.mcli);
				startActivityForResult(intent, MainMod.FRMMOVIMENTOSENCERRA);
			}
		}
	}
	
	/**
	 * "recs" is written only when lines exist. A restore without it leaves mrecs empty, and SetCli
	 * then reloads the lines from the database.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("vendedor", this.mvend);
		if (this.mcli != null) {
			outState.putSerializable("cliente", this.mcli);
		}

		outState.putBoolean("chkmanteranimal", this.chkManterAnimal.isChecked());
		outState.putBoolean("chkmantersemen", this.chkManterSemen.isChecked());
		outState.putBoolean("chkmanterproduto", this.chkManterProduto.isChecked());

		if (this.multanimal != null) {
			outState.putSerializable("ultanimal", this.multanimal);
		}

		if (this.multsemen != null) {
			outState.putSerializable("ultsemen", this.multsemen);
		}

		if (this.multpro != null) {
			outState.putSerializable("ultpro", this.multpro);
		}

		if (this.mrecs.size() != 0) {
			outState.putSerializable("recs", this.mrecs);
		}
		
		outState.putBoolean("proforma", this.mproforma);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelling seller selection ends this screen, since nothing can be recorded without a
		// seller. On RESULT_OK the extras are expected to be present.
		if (requestCode == MainMod.FRMSELVENDEDORES) {
			if (resultCode != Activity.RESULT_OK) {
				finish();
			} else {
				Bundle extras = data.getExtras();
				if (extras.containsKey("vendedor")) {
					this.mvend = (Vendedor) extras.getSerializable("vendedor");
					this.lblVendedor.setText(this.mvend.Descricao);
				}
			}
		} else if (requestCode == MainMod.FRMPESQCLIENTES) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras.containsKey("cliente")) {
					this.mcli = (Cliente) extras.getSerializable("cliente");
					this.SetCli();

				}
			}

		} else if (requestCode == MainMod.FRMMOVIMENTOSINSINSE) {
			// A returned "linha" is appended to the grid. The animal and semen are kept for the
			// next line only when their checkboxes are ticked, and a kept semen has its stock
			// refreshed for the seller's insemination warehouse.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("linha")) {
						this.mrecs.add((LinhaMov) extras.getSerializable("linha"));
						this.madapter.notifyDataSetChanged();
						this.EnableMenus();
					}

					if (this.chkManterAnimal.isChecked() && extras.containsKey("animal")) {
						this.multanimal = (Animal) extras.getSerializable("animal");
					} else {
						this.multanimal = null;
					}

					if (this.chkManterSemen.isChecked() && extras.containsKey("semen")) {
						this.multsemen = (Semen) extras.getSerializable("semen");
						this.multsemen.UpdateExistencia(this.mctx,this.mvend.ArmazemIns);
					} else {
						this.multsemen = null;
					}

				}
			}

		} else if (requestCode == MainMod.FRMMOVIMENTOSINSVET) {
			// Veterinary results follow the same pattern, keeping the animal and the product under
			// their checkboxes.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("linha")) {
						this.mrecs.add((LinhaMov) extras.getSerializable("linha"));
						this.madapter.notifyDataSetChanged();
						this.EnableMenus();
					}

					if (this.chkManterAnimal.isChecked() && extras.containsKey("animal")) {
						this.multanimal = (Animal) extras
								.getSerializable("animal");
					} else {
						this.multanimal = null;
					}

					if (this.chkManterProduto.isChecked() && extras.containsKey("produto")) {
						this.multpro = (Produto) extras.getSerializable("produto");
					} else {
						this.multpro = null;
					}

				}
			}
		} else if (requestCode == MainMod.FRMMOVIMENTOSENCERRA) {
			// Each closing extra is optional, and a missing one leaves the field's earlier value
			// in place.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras.containsKey("DOC")) {
					this.mdoc = (Documento) extras.getSerializable("DOC");
				}

				if (extras.containsKey("cliente")) {
					this.m_cligrava = (Cliente) extras.getSerializable("cliente");
				}

				if (extras.containsKey("tipo")) {
					this.m_tipo = extras.getString("tipo");
				}

				if (extras.containsKey("numero")) {
					this.m_numero = extras.getString("numero");
				}

				if (extras.containsKey("data")) {
					this.m_sdata = extras.getString("data");
				}

				if (extras.containsKey("ulthash")) {
					this.m_ulthash = extras.getString("ulthash");
				}

				if (extras.containsKey("numvias")) {
					this.mnumvias = extras.getInt("numvias");
				}
				
				if (extras.containsKey("pagacomo")) {
					this.m_pagacomo = extras.getString("pagacomo");
				}

				// The client, type, payment method, number and date must all be non-blank; ulthash
				// and numvias are not checked. For example, a tipo of "  " sets blnerr, shows the
				// alert and saves nothing.
				boolean blnerr = false;
				blnerr = this.m_cligrava == null ? true : blnerr;
				blnerr = this.m_tipo.trim().equals("") ? true : blnerr;
				blnerr = this.m_pagacomo.trim().equals("") ? true : blnerr;
				blnerr = this.m_numero.trim().equals("") ? true : blnerr;
				blnerr = this.m_sdata.trim().equals("") ? true : blnerr;
				
				if (blnerr == true) {
					Alert a = new Alert(mctx);
					a.ShowInfoAlert("Atenção:","Não foi possível guardar o documento!", "Ok");
				} else {
					
					// When the configuration requires a data-processing (RGPD) classification and
					// the client is neither classified nor marked Diversos, the user picks one
					// from Lista_RGPD_Fichas before saving. The chosen input is parsed as an int
					// and passed with updateRGPD true. Cancelling leaves the document unsaved.
					if(this.m_cligrava.RGPD == 0 && this.m_cligrava.Diversos == 0 && MainMod.Config_ClassificaRGPD == 1){
						
						Alert a = new Alert(this.mctx);
						a.setOnRetAlertListener(new Alert.RetAlertListener() {
							public void RetAlert(Context ctx, int ret, String input, String tag0,String tag1) {
								if (ret == Alert.Button1) {
									fechaDocs(true, Integer.valueOf(input));
								} 
							}
						});
						
						a.ShowSingleSelDialog("Autorização de tratamento de dados - RGPD", "Ok", "Cancelar", MainMod.Lista_RGPD_Fichas, "0");
						
					}else{
						fechaDocs(false, 0);
					}
				}
			}
		}
	}

	/**
	 * The FechaDocs constructor shows its progress dialog, so this must run on the UI thread.
	 */
	private void fechaDocs(boolean updateRGPD, int cliRGPD){
		new FechaDocs(updateRGPD, cliRGPD).execute();
	}
	
	/**
	 * Each call builds a new printer object for the saved model and address. InitPrinter starts
	 * the connection, and the ready listener decides whether ImprimeClass runs.
	 */
	private void SetZPrinter() {
		this.zprinter = null;

		this.zprinter = new BluetoothPrinter(mctx, this.m_printermodel,
				this.m_printeraddr);

		zprinter
				.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {

					public void onPrinterReady(boolean ready, int model,String perrormsg) {
						if (perrormsg.trim().length() == 0) {
							Toast.makeText(mctx,"Aguarde um momento e tente novamente por favor!",
									Toast.LENGTH_SHORT).show();
						} else {
							if (ready == true) {
								new ImprimeClass().execute();
							}
						}
					}
				});

		zprinter.InitPrinter();

	}

	/**
	 * With no client, the labels show a placeholder and the grid is left as it is. Choosing a
	 * client with a different Codigo from mlastcli clears mrecs, so lines from the previous client
	 * are not kept. An empty list then triggers LoadMovs; a non-empty one is bound directly.
	 */
	private void SetCli() {

		if (this.mcli == null) {
			this.lblCliDesc.setText("Sem cliente seleccionado");
			this.lblCliMorada.setText("");
			this.lblCliLocalidade.setText("");
			this.lblCliContrib.setText("");

		} else {
			this.lblCliDesc.setText(this.mcli.Descricao);
			this.lblCliMorada.setText(this.mcli.Morada);
			this.lblCliLocalidade.setText(this.mcli.Localidade);
			this.lblCliContrib.setText(this.mcli.Contribuinte);

			if (this.mlastcli != null) {
				if (!this.mlastcli.Codigo.equals(this.mcli.Codigo)) {
					this.mrecs.clear();
				}
			}

			this.mlastcli = this.mcli;

			if (this.mrecs.size() == 0) {
				new LoadMovs().execute();
			} else {
				this.lvwMovs.setAdapter(this.madapter);
			}
		}
	}

	/**
	 * Reads the current client's lines into a new list on a background thread, with a progress
	 * dialog shown from onPreExecute to onPostExecute.
	 */
	private class LoadMovs extends AsyncTask<Void, Void, Void> {
		ProgressDialog pgdial;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pgdial = ProgressDialog.show(mctx, "Aguarde por favor",
					"Carregando Movimentos", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			LinhaMov linha;
			// mproforma is reset first and then overwritten by each row read, so it ends with the
			// Proforma value of the last row in the ORDER BY sequence, or false when there are no
			// rows.
			mrecs = new ArrayList<LinhaMov>();
			mproforma = false; 
			DB_Empresa mDB;
			mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			mDB.open();

			try {
				String sql = "Select Movimentos.NumRegisto, Movimentos.Cliente, Movimentos.Animal, Animais.Raca as AnimalRaca, Movimentos.Data, Movimentos.Tipo, Movimentos.Semen, Movimentos.Quantidade, Movimentos.ArreQuantidade, Movimentos.Produto, Produtos.Descricao as ProdutoDesc, Movimentos.Patologia, Movimentos.Observacao, Movimentos.Preco, Movimentos.PVP, Movimentos.Armazem, Movimentos.Vendedor, Movimentos.Proforma, Movimentos.GuiaRef, Movimentos.Lote, Movimentos.DataValidade, Movimentos.DataFabrico, Movimentos.Localizacao";
				// The inner joins return only rows whose Animal matches Animais.NumSanitario and
				// whose Produto matches Produtos.Codigo.
				sql += " From Movimentos Inner Join Animais on Animais.NumSanitario = Movimentos.Animal Inner Join Produtos on Produtos.Codigo = Movimentos.Produto Where Movimentos.Cliente=?";
				sql += "ORDER BY Movimentos.tipo, Movimentos.Semen, Movimentos.Quantidade,Movimentos.NumRegisto";
				
				// With no client, the parameter stays an empty string.
				String clis[] = new String[] { "" };
				if (mcli != null) {
					clis[0] = mcli.Codigo;
				}
				Cursor c = mDB.Database().rawQuery(sql, clis);

				linha = null;
				while (c.moveToNext()) {
					
					mproforma = Funcoes.IntToBool(c.getInt(c.getColumnIndex("Proforma")));

					linha = new LinhaMov(c.getInt(c.getColumnIndex("NumRegisto")),
											c.getString(c.getColumnIndex("Cliente")),
											c.getString(c.getColumnIndex("Animal")),
											c.getString(c.getColumnIndex("AnimalRaca")),
											c.getString(c.getColumnIndex("Data")),
											c.getString(c.getColumnIndex("Tipo")),
											c.getString(c.getColumnIndex("Semen")),
											c.getDouble(c.getColumnIndex("Quantidade")),
											c.getDouble(c.getColumnIndex("ArreQuantidade")),
											c.getString(c.getColumnIndex("Produto")),
											c.getString(c.getColumnIndex("ProdutoDesc")),
											c.getString(c.getColumnIndex("Patologia")),
											c.getString(c.getColumnIndex("Observacao")),
											c.getDouble(c.getColumnIndex("Preco")),
											c.getString(c.getColumnIndex("PVP")),
											c.getString(c.getColumnIndex("Armazem")),
											c.getString(c.getColumnIndex("Vendedor")),
											c.getInt(c.getColumnIndex("Proforma")),
											c.getString(c.getColumnIndex("GuiaRef")),
											c.getString(c.getColumnIndex("Lote")),
											c.getString(c.getColumnIndex("DataValidade")),
											c.getString(c.getColumnIndex("DataFabrico")),
											c.getString(c.getColumnIndex("Localizacao")),
											0.0
									);
					mrecs.add(linha);
				}
				c.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mDB.close();

			return null;
		}

		/**
		 * Runs on the UI thread, so the menus and the adapter are updated only after the new list
		 * has been assigned.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			frmMovimentos.this.EnableMenus();
			frmMovimentos.this.lvwMovs.setAdapter(madapter);
			pgdial.dismiss();
		}
	}

	/**
	 * Saves the closed document in the background. On success it reloads the grid and, if copies
	 * were asked for, starts printing.
	 */
	private class FechaDocs extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog diagClose = null;
		private boolean updateRGPD = false;
		private int CliRGPD = 0;
		
		public FechaDocs(boolean updateRGPD, int CliRGPD){
			this.updateRGPD = updateRGPD;
			this.CliRGPD = CliRGPD;
			diagClose = ProgressDialog.show(mctx, "Aguarde por favor","Encerrando documento", true, false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A blank seller insemination warehouse falls back to MainMod.Config_Armazem. For
			// example, an ArmazemIns of "  " sends Config_Armazem.
			String arm = mvend.ArmazemIns;
			arm = arm.trim().length() == 0 ? MainMod.Config_Armazem : arm;
			
			return GravaMovimentos.EncerraDocumento(mctx, updateRGPD, CliRGPD,mdoc, m_cligrava, m_tipo, m_numero, m_sdata, m_pagacomo, m_ulthash,mvend.Codigo, arm);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			diagClose.dismiss();

			// Errors come from GravaMovimentos.LastErrorMsg. On success, the reload brings the
			// grid and mproforma back in line with what is left in the database for this client.
			if (result == false) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Erro ao Encerrar documento:",GravaMovimentos.LastErrorMsg, "Ok");
			} else {
				new LoadMovs().execute();
			}

			if (result == true && frmMovimentos.this.mnumvias != 0) {
				// The document number, type and date are copied into the print fields before
				// SetZPrinter, whose ready callback can start the print at once and reads them.
				frmMovimentos.this.mdoc = null;
				frmMovimentos.this.mImpData = frmMovimentos.this.m_sdata;
				frmMovimentos.this.mImpTipo = frmMovimentos.this.m_tipo;
				frmMovimentos.this.mImpNumero = frmMovimentos.this.m_numero;
				frmMovimentos.this.SetZPrinter();
			}

		}

	}

	/**
	 * Prints the closed document on the Bluetooth printer set up by SetZPrinter. A failed QR check
	 * is reported in onPostExecute instead of printing.
	 */
	private class ImprimeClass extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pgPrint;
		private String mRetQRCodeMsg = "";

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pgPrint.dismiss();

			if (this.mRetQRCodeMsg.trim().length() != 0) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção:", this.mRetQRCodeMsg, "Ok");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgPrint = ProgressDialog
					.show(mctx, "Aguarde por Favor", "Imprimindo", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// The printer address that reached a ready state is saved as the default for the
				// next session.
				SaveSettings.setStringSetting(mctx, "zprinter",frmMovimentos.this.m_printeraddr);

				// Printing goes ahead only when Funcoes.QRCode_Check succeeds for the type, the
				// number and the first four characters of the date. A date shorter than four
				// characters throws, and the catch below handles it.
				if (Funcoes.QRCode_Check(mctx,frmMovimentos.this.mImpTipo,frmMovimentos.this.mImpNumero, frmMovimentos.this.mImpData.substring(0, 4),false) == true) {

					// One ImprimeFactura call per copy, numbered from 1. For example, mnumvias 2
					// prints copies 1 and 2, each followed by ShowList.
					for (int i = 0; i < frmMovimentos.this.mnumvias; i++) {

						ImprimeDocs.ImprimeFactura(mctx, frmMovimentos.this.zprinter,
								frmMovimentos.this.mImpTipo, frmMovimentos.this.mImpNumero,
								frmMovimentos.this.mImpData, i + 1, m_printermodel);
						frmMovimentos.this.zprinter.ShowList(true, true);
					}

				} else { 
					mRetQRCodeMsg = "Não foi possível gerar o QRCode para o documento "+ frmMovimentos.this.mImpTipo+" nº. de "+frmMovimentos.this.mImpData+"!";
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The printer task is ended after a failed QR check or print too.
				frmMovimentos.this.zprinter.EndPrinterTask();
			}
			return null;
		}
	}

	/**
	 * Shows mrecs in lvwMovs. The item id is the row position.
	 */
	private class MovimentosAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return frmMovimentos.this.mrecs.size();
		}

		@Override
		public Object getItem(int index) {
			return frmMovimentos.this.mrecs.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			LinhaMov cur = frmMovimentos.this.mrecs.get(index);
			View vwRow = convertView;
			// A recycled row keeps its inflated layout. Every column is rewritten below, so
			// nothing from its previous line remains.
			if (vwRow == null) {

				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// The row layout must match the tablet or phone header chosen in onCreate.
				if (frmMovimentos.this.isBigDisplay == true) {
					vwRow = vi.inflate(R.layout.frmmovimentoslista_tab, null);
				} else {
					vwRow = vi.inflate(R.layout.frmmovimentoslista, null);
				}
				vwRow.setId(index);

			}

			((TextView) vwRow.findViewById(R.id.movs_Tipo)).setText(cur.Tipo);
			((TextView) vwRow.findViewById(R.id.movs_Animal)).setText(cur.Animal);
			((TextView) vwRow.findViewById(R.id.movs_Semen)).setText(cur.Semen);
			((TextView) vwRow.findViewById(R.id.movs_Qty)).setText(Funcoes.FDNum(cur.Qty, MainMod.Config_DecimaisQuantidade));
			((TextView) vwRow.findViewById(R.id.movs_Preco)).setText(Funcoes.FDNum(cur.Preco, MainMod.Config_DecimaisPreco));
			((TextView) vwRow.findViewById(R.id.movs_Patologia)).setText(cur.Patologia);
			((TextView) vwRow.findViewById(R.id.movs_Observacoes)).setText(cur.Observacao);
			((TextView) vwRow.findViewById(R.id.movs_Armazem)).setText(cur.Armazem);
			((TextView) vwRow.findViewById(R.id.movs_Data)).setText(Funcoes.gData(cur.Data));
			((TextView) vwRow.findViewById(R.id.movs_Raca)).setText(cur.AnimalRaca);
			((TextView) vwRow.findViewById(R.id.movs_Produto)).setText(cur.Produto);
			((TextView) vwRow.findViewById(R.id.movs_ProdutoDesc)).setText(cur.ProdutoDesc);
			((TextView) vwRow.findViewById(R.id.movs_GuiaRef)).setText(cur.GuiaRef);
			((TextView) vwRow.findViewById(R.id.movs_Lote)).setText(cur.Lote);
			((TextView) vwRow.findViewById(R.id.movs_Localizacao)).setText(cur.Localizacao);
			((TextView) vwRow.findViewById(R.id.movs_DataValidade)).setText(Funcoes.gData(cur.DataValidade));
			((TextView) vwRow.findViewById(R.id.movs_DataFabrico)).setText(Funcoes.gData(cur.DataFabrico));

			return vwRow;
		}
	}
	/**
	 * Before closing, checks that the grid shows every stored line for the client and gathers the
	 * semen entries that are not fully used. It then either reloads the grid or continues to
	 * ShowEncerraDoc, with a confirmation step when needed.
	 */
	private class VerificaQuantidadesLancamentos extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pgDial;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgDial = ProgressDialog.show(mctx, "Aguarde por favor", "Encerrando documento", true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Both the semen check and the count use mcli, which the enabled closing menu implies
			// is set.
			mVerQuantLancSemen = GravaMovimentos.VerificaQuantidadesLancamentos(mctx, mcli.Codigo);
			int totRegistosDB = 0;
			DB_Empresa mDB = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try {
				try {
					mDB.open();

					String sql = "Select Count(Movimentos.NumRegisto) as Contagem From Movimentos Where Movimentos.Cliente=?";
					String clis[] = new String[] { "" };
					clis[0] = mcli.Codigo;
					Cursor c = mDB.Database().rawQuery(sql, clis);
					// An empty result counts as zero rows. A failed query also leaves zero, which
					// matches only an empty grid.
					totRegistosDB = c.moveToNext() ? c.getInt(c.getColumnIndex("Contagem")) : 0;
					c.close();

				} catch (Exception ex) {
					Log.e("VerQuant", ex.getMessage(), ex);
				}
			} finally {
				// Closes the database only if it is open, since open itself may have failed inside
				// the try.
				if (mDB.Database().isOpen()) {
					mDB.close();
				}
			}
			// true when the grid shows every record stored for the client
			return totRegistosDB == mrecs.size();
		}

		@Override
		protected void onPostExecute(Boolean TodosOsRegistosGuardadosNaBD) {
			super.onPostExecute(TodosOsRegistosGuardadosNaBD);
			pgDial.dismiss();

			// On a mismatch the grid is reloaded and the user must start the close again. For
			// example, 3 stored rows against 2 shown gives false. A match still needs a true
			// blnRet from CheckSituacaoCliPro before going on.
			if (!TodosOsRegistosGuardadosNaBD) {
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção", "Foi Verificada uma diferença entre os registos lançados e os apresentados na grelha.\nA mesma vai ser recarregada.\nConfira os registos e tente novamente por favor!", "Ok");
				new LoadMovs().execute();
			} else if (MainMod.CheckSituacaoCliPro(mctx, "C", mcli.Codigo, true).blnRet) {

				// With unconsumed semen, each entry goes on its own line in an OK/Cancel prompt,
				// and only the confirming button continues to ShowEncerraDoc.
				if (mVerQuantLancSemen.size() != 0) {

					String msgLancSemen = "";
					for (int i = 0; i < mVerQuantLancSemen.size(); i++) {
						msgLancSemen += mVerQuantLancSemen.get(i) + "\r\n";
					}
					msgLancSemen ="O(s) seguinte(s) sémenes não foram totalmente consumidos:\r\n" + msgLancSemen;
					msgLancSemen += "Pretende Continuar?";

					Alert a = new Alert(mctx);
					a.ShowOkCancelAlert("Atenção:", msgLancSemen);
					a.setOnRetAlertListener(new Alert.RetAlertListener() {

						@Override
						public void RetAlert(Context ctx, int ret,String input, String tag0, String tag1) {
							if (ret == Alert.Button1) {
								frmMovimentos.this.ShowEncerraDoc();
							}
						}
					});

				} else {
					frmMovimentos.this.ShowEncerraDoc();
				}

			}
		}
	}
}
