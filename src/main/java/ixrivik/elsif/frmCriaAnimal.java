/*
 * Creates a new animal record in the Animais table for the owner given in the launching intent.
 * The type and breed pickers are filled from values already in Animais, and picking either one
 * copies the gestation and post-birth days from an existing animal of that type and breed. The
 * save button cleans the input, rejects a health number that already exists or any empty required
 * field, asks for confirmation and then inserts the row. The new row's id and data return to the
 * caller as an Animal in the result intent, and the screen closes.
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

public class frmCriaAnimal extends Activity {
	
	Context m_ctx;
	EditText m_editDescricao;
	ComboBox m_eselTipo;
	EditText m_editNumS1;
	EditText m_editNumS2;
	EditText m_editNumS3;
	EditText m_editNumS4;
	ComboBox m_eselRaca;
	Inteiro  m_eintDiasGestacao;
	Inteiro m_eintDiasQuebraParto;
	/**
	 * Owner taken from the intent extra; written to ProprietarioActual and into the returned
	 * Animal.
	 */
	String m_proprietario="";
	
	private boolean isBigDisplay;
	
	public static Intent GetBaseIntent(Context ctx, String proprietario){
		Intent in = new Intent(ctx,frmCriaAnimal.class);
		Bundle extras = new Bundle();
		extras.putString("proprietario", proprietario);
        in.putExtras(extras);
        return in;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ctx=this;
        isBigDisplay = Funcoes.IsBigDisplay(this);
		if (isBigDisplay){
	     setContentView(R.layout.frmcriaanimal_tab);
		}
		else {
		     setContentView(R.layout.frmcriaanimal);
		}
        Bundle extras = getIntent().getExtras();
        // The activity expects to be launched through GetBaseIntent, because it reads the extras
        // without checking for null.
        m_proprietario = extras.getString("proprietario");
        m_eselTipo = (ComboBox) this.findViewById(R.id.frmCriaAnimal_eselTipo);
        m_eselRaca = (ComboBox) this.findViewById(R.id.frmCriaAnimal_eselRaca);
        m_eintDiasQuebraParto = (Inteiro) this.findViewById(R.id.frmCriaAnimal_eintDiasQuebraParto);
        m_eintDiasGestacao = (Inteiro) this.findViewById(R.id.frmCriaAnimal_eintDiasGestacao);
        m_editNumS1 = (EditText) this.findViewById(R.id.frmCriaAnimal_editNumS1);
        m_editNumS2 = (EditText) this.findViewById(R.id.frmCriaAnimal_editNumS2);
        m_editNumS3 = (EditText) this.findViewById(R.id.frmCriaAnimal_editNumS3);
        m_editNumS4 = (EditText) this.findViewById(R.id.frmCriaAnimal_editNumS4);
        m_editDescricao = (EditText) this.findViewById(R.id.frmCriaAnimal_editDescricao);
        // Both day counts are limited to the range 0 to 999.
        m_eintDiasGestacao.setMinimo(0);
        m_eintDiasGestacao.setMaximo(999);
        m_eintDiasQuebraParto.setMinimo(0);
        m_eintDiasQuebraParto.setMaximo(999);
        
        // Changing either the type or the breed re-runs the proposal, which needs both values to
        // find a match.
        this.m_eselTipo.setOnSelClickListener(new ComboBox.OnSelClickListener() {
			@Override
			public void onSelClick() {
				PropoeDias();
				
			}
		});
        
        this.m_eselRaca.setOnSelClickListener(new ComboBox.OnSelClickListener() {
			@Override
			public void onSelClick() {
				PropoeDias();
				
			}
		});
        
        final ImageButton myButGravar = (ImageButton) this.findViewById(R.id.frmCriaAnimal_butGravar);
        myButGravar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(m_ctx, "Gravar a ficha do animal", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
        myButGravar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The four parts are joined by MainMod.NumSanitario and cleaned by
				// Funcoes.ReplacePelicula, like the other texts, before any check uses them.
				final String numerosanitario = Funcoes.ReplacePelicula(MainMod.NumSanitario(m_editNumS1.getText().toString(),m_editNumS2.getText().toString(),m_editNumS3.getText().toString(),m_editNumS4.getText().toString()));
				final String descricao = Funcoes.ReplacePelicula(m_editDescricao.getText().toString());
				final String tipo = Funcoes.ReplacePelicula(m_eselTipo.getText());
				final String raca = Funcoes.ReplacePelicula(m_eselRaca.getText());
				final int diasgestacao = m_eintDiasGestacao.getValor();
				final int diasquebraparto = m_eintDiasQuebraParto.getValor();
				//verificar se existe o número
				if (ExisteAnimal(numerosanitario)) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Já existe este número sanitário!", "OK").show();
					return;
				}
				if (numerosanitario.trim().length()==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem número sanitário!", "OK").show();
					return;
				}
				if (descricao.trim().length()==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem descrição!", "OK").show();
					return;
				}
				if (tipo.trim().length()==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem o Tipo!", "OK").show();
					return;
				}
				if (raca.trim().length()==0) {
					new Alert(m_ctx).ShowInfoAlert("Atenção", "Não pode gravar sem a Raça!", "OK").show();
					return;
				}
				
				// The insert runs only when the first button ("Sim") is pressed; any other answer
				// leaves the form as it is.
				Alert alerta = new Alert(m_ctx);
				alerta.Show2ButtonAlert("Gravar", "Confirma a criação da ficha do animal?","Sim","Não").show();
				alerta.setOnRetAlertListener(new Alert.RetAlertListener() {
					@Override
					public void RetAlert(Context context, int buttonpres,
							String selKey, String selText, String selKeysList) {
						if (buttonpres==Alert.Button1) {
						 try {
							//gravar o registo
							DB_Empresa mEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
							mEmpresa.open();
							ContentValues w = new ContentValues();
							w.put("NumSanitario", numerosanitario);
							w.put("Descricao", descricao.trim());
							w.put("Tipo", tipo.trim());
							w.put("Raca", raca.trim());
							w.put("Activo", "Sim");
							w.put("ProprietarioActual", m_proprietario);
							w.put("DiasQuebraParto", diasquebraparto);
							w.put("DiasGestacao", diasgestacao);
							w.put("ParaCriar", 1);
							// The returned id becomes the Animal id; the intent below is not
							// started here but handed back to the caller as result data.
							long lid = mEmpresa.Insert("Animais", w);
							mEmpresa.close();
							Intent myint = new Intent(context,frmCriaSemen.class);
					    	Bundle extras = new Bundle();
					    	extras.putString("numsanitario", numerosanitario);
					    	extras.putSerializable("animal",new Animal((int)lid,numerosanitario,descricao.trim(),tipo.trim(),raca.trim(),m_proprietario,"Sim"));
					    	myint.putExtras(extras);
					    	setResult(RESULT_OK,myint);
				    		finish();
						} catch (SQLException ex) {
							new Alert(m_ctx).ShowInfoAlert("Atenção", ex.getMessage(), "OK").show();
						}
						}
						
					}
				});
				
			}
		});
        LoadEsels();
        
	}
    /**
     * Offers only types and breeds already stored in Animais, in alphabetical order.
     */
    private void LoadEsels() {
     MainMod.LoadCombo(m_ctx,this.m_eselTipo,"Select distinct Tipo from Animais Order By Tipo;","Tipo");
     MainMod.LoadCombo(m_ctx,this.m_eselRaca,"Select distinct Raca from Animais Order By Raca;","Raca");
    	
    }
    /**
     * Copies the days of the first animal matching the current type and breed; with no match the
     * fields keep their values.
     */
    private void PropoeDias() {
    	DB_Empresa mEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
		mEmpresa.open();
		StringBuilder w = new StringBuilder();
		w.append("Select DiasGestacao,DiasQuebraParto from Animais Where Tipo=? and Raca=? Limit 1");
		 Cursor sc = mEmpresa.Database().rawQuery(w.toString(), new String[]{m_eselTipo.getText(),m_eselRaca.getText()});
		 if (sc!=null) {
			if (sc.moveToFirst()==true) {
				this.m_eintDiasGestacao.setValor(sc.getInt(sc.getColumnIndex("DiasGestacao")));
				this.m_eintDiasQuebraParto.setValor(sc.getInt(sc.getColumnIndex("DiasQuebraParto")));
			}
			sc.close();
		 }
		mEmpresa.close(); 
    }
  /**
   * True when any animal already uses this health number, compared exactly as given.
   */
  private boolean ExisteAnimal(final String numsanit) {
    boolean res = false;
	DB_Empresa mEmpresa = new DB_Empresa(m_ctx,MainMod.DB_EmpresaName);
    mEmpresa.open();
	StringBuilder wSql = new StringBuilder();
	wSql.append("Select NumSanitario from Animais Where NumSanitario=?");
	Cursor cur = mEmpresa.Database().rawQuery(wSql.toString(), new String[] {numsanit});
     if (cur != null) {
    	if (cur.moveToFirst()) res=true;
    	cur.close();
    }
     mEmpresa.close();
	 return res;
  }

}
