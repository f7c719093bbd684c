/*
 * Screen that records a single insemination line for a client: the user picks an animal and a
 * semen product, a price key, a dose fraction and an optional guide reference, and the line is
 * written to the company database. Client, vendor, proforma flag and any preselected animal and
 * semen arrive through the intent built by GetBaseIntent. Animal and semen pickers are launched
 * for a result, and onActivityResult feeds their choices back through SetAnimal and SetSemen.
 * SetSemen also fills the lot list that GravaLinha later reads for stock, lot and location.
 * GravaLinha validates, saves through GravaMovimentos.MovGravaLinha and returns the line, animal
 * and semen to the caller before finishing.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmMovimentosInsInsem extends Activity {
	
	private Context mctx;
		
	private TextView lblCliente; 
	private TextView lblAnimal; 
	private TextView lblNumSanitario; 
	private TextView lblRaca; 
	private TextView lblDescSemen; 
	private TextView lblNumSanitarioSemen; 
	private TextView lblRacaSemen; 
	private TextView lblExistenciaSemen; 
	private RadioButton optUni; 
	private RadioButton optDupla; 
	private RadioButton optTripla; 
	private RadioButton optQuad; 
	/**
	 * Price selector; SetSemen loads it with the product's price list and GravaLinha reads its key
	 * both to look up the price and to store with the line.
	 */
	private Esel eselPreco; 
	private EditText txtObservacoes;
	private EditText txtGuiaTipo; 
	private EditText txtGuiaNumero; 
	private EditText txtGuiaAno; 
	
	private Cliente mcli;
	private Animal manimal;
	private Semen msemen;
	private Vendedor vend;
	/**
	 * When true, stock is not checked on save and the semen picker is opened with the inverse
	 * flag.
	 */
	private boolean mproforma; 
	/**
	 * Set by the save button around GravaLinha so a second click during a save returns at once;
	 * every early return in GravaLinha also clears it.
	 */
	private boolean mGravando;
	
	/**
	 * Chooses between the tablet and phone layouts and is passed on to CarregaLotes.
	 */
	private boolean isBigDisplay;
	
	/**
	 * Lot panel stays hidden until SetSemen has a semen to show; lvwLotes is the only source of
	 * stock, lot and location for the saved line.
	 */
	LinearLayout lo_Lotes;
	ListViewManager lvwLotes;
    
	/**
	 * Builds the launching intent with the keys onCreate reads; cliente, proforma and vendedor are
	 * always put, animal and semen only when not null.
	 */
	public static Intent GetBaseIntent(Context ctx, Cliente cli, Animal animal, Semen semen, boolean proforma, Vendedor vend) {
		
		Intent it = new Intent(ctx, frmMovimentosInsInsem.class);
		
		Bundle mBundle = new Bundle();
	
		
		mBundle.putSerializable("cliente", cli);
		if (animal != null) mBundle.putSerializable("animal", animal);
		if (semen != null) mBundle.putSerializable("semen", semen);
		mBundle.putBoolean("proforma", proforma);
		mBundle.putSerializable("vendedor", vend);
		
		it.putExtras(mBundle);
		return it;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		 
		mctx  = this;
		
		isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay) setContentView(R.layout.frmmovimentosinsinsem_tab);
		else setContentView(R.layout.frmmovimentosinsinsem);
		
		mGravando = false; 

		lblCliente = (TextView)findViewById(R.id.movsinsemin_lblCliente);
		lblAnimal = (TextView)findViewById(R.id.movsinsemin_lblAnimal);
		lblNumSanitario = (TextView)findViewById(R.id.movsinsemin_lblNumSanitario);
		lblRaca = (TextView)findViewById(R.id.movsinsemin_lblRaca);
		lblDescSemen = (TextView)findViewById(R.id.movsinsemin_lblDescSemen);
		lblNumSanitarioSemen = (TextView)findViewById(R.id.movsinsemin_lblNumSanitarioSemen);
		lblRacaSemen = (TextView)findViewById(R.id.movsinsemin_lblRacaSemen);
		lblExistenciaSemen = (TextView)findViewById(R.id.movsinsemin_lblExistenciaSemen);
		optUni = (RadioButton)findViewById(R.id.movsinsemin_optUni);
		optDupla = (RadioButton)findViewById(R.id.movsinsemin_optDupla);
		optTripla = (RadioButton)findViewById(R.id.movsinsemin_optTripla);
		optQuad = (RadioButton)findViewById(R.id.movsinsemin_optQuad);
		eselPreco = (Esel)findViewById(R.id.movsinsemin_eselPreco);
		txtObservacoes = (EditText)findViewById(R.id.movsinsemin_txtObservacoes);
		txtGuiaTipo = (EditText)findViewById(R.id.movsinsemin_txtGuiaTipo);
		txtGuiaNumero = (EditText)findViewById(R.id.movsinsemin_txtGuiaNumero);
		txtGuiaAno = (EditText)findViewById(R.id.movsinsemin_txtGuiaAno);

	    lo_Lotes = (LinearLayout) findViewById(R.id.movsinsemin_lo_lotes);
	    lvwLotes = (ListViewManager) findViewById(R.id.movsinsemin_lvwLotes);
	    
		// Hidden here; SetSemen makes it visible once a semen is set.
		lo_Lotes.setVisibility(View.GONE);
		
		// Upper-cases the guide type when the field loses focus, the same case GravaLinha applies
		// before saving.
		txtGuiaTipo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					txtGuiaTipo.setText(txtGuiaTipo.getText().toString().toUpperCase());
				}
			}
		});
		
		// Keyboard only appears after the first touch on the observations field
		final int inputtype = txtObservacoes.getInputType();
		txtObservacoes.setInputType(InputType.TYPE_NULL);
		// The first touch while the field is still TYPE_NULL restores the saved input type and
		// consumes the event; later touches return false so normal editing proceeds.
		txtObservacoes.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (txtObservacoes.isEnabled() && txtObservacoes.getInputType() == InputType.TYPE_NULL) {
					txtObservacoes.setInputType(inputtype);
					return true;
				}
				return false;
			}
		});
		
		// All four dose options share SetChecks, which clears the other three.
		optUni.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton opt = (RadioButton)v;
				SetChecks(opt);
			}
		});
		optDupla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton opt = (RadioButton)v;
				SetChecks(opt);
			}
		});
		optTripla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton opt = (RadioButton)v;
				SetChecks(opt);
			}
		});
		optQuad.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton opt = (RadioButton)v;
				SetChecks(opt);
			}
		});

		
		ImageButton butSelAnimal = (ImageButton)findViewById(R.id.movsinsemin_butSelAnimal);
		butSelAnimal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The animal search is limited to the current client's code.
				Intent it = frmPesqAnimais.GetBaseIntent(mctx, mcli.Codigo);
				startActivityForResult(it, MainMod.FRMPESQANIMAIS);				
			}
		});
		butSelAnimal.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Selecção de Animal", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		ImageButton butSelSemen = (ImageButton)findViewById(R.id.movsinsemin_butSelSemen);
		butSelSemen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The semen search gets the inverse of the proforma flag and the vendor's
				// insemination warehouse.
				Intent it = frmPesqSemen.GetBaseIntent(mctx, !mproforma, vend.ArmazemIns);
				startActivityForResult(it, MainMod.FRMPESQSEMEN);				
			}
		});
		butSelSemen.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Selecção de Sémen", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		ImageButton butHistAnimal = (ImageButton)findViewById(R.id.movsinsemin_butHistAnimal);
		butHistAnimal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (manimal == null) {
					Alert alt = new Alert(mctx);
					alt.ShowInfoAlert("Atenção:", "Não pode consultar o histórico sem seleccionar o Animal!", "Ok");
				}
				else {				
					Intent it = frmHistoricoAnimal.GetBaseIntent(mctx, manimal);
					startActivity(it);
				}
			}
		});
		butHistAnimal.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Visualização do histórico do animal", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		ImageButton butGravar = (ImageButton)findViewById(R.id.movsinsemin_butGravar);
		butGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Guards against a second save while one is running.
				if (mGravando) return;
				mGravando = true;
				GravaLinha();
				mGravando = false;
			}
		});
		// Returns true, so the long press is consumed and no click follows.
		butGravar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Visualização do histórico do animal", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		
		// Intent extras give the starting values; the saved state read next overrides animal and
		// semen, so choices made after launch survive recreation.
		Bundle extras = getIntent().getExtras();
		
	    if (extras != null) {
	    	if (extras.containsKey("cliente")) mcli = (Cliente)extras.getSerializable("cliente");
	    	if (extras.containsKey("animal")) manimal = (Animal)extras.getSerializable("animal");
	    	if (extras.containsKey("semen")) msemen = (Semen)extras.getSerializable("semen");
	    	if (extras.containsKey("proforma")) mproforma = extras.getBoolean("proforma");
	    	if (extras.containsKey("vendedor")) vend = (Vendedor)extras.getSerializable("vendedor");
	    }
	    
	    if (savedInstanceState != null) {
	    	if (savedInstanceState.containsKey("animal")) manimal = (Animal)savedInstanceState.getSerializable("animal");
	    	if (savedInstanceState.containsKey("semen")) msemen = (Semen)savedInstanceState.getSerializable("semen");
	    	if (savedInstanceState.containsKey("txtobservacoes")) txtObservacoes.setText(savedInstanceState.getString("txtobservacoes"));
	    	if (savedInstanceState.containsKey("optuni")) optUni.setChecked(savedInstanceState.getBoolean("optuni"));
	    	if (savedInstanceState.containsKey("optdupla")) optDupla.setChecked(savedInstanceState.getBoolean("optdupla"));
	    	if (savedInstanceState.containsKey("opttripla")) optTripla.setChecked(savedInstanceState.getBoolean("opttripla"));
	    	if (savedInstanceState.containsKey("optquad")) optQuad.setChecked(savedInstanceState.getBoolean("optquad"));
	    }
	    
	    // mcli must be present in the extras; it is dereferenced here and used by the pickers and
	    // the save.
	    lblCliente.setText(mcli.Descricao);
	    SetAnimal();
	    SetSemen();
	    // Prefills the three guide fields from the stored reference, after the labels are set.
	    GetUltGuia();
	}
	
	/**
	 * Reads Config.GuiaRef and splits it at fixed positions: type 0-3, year 4-8, number 9-17.
	 * Those are the widths GravaLinha passes to Funcoes.Zerar (3, 4 and 8) and joins as type,
	 * space, year, slash, number, giving 3+1+4+1+8 = 17 characters. A missing row, a null value or
	 * anything shorter than 17 leaves the fields empty.
	 */
	private void GetUltGuia() {
		
		DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		dbemp.open();
		
		Cursor cr = dbemp.Database().rawQuery("Select GuiaRef from Config", null);
		String guiaref = "";
		if (cr.moveToFirst()) {			
			guiaref = cr.getString(cr.getColumnIndex("GuiaRef"));
		}
		
		dbemp.close();
		
		if (guiaref == null || guiaref.length() < 17) return;
		
		// Layout: "TTT AAAA/NNNNNNNN"
		txtGuiaTipo.setText(guiaref.substring(0, 3));
		txtGuiaAno.setText(guiaref.substring(4, (4 + 4)));
		txtGuiaNumero.setText(guiaref.substring(9, (9 + 8)));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only per-screen choices are saved; client, vendor and proforma come back from the intent
		// extras on recreation.
		if (manimal != null) outState.putSerializable("animal", manimal);
		if (msemen != null) outState.putSerializable("semen", msemen);
		outState.putString("txtobservacoes", txtObservacoes.getText().toString());
		outState.putBoolean("optuni", optUni.isChecked());
		outState.putBoolean("optdupla", optDupla.isChecked());
		outState.putBoolean("opttripla", optTripla.isChecked());
		outState.putBoolean("optquad", optQuad.isChecked());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker that returns without RESULT_OK or without its key leaves the current selection
		// untouched.
		if (requestCode == MainMod.FRMPESQANIMAIS) {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("animal")) {
						manimal = (Animal)extras.getSerializable("animal");
						SetAnimal();
					}
				}
			}
		}
		else if (requestCode == MainMod.FRMPESQSEMEN) {					
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("semen")) {
						Semen semen = (Semen)extras.getSerializable("semen");
						// msemen is replaced only once the product passes these checks. If it is
						// refused, the semen already shown, with its lots, stays selected.
						if (MainMod.CheckSituacaoCliPro(mctx, "P", semen.Produto, true).blnRet == true) {
							if (MainMod.MovimentaProdutoCliente(mctx, mcli.Codigo, semen.Produto) == false) {
								// The price selector is disabled and the previous semen is kept.
								eselPreco.setEnabled(false);
								Alert alt = new Alert(mctx);
								alt.ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente!", "Atenção!");
							}
							else {								
								msemen = semen;
								SetSemen();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Validates the form, saves one insemination line and closes the screen with RESULT_OK. Each
	 * failed check shows an alert, clears mGravando and returns without saving. If the database
	 * call throws, the stack trace is printed and the result carries animal and semen but no
	 * "linha" key, so the caller has to test for that key.
	 */
	private void GravaLinha() {
		
		if (manimal == null) {
			Alert alt = new Alert(mctx);
			alt.ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Animal!", "Ok");
			mGravando = false;
			return;
		}
		
		if (msemen == null) {
			Alert alt = new Alert(mctx);
			alt.ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Sémen!", "Ok");
			mGravando = false;
			return;
		}
		
		
		// The guide is all or nothing: once any of its three fields has text, all three are
		// required.
		if (txtGuiaTipo.getText().length() != 0 ||
			txtGuiaNumero.getText().length() != 0 ||
			txtGuiaAno.getText().length() != 0) {
			if (txtGuiaTipo.getText().length() == 0) {
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Tipo da Guia!", "Ok");
				mGravando = false;
				return;
			}
			if (txtGuiaNumero.getText().length() == 0) {
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Número da Guia!", "Ok");
				mGravando = false;
				return;
			}
			if (txtGuiaAno.getText().length() == 0) {
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Ano da Guia!", "Ok");
				mGravando = false;
				return;
			}
		}
		
		// Normalises the guide fields to the fixed widths that GetUltGuia later slices by
		// position.
		if (txtGuiaTipo.getText().length() != 0) {
			txtGuiaTipo.setText(txtGuiaTipo.getText().toString().toUpperCase());
			txtGuiaTipo.setText(Funcoes.Zerar(txtGuiaTipo.getText().toString().trim(), 3, " "));
		}
				
		if (txtGuiaNumero.getText().length() != 0) {
			txtGuiaNumero.setText(Funcoes.Zerar(txtGuiaNumero.getText().toString().trim(), 8));
		}
		
		if (txtGuiaAno.getText().length() != 0) {
			txtGuiaAno.setText(Funcoes.Zerar(txtGuiaAno.getText().toString().trim(), 4));
		}		
		
		// The price comes from the product's price list at the key chosen in eselPreco.
		Produto prod = Produto.LoadProduto(mctx, msemen.Produto);
		double preco = prod.GetPrecoFromChave(eselPreco.GetChave());
		
		// A zero price is refused only when the product is not the default product and
		// Config_PodeLancarZero is "N".
		if (!msemen.Produto.equals(MainMod.Config_ProdutoDefault) && MainMod.Config_PodeLancarZero.equals("N") && preco == 0) {
			Alert alt = new Alert(mctx);
			alt.ShowInfoAlert("Atenção", "Não pode gravar com preço Zero!", "Ok");
			mGravando = false;
			return;
		}
		
		// With no option checked or optUni checked the dose is 1.00; the other options pass 0.5,
		// 1/3 or 0.25 to Funcoes.Arredonda with the configured quantity decimals.
		double qtd = 1.00;
		if (optDupla.isChecked()) {
			qtd = Funcoes.Arredonda(0.5, MainMod.Config_DecimaisQuantidade);
		}
		else if (optTripla.isChecked()) {
			qtd = Funcoes.Arredonda(1.00 / 3.00, MainMod.Config_DecimaisQuantidade);
		}
		else if (optQuad.isChecked()) {
			qtd = Funcoes.Arredonda(0.25, MainMod.Config_DecimaisQuantidade);
		}
		
		if (msemen.Produto.equals(MainMod.Config_ProdutoDefault) == false) {
		// Stock is ignored for proforma documents.
			if ((mproforma ? qtd:lvwLotes._getDoubleColumnValue("Existencia")) < qtd ) {
				Alert alt = new Alert(mctx);
				alt.ShowInfoAlert("Atenção", "Não tem existência suficiente!", "Ok");
				mGravando = false;
				return;
			}
		}
		
		// Joined as type, space, year, slash, number, the layout GetUltGuia reads back.
		String guiaref = txtGuiaTipo.getText().toString() + " " + txtGuiaAno.getText().toString() + "/" + txtGuiaNumero.getText().toString();
		
		String lote = ""; String dtval = ""; String dtfab = ""; String local = "";
		// Lot number and dates are taken only when the product's Lote flag is "1"; the location is
		// always taken from the lot list.
		if(prod.Lote.equals("1")) {
			lote = lvwLotes._getStringColumnValue("Lote");
			dtval = lvwLotes._getStringColumnValue("DataValidade");
			dtfab = lvwLotes._getStringColumnValue("DataFabrico");
			local = lvwLotes._getStringColumnValue("Localizacao");
		} else {
			local = lvwLotes._getStringColumnValue("Localizacao");
		}

		// The database is closed after the save whether or not it threw.
		DB_Empresa dbemp = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
		dbemp.open();
		LinhaMov linha = null;
		// The line is dated with the current date, typed "I", and stored under the vendor's
		// insemination warehouse and code.
		try {
			linha = GravaMovimentos.MovGravaLinha(
					dbemp, mcli.Codigo, manimal.NumSanitario, Funcoes.getCurrentDateAMD(), 
					"I", msemen.NumSanitario, qtd, 0, msemen.Produto, "",
					txtObservacoes.getText().toString(), preco, eselPreco.GetChave(), vend.ArmazemIns, vend.Codigo, Funcoes.BoolToInt(mproforma), 
					guiaref, lote, dtval, dtfab, local, 0);
		}
        catch (SQLiteException ex) {
	        ex.printStackTrace();
	        linha = null;
        }
        catch (Exception ex) {
        	ex.printStackTrace();
	        linha = null;
        }			
		dbemp.close();
		
		Intent it = new Intent();
		Bundle mBundle = new Bundle();
		// The caller always gets animal and semen back, so it can keep them for the next line.
		if (linha != null) mBundle.putSerializable("linha", linha);
		mBundle.putSerializable("animal", manimal);
		mBundle.putSerializable("semen", msemen);
		it.putExtras(mBundle);
		setResult(RESULT_OK, it);		
		finish();
	}
	
	/**
	 * Refreshes the semen labels and everything that depends on the product. With no semen the
	 * stock shows zero and the price selector is emptied and disabled. Otherwise stock is
	 * refreshed for the vendor's insemination warehouse and the price list is reloaded.
	 */
	private void SetSemen() {
		if (msemen == null) { 
			lblDescSemen.setText("Semen não Seleccionado");
			lblNumSanitarioSemen.setText("");
			lblRacaSemen.setText("");
			
			lblExistenciaSemen.setText(Funcoes.FDNum(0.00, MainMod.Config_DecimaisQuantidade));
			
			eselPreco.SetLista("");
			eselPreco.setEnabled(false);					
		}
		else {
			lblDescSemen.setText(msemen.Descricao);
			lblNumSanitarioSemen.setText(msemen.NumSanitario);
			lblRacaSemen.setText(msemen.Raca);

			msemen.UpdateExistencia(mctx, vend.ArmazemIns);
			
			lblExistenciaSemen.setText(Funcoes.FDNum(msemen.Existencia, MainMod.Config_DecimaisQuantidade));
			Produto prod = Produto.LoadProduto(mctx, msemen.Produto);
			eselPreco.SetLista(MainMod.GetListaPrecos(prod));
			eselPreco.setEnabled(true);
			// Preselects the price key for the current client.
			eselPreco.SetChave(MainMod.ChavePreco(mctx, mcli.Codigo));
			lo_Lotes.setVisibility(View.VISIBLE);
			// Loads the lots in the background, so lvwLotes may still be empty just after this
			// returns.
			new CarregaLotes(mctx,lvwLotes, prod, vend.ArmazemIns, isBigDisplay).execute();
		}
	}
	
	/**
	 * Shows the animal's description, sanitary number and breed, or a placeholder with empty
	 * fields when no animal is set.
	 */
	private void SetAnimal() {
		if (manimal == null) {
			lblAnimal.setText("Animal Não Definido");
			lblNumSanitario.setText("");
			lblRaca.setText("");
		}
		else {
			lblAnimal.setText(manimal.Descricao);
			lblNumSanitario.setText(manimal.NumSanitario);
			lblRaca.setText(manimal.Raca);
		}
	}
	
	/**
	 * Keeps the four dose options mutually exclusive by clearing the three that were not clicked;
	 * any other view is ignored.
	 */
	private void SetChecks(RadioButton opt) {
		if (opt == optUni) {
			optDupla.setChecked(false);
			optTripla.setChecked(false);
			optQuad.setChecked(false);
		}
		else if (opt == optDupla) {
			optUni.setChecked(false);
			optTripla.setChecked(false);
			optQuad.setChecked(false);
		}
		else if (opt == optTripla) {
			optUni.setChecked(false);
			optDupla.setChecked(false);
			optQuad.setChecked(false);
		}
		else if (opt == optQuad) {
			optUni.setChecked(false);
			optDupla.setChecked(false);
			optTripla.setChecked(false);
		}
	}

}
