/*
 * Collects one stock movement line for a client's animal and saves it, then returns the result to
 * the screen that opened it. GetBaseIntent packs the client, seller, animal and product into the
 * intent, and onCreate reads them back. The animal and product can also come from the search
 * screens through onActivityResult, or from the saved state after the screen is recreated.
 * GravaLinha checks the animal, product, guide fields, price, quantity and the stock of the
 * selected lot row. It then writes the line with GravaMovimentos.MovGravaLinha and finishes with
 * RESULT_OK, passing back the line, animal and product.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class frmMovimentosInsVet extends Activity {
	
	private Context m_ctx;
	TextView tv_cliente,tv_animal,tv_codproduto,tv_descproduto,tv_existencia;
	TextView tv_numsanitario,tv_raca;
	EditText editPatologia,editObservacoes;
	Esel eselPreco, eselLote;
	Valor evalQuant;
	Cliente m_cliente;
	Animal m_animal;
	Produto m_produto;
	Vendedor m_vendedor;
	/**
	 * Stock on hand. It is first read for the configured warehouse when a product is shown, then
	 * replaced in GravaLinha by the Existencia column of the selected lot row.
	 */
	private double mexistencia=0;
	/**
	 * Set by the save button's click handler around GravaLinha so a second click is ignored while
	 * a save is in progress; GravaLinha also clears it on every early return.
	 */
	private boolean mGravando=false;
	LinearLayout lo_Lotes;
	ListViewManager lvwLotes;
	private EditText txtGuiaTipo, txtGuiaNumero, txtGuiaAno;
	/**
	 * Picks the tablet or phone layout in onCreate and is passed on to CarregaLotes.
	 */
	private boolean isBigDisplay;
	
	/**
	 * Stores only the non-null objects, under the same keys that onCreate checks with containsKey,
	 * so a missing client, seller, animal or product simply leaves that field null.
	 */
	public static Intent GetBaseIntent(Context ctx,Vendedor vend,Cliente cli,Animal ani,Produto p){
		Intent ti = new Intent(ctx,frmMovimentosInsVet.class);
		Bundle bu = new Bundle();
		if (cli != null) {
			bu.putSerializable("cliente", cli);
		}
		if (vend != null) {
			bu.putSerializable("vendedor", vend);
		}
		if (ani != null) {
			bu.putSerializable("animal", ani);
		}
		if (p != null) {
			bu.putSerializable("produto", p);
		}
		ti.putExtras(bu);
		return ti;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_ctx=this;
		isBigDisplay = Funcoes.IsBigDisplay(this);
		
		if(this.isBigDisplay)
		{
			setContentView(R.layout.frmmovimentosinsvet_tab);
		}
		else
		{
			setContentView(R.layout.frmmovimentosinsvet);
		}
		
    	tv_cliente=(TextView) findViewById(R.id.movinsvet_lblCliente);
    	tv_animal=(TextView) findViewById(R.id.movinsvet_lblAnimal);
    	tv_numsanitario=(TextView) findViewById(R.id.movinsvet_lblNumSanitario);
    	tv_raca=(TextView) findViewById(R.id.movinsvet_lblRaca);
    	tv_existencia=(TextView) findViewById(R.id.movinsvet_lblExistenciaProduto);
    	tv_codproduto=(TextView) findViewById(R.id.movinsvet_lblCodigoProduto);
    	tv_descproduto=(TextView) findViewById(R.id.movinsvet_lblDescProduto);
    	evalQuant=(Valor) findViewById(R.id.movinsvet_evalQuantidade);
    	// The quantity field shows the configured number of quantity decimals; the price selector
    	// stays disabled until a product is set.
    	evalQuant.setNumDec(MainMod.Config_DecimaisQuantidade);
    	eselPreco=(Esel) findViewById(R.id.movinsvet_eselPreco);
    	eselPreco.setEnabled(false);
    	lo_Lotes=(LinearLayout) findViewById(R.id.movinsvet_lo_lotes);
    	lvwLotes=(ListViewManager) findViewById(R.id.movinsvet_lvwLotes);
    	// The lot list stays hidden until a product is loaded, either from the intent, the saved
    	// state or the product search.
    	lo_Lotes.setVisibility(View.GONE);
    	editObservacoes=(EditText) findViewById(R.id.movinsvet_editObservacoes);
    	editPatologia=(EditText) findViewById(R.id.movinsvet_editPatologia);
    	txtGuiaTipo = (EditText) findViewById(R.id.movsinsvet_txtGuiaTipo);
		txtGuiaNumero = (EditText) findViewById(R.id.movsinsvet_txtGuiaNumero);
		txtGuiaAno = (EditText) findViewById(R.id.movsinsvet_txtGuiaAno);
		
		// On leaving the guide type field its text is upper-cased, the same form GravaLinha
		// stores.
		txtGuiaTipo.setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View cmpOnj, boolean hasFocus) {
		    	if (!hasFocus) {
		    		txtGuiaTipo.setText(txtGuiaTipo.getText().toString().toUpperCase());
				}
		    }
		});
		
		// Client and seller come only from the intent extras. Android keeps the intent across
		// recreation, so they are not written to the saved state.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("cliente"))
				m_cliente=(Cliente) bundle.getSerializable("cliente");
			if (bundle.containsKey("vendedor"))
				m_vendedor=(Vendedor) bundle.getSerializable("vendedor");
			if (bundle.containsKey("animal"))
				m_animal=(Animal) bundle.getSerializable("animal");
			// A product passed in is shown at once, and its lots are loaded for the configured
			// warehouse. A recreated screen shows and loads its saved product below instead.
			if (bundle.containsKey("produto") && savedInstanceState == null) {
				m_produto=(Produto) bundle.getSerializable("produto");
				SetProduto();
				lo_Lotes.setVisibility(View.VISIBLE);
				CarregaLotes trd=new CarregaLotes(m_ctx,lvwLotes,m_produto, MainMod.Config_Armazem,isBigDisplay);
				trd.execute();
			}
		}
		
		// Keyboard only appears after the first touch on the field
		final int inputtype=editPatologia.getInputType();
		// The original input type is kept in inputtype. The first touch while the field is enabled
		// restores it and returns true, so that touch only switches the type on; later touches
		// return false and are handled normally.
		editPatologia.setInputType(InputType.TYPE_NULL);
    	editPatologia.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (editPatologia.isEnabled() && editPatologia.getInputType() == InputType.TYPE_NULL) {
					editPatologia.setInputType(inputtype);
					return true;
				}
				return false;
			}
		});
    	
		ImageButton butSelAnimal=(ImageButton) findViewById(R.id.movinsvet_butSelAnimal);
		butSelAnimal.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent;
				// Passes the current client's code to the animal search; the chosen animal comes
				// back in onActivityResult under FRMPESQANIMAIS.
				intent=frmPesqAnimais.GetBaseIntent(m_ctx, m_cliente.Codigo);
				startActivityForResult(intent,MainMod.FRMPESQANIMAIS);
			}});
		butSelAnimal.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Selecção do Animal", Toast.LENGTH_SHORT).show();
				// Returning false leaves the long press unconsumed, so Android also delivers the
				// normal click on release; the same applies to the other tooltip handlers that
				// return false.
				return false;
			}});
		ImageButton butSelProduto=(ImageButton) findViewById(R.id.movinsvet_butSelProduto);
		butSelProduto.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent intent;
				intent=frmPesqProdutos.GetBaseIntent(m_ctx);
				startActivityForResult(intent,MainMod.FRMPESQPRODUTOS);
			}});
		butSelProduto.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Selecção do Produto", Toast.LENGTH_SHORT).show();
				return false;
			}});
		ImageButton butMais=(ImageButton) findViewById(R.id.movinsvet_butMais);
		butMais.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				evalQuant.setValor(evalQuant.getValor() + 1);
			}
		});
		butMais.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Aumentar a quantidade", Toast.LENGTH_SHORT).show();
				return false;
			}});
		ImageButton butMenos=(ImageButton) findViewById(R.id.movinsvet_butMenos);
		butMenos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The quantity never goes below zero. For example, 0.5 minus 1 gives -0.5, so the
				// value stays 0.5.
				if (evalQuant.getValor()-1>=0) {
					evalQuant.setValor(evalQuant.getValor() - 1);
				}
			}
		});
		butMenos.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Diminuir a quantidade", Toast.LENGTH_SHORT).show();
				return false;
			}});
		ImageButton butGravar=(ImageButton) findViewById(R.id.movinsvet_butGravar);
		butGravar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mGravando) {
					return;
				}
				mGravando=true;
				GravaLinha();
				mGravando=false;
			}
		});
		butGravar.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Gravar o registo", Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so holding the save button only shows
				// the tooltip and never triggers a save on release.
				return true;
			}});
		ImageButton butHistoricoAnimal=(ImageButton) findViewById(R.id.movinsvet_butHistoricoAnimal);
		butHistoricoAnimal.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_animal != null) {
					Intent intent = frmHistoricoAnimal.GetBaseIntent(m_ctx, m_animal);
					startActivity(intent);
				}
				else {
					new Alert(m_ctx).ShowInfoAlert("Atenção",	"Não pode consultar o histórico sem seleccionar o animal!", "OK");
				}
			}});
		butHistoricoAnimal.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Consultar o histórico do animal", Toast.LENGTH_SHORT).show();
				return false;
			}});
    	
    	// State is restored after the listeners are set. The saved product is shown and its lots
    	// reloaded, then the saved price list is applied before the saved key, the same order
    	// SetProduto uses, so the user's chosen price replaces the default.
    	if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("animal")) {
				m_animal = (Animal) savedInstanceState.getSerializable("animal");
			}
			if (savedInstanceState.containsKey("produto")) {
				m_produto = (Produto) savedInstanceState.getSerializable("produto");
				SetProduto();
				lo_Lotes.setVisibility(View.VISIBLE);
				new CarregaLotes(m_ctx,lvwLotes,m_produto, MainMod.Config_Armazem,isBigDisplay).execute();
			}
			if (savedInstanceState.containsKey("editPatologia")) {
				editPatologia.setText(savedInstanceState.getString("editPatologia"));
			}
			if (savedInstanceState.containsKey("editObservacoes")) {
				editObservacoes.setText(savedInstanceState.getString("editObservacoes"));
			}
			if (savedInstanceState.containsKey("evalQuant")) {
				evalQuant.setValor(savedInstanceState.getDouble("evalQuant"));
			}
			if (savedInstanceState.containsKey("eselPrecoLista")) {
				eselPreco.SetLista(savedInstanceState.getString("eselPrecoLista"));
			}
			if (savedInstanceState.containsKey("eselPreco")) {
				eselPreco.SetChave(savedInstanceState.getString("eselPreco"));
			}
		}
    	
    	// These run after the saved state is read, so the labels show the restored animal.
    	SetCliente();
    	SetAnimal();
    	
    	// Pre-fills the guide fields from the stored reference as the last step of setup.
    	GetUltGuia();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle bundleToSave) {
		// Animal and product are saved only when set; texts, quantity, price key and price list
		// are always written, and onCreate reads each back under the same key.
		super.onSaveInstanceState(bundleToSave);
		if (m_animal != null) {
			bundleToSave.putSerializable("animal", m_animal);
        }
		if (m_produto != null) {
			bundleToSave.putSerializable("produto", m_produto);
        }
		bundleToSave.putString("editPatologia", editPatologia.getText().toString());
		bundleToSave.putString("editObservacoes", editObservacoes.getText().toString());
		bundleToSave.putDouble("evalQuant", evalQuant.getValor());
		bundleToSave.putString("eselPreco", eselPreco.GetChave());
		bundleToSave.putString("eselPrecoLista", eselPreco.GetLista());
		
	}
	
	/**
	 * With no product, the placeholders are shown and the price selector is disabled. Otherwise
	 * the selector is enabled and the stock is read for the configured warehouse, but code,
	 * description, stock, price list and key are filled only when that stock is above zero.
	 */
	private void SetProduto() {
		if (m_produto==null) {
			tv_codproduto.setText("S/Cód");
			tv_descproduto.setText("Sem Produto Seleccionado!");
			tv_existencia.setText("");
			eselPreco.setEnabled(false);
		}
		else {
			eselPreco.setEnabled(true);
			mexistencia=MainMod.GetExistencia(m_ctx, m_produto.Codigo,MainMod.Config_Armazem);
			if (mexistencia>0) {
				tv_codproduto.setText(m_produto.Codigo);
				tv_descproduto.setText(m_produto.Descricao);
				tv_existencia.setText(Funcoes.FDNum(mexistencia, MainMod.Config_DecimaisGeral));
				eselPreco.SetLista(MainMod.GetListaPrecos(m_produto));
				// The default price key depends on the client, so m_cliente must be set here.
				eselPreco.SetChave(MainMod.ChavePreco(m_ctx,m_cliente.Codigo));
			}
		}
	}
	
	private void SetCliente() {
		if (m_cliente==null) {
			tv_cliente.setText("Cliente Não Definido");
		}
		else {
			tv_cliente.setText(m_cliente.Descricao);
		}
	}
	
	private void SetAnimal() {
		if (m_animal==null) {
			tv_animal.setText("Animal Não Definido");
			tv_numsanitario.setText("");
			tv_raca.setText("");
		}
		else {
			tv_animal.setText(m_animal.Descricao);
			tv_numsanitario.setText(m_animal.NumSanitario);
			tv_raca.setText(m_animal.Raca);
		}
	}
	
	/**
	 * Only RESULT_OK replies are handled. A cancelled search leaves the current animal or product
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==MainMod.FRMPESQANIMAIS) {
			if (resultCode==RESULT_OK) {
				Bundle bundle=data.getExtras();
				if (bundle != null) {
					if (bundle.containsKey("animal")) {
						m_animal=(Animal) bundle.getSerializable("animal");
						SetAnimal();
					}
				}
			}
		}
		else
			if (requestCode==MainMod.FRMPESQPRODUTOS) {
				if (resultCode==RESULT_OK) {
					Bundle bundle=data.getExtras();
					if (bundle != null) {
						if (bundle.containsKey("produto")) {
							Produto produto=(Produto) bundle.getSerializable("produto");
							// The product is taken, shown and its lots are loaded only when the
							// client may move it and the product situation check passes. If the
							// first check fails, the price selector is disabled.
							if (!MainMod.MovimentaProdutoCliente(m_ctx, m_cliente.Codigo, produto.Codigo)) {
								eselPreco.setEnabled(false);
								new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não pode movimentar este produto para este cliente!", "Atenção!");
							}
							else {
								// When this check passes, the product is shown with its stock,
								// price list and key whatever its stock is, unlike SetProduto.
								// When it fails, m_produto and the labels are left as they were.
								if (MainMod.CheckSituacaoCliPro(m_ctx, "P", produto.Codigo, true).blnRet) {
									m_produto=produto;
									mexistencia=MainMod.GetExistencia(m_ctx, m_produto.Codigo,MainMod.Config_Armazem);
									tv_codproduto.setText(m_produto.Codigo);
									tv_descproduto.setText(m_produto.Descricao);
									tv_existencia.setText(Funcoes.FDNum(mexistencia, MainMod.Config_DecimaisGeral));
									eselPreco.SetLista(MainMod.GetListaPrecos(m_produto));
									eselPreco.SetChave(MainMod.ChavePreco(m_ctx,m_cliente.Codigo));
									eselPreco.setEnabled(true);
									lo_Lotes.setVisibility(View.VISIBLE);
									CarregaLotes trd=new CarregaLotes(m_ctx,lvwLotes,m_produto, MainMod.Config_Armazem,isBigDisplay);
									trd.execute();
								}
							}
						}
					}
				}
			}
	}
	
	/**
	 * Reads VETGuiaRef from the first Config row. The value uses the layout GravaLinha builds: 3
	 * characters of type, a space, 4 of year, a slash, then 8 of number, 17 in all. The substrings
	 * take positions 0-2, 4-7 and 9-16. A null or shorter value leaves the three fields untouched.
	 */
	private void GetUltGuia(){
		String ultguia="";
		DB_Empresa db=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		db.open();
		Cursor c=db.Database().rawQuery("Select VETGuiaRef from Config",null);
		if (c.moveToFirst()) {
			ultguia=c.getString(c.getColumnIndex("VETGuiaRef"));
		}
		db.close();
		if (ultguia!=null){
			if (ultguia.length()>=17){
				txtGuiaTipo.setText(ultguia.substring(0,3));
				txtGuiaAno.setText(ultguia.substring(4,8));
				txtGuiaNumero.setText(ultguia.substring(9,17));
			}
		}
	}
	
	/**
	 * Validates in a fixed order and stops at the first failure with an alert. The order is
	 * animal, product, guide fields, price, quantity, then stock of the selected lot. Only after
	 * every check passes does it write the line and close the screen.
	 */
	private void GravaLinha() {
		LinhaMov movlin;
		
		if (m_animal == null) {
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Animal!", "Ok");
			mGravando = false;
			return;
		}
		if (m_produto == null) {
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Produto!", "Ok");
			mGravando = false;
			return;
		}
		
		// The guide is all-or-nothing. All three empty is accepted. If any one is filled, the
		// first empty field in the order type, number, year is reported.
		if (txtGuiaTipo.getText().length() == 0 && txtGuiaNumero.getText().length() == 0 && txtGuiaAno.getText().length() == 0) {
			
		}
		else {
			if (txtGuiaTipo.getText().length() == 0) {
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Tipo da Guia!", "Ok");
				mGravando = false;
				return;
			}
			else if (txtGuiaNumero.getText().length() == 0) {
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Número da Guia!", "Ok");
				mGravando = false;
				return;
			}
			else if (txtGuiaAno.getText().length() == 0) {
				new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem indicar o Ano da Guia!", "Ok");
				mGravando = false;
				return;
			}
		}
		
		// Each filled guide part goes through Funcoes.Zerar with widths 3, 8 and 4, the same
		// widths GetUltGuia expects when it reads the reference back.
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
		
		// The price is looked up from the selected price key. A zero price is refused only when
		// Config_PodeLancarZero is "N".
		double preco=m_produto.GetPrecoFromChave(eselPreco.GetChave());
		if (MainMod.Config_PodeLancarZero.equals("N") && preco==0) {
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar com preço Zero!", "Ok");
			mGravando=false;
			return;
		}
		double quant=evalQuant.getValor();
		if (quant<=0) {
			new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar com quantidade zero!", "Ok");
			mGravando=false;
			return;
		}
		// Stock is checked against the selected lot row, not the warehouse total shown on screen.
		// For example, if the row's Existencia is 5 and the quantity is 6, saving is refused.
		mexistencia =lvwLotes._getDoubleColumnValue("Existencia");
		if (quant>mexistencia) {
			new Alert(m_ctx).ShowInfoAlert("Atenção:","Não tem Existência para a Quantidade Introduzida!","Ok");
			mGravando=false;
			return;
		}
		
		// Builds type, space, year, slash, number. When all three guide fields are empty, this
		// gives the two-character string " /".
		String guia = txtGuiaTipo.getText().toString() + " " + txtGuiaAno.getText().toString() + "/" + txtGuiaNumero.getText().toString();
		
		String vLote = "";
		String vDataVal = "";
		String vDataFab = "";
		String vLocal = "";
		// Lot number and dates are taken from the selected row only when the product's Lote flag
		// is "1". Otherwise they stay empty and only the location is read.
		if (m_produto.Lote.equals("1")) {
			vLote = lvwLotes._getStringColumnValue("Lote");
			vDataVal = lvwLotes._getStringColumnValue("DataValidade");
			vDataFab = lvwLotes._getStringColumnValue("DataFabrico");
			vLocal = lvwLotes._getStringColumnValue("Localizacao");
		}
		else
			vLocal = lvwLotes._getStringColumnValue("Localizacao");
		
		DB_Empresa db_empresa=new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);		
		db_empresa.open();
		// Both database and general exceptions are caught and leave movlin null, so a failed write
		// still falls through to closing the database and returning.
		try {
			movlin=GravaMovimentos.MovGravaLinha(db_empresa, 
					m_cliente.Codigo,
					m_animal.NumSanitario, 
					Funcoes.getCurrentDateAMD(),
					"V", 
					"", 
					quant, 
					0, 
					m_produto.Codigo, 
					editPatologia.getText().toString(), 
					editObservacoes.getText().toString(), 
					preco, 
					eselPreco.GetChave(), 
					MainMod.Config_Armazem, 
					m_vendedor.Codigo, 
					0,
					guia,
					vLote,
					vDataVal,
					vDataFab,
					vLocal,
					0);
		} catch (SQLiteException e) {
			e.printStackTrace();
			movlin = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			movlin = null;
		}
		
		db_empresa.close();
		
		// The quantity is cleared before returning. The result is RESULT_OK even when the write
		// failed; in that case the "linha" extra is absent, and that is how the caller can tell.
		// The animal and product are always sent back.
		evalQuant.setValor(0);
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (movlin != null) {
			bundle.putSerializable("linha", movlin);
		}
		bundle.putSerializable("animal", m_animal);
		bundle.putSerializable("produto", m_produto);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();		
	}
	
}
