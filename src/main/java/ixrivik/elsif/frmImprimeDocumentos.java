/*
 * Lists client movement documents from the company database and prints a chosen one on a Bluetooth
 * printer. onCreate picks a layout by display size, reads the printer address and model from
 * settings, and starts LoadDocumentos, whose result replaces mrecs and rebinds the list adapter. A
 * long press records the pressed row in m_documento_seleccionado and shows a context menu.
 * Choosing print first checks the document type's classification, then copies type, number and
 * date into the m_imp fields and initialises the printer. ImprimeClass does the printing and is
 * started only from the printer-ready callback, printing one copy per configured number of copies.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pt.elsif.bluetoothprinterlib.BluetoothPrinter;

public class frmImprimeDocumentos extends Activity {
	
	/**
	 * Holds the activity itself so inner classes and callbacks can use it as the context.
	 */
	private Context mctx;		
	/**
	 * Backs the adapter and the context menu lookup by position; LoadDocumentos replaces it as a
	 * whole, and it is saved across recreation through onSaveInstanceState.
	 */
	private ArrayList<DocumentoImprime> mrecs;
	private ListView lvwMovimentos; 
	private DocumentoImprimeAdapter madapter;
	
	
	
	public static Intent GetBaseIntent(Context ctx)
	{
		return new Intent(ctx,frmImprimeDocumentos.class);
	}
	
	
	/**
	 * Set once in onCreate; it chooses both the activity layout and the row layout the adapter
	 * inflates.
	 */
	private boolean isbigdisplay=false;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx=this;
		
		isbigdisplay = Funcoes.IsBigDisplay(this);
		
		
		if(isbigdisplay)
			setContentView(R.layout.frmimprimedocumentos_tab);
		else
			setContentView(R.layout.frmimprimedocumentos);
		
		
		
		
		// Read from the "zprinter" setting; ImprimeClass writes the same address back under that
		// key before printing.
		m_printeraddr=SaveSettings.getStringSetting(mctx, "zprinter","");
		m_printermodel=0;
		// The model setting is stored as a string; a value that does not parse as an integer
		// leaves the model at 0.
		try
		{
		 m_printermodel=Integer.valueOf(SaveSettings.getStringSetting(mctx, "model", "0"));	
		}
		catch(Exception e)
		{
			
		}
		
		lvwMovimentos=(ListView) findViewById(R.id.frmimprimedoc_lvwMovimentos);
		
		// Restoring the saved list shows rows at once, but LoadDocumentos still runs at the end of
		// onCreate and replaces them with a fresh query.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("recs")) {
				try {
					mrecs = (ArrayList<DocumentoImprime>) savedInstanceState.getSerializable("recs");
					if (mrecs != null) {
						madapter = new DocumentoImprimeAdapter();
						lvwMovimentos.setAdapter(madapter);
					}

				} catch (Exception er) {
					er.printStackTrace();
				}
			}
		}
		
		
		/*
		 * Adiciona menu contextual - Opção - Imprime Documento!
		 */
		lvwMovimentos.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			// Builds the menu, records which row was pressed and shows the menu through
			// ContextMenuDialog, whose selection is routed back into onContextItemSelected.
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("Opções diversas");
				menu.add(0, cmnuImprimeDoc, 1, "Imprime Documento");
				menu.add(0, cmnuCancelar, 2, "Cancelar");
				
				AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// acmi.position indexes mrecs directly, because the adapter maps positions one to
				// one onto the list.
				m_documento_seleccionado=mrecs.get(acmi.position);

				
				ContextMenuDialog cmed = new ContextMenuDialog(mctx, "Opções diversas");
				//Register menu item click listener for handle menu item click
				cmed.setonMenuListener(new ContextMenuDialog.onMenuSel() {
					
					public void onMenu(MenuItem item) {						
						onContextItemSelected(item);
					}
				});
				
				//Prepare dialog
				cmed.PrepareDialog(menu);
			}
		});
		
		
		
		Funcoes.SetCorCab(this, R.id.frmimprimedoc_cab_cliente);
		Funcoes.SetCorCab(this, R.id.frmimprimedoc_cab_data);
		Funcoes.SetCorCab(this, R.id.frmimprimedoc_cab_numero);
		Funcoes.SetCorCab(this, R.id.frmimprimedoc_cab_tipo);
		Funcoes.SetCorCab(this, R.id.frmimprimedoc_cab_valor);
		
		
		// Runs asynchronously; until its onPostExecute the list is empty or shows the restored
		// rows.
		new LoadDocumentos().execute();
	}
		
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState( outState );
	    // Stored under "recs", the key onCreate looks for when restoring.
	    outState.putSerializable("recs", mrecs);
	}
	
	
	/**
	 * Item ids for the two menu entries; only cmnuImprimeDoc triggers any work, and cmnuCancelar
	 * falls through to the default handling.
	 */
	private static int cmnuImprimeDoc=10;
	private static int cmnuCancelar=11;
	
	/**
	 * Set when the context menu is built and read when an item is chosen, so it refers to the last
	 * row long-pressed.
	 */
	private DocumentoImprime m_documento_seleccionado;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		if(item.getItemId()== cmnuImprimeDoc)
		{
			// Se a verificação falhar com erro, o documento é tratado como classificado
			boolean dcomclass = true;
			String tmpclass = "";
			/*
			 * Verifica se o documento selecionado tem classificação...
			 */
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try
			{
				db.open();
				Cursor c;
				
				
				// Looks up the document's type code in TipoMov; a type with no row leaves tmpclass
				// empty.
				c=db.Database().rawQuery("Select TipoMovClassifica from TipoMov Where Codigo=?", new String[]{m_documento_seleccionado.Tipo});
				if(c.moveToNext())
				{
				  tmpclass=c.getString(c.getColumnIndex("TipoMovClassifica"));
				}
				c.close();
				
				// Example: a TipoMovClassifica of "" or "@@@" counts as unclassified and blocks
				// printing with the alert below; any other value allows it.
				if(tmpclass.equals("") || tmpclass.equals("@@@"))
				{
				  dcomclass=false;
				}
				else
				{
				  dcomclass=true;	
				}
				
				
			}
			catch(Exception er)
			{
			  er.printStackTrace();	
			}
			finally
			{
			 // The close is guarded by isOpen, so it is skipped when the connection is not open.
			 if(db.Database().isOpen())
			 {	
			  db.close();
			 }	
			}
			
			
			if(!dcomclass)
			{
				Alert a = new Alert(mctx);
				a.ShowInfoAlert("Atenção", "Este documento não tem classificação para SAF-T PT e, como tal, não poderá ser impresso!", "Ok");
				return super.onContextItemSelected(item);
			}
			
			
			
			int numops = -1;
			String otipo = m_documento_seleccionado.Tipo;
			String onumero = m_documento_seleccionado.Numero;
			String odata = m_documento_seleccionado.Data;
			
			
			// The number of copies comes from MainMod.NumViasImp; zero skips printing without any
			// message.
			numops = MainMod.NumViasImp;
			mnumvias = numops;
			if (numops != 0) {

				// Copied into fields because ImprimeClass runs later, from the printer callback,
				// and reads these instead of the selected row.
				m_imptipo = otipo;
				m_impnumero = onumero;
				m_impdata = odata;
					
				SetZPrinter();
				zprinter.InitPrinter();

				//Conclusão do processo de impressão é através do callback zprinter.onPrinterReadyListener
				
			}
			
		}
		

		return super.onContextItemSelected(item);
		
	}
	
	
	
	private BluetoothPrinter zprinter;
	private String m_printeraddr="";
	private int m_printermodel=0;
	private int mnumvias=0;
	private String m_imptipo="";
	private String m_impnumero="";
	private String m_impdata="";
	
	
	private void SetZPrinter()
	{		
	  zprinter=null;
	  
	  // A new printer object is created on every print request, using the address and model read
	  // in onCreate.
	  zprinter = new BluetoothPrinter(mctx, m_printermodel, m_printeraddr);
	  zprinter.setOnPrinterReadyListener(new BluetoothPrinter.onPrinterReadyListener() {
		
		public void onPrinterReady(boolean IsReady, int ErrorNumber, String ErrorMsg) {
			
			// When IsReady is true the print task starts; otherwise the toast shows the printer's
			// last error message, not ErrorMsg.
			if(IsReady)
			{
				new ImprimeClass().execute();
			}
			else
			{
				Toast.makeText(mctx, "Não foi possível inicializar a impressora\n" + zprinter.getLastErrorMessage(), Toast.LENGTH_LONG).show();
			}				
		}
	  });
	  
	}
	
	
	
	
	private class ImprimeClass extends AsyncTask<Void, Void, Void>
	{
		
		private ProgressDialog pgPrint;
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			pgPrint.dismiss();
			
			
			// mRetQRCodeMsg is set only when the QR check fails, so the alert appears only in that
			// case.
			if(mRetQRCodeMsg.trim().length()!=0)
			{
			  Alert a = new Alert(mctx);
			  a.ShowInfoAlert("Atenção:", mRetQRCodeMsg, "Ok");	
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgPrint=ProgressDialog.show(mctx, "Aguarde por Favor", "Imprimindo",true);
		}
		

		private String mRetQRCodeMsg="";
		
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try
			{
				SaveSettings.setStringSetting(mctx, "zprinter", m_printeraddr);
				
				
				// Only the first four characters of the stored date are passed to the QR check. A
				// date shorter than that throws into the catch below; EndPrinterTask still runs in
				// the finally.
				if(!Funcoes.QRCode_Check(mctx, m_imptipo, m_impnumero, m_impdata.substring(0,4), false))
				{
					mRetQRCodeMsg = "Não foi possível gerar o QRCode para o documento " + m_imptipo + " nº. de " + m_impdata + "!";		
				}
				else
				{
					// Copy numbers passed to ImprimeFactura start at 1: with mnumvias 2, copies 1
					// and 2 are printed, each followed by ShowList.
					for(int i=0;i<mnumvias;i++)
					{				
						ImprimeDocs.ImprimeFactura(mctx,zprinter,m_imptipo,m_impnumero,m_impdata,(i + 1),m_printermodel);
						zprinter.ShowList(true, true);				
					}
				}
				
			}
			catch(Exception er)
			{
				er.printStackTrace();
			}
			finally
			{
				// This runs whether or not the QR check succeeded or printing failed, so the
				// printer task is ended even when nothing was printed.
				zprinter.EndPrinterTask();
			}
			
			return null;
		}
	}
	
	
	
	
    /**
     * Reads the mrecs field on every call, so assigning a new list takes effect once an adapter is
     * set again.
     */
    private class DocumentoImprimeAdapter extends BaseAdapter
    {	

		public int getCount() {
			
			return mrecs.size();
		}

		public Object getItem(int position) {
			
			return mrecs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			DocumentoImprime it = mrecs.get(position);
						
			// A recycled row view is reused as is; only a new one is inflated, using the tablet
			// row layout when isbigdisplay is set.
			if(v==null)
			{
				LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(isbigdisplay)
				 v = vi.inflate(R.layout.frmimprimedocumentoscols_tab, null);
				else
				 v = vi.inflate(R.layout.frmimprimedocumentoscols, null);
				v.setId(position);			
			}
					
			
			TextView txt = (TextView) v.findViewById(R.id.frmimprimedoc_tipo);
			txt.setText(it.Tipo);
			
			txt = (TextView) v.findViewById(R.id.frmimprimedoc_numero);
			txt.setText(it.Numero);
			
			txt = (TextView) v.findViewById(R.id.frmimprimedoc_data);
			// The date is formatted with Funcoes.gData, and the value with
			// MainMod.Config_DecimaisGeral decimal places followed by a euro sign.
			txt.setText(Funcoes.gData(it.Data));
			
			txt = (TextView) v.findViewById(R.id.frmimprimedoc_valor);
			txt.setText(Funcoes.FDNum(it.Valor,MainMod.Config_DecimaisGeral) + "€");		
			
			txt = (TextView) v.findViewById(R.id.frmimprimedoc_cliente);
			txt.setText(it.ClienteDescricao);

			return v;
		}
    	
    }
	
	
	
	/**
	 * Loads every MovCliente row ordered by Data into a list of its own, then hands it to mrecs and
	 * binds a new adapter on the UI thread.
	 */
	private class LoadDocumentos extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pgdial;
		/**
		 * Filled in the background in its own list, so mrecs is only swapped on the UI thread.
		 */
		private ArrayList<DocumentoImprime> recs = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			pgdial=ProgressDialog.show(mctx, "Aguarde por favor", "Carregando Documentos", true);	
		}

		@Override
		protected Void doInBackground(Void... param) {
			
			DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			DocumentoImprime doc;
			
			db.open();
			try {

				Cursor c;
				StringBuilder sql = new StringBuilder();	
				sql.append(" Select * from MovCliente Order By Data ");
				c = db.Database().rawQuery(sql.toString(), null);
				while (c.moveToNext()) {
					doc = new DocumentoImprime();
					
					doc.Tipo=c.getString(c.getColumnIndex("Tipo"));
					doc.Numero=c.getString(c.getColumnIndex("Numero"));
					doc.Data=c.getString(c.getColumnIndex("Data"));
					doc.Valor=c.getDouble(c.getColumnIndex("TotalGeral"));
					doc.ClienteCodigo=c.getString(c.getColumnIndex("Cliente"));
					doc.ClienteDescricao=c.getString(c.getColumnIndex("ClienteDescricao"));
					
					recs.add(doc);
				}
				c.close();

				
			} catch (Exception er) {
				er.printStackTrace();
			}

			// Query exceptions are only printed, so the list keeps whatever rows were read before
			// the failure.
			db.close();
			return null;
		}	
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// Runs on the UI thread, so the list swap and adapter binding happen there before the
			// progress dialog closes.
			mrecs = recs;
			madapter = new DocumentoImprimeAdapter();
			lvwMovimentos.setAdapter(madapter);
			
			pgdial.dismiss();		
		}
		
	 }
	
	 	 
	

}
