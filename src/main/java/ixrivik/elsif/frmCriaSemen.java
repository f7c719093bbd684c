/*
 * Creates a new semen record from the sanitary number typed in four parts, a description, and a
 * type and breed picked from combos filled with values already in the Semen table. Saving needs
 * the default supplier and product to be configured and the number to be absent from Semen. A
 * confirmation dialog then decides whether the row is inserted. The new row's NumRegisto is read
 * back to build a Semen object, whose stock is updated for the store passed in the launching
 * intent. That object is returned to the caller as the activity result before the screen finishes.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class frmCriaSemen extends Activity {
	 Context m_ctx;
	 EditText m_editNumS1;
	 EditText m_editNumS2;
	 EditText m_editNumS3;
	 EditText m_editNumS4;
	 EditText m_editDescricao;	 
 
	 ComboBox m_eselTipo;
	 ComboBox m_eselRaca;
	 Inteiro m_eintDiasQuebraParto;
	 Inteiro m_eintDiasGestacao;
  
	 private boolean isBigDisplay;
		

	 /**
	  * Builds the launching intent. The store code goes under the "armazem" key, which onCreate
	  * reads back into marmazem.
	  */
	 public static Intent GetBaseIntent(Context ctx, String _armazem) 
		{
			Intent it= new Intent(ctx, frmCriaSemen.class);
			Bundle extras = new Bundle();
			extras.putString("armazem", _armazem);
			it.putExtras(extras);
			return it;
		}
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
		 // The activity keeps itself as a context, because the anonymous listeners below need it
		 // to build alerts, toasts and database helpers.
		 this.m_ctx=this;

		 // The two layouts are used with the same findViewById calls, so both must define every
		 // frmCriaSemen_* id used below.
		 isBigDisplay = Funcoes.IsBigDisplay(this);
		 if (isBigDisplay)
		 {
		 setContentView(R.layout.frmcriasemen_tab);
		 } else {
		 setContentView(R.layout.frmcriasemen);
		 }
		
		  this.m_eselTipo=(ComboBox)findViewById(R.id.frmCriaSemen_eselTipo);
		  this.m_eselRaca=(ComboBox)findViewById(R.id.frmCriaSemen_eselRaca);
		
		  this.m_editNumS1= (EditText) findViewById(R.id.frmCriaSemen_editNumS1);
		  this.m_editNumS2= (EditText) findViewById(R.id.frmCriaSemen_editNumS2);
		  this.m_editNumS3= (EditText) findViewById(R.id.frmCriaSemen_editNumS3);
		  this.m_editNumS4= (EditText) findViewById(R.id.frmCriaSemen_editNumS4);
		  this.m_editDescricao= (EditText) findViewById(R.id.frmCriaSemen_editDescricao);
		  	
		   
		   
		   // If the extra is missing, marmazem stays empty, and that empty code is what
		   // UpdateExistencia receives later.
		   marmazem="";
		   Bundle extras = getIntent().getExtras();
		   if(extras!=null)
		   {
			if(extras.containsKey("armazem")) 
				marmazem=extras.getString("armazem");
		   }
		   
			 
		   ImageButton _but_Gravar=  (ImageButton) findViewById(R.id.frmCriaSemen_butGravar);	
		   _but_Gravar.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					Toast.makeText(m_ctx, "Gravar a ficha do sémen", Toast.LENGTH_SHORT).show();
					// Returning false leaves the long press unconsumed; the toast only explains
					// what the button does.
					return false;
				}
			});
		   _but_Gravar.setOnClickListener(new View.OnClickListener() {		
				
				@Override
				public void onClick(View v) {

					// The configured defaults are checked before any field is read, because every
					// inserted row takes its Fornecedor and Produto from them.
					if (MainMod.Config_FornecedorDefault.trim().length()==0)
					{
						 new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar porque não tem definido o fornecedor para criação de sémen!", "OK").show();
						 return;
					  }
					 if (MainMod.Config_ProdutoDefault.trim().length()==0)
					{
						 new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar porque não tem definido o produto para criação de sémen!", "OK").show();
						 return;
					  }
					 
					
					 final String  numerosanitario=Funcoes.ReplacePelicula(MainMod.NumSanitario(m_editNumS1.getText().toString(),m_editNumS2.getText().toString(),m_editNumS3.getText().toString(),m_editNumS4.getText().toString() ));
					 final String  descricao=Funcoes.ReplacePelicula(m_editDescricao.getText().toString());
					 final String  tipo=Funcoes.ReplacePelicula(m_eselTipo.getText());
					 final String  raca=Funcoes.ReplacePelicula(m_eselRaca.getText());
			
					// The duplicate check runs before the empty-field checks. A number already
					// present in Semen shows "Já existe" and nothing is saved. Otherwise each
					// required field must be non-blank, in the order number, description, type,
					// breed.
					if(!ExisteSemen(numerosanitario)==true)
					{
					if(numerosanitario.trim().length()==0)
					{
						 new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem número sanitário!", "OK").show();
						 return;
					  }
					if(descricao.trim().length()==0)
					   {
						 new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem descrição!", "OK").show();
						 return;
					   }
					
					if(tipo.trim().length()==0)
					 {
					  new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem o Tipo!", "OK").show();
				   	  return;
					  }
					if(raca.trim().length()==0)
					 {
					  new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem a Raça!", "OK").show();
				   	  return;
					  }
					
					// The listener is attached after show(). The insert runs only when the first
					// button ("Sim") is pressed, and the dialog returns at once.
					Alert b=new Alert(m_ctx);
					b.Show2ButtonAlert("Gravar", "Confirma a criação da ficha do sémen?", "Sim", "Não").show();
					b.setOnRetAlertListener(new Alert.RetAlertListener() {
						
						@Override
						public void RetAlert(Context ctx, int alertButton, String selKey, String selText, String selKeysList) {
							if (alertButton==Alert.Button1) // Sim
							{
								
								  try {
										DB_Empresa db= new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
										db.open();
									
										ContentValues dados = new ContentValues();
										dados.put("NumSanitario", numerosanitario);
										dados.put("Descricao", descricao.trim());
										dados.put("Tipo", tipo.trim());
										dados.put("Raca", raca.trim());
									
										// New rows are always active, and ParaCriar is set to 1 on
										// them.
										dados.put("Activo", "Sim");
										dados.put("Fornecedor", MainMod.Config_FornecedorDefault);
										dados.put("Produto", MainMod.Config_ProdutoDefault);
									
									
									
										dados.put("ParaCriar", 1);
										db.Insert("Semen", dados);
										
										// The generated key is found by querying on the sanitary
										// number just inserted. If no row comes back, numregisto
										// stays 0 and the Semen object is built with 0.
										int numregisto=0;
										Cursor cur =  db.Database().rawQuery("Select NumRegisto from Semen Where NumSanitario=?", new String[] {numerosanitario});
										if(cur.moveToNext()) {
											numregisto = cur.getInt( cur.getColumnIndex("NumRegisto"));
										}
										cur.close();
										db.close();
										
									
										
								 
										
										Intent it = new Intent(ctx, frmCriaSemen.class);		
										Bundle extras = new Bundle();
										extras.putString("numsanitario", numerosanitario);

										// The object mirrors the inserted values, including the
										// trimmed text and the configured defaults; its final
										// argument is passed as 0.
										Semen semen = new Semen(numregisto,numerosanitario,descricao.trim(),tipo.trim(),raca.trim(),
																MainMod.Config_FornecedorDefault,
																MainMod.Config_ProdutoDefault,
																"Sim",0);
										// Stock for the chosen store is updated before the object
										// is serialized into the result, so the caller receives it
										// with that update applied.
										semen.UpdateExistencia(m_ctx, marmazem);
										extras.putSerializable("semen", semen);
										it.putExtras(extras);
										setResult(RESULT_OK,it);
										finish();
										
										
									} catch (SQLException e) {
									   	 new Alert(m_ctx).ShowInfoAlert("Atenção", e.getMessage(), "OK").show();
									}
								
								
							}

							
						}
					});

				}
					else 	 new Alert(m_ctx).ShowInfoAlert("Atenção", "Já existe este número sanitário!", "OK").show();
				}
			});
		   
		   
		   
		   // Combo choices come only from values already saved in Semen, so on an empty table both
		   // lists start empty.
		   LoadEsels();
		
	    }
	 
	 private void LoadEsels() 
	 {
	
		 MainMod.LoadCombo(m_ctx, m_eselTipo, "Select distinct Tipo from Semen Order By Tipo;", "Tipo");
		 MainMod.LoadCombo(m_ctx, m_eselRaca, "Select distinct Raca from Semen Order By Raca;", "Raca");

		 
		 
	 }
	
     /**
      * Opens its own connection and returns true when at least one Semen row has exactly this
      * number. The cursor and the database are closed before returning.
      */
     private boolean ExisteSemen(String NumSanitario) 
	 {
		
		 DB_Empresa db= new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
		 boolean existe=false;
		 db.open();
		  Cursor cur = db.Database().rawQuery("Select NumSanitario from Semen Where NumSanitario=?", new String[] {NumSanitario});
		  if (cur!=null){
			  existe= cur.moveToFirst();
			  cur.close();
		  }
		  db.close();
		
		return existe;
	}
	/**
	 * Filled in onCreate from the "armazem" extra and used only when the new record's stock is
	 * updated.
	 */
	private  String marmazem="";
}
