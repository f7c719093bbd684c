/*
 * Lets the user search Produtos by code and description, or by scanning a barcode into the code
 * field, and returns the tapped product to the calling activity. The search button runs
 * LoadProdutos, which queries on a background thread under its own progress dialog and then hands
 * its list to mrecs and a new PesqProdutosAdapter on the UI thread. A long press on an empty code
 * field starts a ZXing scan; onActivityResult writes the scanned text into the code field and
 * clicks the search button. Filter texts and the last results are saved and restored when the
 * activity is recreated.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class frmPesqProdutos extends Activity {

	private Context mctx;
	private TextView txtCodigo;
	private TextView txtDescricao;
	/**
	 * Kept as a field because onActivityResult clicks it after a scan.
	 */
	ImageButton butPesq;
	private ListView lvwProdutos;
	
	private boolean isbigdisplay;
	
	/**
	 * Results of the last finished search; null until a search completes or a saved list is
	 * restored.
	 */
	private ArrayList<Produto> mrecs;
	private PesqProdutosAdapter madapter;
	
	public static Intent GetBaseIntent(Context pctx){
		
		return new Intent(pctx, frmPesqProdutos.class);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isbigdisplay=Funcoes.IsBigDisplay(this);
		if (isbigdisplay){
			setContentView(R.layout.frmpesqprodutos_tab);
		}
		else{
			setContentView(R.layout.frmpesqprodutos);
		}
		
		mctx=this;
		
		Funcoes.SetCorCab(this, R.id.cabpesqpro_descricao);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv1);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv2);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv3);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv4);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv5);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv6);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_pv7);
		Funcoes.SetCorCab(this, R.id.cabpesqpro_codigo);
		
		txtCodigo=(TextView) findViewById(R.id.pesqpro_txtcodigo);
		// TYPE_NULL keeps the soft keyboard closed when the field takes focus; the first touch
		// below turns typing on.
		txtCodigo.setInputType(InputType.TYPE_NULL);
		txtCodigo.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// That first touch is consumed by returning true; once the type has changed,
				// touches return false and reach the field normally.
				if (txtCodigo.isEnabled()&& (txtCodigo.getInputType()==InputType.TYPE_NULL)){
					txtCodigo.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					return true;
				}	
				return false;
			}
		});
		txtCodigo.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Scanning starts only when the field is empty; returning false leaves the press
				// to the view's own long-press handling.
				if (txtCodigo.getText().toString().trim().length()==0){
					// mctx is this activity, so the cast holds, and the scan result comes back
					// through onActivityResult.
					IntentIntegrator intentIntegrator=new IntentIntegrator((Activity)mctx);
					intentIntegrator.initiateScan();
				}
				return false;
			}
		});
		txtDescricao=(TextView) findViewById(R.id.pesqpro_txtdescricao);
		lvwProdutos=(ListView) findViewById(R.id.lvwpesqpro);
		butPesq=(ImageButton) findViewById(R.id.pesqpro_butpesq);
		butPesq.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LoadProdutos lp=new LoadProdutos();
				lp.execute();
			}
		});
		butPesq.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mctx, "Efectuar a pesquisa.", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		
		lvwProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mrecs directly because the adapter maps rows one to one onto
				// mrecs.
				Produto rec=mrecs.get(position);
				
				Intent res=new Intent();
				Bundle mbundle=new Bundle();
				
				// The Produto goes back serialised under "produto", so Produto must be
				// Serializable.
				mbundle.putSerializable("produto", rec);
				res.putExtras(mbundle);
				setResult(Activity.RESULT_OK, res);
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
			// A screen that never searched saves a null list; containsKey is still true, so only
			// the null check decides whether an adapter is attached.
			if (savedInstanceState.containsKey("recs")){
				try {
					mrecs=(ArrayList<Produto>) savedInstanceState.getSerializable("recs");
					if (mrecs!=null){
						madapter=new frmPesqProdutos.PesqProdutosAdapter();
						lvwProdutos.setAdapter(madapter);
					}
				} catch (Exception e) {e.printStackTrace();}
			}
		}
		
		txtCodigo.setNextFocusDownId(R.id.pesqpro_txtdescricao);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try{
			// parseActivityResult yields null for results that did not come from the scan, so
			// those pass straight on to super.
			IntentResult result= IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result!=null){
				
				String scanContent=result.getContents();
				result.getFormatName();
				txtCodigo.setText(scanContent);
				txtCodigo.requestFocus();
				// The click runs a search with the scanned code just as a tap on the button would.
				butPesq.performClick();
			}
			
		} catch (Exception e) {e.printStackTrace();}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("txtcodigo", txtCodigo.getText().toString());
		outState.putString("txtdescricao", txtDescricao.getText().toString());
		// Saving the list lets the results reappear after recreation without running the query
		// again.
		outState.putSerializable("recs", mrecs);
	}
	///
	///Adaptador
	///
	private class PesqProdutosAdapter extends BaseAdapter {
		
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
			
			Produto rec=mrecs.get(position);
			
			// Only a fresh row is inflated; a recycled convertView already has the right layout
			// because isbigdisplay does not change while the activity lives.
			if (lview==null){
				LayoutInflater li=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (isbigdisplay){
					lview=li.inflate(R.layout.frmpesqprodutoslista_tab, null);
				}
				else{
					lview=li.inflate(R.layout.frmpesqprodutoslista, null);
				}
				lview.setId(position);
			}
			TextView txt=(TextView) lview.findViewById(R.id.pesqpro_descricao);
			txt.setText(rec.Descricao);
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv1);
			// Each of the seven prices goes through Funcoes.FDNum with the same
			// MainMod.Config_DecimaisPreco.
			txt.setText(Funcoes.FDNum(rec.PV1, MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv2);
			txt.setText(Funcoes.FDNum(rec.PV2, MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv3);
			txt.setText(Funcoes.FDNum(rec.PV3, MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv4);
			txt.setText(Funcoes.FDNum(rec.PV4, MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv5);
			txt.setText(Funcoes.FDNum(rec.PV5,MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv6);
			txt.setText(Funcoes.FDNum(rec.PV6,MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_pv7);
			txt.setText(Funcoes.FDNum(rec.PV7, MainMod.Config_DecimaisPreco));
			txt=(TextView) lview.findViewById(R.id.pesqpro_codigo);
			txt.setText(rec.Codigo);
			
			return lview;
		}
		
	
	}
	//
	//Carrega Produtos
	//
	private class LoadProdutos extends AsyncTask<Void, Void, Void>{
		/**
		 * Held by the task itself, so each search dismisses the dialog it opened.
		 */
		private ProgressDialog pgdial;
		// The task's own list: it hides the screen's mrecs in doInBackground and is handed to it
		// in onPostExecute, so the list on show and the saved state never read one being filled.
		private ArrayList<Produto> mrecs;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por favor", "Carregando Produtos", true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The old results stay on show until onPostExecute hands over this list.
			mrecs=new ArrayList<Produto>();
			
			DB_Empresa dbemp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbemp.open();
			try {
				String sql="", where="";
				sql = "Select NumRegisto, Codigo, Descricao, PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, PrecoVenda5, PrecoVenda6, PrecoVenda7, Lote, FormulaLote, ControlaDataValidade_Fabrico From Produtos ";
				where=" Where Produtos.NumRegisto > 0 and ifnull(Produtos.Referencia,'0')='0' ";
				ArrayList<String> items=new ArrayList<String>();
				// Each filter appends one ? and adds its value in the same order; code "123" alone
				// gives " and Produtos.Codigo like ?" with ["%123%"], a match anywhere in the
				// code.
				if (txtCodigo.getText().toString().trim().length()!=0){
					where+= " and Produtos.Codigo like ?";
					items.add("%" + txtCodigo.getText().toString().trim() + "%");
				}
				// Both sides are lowercased, so the description match ignores case.
				if (txtDescricao.getText().toString().trim().length()!=0){
					where+= " and lower(Produtos.Descricao) like ?";
					items.add("%" + txtDescricao.getText().toString().trim().toLowerCase() + "%");
				}
				sql+=where;
				sql+= " Order By Produtos.Descricao";
				
				String[] vals=null;
				// With no filters vals stays null, which rawQuery accepts for a query with no
				// placeholders.
				if (items.size()!=0){
					vals=new String[items.size()];
					vals=items.toArray(vals);
				}
				
				Cursor cur=dbemp.Database().rawQuery(sql, vals);
				while(cur.moveToNext()){
					// Lote, FormulaLote and ControlaDataValidade_Fabrico go into the Produto
					// returned to the caller, though the rows show only code, description and
					// prices.
					Produto rec=new Produto(cur.getInt(cur.getColumnIndex("NumRegisto")), 
							cur.getString(cur.getColumnIndex("Codigo")),
							cur.getString(cur.getColumnIndex("Descricao")), 
							cur.getDouble(cur.getColumnIndex("PrecoVenda1")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda2")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda3")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda4")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda5")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda6")),
							cur.getDouble(cur.getColumnIndex("PrecoVenda7")),
							cur.getString(cur.getColumnIndex("Lote")),
							cur.getInt(cur.getColumnIndex("FormulaLote")),
							cur.getInt(cur.getColumnIndex("ControlaDataValidade_Fabrico")));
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
			frmPesqProdutos.this.mrecs=mrecs;
			madapter=new frmPesqProdutos.PesqProdutosAdapter();
			// A new adapter makes the list view rebuild its rows from the new mrecs; an empty
			// result clears the previous rows.
			lvwProdutos.setAdapter(madapter);
			pgdial.dismiss();
		}

	}
}
