/*
 * Shows, for one client, a sortable table of the client's animals with the latest insemination,
 * the number of attempts in its chain, the last semen used, the expected calving date and the days
 * left until it. onCreate picks the layout and column widths by display size and fills the client
 * labels from the Clientes table. It then starts LoadHistorico, which clears the ListViewManager,
 * builds one row per animal from MovProdutoHist on a background thread and, back on the UI thread,
 * binds the adapter and applies a sort. The sort key and order are read from SaveSettings on the
 * first load and written back in onDestroy, so the chosen order carries over to the next visit.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.util.GregorianCalendar;

public class frmHistInseminaParto extends Activity {
	
	private ListViewManager lvwHistorico;
	private TextView tvCodigo,tvNomeCliente,tvNumSercla;
	private String m_cliente;
	private Context mctx;
	private boolean isbigdisplay;
	
	/**
	 * Builds the intent shape onCreate expects: the client code goes under the extra "Cliente",
	 * and onCreate reads the extras without a null check.
	 */
	public static Intent GetBaseIntent(Context ctx,String Cliente)
	{
		Intent it = new Intent(ctx, ixrivik.elsif.frmHistInseminaParto.class);
		Bundle b=new Bundle();
		b.putString("Cliente",Cliente);
		it.putExtras(b);
		return it;
	}
	
	/**
	 * True until the first load finishes. It makes onPostExecute take the sort from SaveSettings
	 * once, and from the list's own current sort on any later load.
	 */
	private boolean mSortBySettings=true;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//SaveSettings
				SaveSettings.setStringSetting(mctx,"frmHistInseminaPartos_SortKey",lvwHistorico._getSortkey());
				SaveSettings.setIntSetting(mctx,"frmHistInseminaPartos_SortOrder",lvwHistorico._getSortOrder());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mctx = this;
		isbigdisplay = Funcoes.IsBigDisplay(frmHistInseminaParto.this);
		if (isbigdisplay){ 
			  this.setContentView(R.layout.frmhistinseminaparto_tab);  
		  } else { 
			  this.setContentView(R.layout.frmhistinseminaparto); 
		  }

		mctx=this;
		m_cliente=this.getIntent().getExtras().getString("Cliente");
		tvCodigo=(TextView)this.findViewById(R.id.frmhistinseminaparto_codigocliente);
		tvNomeCliente=(TextView)this.findViewById(R.id.frmhistinseminaparto_nomecliente);
		tvNumSercla=(TextView)this.findViewById(R.id.frmhistinseminaparto_numsercla);
		
		// Labels saved in onSaveInstanceState are put back first. ActualizaLabels below overwrites
		// them whenever the client row is found, so the saved text only remains when that lookup
		// finds nothing or fails.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("tvcodigo"))
				tvCodigo.setText(savedInstanceState.getString("tvcodigo"));
			
			if (savedInstanceState.containsKey("tvnomecliente"))
				tvNomeCliente.setText(savedInstanceState.getString("tvnomecliente"));
			
			if (savedInstanceState.containsKey("tvnumsercla"))
				tvNumSercla.setText(savedInstanceState.getString("tvnumsercla"));
			
		}
		
		lvwHistorico=(ListViewManager)this.findViewById(R.id.lvwHistorico);
		lvwHistorico._setSorted(true);
		
		int titlesize,cabheight,rowsize;
		int wcol1,wcol2,wcol3,wcol4,wcol5,wcol6,wcol7;
		// Big displays get wider columns and larger title text; header and row heights are the
		// same on both.
		if (isbigdisplay)
		{
			titlesize=18;
			cabheight=50;
			rowsize=42;
			
			wcol1=220;
			wcol2=300;
			wcol3=150;
			wcol4=120;
			wcol5=160;
			wcol6=100;
			wcol7=150;
		}else{
			titlesize=14;
			cabheight=50;
			rowsize=42;
			
			wcol1=180;
			wcol2=200;
			wcol3=120;
			wcol4=120;
			wcol5=200;
			wcol6=80;
			wcol7=120;
		}
		
		
		lvwHistorico._setTextSize(titlesize);
		lvwHistorico._setCabHeight(cabheight);
		lvwHistorico._setRowHeight(rowsize);
		
		// Each column's first argument is the key that doInBackground passes to _setColumnValue
		// and that the stored sort key names, so the keys must stay in step with those calls.
		ListViewColumn col=new ListViewColumn("NumSanitario_Animal","Nº. Sanitário",wcol1,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("NomeAnimal","Nome",wcol2,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("UltInseminacao","Últ. INS",wcol3,ListViewColumn.Align_Left,ListViewColumn.Format_Date,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("NumTentativas","Nº Tent.",wcol4,ListViewColumn.Align_Right,ListViewColumn.Format_Integer,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("UltSemen","UltSemen",wcol5,ListViewColumn.Align_Left,ListViewColumn.Format_String,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("DiasParto","D.P.",wcol6,ListViewColumn.Align_Right,ListViewColumn.Format_Integer,"",0,2,2);
		lvwHistorico._addColumn(col);

		col=new ListViewColumn("DataPrevista","Dt.Prev.P.",wcol7,ListViewColumn.Align_Left,ListViewColumn.Format_Date,"",0,2,2);
		lvwHistorico._addColumn(col);
		
	    ActualizaLabels();
	    
	    new LoadHistorico().execute();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tvcodigo",tvCodigo.getText().toString());
		outState.putString("tvnomecliente",tvNomeCliente.getText().toString());
		outState.putString("tvnumsercla",tvNumSercla.getText().toString());
	}

    /**
     * Looks up the client by code and shows its code, name and NumSercla. With no matching row,
     * the three labels are left as they were.
     */
    private void ActualizaLabels()
    {
      try
      { 
          DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
          db.open();
  
                String sql="Select Descricao,NumSercla from Clientes Where Codigo=?";
  
                Cursor c=db.Database().rawQuery(sql, new String[] { m_cliente });
           if (c!=null)
           {
              if (c.moveToFirst())
              {
                tvCodigo.setText(m_cliente);
                tvNomeCliente.setText(c.getString(c.getColumnIndex("Descricao")));
                tvNumSercla.setText(c.getString(c.getColumnIndex("NumSercla")));
              }
              c.close();
           }
  
          db.close();
  
      } catch (SQLException ex) {
          ex.printStackTrace();
      }  
    }
    
    /**
     * Rebuilds the whole table: the UI is cleared before the work starts, rows are added off the
     * UI thread, and the adapter is bound and sorted afterwards.
     */
    private class LoadHistorico extends AsyncTask<Void,Void,Void>
    {
    	private ProgressDialog pgdial;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute dismisses it. The list is emptied here, on
			// the UI thread, before the background pass adds rows.
			pgdial=ProgressDialog.show(mctx, "Aguarde por favor","Carregando Histórico", true);
			lvwHistorico._ResetAdapter();
			lvwHistorico._clearRecords();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DB_Empresa db=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
			db.open();
			
			try {
				String sql;
				
				// Gives one row per animal currently owned by this client that has at least one
				// history movement, together with the animal's gestation length and calving break
				// interval used below.
				sql=" Select distinct NumSanitario_Animal, Animais.Descricao as NomeAnimal, Animais.DiasQuebraParto, "+ 
					 " Animais.DiasGestacao  from MovProdutoHist "+
					 " Inner join Animais on Animais.NumSanitario=MovProdutoHist.NumSanitario_Animal "+
					 " Where Animais.ProprietarioActual=? "+
					 " Order by NumSanitario_Animal ";
				
				Cursor c=db.Database().rawQuery(sql, new String[] { m_cliente });
				while (c.moveToNext()){
					int diasgestacao,diasquebraparto;
					
						diasgestacao=c.getInt(c.getColumnIndex("DiasGestacao"));
						diasquebraparto=c.getInt(c.getColumnIndex("DiasQuebraParto"));
						
						String numsanitario,nomeanimal;
						
						numsanitario=c.getString(c.getColumnIndex("NumSanitario_Animal"));
						nomeanimal=c.getString(c.getColumnIndex("NomeAnimal"));
						
					// Defaults for an animal with no INS rows: one attempt, zero days and an empty
					// semen name. Because diasparto stays 0, such an animal is still listed, with
					// both date columns built from a calendar set to the current moment.
					int numtentativas,diasparto;
					numtentativas=1;
					diasparto=0;
					String nomesemen;
					nomesemen="";
					GregorianCalendar cUltinseminacao,cDataPrevista,calcauxparto,cCtrParto;
					
						// Newest insemination first, with NumRegisto breaking ties on the same
						// date, so the first row read is the latest one.
						sql="Select Data,NumSanitario_Semen, ProdutoDescricao as NomeSemen "+
							" from MovProdutoHist "+
							" Where numsanitario_animal=? and Movimento='INS' "+
							" Order by  MovProdutoHist.Data Desc,MovProdutoHist.NumRegisto Desc  ";

					cUltinseminacao=new GregorianCalendar();
					cDataPrevista=new GregorianCalendar();
					
					Cursor c1=db.Database().rawQuery(sql,new String[]{numsanitario});
					if (c1!=null)
					{
						while (c1.moveToNext())
						{
							// Only the first (latest) row sets the semen name, the last
							// insemination date and the due date. Both dates are moved to 23:59:59
							// of their day.
							if (numtentativas==1)
							{
								nomesemen=c1.getString(c1.getColumnIndex("NomeSemen"));
								
								cUltinseminacao=Funcoes.GetCalendarFromDataAMD(c1.getString(c1.getColumnIndex("Data")));
								cUltinseminacao.set(GregorianCalendar.HOUR_OF_DAY,23);
								cUltinseminacao.set(GregorianCalendar.MINUTE,59);
								cUltinseminacao.set(GregorianCalendar.SECOND,59);
								
								cDataPrevista=Funcoes.DateAdd("d", diasgestacao, cUltinseminacao);
								cDataPrevista.set(GregorianCalendar.HOUR_OF_DAY,23);
								cDataPrevista.set(GregorianCalendar.MINUTE,59);
								cDataPrevista.set(GregorianCalendar.SECOND,59);
								
								GregorianCalendar cHoje=new GregorianCalendar();
								cHoje.set(GregorianCalendar.HOUR_OF_DAY,0);
								cHoje.set(GregorianCalendar.MINUTE,0);
								cHoje.set(GregorianCalendar.SECOND,0);
								
								
								// diasparto comes from Funcoes.DateDiff between the current moment
								// and the due date. When it is negative, the loop stops and the
								// animal is not added below.
								diasparto=Funcoes.DateDiff("d", new GregorianCalendar(), cDataPrevista);
								
								if (diasparto<0)
								{
									break;
								}
							}
							// Count further inseminations closer than the calving break interval as attempts
							cCtrParto=Funcoes.GetNewCalendarFromCalendar(cUltinseminacao);
							// Walks back through older INS rows while each one is less than
							// diasquebraparto days from the last counted date, adding an attempt
							// and moving the reference back each time. For example, with a break
							// of 45 days and inseminations on 1 Mar, 10 Feb and 1 Dec (if DateDiff
							// gives the days from the older date to the reference): the 19-day gap
							// counts 10 Feb for 2 attempts, and the 71-day gap stops the walk.
							do{
								if (c1.moveToNext())
								{
									calcauxparto=Funcoes.GetCalendarFromDataAMD(c1.getString(c1.getColumnIndex("Data")));
									if (Funcoes.DateDiff("d", calcauxparto, cCtrParto)<diasquebraparto)
									{
										numtentativas++;
										cCtrParto=Funcoes.GetNewCalendarFromCalendar(calcauxparto);
									}else{
										break;
									}
								}else{
									break;
								}
						   }while (true);	
						   // The chain of the latest insemination is counted: older rows belong to
						   // earlier cycles.
						   break;
						}
					    c1.close();	
					}
					
					// Animals whose due date has already passed are left out of the table.
					if (diasparto>=0)
					{
						int RowId=lvwHistorico._addItem(false);

						lvwHistorico._setColumnValue(RowId,"NumSanitario_Animal", numsanitario, false);
						lvwHistorico._setColumnValue(RowId,"NomeAnimal", nomeanimal, false);
						lvwHistorico._setColumnValue(RowId,"UltInseminacao", Funcoes.GetAMDFromCalendar(cUltinseminacao), false);
						lvwHistorico._setColumnValue(RowId,"NumTentativas", numtentativas, false);
						lvwHistorico._setColumnValue(RowId,"UltSemen", nomesemen, false);
						lvwHistorico._setColumnValue(RowId,"DiasParto", diasparto, false);
						lvwHistorico._setColumnValue(RowId,"DataPrevista", Funcoes.GetAMDFromCalendar(cDataPrevista), false);
					}
				}
				// An exception ends the whole pass at the current animal, but rows added before it
				// stay in the list. The database is closed after the catch in either case.
				c.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			db.close();

			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			lvwHistorico._InitAdapter();
			lvwHistorico._notifyAdapter();
			
			String sortkey;
			int sortorder;
			// The saved key defaults to an empty string, which skips sorting. Later loads reapply
			// the key and order the list already has.
			if (mSortBySettings)
			{
				mSortBySettings=false;
				sortkey=SaveSettings.getStringSetting(mctx, "frmHistInseminaPartos_SortKey", "");
				sortorder=SaveSettings.getIntSetting(mctx,"frmHistInseminaPartos_SortOrder", -1);
			} else {
				sortkey=lvwHistorico._getSortkey();
				sortorder=lvwHistorico._getSortOrder();
			}
			if (sortkey.trim().length()>0)
				lvwHistorico._SortPeloBotao(sortkey, sortorder);
			
			pgdial.dismiss();
		}
    }
}
