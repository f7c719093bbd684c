/*
 * Lists the salesmen from the company database and returns the tapped one to the caller. onCreate
 * picks a tablet or phone layout and attaches an adapter that reads the shared mrecs list. It then
 * starts LoadVendedores, which queries the database off the main thread. Back on the main thread,
 * the task replaces mrecs, refreshes the adapter and dismisses its progress dialog. Until the load
 * finishes the list has no rows, so nothing can be tapped.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Salesman choice for a movements session. Tapping a row returns that Vendedor to the caller
 * under the extra key "vendedor" with RESULT_OK; back returns RESULT_CANCELED.
 */
public class frmSelVendedores extends Activity {

	private Context mctx;
	private ListView lvwVendedores;
	
	/**
	 * Set once in onCreate; both the screen layout and each row layout follow it, so the header
	 * and row ids must exist in both variants.
	 */
	private boolean isbigdisplay;
	
	/**
	 * Starts empty so the adapter reports zero rows before the load; onPostExecute replaces it
	 * whole rather than appending.
	 */
	private ArrayList<Vendedor> mrecs=new ArrayList<Vendedor>();
	private SelVendedoresAdapter madapter;
	
	/**
	 * Callers start this with startActivityForResult and read the "vendedor" extra.
	 */
	public static Intent GetBaseIntent(Context pctx){
		
		return new Intent(pctx, frmSelVendedores.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isbigdisplay=Funcoes.IsBigDisplay(this);
		if(isbigdisplay){
			setContentView(R.layout.frmselvendedores_tab);
		}
		else {
			setContentView(R.layout.frmselvendedores);
		}
		// Must be set before the adapter inflates rows and before the task shows its progress
		// dialog, since both use it.
		mctx=this;
		
		Funcoes.SetCorCab(this, R.id.cabselvend_codigo);
		Funcoes.SetCorCab(this, R.id.cabselvend_descricao);
		Funcoes.SetCorCab(this, R.id.cabselvend_armazem);
		
		lvwVendedores=(ListView) findViewById(R.id.lvwselvend);
		madapter=new SelVendedoresAdapter();
		lvwVendedores.setAdapter(madapter);
		
		lvwVendedores.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mrecs directly, which holds because the adapter's count and
				// items come from this same list.
				Vendedor rec=mrecs.get(position);
				
				Intent res=new Intent();
				Bundle mbundle=new Bundle();
				mbundle.putSerializable("vendedor", rec);
				res.putExtras(mbundle);
				setResult(RESULT_OK, res);
				finish();
			}
		});
		
		new LoadVendedores().execute();
	}
	
	///
	///Adaptador
	///
	private class SelVendedoresAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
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
			
			Vendedor rec=mrecs.get(position);
			
			// A recycled row is reused without inflating, and all three fields are rewritten
			// below, so it never keeps the previous salesman's text.
			if (lview==null) {
				LayoutInflater li=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(isbigdisplay){
					lview=li.inflate(R.layout.frmselvendedoreslista_tab, null);
				}
				else{
					lview=li.inflate(R.layout.frmselvendedoreslista, null);
				}
			}
			TextView txt=(TextView) lview.findViewById(R.id.selvend_codigo);
			txt.setText(rec.Codigo);
			txt=(TextView) lview.findViewById(R.id.selvend_descricao);
			txt.setText(rec.Descricao);
			txt=(TextView) lview.findViewById(R.id.selvend_armazem);
			txt.setText(rec.ArmazemIns);
			
			return lview;
		}
	}
	//
	//Carrega Vendedores
	//
	private class LoadVendedores extends AsyncTask<Void, Void, ArrayList<Vendedor>>{
		private ProgressDialog pgdial;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por favor","Carregando Vendedores", true);
		}

		@Override
		protected ArrayList<Vendedor> doInBackground(Void... arg0) {
			ArrayList<Vendedor> recs=new ArrayList<Vendedor>();
			
			// Opens its own connection rather than the shared MainMod one, and closes it after the
			// try whether or not the query failed.
			DB_Empresa dbemp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			dbemp.open();
			try {
				// ArmazemIns is trimmed and passed on by frmMovimentos, so it must never be null.
				Cursor cur=dbemp.Database().rawQuery("Select NumRegisto, Codigo, Descricao, IfNull(ArmazemIns,'') as ArmazemIns, IfNull(CodigoInseminador,'') as CodigoInseminador From Vendedores Order By Codigo", null);
				// Columns are found by name; the IfNull aliases give empty strings instead of
				// nulls for ArmazemIns and CodigoInseminador.
				while(cur.moveToNext()){
					Vendedor rec=new Vendedor(cur.getInt(cur.getColumnIndex("NumRegisto")),
							cur.getString(cur.getColumnIndex("Codigo")),
							cur.getString(cur.getColumnIndex("Descricao")),
							cur.getString(cur.getColumnIndex("ArmazemIns")),
							cur.getString(cur.getColumnIndex("CodigoInseminador")));
					recs.add(rec);
				}
				cur.close();
			} catch (Exception e) {e.printStackTrace();}
			// After an exception, recs holds whatever rows were read before it, possibly none, and
			// the screen shows just those.
			dbemp.close();
			return recs;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Vendedor> result) {
			super.onPostExecute(result);
			// Swap the list first, then notify, so the adapter recounts from the new rows.
			mrecs=result;
			madapter.notifyDataSetChanged();
			pgdial.dismiss();
		}
	}
}
