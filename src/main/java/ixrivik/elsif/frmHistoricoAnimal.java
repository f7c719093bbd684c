/*
 * Shows the full movement history of one animal, passed in as a serialized Animal, as a list with
 * date, movement type, semen, quantity, pathology and product. onCreate picks the layout by
 * display size, fills the header labels from the animal and starts LoadHistorico. LoadHistorico
 * reads every MovProdutoHist row for the animal's NumSanitario into mrecs in the background, then
 * attaches a new HistAnimalAdapter on the UI thread. The adapter reads mrecs directly, so the list
 * must be filled before it is attached. The animal and the loaded records are both kept in the
 * saved instance state.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmHistoricoAnimal extends Activity {

	private boolean isBigDisplay;
	private Context mctx;
	private ListView lvwHist;
	private Animal manimal;
	private HistAnimalAdapter madapter;
	private ArrayList<MovHist> mrecs;
	
	public static Intent GetBaseIntent(Context ctx,Animal animal)
	{
		Intent it = new Intent(ctx, ixrivik.elsif.frmHistoricoAnimal.class);
    	Bundle b=new Bundle();
    	b.putSerializable("animal", animal);
    	it.putExtras(b);
		return it;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isBigDisplay = Funcoes.IsBigDisplay(frmHistoricoAnimal.this);
		mctx=this;
	    if (isBigDisplay){ 
	    	this.setContentView(R.layout.frmhistoricoanimal_tab);  
	    } else { 
	    	this.setContentView(R.layout.frmhistoricoanimal); 
	    }
		
		// The animal comes from the extras and is then replaced by the saved state's copy if there
		// is one. manimal must end up non-null, because its fields fill the labels below and key
		// the query.
		Bundle b=this.getIntent().getExtras();
		if (b!=null)
			if (b.containsKey("animal"))
				manimal=(Animal)b.getSerializable("animal");
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("recs"))
			{
				try {
					mrecs=(ArrayList<MovHist>)savedInstanceState.getSerializable("recs");
					if (mrecs!=null)
					{
						madapter=new HistAnimalAdapter();
						lvwHist.setAdapter(madapter);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			
			if (savedInstanceState.containsKey("animal"))
				manimal=(Animal)savedInstanceState.getSerializable("animal");
		}

		
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_data);
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_tipo);
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_numsanitariosemen);
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_quantidade);
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_patologia);
		Funcoes.SetCorCab(frmHistoricoAnimal.this, R.id.cabhistaninal_produto);
		
		TextView tv=(TextView)this.findViewById(R.id.histanimal_lblnumsanitario);
		tv.setText(manimal.NumSanitario);

		tv=(TextView)this.findViewById(R.id.histanimal_lbldescricao);
		tv.setText(manimal.Descricao);
		
		lvwHist=(ListView)this.findViewById(R.id.lvwhistanimal);
		
		// The history is reloaded on every creation, replacing any records restored from the saved
		// state.
		new LoadHistorico().execute();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("animal",manimal);
		// MovHist is Serializable so that the whole record list can be stored in the Bundle.
		outState.putSerializable("recs",mrecs);
	}

	
	private class HistAnimalAdapter extends BaseAdapter{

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

		/**
		 * Recycled rows are reused as they are and only the six text fields are rewritten. setId
		 * only runs when a row is first inflated, so it holds that first position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MovHist m=mrecs.get(position);
			
			if (convertView==null){
				LayoutInflater vi = (LayoutInflater)mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (isBigDisplay)
					convertView = vi.inflate(R.layout.frmhistoricoanimallista_tab, null);
				else
					convertView = vi.inflate(R.layout.frmhistoricoanimallista, null);
				
				convertView.setId(position);
			}
			
			
			TextView tv=(TextView)convertView.findViewById(R.id.histaninal_data);
			tv.setText(Funcoes.gData(m.Data));
			
			tv=(TextView)convertView.findViewById(R.id.histaninal_tipo);
			tv.setText(m.Tipo);
			
			tv=(TextView)convertView.findViewById(R.id.histaninal_numsanitariosemen);
			tv.setText(m.NumSanitarioSemen);
			
			tv=(TextView)convertView.findViewById(R.id.histaninal_quantidade);
			// The quantity is shown with the number of decimals set in
			// MainMod.Config_DecimaisQuantidade.
			tv.setText(Funcoes.FDNum(m.Quantidade, MainMod.Config_DecimaisQuantidade));
			
			tv=(TextView)convertView.findViewById(R.id.histaninal_patologia);
			tv.setText(m.Patologia);
			
			tv=(TextView)convertView.findViewById(R.id.histaninal_produto);
			tv.setText(m.Produto);
			
			
			return convertView;
		}
		
		
		
	}
	
	/**
	 * One history movement. Data is kept as the stored string and only formatted through
	 * Funcoes.gData when the row is displayed.
	 */
	private static class MovHist implements java.io.Serializable
	{
		public String Data="",
				Tipo="",
				NumSanitarioSemen="",
				Patologia="",
				Produto="";
		public double Quantidade=0; 
		
		public MovHist(String data,String tipo,String numsanitariosemen,Double quantidade,String patologia,String produto) 
		{
		this.Data = data;
		this.Tipo = tipo;
		this.NumSanitarioSemen = numsanitariosemen;
		this.Quantidade = quantidade;
		this.Patologia = patologia;
		this.Produto = produto;
		}
	}
	
	private class LoadHistorico extends AsyncTask<Void,Void,Void>
	{
		ProgressDialog pgdial;
		
		@Override
		protected Void doInBackground(Void... params) {
			// A new list replaces mrecs before reading, and rows are added oldest first, by Data
			// then NumRegisto. If the query or a read throws, the rows read so far stay in mrecs
			// and are still shown.
			mrecs=new ArrayList<MovHist>();
			DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			db.open();
			Cursor c;
			try {
				c=db.Database().rawQuery("Select MovProdutoHist.Data,MovProdutoHist.Movimento,MovProdutoHist.Numsanitario_Semen,MovProdutoHist.Quantidade,MovProdutoHist.Patologia,MovProdutoHist.ProdutoDescricao from MovprodutoHist Where MovProdutoHist.NumSanitario_Animal=?Order By Data, NumRegisto ", new String[]{manimal.NumSanitario});
				while (c.moveToNext())
				{
					MovHist m=new MovHist(c.getString(c.getColumnIndex("Data")),
							c.getString(c.getColumnIndex("Movimento")),
							c.getString(c.getColumnIndex("NumSanitario_Semen")),
							c.getDouble(c.getColumnIndex("Quantidade")),
							c.getString(c.getColumnIndex("Patologia")),
							c.getString(c.getColumnIndex("ProdutoDescricao")));
					mrecs.add(m);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Agurade por favor", "Carregando Movimentos de Histórico", true);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter is created only after the background read, so getCount and getView see
			// the list built in doInBackground.
			madapter=new HistAnimalAdapter();
			lvwHist.setAdapter(madapter);
			pgdial.dismiss();
		}
	}
}
