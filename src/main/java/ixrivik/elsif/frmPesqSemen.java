/*
 * Lets the user search semen records in the company database and pick one, which is returned to
 * the calling activity as a serialized Semen in the result intent. Callers build the start intent
 * with GetBaseIntent, and onCreate reads its warehouse and stock-control extras back. onCreate
 * also fills the type and breed combos, sets up the list columns and wires the listeners. Pressing
 * search runs LoadSemen, which builds a parameterised SQL query from the filter fields and hands
 * it to the list view to load. The list's sort key and order are saved in onDestroy and reapplied
 * after the first load of the next instance, and the filter fields survive recreation through the
 * saved instance state.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmPesqSemen extends Activity
{
    
    private ListViewManager lvwPesqSemen;
    private ArrayList<Semen> mrecs;
    private TextView txtNumSan1;
    private TextView txtNumSan2;
    private TextView txtNumSan3;
    private TextView txtNumSan4;
    private TextView txtDescricao;
    private ComboBox cboTipo;
    private ComboBox cboRaca;
    private Context mctx;
    private boolean ControlaExistencia;
    private String marmazem;
    private static int mnuAdd = -1;
    
    private boolean isbigdisplay;
    private boolean mSortBySettings = true;
    
	/**
	 * Builds the start intent using the same extra keys that onCreate looks for; a caller that
	 * starts the activity without them gets stock control off and an empty warehouse.
	 */
	public static Intent GetBaseIntent(Context oContext,boolean controlaexistencia,String armazem)
    {
    	Intent oint = new Intent(oContext,frmPesqSemen.class);
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("controlaexistencia", controlaexistencia);
    	bundle.putString("armazem", armazem);
    	oint.putExtras(bundle);
        return oint;
    }
    
  
 @Override
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);
        
        // The display size chooses the layout here and, further down, the list's text size, the
        // column widths and the menu icon size.
        isbigdisplay = Funcoes.IsBigDisplay(this);
        
        if (isbigdisplay)
        	setContentView(R.layout.frmpesqsemen_tab);
        else
        	setContentView(R.layout.frmpesqsemen);
        mctx = this;
        
        txtNumSan1 = (TextView)findViewById(R.id.pesqsemen_txtnumsan1);
        // With TYPE_NULL the field takes no soft keyboard input until the touch listener below
        // switches its input type.
        txtNumSan1.setInputType(InputType.TYPE_NULL);
        txtNumSan1.setOnTouchListener(new View.OnTouchListener()
        {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				// The keyboard is only enabled on the first touch
				if (txtNumSan1.isEnabled() && txtNumSan1.getInputType() == InputType.TYPE_NULL)
				{
					txtNumSan1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// Returning true consumes that first touch; later touches return false and the
					// view handles them as usual.
					return true;
				}
				return false;
			}
        });
        
        txtNumSan2 = (TextView)findViewById(R.id.pesqsemen_txtnumsan2);
        txtNumSan2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        txtNumSan3 = (TextView)findViewById(R.id.pesqsemen_txtnumsan3);
        txtNumSan3.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        
        txtNumSan4 = (TextView)findViewById(R.id.pesqsemen_txtnumsan4);
        txtNumSan4.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        
        txtDescricao = (TextView)findViewById(R.id.pesqsemen_txtdescricao);
        cboTipo = (ComboBox)findViewById(R.id.pesqsemen_cbotipo);
        cboRaca = (ComboBox)findViewById(R.id.pesqsemen_cboraca);
        // Defaults to an empty string so that the warehouse parameters in LoadSemen are not null
        // when the extra is missing.
        marmazem = "";
       
        Bundle extras = getIntent().getExtras();        
        if(extras != null) 
        {
        	if (extras.containsKey("controlaexistencia"))
        		ControlaExistencia = extras.getBoolean("controlaexistencia");
        	if (extras.containsKey("armazem"))
        		marmazem = extras.getString("armazem");
        }
       
        DB_Empresa db= new DB_Empresa(mctx,MainMod.DB_EmpresaName);
        db.open();
        
        ArrayList<String> LstTipo = new ArrayList<String>();
        // The leading empty entry gives each combo a blank choice, which LoadSemen treats as no
        // filter on that column.
        LstTipo.add("");
        // Values are trimmed in SQL, so entries that differ only in surrounding spaces collapse
        // into one item, and blank values are left out.
        Cursor rsTipo = db.Database().rawQuery("Select Distinct LTrim(RTrim(Tipo)) as Tipo from Semen Where Ltrim(RTrim(Tipo)) <> '' order by Tipo" , null);
        while (rsTipo.moveToNext())
        	LstTipo.add(rsTipo.getString(rsTipo.getColumnIndex("Tipo")));
        rsTipo.close();
        
        ArrayList<String> LstRaca = new ArrayList<String>();
        LstRaca.add("");
        Cursor rsRaca = db.Database().rawQuery("Select Distinct Ltrim(RTrim(Raca)) as Raca from Semen Where Ltrim(RTrim(Raca)) <> '' order by Raca", null); 
        while (rsRaca.moveToNext())
        	LstRaca.add(rsRaca.getString(rsRaca.getColumnIndex("Raca")));
        rsRaca.close();
        
        cboTipo.setDataSource(LstTipo);
        cboRaca.setDataSource(LstRaca);
        
        // Both cursors are closed before the database, which is held open only while the combo
        // lists are read.
        db.close();
        
        ImageButton btnPesquisar = (ImageButton)findViewById(R.id.pesqsemen_butpesq);
        btnPesquisar.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
            {
        		LoadSemen();
            }
        });
        
        btnPesquisar.setOnLongClickListener(new View.OnLongClickListener() 
    	{
			public boolean onLongClick(View v) 
			{
				Toast.makeText(mctx,"Efectuar a pesquisa",Toast.LENGTH_SHORT).show();  	
				// Returning false leaves the long click unconsumed after the hint is shown.
				return false;
			}
    	});
        
        lvwPesqSemen = (ListViewManager)findViewById(R.id.lvwpesqsemen);
        lvwPesqSemen._setSorted(true);
        
        int wNumeroSanitario = 0;
        int wDescricao = 0;
        int wTipo = 0;
        int wRaca = 0;
        int wFornecedor = 0;
        int wProduto = 0;
        
        
        // Only the text size and the column widths differ between the two branches; the
        // _setCabHeight and _setRowHeight values are the same in both.
        if (isbigdisplay)
        {
        	lvwPesqSemen._setTextSize(18);
        	lvwPesqSemen._setCabHeight(50);
        	lvwPesqSemen._setRowHeight(42);
        	wNumeroSanitario = 220;
            wDescricao = 300;
            wTipo = 140;
            wRaca = 150;
            wFornecedor = 150;
            wProduto = 180;
        }
        else
        {
        	lvwPesqSemen._setTextSize(14);
        	lvwPesqSemen._setCabHeight(50);
        	lvwPesqSemen._setRowHeight(42);	
        	wNumeroSanitario = 180;
            wDescricao = 200;
            wTipo = 130;
            wRaca = 130;
            wFornecedor = 120;
            wProduto = 130;
        }
        	
       
        // Column keys match the column names and the Existencia alias selected in LoadSemen, and
        // the click listener reads row values back by these same keys.
        ListViewColumn lcl = new ListViewColumn("NumSanitario","Nº. Sanitário",wNumeroSanitario,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Descricao","Descrição",wDescricao,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Tipo","Tipo",wTipo,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Raca","Raça",wRaca,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Fornecedor","Fornecedor",wFornecedor,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Produto","Produto",wProduto,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Activo","Activo",80,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
        lvwPesqSemen._addColumn(lcl);
        // NumRegisto has zero width but is still loaded, so the click listener can pass the record
        // number into the Semen it returns.
        lcl = new ListViewColumn("NumRegisto","NumRegisto",0,ListViewColumn.Align_Right,ListViewColumn.Format_Integer,"",0,true);
        lvwPesqSemen._addColumn(lcl);
        lcl = new ListViewColumn("Existencia","Existência",120,ListViewColumn.Align_Right,ListViewColumn.Format_Double,"",MainMod.Config_DecimaisQuantidade,false);
        lvwPesqSemen._addColumn(lcl);
       
        lvwPesqSemen.setOnListClickListener(new ListViewManager.onListClickListener() 
        {
			public void onListClick(int position, long rowid) 
			{
	                // The chosen row becomes a Semen that is sent back under the "semen" key with
	                // RESULT_OK, and finish closes the search so that the caller receives it in
	                // its own onActivityResult.
	                Semen NovoSemen   = new Semen(lvwPesqSemen._getIntColumnValue(position,"NumRegisto"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"NumSanitario"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Descricao"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Tipo"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Raca"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Fornecedor"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Produto"),
	                		                              lvwPesqSemen._getStringColumnValue(position,"Activo"),
	                		                              lvwPesqSemen._getDoubleColumnValue(position, "Existencia"));
                    Intent res = new Intent();
                    Bundle mbundle = new Bundle();
                    mbundle.putSerializable("semen",NovoSemen);
                    res.putExtras(mbundle);
                    setResult(Activity.RESULT_OK, res);
                    finish();
			}
        });
        
        lvwPesqSemen.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener()
        {
			
			@Override
			public void onLoadFinished(int currentcount) 
			{
				String strSortKey;
				int intSortOrder;
				
		    	// The first load of this instance uses the sort saved by onDestroy, or an empty
		    	// key and -1 when nothing was saved. Clearing mSortBySettings makes every later
		    	// load reapply whatever sort the list currently has, so the user's choice is kept
		    	// across repeated searches.
		    	if (mSortBySettings)
		    	{
		    		mSortBySettings = false;

		    		strSortKey = SaveSettings.getStringSetting(mctx, "frmPesqSemen_SortKey", "");
		    		intSortOrder = SaveSettings.getIntSetting(mctx, "frmPesqSemen_SortOrder", -1);
		    	}
		    	else
		    	{
		    		strSortKey = lvwPesqSemen._getSortkey();
		    		intSortOrder = lvwPesqSemen._getSortOrder();
		    	}

		    	// An empty key, as on first use, leaves the rows in the query's NumSanitario
		    	// order.
		    	if (strSortKey.trim().length() > 0)
		    		lvwPesqSemen._SortPeloBotao(strSortKey, intSortOrder);
				
			}
		});
        
        // These keys mirror the ones written in onSaveInstanceState, so the typed filters survive
        // recreation such as a rotation.
        if (savedInstanceState != null)
        {
        	if (savedInstanceState.containsKey("txtnumsan1")) 
            	txtNumSan1.setText(savedInstanceState.getString("txtnumsan1"));
        	
        	if (savedInstanceState.containsKey("txtnumsan2")) 
            	txtNumSan2.setText(savedInstanceState.getString("txtnumsan2"));
        	
        	if (savedInstanceState.containsKey("txtnumsan3")) 
            	txtNumSan3.setText(savedInstanceState.getString("txtnumsan3"));
        	
        	if (savedInstanceState.containsKey("txtnumsan4")) 
            	txtNumSan4.setText(savedInstanceState.getString("txtnumsan4"));
        	
        	if (savedInstanceState.containsKey("cbotipo")) 
            	cboTipo.setText(savedInstanceState.getString("cbotipo"));
        	
        	if (savedInstanceState.containsKey("cboraca")) 
            	cboRaca.setText(savedInstanceState.getString("cboraca"));
        	
        	if (savedInstanceState.containsKey("txtdescricao")) 
            	txtDescricao.setText(savedInstanceState.getString("txtdescricao"));
        	
        }
        
        txtNumSan1.setNextFocusDownId(R.id.pesqsemen_txtnumsan2);
        txtNumSan2.setNextFocusDownId(R.id.pesqsemen_txtnumsan3);
        txtNumSan3.setNextFocusDownId(R.id.pesqsemen_txtnumsan4);
        txtNumSan4.setNextFocusDownId(R.id.pesqsemen_txtdescricao);
        txtDescricao.setNextFocusDownId(R.id.pesqsemen_cbotipo);
        cboTipo.setNextFocusDownId(R.id.pesqsemen_cboraca);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	  // The item id is the static mnuAdd (-1), which onOptionsItemSelected compares against to
    	  // open the creation form.
    	  MenuItem mnuitem = menu.add(0,mnuAdd,1,"Novo Sémen");
          if (isbigdisplay)
        	  mnuitem.setIcon(R.drawable.add2_64);
          else
        	  mnuitem.setIcon(R.drawable.add2_48);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	 int opcao = item.getItemId();
         if( opcao == mnuAdd )
         {
       	  // Passes the current warehouse on to the creation form; its reply comes back in
       	  // onActivityResult under request code MainMod.FRMCRIASEMEN.
       	  Intent oIntent = frmCriaSemen.GetBaseIntent(mctx, marmazem);
             startActivityForResult(oIntent,MainMod.FRMCRIASEMEN);
         }
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();

    	// Persists the list's current sort so that the next instance can reapply it in the
    	// load-finished listener.
    	SaveSettings.setStringSetting(mctx, "frmPesqSemen_SortKey", lvwPesqSemen._getSortkey());
    	SaveSettings.setIntSetting(mctx, "frmPesqSemen_SortOrder", lvwPesqSemen._getSortOrder());    	
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only a RESULT_OK reply from the creation form is handled; the new Semen is appended to
    	// mrecs, which onSaveInstanceState writes under "recs".
    	if(requestCode ==  MainMod.FRMCRIASEMEN && resultCode == Activity.RESULT_OK)
    	{
    		if (mrecs == null) mrecs = new ArrayList<Semen>();
    		if (data.getExtras().containsKey("semen"))
    		{
    			if (mrecs == null) mrecs =new ArrayList<Semen>();
    			Semen rrec = (Semen) data.getExtras().getSerializable("semen");
    			mrecs.add(rrec);	
    		}
    	}
    }
    
 
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putString("txtnumsan1", txtNumSan1.getText().toString());
        outState.putString("txtnumsan2", txtNumSan2.getText().toString());
        outState.putString("txtnumsan3", txtNumSan3.getText().toString());
        outState.putString("txtnumsan4", txtNumSan4.getText().toString());
        outState.putString("cbotipo", cboTipo.getText());
        outState.putString("cboraca", cboRaca.getText());
        outState.putString("txtdescricao", txtDescricao.getText().toString());
        outState.putSerializable("recs", mrecs);
    }
    
    private void LoadSemen()
    {
    	// Existencia is the warehouse's summed stock, minus the MovProduto quantities for the same
    	// warehouse and product, minus the Movimentos quantities for the product in any warehouse.
    	// Each subquery is wrapped in IfNull with a real zero because a product with no rows would
    	// give NULL and make the whole difference NULL. For example, 10 in stock, 3 in MovProduto
    	// and no Movimentos rows gives 7.
    	String sqlstring = "Select Semen.NumRegisto, Semen.NumSanitario, Semen.Descricao, Semen.Tipo, Semen.Raca, Semen.Fornecedor, Semen.Produto, Semen.Activo," + 
                           " IfNull((Select sum(ArmazensExistencias.Existencia) from ArmazensExistencias Where ArmazensExistencias.Produto=Semen.Produto and ArmazensExistencias.Armazem=?),Cast(0 as real)) " +
                           " - IfNull((Select sum(MovProduto.Quantidade) from MovProduto Where MovProduto.Produto=Semen.Produto and MovProduto.Armazem=?),Cast(0 as real)) " +
                           " - IfNull((Select sum(Movimentos.Quantidade) from Movimentos Where Movimentos.Produto=Semen.Produto),Cast(0 as real))" +
                           " as Existencia" +
                           " From Semen ";
    	
    	    	// The Where clause is always present, so every later filter can be appended
    	    	// starting with " and ".
    	    	sqlstring += " Where Semen.NumRegisto > 0 ";
	    	
    	
    	// Parameters must be added in the same order as the ? markers in the final SQL. The two
    	// warehouse markers in the select list come first, then the four number patterns, then
    	// type, breed and description when those are filled.
    	ArrayList<String> lstPar = new ArrayList<String>();
    	// Parameters for the warehouse filters in the select list
    	lstPar.add(String.valueOf(marmazem));
    	lstPar.add(String.valueOf(marmazem));
    	
    	// With stock control on, rows whose Existencia plus ParaCriar (a null ParaCriar counted as
    	// 0) is zero are left out.
    	if (ControlaExistencia)
    		sqlstring += " and Existencia + IfNull(ParaCriar,0)  <> 0 ";
    	
    	
		// Each field filters its own segment of the sanitary number
		sqlstring += " and Semen.NumSanitario like ?"; 
		// In LIKE, _ matches exactly one character and % matches any run, so each pattern fixes
		// where the typed text may start and how many characters must follow it. The patterns are
		// added even for empty fields, so a blank field still demands a minimum length. For field
		// 4, an empty field gives "_____%%", which needs at least five characters; typing 7 gives
		// "_____%7%", which matches only when a 7 appears from the sixth character on.
		lstPar.add("%"+txtNumSan1.getText().toString().trim()+"%_________");
		
		sqlstring += " and Semen.NumSanitario like ?"; 
		lstPar.add("__%"+txtNumSan2.getText().toString().trim()+"%_______");
		
		sqlstring += " and Semen.NumSanitario like ?"; 
		lstPar.add("___%"+txtNumSan3.getText().toString().trim()+"%______");
		
		sqlstring += " and Semen.NumSanitario like ?"; 
		lstPar.add("_____%"+txtNumSan4.getText().toString().trim()+"%");

		// Type matches case-insensitively anywhere in the value, while breed below matches only as
		// a prefix of the trimmed, lowercased value.
		if (cboTipo.getText().trim().length() != 0)
    	{
    		sqlstring += " and lower(Semen.Tipo) like ?"; 
			lstPar.add("%"+cboTipo.getText().trim().toLowerCase()+"%");
    	}
		if (cboRaca.getText().trim().length() != 0)
    	{
			sqlstring += " and rtrim(ltrim(lower(Semen.Raca))) like ?"; 
			lstPar.add(cboRaca.getText().trim().toLowerCase()+"%");
    	}
    	
    	
   	    if (txtDescricao.getText().toString().trim().length() != 0)
   	    {
    		sqlstring += " and lower(Semen.Descricao) like ?"; 
			lstPar.add("%"+txtDescricao.getText().toString().trim().toLowerCase()+"%");
   	    }

   	    sqlstring += " Order By Semen.NumSanitario";
  	    
    	// lstPar holds at least six entries by this point (two warehouse values and four number
    	// patterns), so the array is always built.
    	String[] nPars = null;
	    int maxpar = lstPar.size();
  	  
	    if (maxpar!=0)
	    {
	    	nPars = new String[maxpar];
	    	nPars = lstPar.toArray(new String[maxpar]);
	    }
	    
	    // Hands the statement, its parameters and the database name to the list view before _Load;
	    // when loading finishes, the listener set in onCreate reapplies the sort.
	    lvwPesqSemen._setSQLStatement(sqlstring);
        lvwPesqSemen._setSQLWherePars(nPars);
        lvwPesqSemen._setDbName(MainMod.DB_EmpresaName);
    	lvwPesqSemen._Load();
    }

}
