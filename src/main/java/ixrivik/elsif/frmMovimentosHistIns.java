/*
 * Records one history movement for an animal. The caller passes the client, seller and animal
 * through `GetBaseIntent`, and `onCreate` reads them back from the extras. The user can replace
 * the animal through the animal search screen. A save writes a zero-valued `MovProduto` row first,
 * reads that table's highest `NumRegisto`, and then writes a `MovProdutoHist` row that points to
 * it through `NR_MovPro`. On success the animal is handed back to the caller with `RESULT_OK`; on
 * failure an alert is shown and the screen stays open.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmMovimentosHistIns extends Activity {

    /**
     * Set once in `onCreate`, and used only to choose between the tablet layout and the normal
     * layout.
     */
    private boolean isBigDisplay = false;
    private Context m_ctx;
    private double mexistencia  = 0.0;

    TextView tv_animal, tv_numsanitario, tv_raca, tv_cliente;
    EditText editObservacoes;
    Edata edatData;
    Esel eselMovimento;

    Vendedor m_vendedor;
    Cliente m_cliente;
    Animal m_animal;

    /**
     * Puts only non-null arguments into the bundle, so any missing one leaves the matching field
     * null in `onCreate`. The keys "cliente", "vendedor" and "animal" must match the ones read
     * back there.
     */
    public static Intent GetBaseIntent(Context ctx, Vendedor vendedor, Cliente cliente,  Animal animal) {
        Intent intent = new Intent(ctx,frmMovimentosHistIns.class);
        Bundle bundle = new Bundle();
        if (cliente != null) {
            bundle.putSerializable("cliente",cliente);
        }
        if (vendedor != null) {
            bundle.putSerializable("vendedor",vendedor);
        }
        if (animal != null) {
            bundle.putSerializable("animal",animal);
        }
        intent.putExtras(bundle);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_ctx = this;
        isBigDisplay = Funcoes.IsBigDisplay(this);
        if (isBigDisplay) {
            setContentView(R.layout.frmmovimentoshistins_tab);
        } else {
            setContentView(R.layout.frmmovimentoshistins);
        }

        tv_cliente = (TextView) findViewById(R.id.movinshist_lblCliente);
        tv_animal = (TextView) findViewById(R.id.movinshist_lblAnimal);
        tv_numsanitario = (TextView) findViewById(R.id.movinshist_lblNumSanitario);
        tv_raca = (TextView) findViewById(R.id.movinshist_lblRaca);
        editObservacoes = (EditText)findViewById(R.id.movinshist_editObservacoes);

        // Keeps the field's configured input type and starts it at `TYPE_NULL`. On the first touch
        // while the field is enabled, the saved type is restored and the event is consumed by
        // returning true. Later touches find the type already restored and return false, so they
        // are handled normally.
        final int inputtype = editObservacoes.getInputType();
        editObservacoes.setInputType(InputType.TYPE_NULL);
        editObservacoes.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch( View v, MotionEvent event ){
                if( editObservacoes.isEnabled()) {
                    if( editObservacoes.getInputType() == InputType.TYPE_NULL){
                        editObservacoes.setInputType( inputtype );
                        return true;
                    }
                }
                return false;
            }
        });

        edatData = (Edata) findViewById(R.id.movinshist_edatData);
        // Defaults to today's date. `GravaHist` stores the first four characters of this value as
        // the year, so the date string is expected to start with a four-digit year.
        edatData.setDataAMD(Funcoes.getCurrentDateAMD());

        eselMovimento = (Esel) findViewById(R.id.movinshist_eselMovimento);
        // The key chosen here is saved as the `Movimento` column in both inserted rows.
        eselMovimento.SetLista(MainMod.lista_MovHist);

        // Each field is assigned only when its key is present. Otherwise it stays null, and
        // `SetCliente` or `SetAnimal` shows the "not defined" text.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("cliente")) {
                m_cliente =  (Cliente) extras.getSerializable("cliente");
            }
            if (extras.containsKey("vendedor")) {
                m_vendedor =  (Vendedor) extras.getSerializable("vendedor");
            }
            if (extras.containsKey("animal")) {
                m_animal =  (Animal) extras.getSerializable("animal");
            }
        }

        ImageButton selAnimal = (ImageButton) findViewById(R.id.movinshist_butSelAnimal);
        selAnimal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The animal search is started with the current client's code, or with no owner
                // filter when no client is set.
                Intent intent = frmPesqAnimais.GetBaseIntent(m_ctx,m_cliente == null ? "" : m_cliente.Codigo);
                startActivityForResult(intent,MainMod.FRMPESQANIMAIS);
            }
        });
        // Returning false leaves the long press unconsumed, so the click can still open the search
        // after the hint. The save button's long press returns true, so a long press there never
        // saves.
        selAnimal.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(m_ctx,"Seleção do Animal",Toast.LENGTH_SHORT).show();
                return(false);
            }
        });

        ImageButton butGravar = (ImageButton) findViewById(R.id.movinshist_butGravar);
        butGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GravaHist();
            }
        });
        butGravar.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Toast.makeText(m_ctx,"Gravar o registo",Toast.LENGTH_SHORT).show();
                return(true);
            }
        });


        // Runs after the extras are read, so the labels show the values passed in or the
        // placeholder text.
        SetCliente();
        SetAnimal();

    }

    private void SetCliente() {
        if (m_cliente == null) {
            tv_cliente.setText("Cliente Não Definido");
        } else {
            tv_cliente.setText(m_cliente.Descricao);
        }
    }

    /**
     * Clears the sanitary number and breed labels when there is no animal, so no stale values stay
     * next to the placeholder.
     */
    private void SetAnimal() {
        if (m_animal == null) {
            tv_animal.setText("Animal Não Definido");
            tv_numsanitario.setText("");
            tv_raca.setText("");
        } else {
            tv_animal.setText(m_animal.Descricao);
            tv_numsanitario.setText(m_animal.NumSanitario);
            tv_raca.setText(m_animal.Raca);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == MainMod.FRMPESQANIMAIS) && (resultCode == RESULT_OK)) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                if (extras.containsKey("animal")) {
                    m_animal = (Animal) extras.getSerializable("animal");
                    SetAnimal();
                }
            }
        }
    }


    /**
     * Checks animal, client and date in that order. Each failed check shows an alert and returns
     * before the database is opened, so only the first missing item is reported.
     */
    private void GravaHist() {

        if (m_animal == null) {
            new Alert(m_ctx).ShowInfoAlert("Atenção","Não pode gravar sem indicar o Animal!","Ok");
            return;
        }
        if (m_cliente == null) {
            new Alert(m_ctx).ShowInfoAlert("Atenção","Não pode gravar sem indicar o Cliente!","Ok");
            return;
        }

        if (edatData.getDataAMD().trim().equals("")) {
            new Alert(m_ctx).ShowInfoAlert("Atenção","Não pode gravar sem indicar a Data!","Ok");
            return;
        }

        // Opened before the try and closed after both catch blocks, so the database is closed
        // whether or not an insert throws.
        DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        dbEmpresa.open();
        boolean gravou = false;

        try {

            // `Tipo` and `Numero` are left empty. All quantity, price, discount, tax and total
            // columns are zero, `PVP` is "D" and `Integrado` is "N". Seller and warehouse fall
            // back to empty strings when no seller was passed.
            ContentValues insValues = new ContentValues();

            //Lançar movimento do tipo MovimentosHist(*Lançado em MovProduto*)
            insValues.put("Tipo","");
            insValues.put("Numero","");
            insValues.put("Ano",edatData.getDataAMD().substring(0,4));
            insValues.put("Data",edatData.getDataAMD());
            insValues.put("Cliente",m_cliente.Codigo);
            insValues.put("Vendedor",m_vendedor == null ? "" : m_vendedor.Codigo);
            insValues.put("Armazem",m_vendedor == null ? "" : m_vendedor.ArmazemIns);
            insValues.put("Movimento",eselMovimento.GetChave());
            insValues.put("NumSanitario_Animal",m_animal.NumSanitario);
            insValues.put("NumSanitario_Semen","");
            insValues.put("Patologia","");
            insValues.put("Produto","");
            insValues.put("ProdutoDescricao","");
            insValues.put("Quantidade",0.0);
            insValues.put("PVP","D");
            insValues.put("Preco",0.0);
            insValues.put("DescontoPer1",0.0);
            insValues.put("DescontoPer2",0.0);
            insValues.put("DescontoPer3",0.0);
            insValues.put("DescontoVal1",0.0);
            insValues.put("DescontoVal2",0.0);
            insValues.put("DescontoVal3",0.0);
            insValues.put("IvaTabela",0.0);
            insValues.put("IvaTaxa",0.0);
            insValues.put("Iliquido",0.0);
            insValues.put("Desconto",0.0);
            insValues.put("Iva",0.0);
            insValues.put("Total",0.0);
            insValues.put("ObsLinha",Funcoes.ReplacePelicula(editObservacoes.getText().toString()));
            insValues.put("Integrado","N");
            insValues.put("Utilizador",MainMod.Utilizador);
            insValues.put("Unidade","");
            insValues.put("GuiaRef","");
            insValues.put("DataSys",Funcoes.getCurrentDateTime());

            // `insertOrThrow` throws on failure, which skips the rest of the try. In that case
            // `gravou` stays false and no history row is written.
            dbEmpresa.Database().insertOrThrow("MovProduto", null, insValues);

            // Reads the largest `NumRegisto` in `MovProduto` and treats it as the row just
            // inserted. For example, if the new row got 42 and that is the highest value,
            // `NR_MovPro` becomes 42. `NR_MovPro` stays 0 if the query returns no row.
            Cursor cursor = dbEmpresa.Database().rawQuery("Select NumRegisto from MovProduto Order By NumRegisto Desc Limit 1", null);
            int NR_MovPro = 0;
            if (cursor.moveToNext()){
                NR_MovPro = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
            }
            cursor.close();

            // Repeats the date, seller, client, movement, animal and observations from the first
            // row. Unlike that row it has no `Tipo`, `Numero`, `Armazem`, `PVP` or total columns,
            // and it adds the `NR_MovPro` link.
            ContentValues insValuesHist = new ContentValues();
            insValuesHist.put("Data",edatData.getDataAMD());
            insValuesHist.put("Vendedor",m_vendedor == null ? "" : m_vendedor.Codigo);
            insValuesHist.put("Cliente",m_cliente.Codigo);
            insValuesHist.put("Movimento",eselMovimento.GetChave());
            insValuesHist.put("NumSanitario_Animal",m_animal.NumSanitario);
            insValuesHist.put("NumSanitario_Semen","");
            insValuesHist.put("Patologia","");
            insValuesHist.put("Produto","");
            insValuesHist.put("ProdutoDescricao","");
            insValuesHist.put("Quantidade",0.0);
            insValuesHist.put("Preco",0.0);
            insValuesHist.put("DescontoPer1",0.0);
            insValuesHist.put("DescontoPer2",0.0);
            insValuesHist.put("DescontoPer3",0.0);
            insValuesHist.put("IvaTaxa",0.0);
            insValuesHist.put("DataSys",Funcoes.getCurrentDateTime());
            insValuesHist.put("ObsLinha",Funcoes.ReplacePelicula(editObservacoes.getText().toString()));
            insValuesHist.put("NR_MovPro",NR_MovPro);

            dbEmpresa.Database().insertOrThrow("MovProdutoHist", null, insValuesHist);
            // Set only after both inserts succeed, so any exception from either insert, the query
            // or building the values leads to the failure alert below.
            gravou = true;

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbEmpresa.close();

        // A failed save is reported and the screen stays open.
        if (!gravou) {
            new Alert(m_ctx).ShowInfoAlert("Atenção","Não foi possível gravar o registo!","Ok");
            return;
        }

        // Returns the saved animal to the caller under the same "animal" key used by
        // `GetBaseIntent`, then closes the screen.
        Intent intret = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("animal",m_animal);
        intret.putExtras(bundle);
        setResult(RESULT_OK,intret);
        finish();
    }

}
