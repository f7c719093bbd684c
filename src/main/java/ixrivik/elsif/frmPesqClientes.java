/*
 * Lets the user search the Clientes table by code, description and NumSercla, optionally only
 * clients that appear in movimentos, and returns the tapped client to the calling activity. A tap
 * on the search button runs LoadClientes, which opens a progress dialog, builds and runs a
 * parameterised query on a background thread, then hands its list to mrecs and attaches a new
 * PesqClientesAdapter on the UI thread. The adapter and the item click handler both read mrecs, so
 * mrecs is set before any adapter is attached. Filter texts, the checkbox and the last results are
 * saved in onSaveInstanceState and restored in onCreate.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class frmPesqClientes extends Activity {

	private Context mctx;
	private TextView txtCodigo;
	private TextView txtDescricao;
	private TextView txtNumSercla;
	private CheckBox chkSoCliDocAberto;
	private ListView lvwClientes;
	
	/**
	 * Set once in onCreate and used to pick both the screen layout and the row layout, so the _tab
	 * and plain layouts must carry the same view ids.
	 */
	private boolean isbigdisplay;
	
	/**
	 * Results of the last finished search; null until a search completes or a saved list is
	 * restored.
	 */
	private ArrayList<Cliente> mrecs;
	private PesqClientesAdapter madapter;
	/**
	 * Opened in LoadClientes.onPreExecute and dismissed in its onPostExecute or in onDestroy.
	 */
	private ProgressDialog pgdial;
	
	/**
	 * The chosen client comes back to the caller in the extra "cliente" with RESULT_OK.
	 */
	public static Intent GetBaseIntent(Context pctx){
		
		return new Intent(pctx, frmPesqClientes.class);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isbigdisplay=Funcoes.IsBigDisplay(this);
		if(isbigdisplay){
			setContentView(R.layout.frmpesqclientes_tab);
		}
		else {
			setContentView(R.layout.frmpesqclientes);
		}
		mctx=this;
		
		Funcoes.SetCorCab(this, R.id.cabpesqcli_codigo);
		Funcoes.SetCorCab(this, R.id.cabpesqcli_contribuinte);
		Funcoes.SetCorCab(this, R.id.cabpesqcli_descricao);
		Funcoes.SetCorCab(this, R.id.cabpesqcli_localidade);
		Funcoes.SetCorCab(this, R.id.cabpesqcli_morada);
		Funcoes.SetCorCab(this, R.id.cabpesqcli_numsercla);
		
		txtCodigo=(TextView) findViewById(R.id.pesqcli_txtcodigo);
		txtDescricao=(TextView) findViewById(R.id.pesqcli_txtdescricao);
		txtNumSercla=(TextView) findViewById(R.id.pesqcli_txtnumsercla);
		lvwClientes=(ListView) findViewById(R.id.lvwpesqcli);

		// With TYPE_NULL the soft keyboard stays closed when this field takes focus as the screen
		// opens; the touch listener below turns typing on.
		txtCodigo.setInputType(InputType.TYPE_NULL);
		txtCodigo.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch switches the input type and returns true, consuming that touch;
				// after that the type no longer equals TYPE_NULL, so later touches return false
				// and reach the field normally.
				if(txtCodigo.isEnabled()&& (txtCodigo.getInputType()==InputType.TYPE_NULL)){
					txtCodigo.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
					return true;
				}
				return false;
			}
		});
		
		txtNumSercla.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		chkSoCliDocAberto=(CheckBox) findViewById(R.id.pesqcli_chkdocaberto);
		ImageButton but=(ImageButton) findViewById(R.id.pesqcli_butpesq);
		but.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoadClientes lc=new LoadClientes();
				lc.execute();
			}
		});
		but.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Efectuar a pesquisa", Toast.LENGTH_SHORT).show();
				// Returning false leaves the long press unconsumed, so releasing it can still run
				// the normal click and start a search.
				return false;
			}
		});
				
		lvwClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mrecs directly because the adapter maps rows one to one onto
				// mrecs.
				Cliente rec=mrecs.get(position);
				
				Intent res=new Intent();
				Bundle mbundle=new Bundle();
				
				// The whole Cliente goes back serialised, so Cliente must be Serializable;
				// finish() then delivers it with RESULT_OK.
				mbundle.putSerializable("cliente", rec);
				res.putExtras(mbundle);
				setResult(RESULT_OK, res);
				finish();
			}
		});
		
		if (savedInstanceState!=null){
			if (savedInstanceState.containsKey("txtcodigo")){
				txtCodigo.setText(savedInstanceState.getString("txtcodigo"));
			}
			if (savedInstanceState.containsKey("txtdescricao")){
				txtDescricao.setText(savedInstanceState.getString("txtdescricao"));
			}
			if (savedInstanceState.containsKey("txtnumsercla")){
				txtNumSercla.setText(savedInstanceState.getString("txtnumsercla"));
			}
			if (savedInstanceState.containsKey("chkdocsaberto")){
				chkSoCliDocAberto.setChecked(savedInstanceState.getBoolean("chkdocsaberto"));
			}
			// A screen that never searched saves a null list; containsKey is still true, so only
			// the null check decides whether an adapter is attached.
			if (savedInstanceState.containsKey("recs")){
				try {
					mrecs=(ArrayList<Cliente>) savedInstanceState.getSerializable("recs");
					if (mrecs!=null){
						madapter=new frmPesqClientes.PesqClientesAdapter();
						lvwClientes.setAdapter(madapter);
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		}
		// Sets the focus order code, description, NumSercla, checkbox.
		txtCodigo.setNextFocusDownId(R.id.pesqcli_txtdescricao);
		txtDescricao.setNextFocusDownId(R.id.pesqcli_txtnumsercla);
		txtNumSercla.setNextFocusDownId(R.id.pesqcli_chkdocaberto);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("txtcodigo", txtCodigo.getText().toString());
		outState.putString("txtdescricao", txtDescricao.getText().toString());
		outState.putString("txtnumsercla", txtNumSercla.getText().toString());
		outState.putBoolean("chkdocsaberto", chkSoCliDocAberto.isChecked());
		// Saving the list lets the results reappear after recreation without running the query
		// again.
		outState.putSerializable("recs", mrecs);
	}
	@Override
	protected void onDestroy() {
		// A search still running when the screen goes must not leave its dialog behind.
		if (pgdial!=null) pgdial.dismiss();
		super.onDestroy();
	}
	///
	///Adaptador
	///
	private class PesqClientesAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// mrecs is not null here: adapters are only created after mrecs is given a list.
			return mrecs.size();
		}

		@Override
		public Object getItem(int position) {
			return mrecs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lview=convertView;
			
			Cliente rec=mrecs.get(position);
			
			// Only a fresh row is inflated; a recycled convertView already has the right layout
			// because isbigdisplay does not change while the activity lives.
			if (lview==null) {
				LayoutInflater li=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(isbigdisplay){
					lview=li.inflate(R.layout.frmpesqclienteslista_tab, null);
				}
				else{
					lview=li.inflate(R.layout.frmpesqclienteslista, null);
				}
				
				lview.setId(position);
			}
			TextView txt=(TextView) lview.findViewById(R.id.pesqcli_descricao);
			txt.setText(rec.Descricao);
			txt=(TextView) lview.findViewById(R.id.pesqcli_numsercla);
			txt.setText(rec.NumSercla);
			txt=(TextView) lview.findViewById(R.id.pesqcli_morada);
			txt.setText(rec.Morada);
			txt=(TextView) lview.findViewById(R.id.pesqcli_localidade);
			txt.setText(rec.Localidade);
			txt=(TextView) lview.findViewById(R.id.pesqcli_contribuinte);
			txt.setText(rec.Contribuinte);
			txt=(TextView) lview.findViewById(R.id.pesqcli_codigo);
			txt.setText(rec.Codigo);
			
			return lview;
		}
		
	
	}
	//
	//Carrega Clientes
	//
	private class LoadClientes extends AsyncTask<Void, Void, Void>{
		// The task's own list: it hides the screen's mrecs in doInBackground and is handed to it
		// in onPostExecute, so the list on show never reads one being filled.
		private ArrayList<Cliente> mrecs;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por favor","Carregando Clientes", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The previous results stay on show until onPostExecute hands over this list.
			mrecs=new ArrayList<Cliente>();
			
			DB_Empresa dbemp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbemp.open();
			try {
				String sql="", where="";
				
				// distinct collapses the duplicates the optional join makes: a client with three
				// movimentos rows would otherwise be listed three times.
				sql="Select distinct Clientes.NumRegisto, Clientes.Codigo, Clientes.Descricao, Clientes.NumSercla, Clientes.Morada, Clientes.Localidade, Clientes.Contribuinte, Clientes.Diversos, Clientes.FormulaIva, Clientes.CondPag, Clientes.Deferencia, Clientes.CodigoPostal_Codigo, Clientes.RGPD from Clientes ";
				if (chkSoCliDocAberto.isChecked()){
					sql+=" inner join movimentos on movimentos.cliente=clientes.codigo";
				}
				where=" Where Clientes.NumRegisto > 0 ";
				ArrayList<String> items=new ArrayList<String>();
				// Each filter appends one ? and adds its value to items in the same order, keeping
				// placeholders and arguments aligned; code " ab" and description "Silva" give "
				// and Clientes.Codigo like ? and lower(Clientes.Descricao) like ?" with ["%ab%",
				// "%silva%"].
				if (txtCodigo.getText().toString().trim().length()!=0){
					where+=" and Clientes.Codigo like ?";
					items.add("%" + txtCodigo.getText().toString().trim() + "%");
				}
				// Both sides are lowercased, so the description match ignores case.
				if (txtDescricao.getText().toString().trim().length()!=0){
					where+=" and lower(Clientes.Descricao) like ?";
					items.add("%" + txtDescricao.getText().toString().trim().toLowerCase() + "%");
				}
				if(txtNumSercla.getText().toString().trim().length()!=0){
					where+=" and Clientes.NumSercla like ?";
					items.add("%" + txtNumSercla.getText().toString().trim() + "%");
				}
				sql+=where + " Order By Clientes.Descricao"; 

				// With no filters vals stays null, which rawQuery accepts for a query with no
				// placeholders.
				String[] vals=null;
				if (items.size()!=0){
					vals=new String[items.size()];
					vals=items.toArray(vals);
				}
				// Columns are looked up by name, so their order in the select list does not
				// matter.
				Cursor cur= dbemp.Database().rawQuery(sql, vals);
				while(cur.moveToNext()){
					Cliente rec=new Cliente(cur.getInt(cur.getColumnIndex("NumRegisto")), 
							cur.getString(cur.getColumnIndex("Codigo")),
							cur.getString(cur.getColumnIndex("Descricao")),
							cur.getString(cur.getColumnIndex("NumSercla")),
							cur.getString(cur.getColumnIndex("Morada")),
							cur.getString(cur.getColumnIndex("Localidade")),
							cur.getString(cur.getColumnIndex("Contribuinte")),
							cur.getInt(cur.getColumnIndex("Diversos")),
							cur.getInt(cur.getColumnIndex("FormulaIva")),
							cur.getInt(cur.getColumnIndex("CondPag")),
							cur.getString(cur.getColumnIndex("Deferencia")),
							cur.getString(cur.getColumnIndex("CodigoPostal_Codigo")),
							cur.getInt(cur.getColumnIndex("RGPD")));
					mrecs.add(rec);
				}
				cur.close();
				
			} catch (Exception e) {e.printStackTrace();}
			// The database is closed even after an exception, and any rows read before it are
			// still shown.
			dbemp.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			frmPesqClientes.this.mrecs=mrecs;
			// A new adapter makes the list view rebuild its rows from the new mrecs; an empty
			// result clears the previous rows.
			madapter=new frmPesqClientes.PesqClientesAdapter();
			lvwClientes.setAdapter(madapter);
			pgdial.dismiss();
		}
	}
}
