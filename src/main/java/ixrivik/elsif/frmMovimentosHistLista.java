/*
 * Shows the history movement records stored in the local company database, filtered by an optional
 * client and an optional animal, and lets the user delete rows that are not yet integrated.
 * onCreate reads the client, animal and seller passed in the extras and fills the header labels.
 * SetCliente then starts LoadHistMovs, which queries on a background thread and, in onPostExecute,
 * replaces mrecs and attaches a fresh adapter. Picking a client or an animal through the search
 * screens, or returning from the insert screen, updates the fields and reloads. A row's context
 * menu records the row in mlinhasel, and deletion runs only after a confirmation dialog.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class frmMovimentosHistLista extends Activity 
{
	private MenuItem mnuNovReg;
	/**
	 * Option ids are FIRST, FIRST+2 and FIRST+3, and the context id is FIRST+1, so the two item
	 * handlers can compare ids without clashing.
	 */
	private static int mnu_NovoReg=Menu.FIRST;
	private MenuItem mnuMapaCtrlAnimal;
	private static int mnu_MapaCtrlAnimal=Menu.FIRST + 2;
	private MenuItem mnuAnalProd;
	private static int mnu_AnalProd=Menu.FIRST + 3;
	private static int cmnuEliminaLinha=Menu.FIRST + 1;
	private ListView lvwHist;
	private Context mctx;
	private Vendedor mvendedor;
	private Cliente mcliente;
	private Animal manimal;
	/**
	 * Replaced as a whole by each finished load and read directly by the adapter; it is null until
	 * the first load completes.
	 */
	private ArrayList<MovHistIns> mrecs;
	private HistAnimalAdapter madapter;
	/**
	 * Set when a row's context menu opens and read later by the delete confirmation callback, so
	 * it holds the row the user last long-pressed.
	 */
	private MovHistIns mlinhasel;
	private boolean isBigDisplay;
	
	//labels
	private TextView lblAnimal;
	private TextView lblNumSanitario;
	private TextView lblRaca;
	private TextView lblCliente;
	private TextView lblMorada;
	private TextView lblLocalidade;
	private TextView lblContribuinte;

	/**
	 * The three keys must match the ones onCreate looks for; any object passed as null leaves that
	 * filter unset on the new screen.
	 */
	public static Intent GetBaseIntent(Context pctx,Vendedor vendedor, Cliente mcliente, Animal manimal) {
		Intent intent = new Intent(pctx, frmMovimentosHistLista.class);
		Bundle bundle = new Bundle();
        bundle.putSerializable("cliente", mcliente);
        bundle.putSerializable("animal", manimal);
        bundle.putSerializable("vendedor", vendedor);
        intent.putExtras(bundle);
        return intent;
	}
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// Computed before setContentView because it picks the tablet or phone layout, and the
		// adapter and menus reuse it for rows and icon sizes.
		isBigDisplay = Funcoes.IsBigDisplay(this);
		mctx=this;
		
		if (isBigDisplay) {
			setContentView(R.layout.frmmovimentoshistlista_tab);			
		}else{
			setContentView(R.layout.frmmovimentoshistlista);			
		}

		// Each extra is optional; a missing key leaves its field null, which SetAnimal and
		// SetCliente show as "não definido" and the query treats as no filter.
		Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
        	if(bundle.containsKey("animal")){
        		manimal = (Animal) bundle.getSerializable("animal");
        	}
        	if(bundle.containsKey("cliente")){
            	mcliente = (Cliente) bundle.getSerializable("cliente");
        	}
        	if(bundle.containsKey("vendedor")){
            	mvendedor = (Vendedor) bundle.getSerializable("vendedor");									
        	}
        }    		
     
		Funcoes.SetCorCab(this,R.id.cabhistmov_data);
		Funcoes.SetCorCab(this,R.id.cabhistmov_movimento);
		Funcoes.SetCorCab(this,R.id.cabhistmov_animal);
		Funcoes.SetCorCab(this,R.id.cabhistmov_animaldesc);
		Funcoes.SetCorCab(this,R.id.cabhistmov_observacoes);
		
		lblAnimal=(TextView) findViewById(R.id.movhistlista_lblAnimal);
		lblNumSanitario=(TextView) findViewById(R.id.movhistlista_lblNumSanitario);
		lblRaca=(TextView) findViewById(R.id.movhistlista_lblRaca);
		lblCliente=(TextView) findViewById(R.id.movhistlista_lblCliente);
		lblMorada=(TextView) findViewById(R.id.movhistlista_lblMorada);
		lblLocalidade=(TextView) findViewById(R.id.movhistlista_lblLocalidade);
		lblContribuinte=(TextView) findViewById(R.id.movhistlista_lblContribuinte);
		
		ImageButton butSelAni=(ImageButton) findViewById(R.id.movhistlista_butSelAnimal);
		butSelAni.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// With no client chosen the animal search opens with no owner filter.
				Intent iPesqAnim=frmPesqAnimais.GetBaseIntent(mctx,mcliente==null ? "" : mcliente.Codigo);
		    	// The chosen animal comes back through onActivityResult under the FRMPESQANIMAIS
		    	// request code.
		    	startActivityForResult(iPesqAnim, MainMod.FRMPESQANIMAIS);
			}
		});
		butSelAni.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				Toast.makeText(mctx, "Selecção de Animal", Toast.LENGTH_SHORT).show();
				// Returning false leaves the long press unconsumed; the toast only names the
				// button's action.
				return false;
			}
		});
		
		ImageButton butClrAni=(ImageButton) findViewById(R.id.movhistlista_butClrAnimal);
		butClrAni.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// After the animal is cleared, the reload is filtered by the client alone, or not
				// filtered at all if no client is set either.
				manimal=null;
				SetAnimal();
				new LoadHistMovs().execute();
			}
		});
		butClrAni.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				Toast.makeText(mctx, "Limpar a Selecção de Animal", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		ImageButton butSelCli=(ImageButton) findViewById(R.id.movhistlista_butSelCli);
		butSelCli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				Intent iPesqCli=frmPesqClientes.GetBaseIntent(mctx);
		    	// The chosen client comes back through onActivityResult under FRMPESQCLIENTES.
		    	startActivityForResult(iPesqCli, MainMod.FRMPESQCLIENTES);
			}
		});
		butSelCli.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				Toast.makeText(mctx, "Selecção de Cliente", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		lvwHist=(ListView) findViewById(R.id.lvwhistmov);	
		lvwHist.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The menu position indexes the adapter, and so mrecs, as loaded at the time; the
				// row is kept for onContextItemSelected.
				mlinhasel=(MovHistIns)madapter.getItem(info.position);
				
				// Rows loaded with NR_MovPro equal to 0 are marked "S" and get no menu items, only
				// a toast, so they cannot be deleted from this screen.
				if(mlinhasel.Integrado.equals("S")){
					Toast.makeText(mctx, "O registo Seleccionado já foi integrado. Elimine no WLocalVet!", Toast.LENGTH_SHORT).show();
				}else{
										
					menu.setHeaderTitle("Opções diversas");
			        menu.add(0, cmnuEliminaLinha, 1, "Eliminar Registo");	
			        
			        // The item added to the system menu is shown through ContextMenuDialog, and
			        // the picked item is routed back into this activity's onContextItemSelected,
			        // so deletion is handled in one place.
			        ContextMenuDialog cmd= new ContextMenuDialog(mctx, "Opções diversas");
					cmd.setonMenuListener(new ContextMenuDialog.onMenuSel() {
						
						@Override
						public void onMenu(MenuItem item) {
							
					        frmMovimentosHistLista.this.onContextItemSelected(item);
					        
						}
					});
					cmd.PrepareDialog(menu);			        
				}
		        
			}
		});
		
		SetAnimal();
		SetCliente();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// All three items share group 1 and are ordered 1 to 3 as added.
		mnuNovReg=menu.add(1,mnu_NovoReg,1,"Novo Registo Histórico");
		if (isBigDisplay) {
			mnuNovReg.setIcon(R.drawable.add2_64);		
		}else{
			mnuNovReg.setIcon(R.drawable.add2_48);		
		}
		
		mnuMapaCtrlAnimal=menu.add(1,mnu_MapaCtrlAnimal,2,"Mapa de Controlo do Animal");
		if (isBigDisplay) {
			mnuMapaCtrlAnimal.setIcon(R.drawable.telescope_64);				
		}else{
			mnuMapaCtrlAnimal.setIcon(R.drawable.telescope_48);				
		}
		
		mnuAnalProd=menu.add(1,mnu_AnalProd,3,"Análise de Produtividade");
		if (isBigDisplay) {
			mnuAnalProd.setIcon(R.drawable.chart_bar_64);				
		}else{
			mnuAnalProd.setIcon(R.drawable.chart_bar_48);				
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

   		if(item.getItemId() == mnu_NovoReg){
    		
    		// Only the new-record screen is started for a result, so its returned animal can
    		// narrow and reload the list; the other two screens return nothing here.
    		startActivityForResult(frmMovimentosHistIns.GetBaseIntent(mctx,mvendedor, mcliente,manimal),MainMod.FRMMOVIMENTOSHISTINS);    			
		} else if(item.getItemId() == mnu_MapaCtrlAnimal){
			
    		startActivity(frmMapaControloAnimal.GetBaseIntent(mctx,mvendedor, mcliente,manimal));
    	} else if(item.getItemId() == mnu_AnalProd){
    		
    		startActivity(frmAnaliseProdutividade.GetBaseIntent(mctx,mcliente));
    	}
        
        
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    if(item.getItemId() == cmnuEliminaLinha){
	    	// Nothing is deleted at this point; the delete runs inside the callback only when the
	    	// first button is pressed.
	    	Alert alt=new Alert(mctx);
	    	alt.ShowOkCancelAlert("Confirmação:", "Pretende Eliminar o Registo Seleccionado?");
	    	alt.setOnRetAlertListener(new Alert.RetAlertListener() {
				
				@Override
				public void RetAlert(Context ctx, int retorno, String metodo, String param1,
						String param2) {
					
					if(retorno==Alert.Button1){
						// Example: a row with NumRegisto 12 and NR_MovPro 40 deletes MovProduto
						// row 40 and MovProdutoHist row 12.
						int mnumregisto=mlinhasel.NumRegisto;
						int mnumregistopai=mlinhasel.NR_MovPro;
						
	    	    		DB_Empresa dbempresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
	    	    		dbempresa.open();
	    	    		try{
	    	    			dbempresa.Database().delete("MovProduto", "NumRegisto=?",new String[]{String.valueOf(mnumregistopai)});
	    	    			dbempresa.Database().delete("MovProdutoHist", "NumRegisto=?",new String[]{String.valueOf(mnumregisto)});
	    	    			
	    	    			// The list and view are updated in place without a reload, and only
	    	    			// when both deletes return without an exception.
	    	    			mrecs.remove(mlinhasel);
	    	    			madapter.notifyDataSetChanged();
	    	    			
	    	    		}catch(Exception e){
	    	    			e.printStackTrace();
	    	    		}
	    	    		// Reached whether or not the deletes threw, so the database is closed in
	    	    		// both cases.
	    	    		dbempresa.close();						
					}					
				}
			});
			
		}
	    
		
		
		return super.onContextItemSelected(item);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode==MainMod.FRMPESQANIMAIS){
    		if(resultCode == RESULT_OK){	            
	            Bundle bundle = data.getExtras();
    	        if(bundle!=null){
    	        	if(bundle.containsKey("animal")){
    	        		// The search result replaces the animal filter and reloads straight away;
    	        		// the client filter is kept.
    	        		manimal = (Animal) bundle.getSerializable("animal");
    	        		SetAnimal();
    	        		new LoadHistMovs().execute();
    	        	}
    	        }    		
	        }  
    	}else if(requestCode==MainMod.FRMPESQCLIENTES){
    		if(resultCode == RESULT_OK){	            
	            Bundle bundle = data.getExtras();
    	        if(bundle!=null){
    	        	if(bundle.containsKey("cliente")){
    	        		String mclianterior="";
    	        		if(mcliente!=null){
    	        			mclianterior=mcliente.Codigo;
    	        		}
    	        		mcliente = (Cliente) bundle.getSerializable("cliente");
    	        		
    	        		// If no client was set before, the previous code is "" and any chosen
    	        		// client counts as a change. A change clears the animal because it may
    	        		// belong to the previous client; it is cleared before the reload reads it.
    	        		if(!mclianterior.equals(mcliente.Codigo)){//limpar animal se o cliente se modificou...
    	        			manimal=null;
    	        			SetAnimal();
    	        		}
    	        		// SetCliente starts the reload itself, so a client choice causes exactly
    	        		// one load, after any clearing of the animal.
    	        		SetCliente();
    	        	}
    	        }
	        }  
    	}else if(requestCode==MainMod.FRMMOVIMENTOSHISTINS){
    		
    		if(resultCode == RESULT_OK){
    	        Bundle bundle = data.getExtras();
    	        if(bundle!=null){
    	        	if(bundle.containsKey("animal")){
    	        		// The insert screen hands back the animal it used, so the list reloads
    	        		// narrowed to that animal.
    	        		manimal = (Animal) bundle.getSerializable("animal");
    	        		SetAnimal();
    	        		new LoadHistMovs().execute();
    	        	}
    	        	
    	        	
    	        }  
    		}
    		            
    	}
    }
	
	/**
	 * Only refreshes the labels and never reloads; callers that change the animal start
	 * LoadHistMovs themselves.
	 */
	private void SetAnimal(){
		if(manimal==null){
			lblAnimal.setText("Animal Não Definido");
			lblNumSanitario.setText("");
			lblRaca.setText("");
						
		}else{
			lblAnimal.setText(manimal.Descricao);
			lblNumSanitario.setText(manimal.NumSanitario);
			lblRaca.setText(manimal.Raca);
					
		}
	}
	
	/**
	 * Unlike SetAnimal, this ends by starting a load, so every call refreshes the list with the
	 * current client and animal.
	 */
	private void SetCliente(){
		if(mcliente==null){
			lblCliente.setText("Cliente Não Definido");
			lblMorada.setText("");
			lblLocalidade.setText("");
			lblContribuinte.setText("");
			
		}else{
			lblCliente.setText(mcliente.Descricao);
			lblMorada.setText(mcliente.Morada);
			lblLocalidade.setText(mcliente.Localidade);
			lblContribuinte.setText(mcliente.Contribuinte);
			
		}
		
		new LoadHistMovs().execute();
	}
	
	
	/**************************************************************
	*******************COLUMN ADAPTER******************************/ 
	private class HistAnimalAdapter extends BaseAdapter {

        /**
         * Reads the activity's mrecs, which onPostExecute assigns before creating this adapter, so
         * the count is never taken from a null list.
         */
        public int getCount() {
        	return mrecs.size();
		}

		public Object getItem(int position) {
			return mrecs.get(position);
		}

		/**
		 * The row id is the position, since records carry no separate list id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			MovHistIns mt = mrecs.get(position);
			// Recycled row views skip inflation, but every text field is set again below, so a
			// reused view always shows the current record.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) mctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (isBigDisplay) {
					convertView = vi.inflate(R.layout.frmmovimentoshistlista_cols_tab, null);
				}else{
					convertView = vi.inflate(R.layout.frmmovimentoshistlista_cols, null);
				}				

				convertView.setId(position);
			}
			
			((TextView) convertView.findViewById(R.id.movhistlista_data)).setText(Funcoes.gData(mt.Data));
			((TextView) convertView.findViewById(R.id.movhistlista_movimento)).setText(mt.Tipo);
			((TextView) convertView.findViewById(R.id.movhistlista_animal)).setText(mt.Animal);
			((TextView) convertView.findViewById(R.id.movhistlista_animaldesc)).setText(mt.AnimalDesc);
			((TextView) convertView.findViewById(R.id.movhistlista_obs)).setText(mt.Observacoes);
			
			return convertView;
		}
			 
	}
	
	/**************************************************************
	*******************MANAGE THREADS******************************/
	private class LoadHistMovs extends AsyncTask<Void, Void, Void>{
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		ProgressDialog pgdial;
		/**
		 * Each task instance fills its own list, so a load never changes the list the adapter is
		 * showing until onPostExecute swaps it in.
		 */
		ArrayList<MovHistIns> recs=new ArrayList<MovHistIns>();
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// Shown as indeterminate because the row count is unknown until the query finishes.
			pgdial=ProgressDialog.show(mctx, "Agurade por favor", "Carregando Movimentos de Histórico", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The rows are read into a list of this load's own. onPostExecute hands it to mrecs,
			// on the UI thread, with the adapter created there.
			DB_Empresa dbempresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbempresa.open();
			try{
				// The inner join drops history rows whose animal is missing from Animais, and
				// IfNull turns a missing NR_MovPro into 0. The always-true NumRegisto > 0
				// condition lets filters be appended with "and".
				String msql="Select MovProdutoHist.NumRegisto as NR, MovProdutoHist.Data as Dt, " +
						"MovProdutoHist.Movimento as Mov, MovProdutoHist.NumSanitario_Animal as Animal, " +
						"Animais.Descricao as AnimalDesc, MovProdutoHist.ObsLinha as Obs, IfNull(MovProdutoHist.NR_MovPro,0) as NR_MovPro " +
						"from MovProdutoHist " +
						"Left Outer Join MovProduto on MovProduto.NumRegisto = MovProdutoHist.NR_MovPro " +
						"Inner Join Animais on Animais.NumSanitario = MovProdutoHist.NumSanitario_Animal " +
						"Where MovProdutoHist.NumRegisto > 0  ";
				
				ArrayList<String> args=new ArrayList<String>();
				if(mcliente!=null){
					// Rebuilds the same base query before adding the client filter; arguments are
					// added in the same order as their placeholders.
					msql="Select MovProdutoHist.NumRegisto as NR, MovProdutoHist.Data as Dt, " +
							"MovProdutoHist.Movimento as Mov, MovProdutoHist.NumSanitario_Animal as Animal, " +
							"Animais.Descricao as AnimalDesc, MovProdutoHist.ObsLinha as Obs, IfNull(MovProdutoHist.NR_MovPro,0) as NR_MovPro " +
							"from MovProdutoHist " +
							"Left Outer Join MovProduto on MovProduto.NumRegisto = MovProdutoHist.NR_MovPro " +
							"Inner Join Animais on Animais.NumSanitario = MovProdutoHist.NumSanitario_Animal " +
							"Where MovProdutoHist.NumRegisto > 0  ";
					
					msql+=" and MovProdutoHist.Cliente=? ";
					args.add(mcliente.Codigo);
				}
				
				// Filters combine: with client X and animal Y, args become [X, Y] for the two
				// placeholders in that order.
				if(manimal!=null){
					msql+=" and MovProdutoHist.NumSanitario_Animal=? ";
					args.add(manimal.NumSanitario);
				}
				// Sorted by the Dt alias first and the record number second, so records with the
				// same date keep insertion order by number.
				msql+=" Order By Dt, NR ";
				
				Cursor c=dbempresa.Database().rawQuery(msql,args.toArray(new String[args.size()]));
				while(c.moveToNext()){
					// A nonzero NR_MovPro marks the row "N", which lets the context menu offer
					// deletion; 0 marks it "S".
					String integrado="S";
					if(c.getInt(c.getColumnIndex("NR_MovPro"))!=0){//falta intregrar nos servicos Progress
						integrado="N";
					}
					
					recs.add(new MovHistIns(c.getInt(c.getColumnIndex("NR")), 
							c.getString(c.getColumnIndex("Dt")), 
							c.getString(c.getColumnIndex("Mov")), 
							c.getString(c.getColumnIndex("Animal")), 
							c.getString(c.getColumnIndex("AnimalDesc")), 
							c.getString(c.getColumnIndex("Obs")),
							integrado,
							c.getInt(c.getColumnIndex("NR_MovPro"))));
				}
				c.close();
				
			}catch(Exception e){
				e.printStackTrace();
			}			
			dbempresa.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			// Swapped on the UI thread; a new adapter per load makes the list redraw from the new
			// records.
			mrecs=recs;
			madapter=new HistAnimalAdapter();			
			lvwHist.setAdapter(madapter);			
			
			pgdial.dismiss();
		}
	}

	/**
	 * Holds one history row: display fields plus NumRegisto and NR_MovPro for deletion and
	 * Integrado for the context-menu rule.
	 */
	private class MovHistIns{
		public int NumRegisto;
		public String Data;
		public String Tipo;
		public String Animal;
		public String AnimalDesc;
		public String Observacoes;
		public String Integrado;
		public int NR_MovPro;
		
		public MovHistIns(int pnumregisto, 
				String pdata,
				String ptipo,
				String panimal,
				String panimaldesc,
				String pobservacoes,
				String integrado,
				int nr_movpro){
			
			NumRegisto=0;
			Data="";
			Tipo="";
			Animal="";
			AnimalDesc="";
			Observacoes="";
			Integrado="";
			NR_MovPro=0;
			
			// Values are stored as given, so a NULL column from the cursor becomes a null field
			// here.
			this.NumRegisto=pnumregisto;
			this.Data=pdata;
			this.Tipo=ptipo;
			this.Animal=panimal;
			this.AnimalDesc=panimaldesc;
			this.Observacoes=pobservacoes;
			this.Integrado=integrado;
			this.NR_MovPro=nr_movpro;
		}
	}
}
