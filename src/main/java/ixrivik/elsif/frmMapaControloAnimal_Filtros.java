/*
 * Screen that edits a MpControloAnimal_Filtros object received in its launch intent and hands it
 * back to the caller. onCreate loads the filters, or a new default object, into the widgets, and
 * from then on every listener writes into the one shared ft object. Radio buttons set the option,
 * the date and active-only box set their fields, and the client and animal pickers run as child
 * activities whose results arrive in onActivityResult. The apply button copies the chosen option's
 * day count into ft, returns it with RESULT_OK and finishes. The four day-count fields are saved
 * apart from ft through SaveSettings: they are read in onCreate and written in finish.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;



public class frmMapaControloAnimal_Filtros extends Activity
{
    /**
     * Set once in onCreate from Funcoes.IsBigDisplay. It only chooses which of the two layouts is
     * inflated.
     */
    private boolean isBigDisplay = false;
    private Context mctx = null;


    /**
     * The filter state this screen edits in place. Listeners change it as the user works, and the
     * same object is returned as the result on apply.
     */
    private MpControloAnimal_Filtros ft;

    /**
     * Five options that this class keeps mutually exclusive by hand in ResetChecks. Each option
     * except opSemFiltros has a matching Inteiro day-count field below.
     */
    private RadioButton opSemFiltros;
    private RadioButton opSemInsComCio;
    private RadioButton opSemDiaComInsem;
    private RadioButton opSemParAboAposInsem;
    private RadioButton opSemCioAposParAbor;
    private Inteiro eintSemInsComCio;
    private Inteiro eintSemDiaComInsem;
    private Inteiro eintSemParAboAposInsem;
    private Inteiro eintSemCioAposParAbor;

    private TextView lblAnimal;
    private TextView lblNumSanitario;
    private TextView lblRaca;

    private TextView lblCliente;
    private TextView lblMorada;
    private TextView lblLocalidade;
    private TextView lblContribuinte;

    private Edata edatRef;

    //methods
    public static Intent GetBaseIntent(Context context, MpControloAnimal_Filtros filtros)
    {
        // Packs the filters under the key "filtros", the same key onCreate reads. The caller
        // should start the intent for a result to receive the edited object back.
        Intent intent= new Intent(context, frmMapaControloAnimal_Filtros.class);
        Bundle b=new Bundle();
        b.putSerializable("filtros", filtros);
        intent.putExtras(b);
        return intent;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both layouts must define every view id looked up below, because the results of
        // findViewById are used without null checks.
        isBigDisplay = Funcoes.IsBigDisplay(this);
        mctx= this;


        if (isBigDisplay)
        {
            setContentView(R.layout.frmmapacontroloanimal_filtros_tab);
        }
        else
        {
            setContentView(R.layout.frmmapacontroloanimal_filtros);
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("filtros"))
            {
                ft= (MpControloAnimal_Filtros) extras.getSerializable("filtros");

            }
        }

        // When no filters arrive, either because there are no extras or no "filtros" key, the
        // screen starts from a default object.
        if (ft==null) ft= new MpControloAnimal_Filtros();


        opSemFiltros = (RadioButton) findViewById(R.id.mpctrlanimalft_opSemFiltros);
        opSemInsComCio = (RadioButton) findViewById(R.id.mpctrlanimalft_opSemInsComCio);
        opSemDiaComInsem = (RadioButton) findViewById(R.id.mpctrlanimalft_opSemDiaComInsem);
        opSemParAboAposInsem = (RadioButton) findViewById(R.id.mpctrlanimalft_opSemParAboAposInsem);
        opSemCioAposParAbor = (RadioButton) findViewById(R.id.mpctrlanimalft_opSemCioAposParAbor);
        // The listeners must be attached before SetOp runs at the end of onCreate. That way the
        // initial setChecked(true) goes through ResetChecks and writes the same option back into
        // ft.
        SetChecks();

        eintSemInsComCio = (Inteiro) findViewById(R.id.mpctrlanimalft_eintSemInsComCio);
        eintSemDiaComInsem = (Inteiro) findViewById(R.id.mpctrlanimalft_eintSemDiaComInsem);
        eintSemParAboAposInsem = (Inteiro) findViewById(R.id.mpctrlanimalft_eintSemParAboAposInsem);
        eintSemCioAposParAbor = (Inteiro) findViewById(R.id.mpctrlanimalft_eintSemCioAposParAbor);

        // Each day count is limited to the range 0 to 32000, with the maximum set further down.
        eintSemInsComCio.setMinimo(0); eintSemDiaComInsem.setMinimo(0); eintSemParAboAposInsem.setMinimo(0); eintSemCioAposParAbor.setMinimo(0);
        eintSemInsComCio.SetInputTypeToNull();
        // The listener restores Inteiro.InteiroInputType only while the input type is TYPE_NULL.
        // It returns false, so the touch still reaches the field's own handling.
        eintSemInsComCio.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (eintSemInsComCio.getInputType()== EditorInfo.TYPE_NULL)                 {eintSemInsComCio.setInputType(Inteiro.InteiroInputType);}
                return false;
            }
        });

        eintSemDiaComInsem.SetInputTypeToNull();
        eintSemDiaComInsem.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (eintSemDiaComInsem.getInputType()== EditorInfo.TYPE_NULL)               {eintSemDiaComInsem.setInputType(Inteiro.InteiroInputType);}
                return false;
            }
        });

        eintSemParAboAposInsem.SetInputTypeToNull();
        eintSemParAboAposInsem.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (eintSemParAboAposInsem.getInputType()== EditorInfo.TYPE_NULL)           {eintSemParAboAposInsem.setInputType(Inteiro.InteiroInputType);}
                return false;
            }
        });

        eintSemCioAposParAbor.SetInputTypeToNull();
        eintSemCioAposParAbor.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if (eintSemCioAposParAbor.getInputType()== EditorInfo.TYPE_NULL)            {eintSemCioAposParAbor.setInputType(Inteiro.InteiroInputType);}
                return false;
            }
        });

        eintSemInsComCio.setMaximo(32000); eintSemDiaComInsem.setMaximo(32000); eintSemParAboAposInsem.setMaximo(32000); eintSemCioAposParAbor.setMaximo(32000);
        // Restores the last saved day counts, or 0 when none are saved. These values are kept in
        // settings, not in ft, so they carry over between uses of the screen.
        eintSemInsComCio.setValor(SaveSettings.getIntSetting(mctx, "eintSemInsComCio",0));
        eintSemDiaComInsem.setValor(SaveSettings.getIntSetting(mctx, "eintSemDiaComInsem",0));
        eintSemParAboAposInsem.setValor(SaveSettings.getIntSetting(mctx,"eintSemParAboAposInsem",0));
        eintSemCioAposParAbor.setValor(SaveSettings.getIntSetting(mctx,"eintSemCioAposParAbor",0));

        lblAnimal= (TextView) findViewById(R.id.mpctrlanimalft_lblAnimal);
        lblNumSanitario= (TextView) findViewById(R.id.mpctrlanimalft_lblNumSanitario);
        lblRaca= (TextView) findViewById(R.id.mpctrlanimalft_lblRaca);

        lblCliente= (TextView) findViewById(R.id.mpctrlanimalft_lblCliente);
        lblMorada= (TextView) findViewById(R.id.mpctrlanimalft_lblMorada);
        lblLocalidade= (TextView) findViewById(R.id.mpctrlanimalft_lblLocalidade);
        lblContribuinte= (TextView) findViewById(R.id.mpctrlanimalft_lblContribuinte);

        edatRef= (Edata) findViewById(R.id.mpctrlanimalft_edatRef);
        // An empty string from the picker is ignored, so dataRef in ft changes only when a real
        // date is chosen.
        edatRef.setAllowEmptyDate(false);
        edatRef.setOnDataClickListener(new Edata.OnDataClickedListener()
        {
            @Override
            public void onDataClicked(String date)
            {
                if (date.equals("") == false) ft.setDataRef(date);
            }
        });
        // The date field starts from the reference date held in the filters.
        edatRef.setDataAMD(ft.getDataRef());


        CheckBox chkSoActivos = (CheckBox) findViewById(R.id.mpctrlanimalft_chkSoActivos);
        // ft stores the active-only flag as an int, converted by Funcoes in both directions.
        chkSoActivos.setChecked(Funcoes.IntToBool(ft.getSoActivos()));
        chkSoActivos.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ft.setSoActivos(Funcoes.BoolToInt(b));
            }
        });



        ImageButton butAplicar = (ImageButton) findViewById(R.id.mpctrlanimalft_butAplicar);
        butAplicar.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view)
            {
            //CONFIRMAR VALORES E INPUTAR ITENS DE RETOR ANTES DE ACABAR FRM
                if (opSemFiltros.isChecked()) ft.setOpNumDias(0);
                else if (opSemInsComCio.isChecked()) ft.setOpNumDias(eintSemInsComCio.getValor());
                else if (opSemDiaComInsem.isChecked()) ft.setOpNumDias(eintSemDiaComInsem.getValor());
                else if (opSemParAboAposInsem.isChecked()) ft.setOpNumDias(eintSemParAboAposInsem.getValor());
                else if (opSemCioAposParAbor.isChecked()) ft.setOpNumDias(eintSemCioAposParAbor.getValor());

                // The result carries the same ft object under "filtros". Leaving the screen any
                // other way does not set RESULT_OK.
                Intent intent= new Intent();
                intent.putExtra("filtros", ft);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        butAplicar.setOnLongClickListener(new Button.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // A long press shows a short hint describing what the button does.
                Toast.makeText(mctx,"Aplicar os filtros indicados", Toast.LENGTH_SHORT).show();
                return false;
            }
        });



        ImageButton butSelCli = (ImageButton) findViewById(R.id.mpctrlanimalft_butSelCli);
        butSelCli.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intentCli= frmPesqClientes.GetBaseIntent(mctx);
                // The chosen client comes back in onActivityResult under the request code
                // MainMod.FRMPESQCLIENTES.
                startActivityForResult(intentCli, MainMod.FRMPESQCLIENTES);
            }
        });
        butSelCli.setOnLongClickListener(new Button.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Toast.makeText(mctx,"Selecção de Cliente", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        ImageButton butClrCliente = (ImageButton) findViewById(R.id.mpctrlanimalft_butClrCliente);
        butClrCliente.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the client leaves the animal selection in ft as it is.
                ft.setCliente(null);
                SetCliente();

            }
        });
        butClrCliente.setOnLongClickListener(new Button.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Toast.makeText(mctx,"Limpar a Selecção de Cliente", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        ImageButton butSelAnimal = (ImageButton) findViewById(R.id.mpctrlanimalft_butSelAnimal);
        butSelAnimal.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The animal search is opened with the current client's code, or over all owners
                // when no client is chosen.
                Intent intentAn= frmPesqAnimais.GetBaseIntent(mctx, ft.getCliente()==null ? "" : ft.getCliente().Codigo);
                // The chosen animal comes back in onActivityResult under the request code
                // MainMod.FRMPESQANIMAIS.
                startActivityForResult(intentAn, MainMod.FRMPESQANIMAIS);
            }
        });
        butSelAnimal.setOnLongClickListener(new Button.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Toast.makeText(mctx,"Selecção de Animal", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        ImageButton butClrAnimal = (ImageButton) findViewById(R.id.mpctrlanimalft_butClrAnimal);
        butClrAnimal.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // SetAnimal then shows the "not defined" text and blanks the detail labels.
                ft.setAnimal(null);
                SetAnimal();
            }
        });
        butClrAnimal.setOnLongClickListener(new Button.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Toast.makeText(mctx,"Limpar a Selecção de Animal", Toast.LENGTH_SHORT).show();
                return false;
            }
        });


        // Fills the labels and radio choice from ft once every view and listener is in place.
        SetCliente();
        SetAnimal();
        SetOp();

    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is handled only on RESULT_OK and only when the expected key is
        // present. Any other outcome leaves ft unchanged.
        if (requestCode== MainMod.FRMPESQANIMAIS)
        {
            if (resultCode== Activity.RESULT_OK)
            {
                Bundle extras= data.getExtras();
                if (extras!=null)
                {
                    if (extras.containsKey("animal"))
                    {
                        ft.setAnimal((Animal) extras.getSerializable("animal"));
                        SetAnimal();
                    }
                }
            }
        }
        else if (requestCode== MainMod.FRMPESQCLIENTES)
        {
            if (resultCode== Activity.RESULT_OK)
            {
                Bundle extras= data.getExtras();
                if (extras!=null)
                {
                    if (extras.containsKey("cliente"))
                    {
                        // The previous code is "" when no client was set. That way, picking any
                        // client with a non-empty code clears the animal.
                        String valAnterior= "";
                        if (ft.getCliente()!=null) valAnterior= ft.getCliente().Codigo;
                        ft.setCliente((Cliente) extras.getSerializable("cliente"));
                        SetCliente();
                        // The animal is cleared only when the client code changes, so choosing the
                        // same client again keeps the animal selected.
                        if (valAnterior.equals(ft.getCliente().Codigo)==false) {ft.setAnimal(null); SetAnimal();}
                    }
                }
            }
        }


    }

    @Override
    public void finish()
    {
        // Saves the four day counts under the keys onCreate reads, on every exit path that goes
        // through finish, including apply.
        SaveSettings.setIntSetting(mctx, "eintSemInsComCio", eintSemInsComCio.getValor());
        SaveSettings.setIntSetting(mctx, "eintSemDiaComInsem", eintSemDiaComInsem.getValor());
        SaveSettings.setIntSetting(mctx,"eintSemParAboAposInsem", eintSemParAboAposInsem.getValor());
        SaveSettings.setIntSetting(mctx, "eintSemCioAposParAbor", eintSemCioAposParAbor.getValor());

        super.finish();
    }

    private void SetAnimal()
    {
        // With no animal the placeholder text is shown and the detail labels are blanked.
        // Otherwise the animal's description, sanitary number and breed are copied in.
        if (ft.getAnimal()==null)
        {
            lblAnimal.setText("Animal Não Definido");
            lblNumSanitario.setText("");
            lblRaca.setText("");
        }
        else
        {
            lblAnimal.setText(ft.getAnimal().Descricao);
            lblNumSanitario.setText(ft.getAnimal().NumSanitario);
            lblRaca.setText(ft.getAnimal().Raca);
        }
    }

    private void SetCliente()
    {
        // Same pattern as SetAnimal: a placeholder and blank details when no client is set,
        // otherwise the client's description, address, locality and taxpayer number.
        if (ft.getCliente()==null)
        {
            lblCliente.setText("Cliente Não Definido");
            lblMorada.setText("");
            lblLocalidade.setText("");
            lblContribuinte.setText("");
        }
        else
        {
            lblCliente.setText(ft.getCliente().Descricao);
            lblMorada.setText(ft.getCliente().Morada);
            lblLocalidade.setText(ft.getCliente().Localidade);
            lblContribuinte.setText(ft.getCliente().Contribuinte);
        }
    }

    private void SetOp()
    {
        // Maps the stored option constant to its radio button. An unknown value checks nothing,
        // and apply then leaves opNumDias unchanged.
        if (ft.getOp()==MpControloAnimal_Filtros.SemFiltros)      opSemFiltros.setChecked(true);
        else if (ft.getOp()==MpControloAnimal_Filtros.SemInsComCio) opSemInsComCio.setChecked(true);
        else if (ft.getOp()==MpControloAnimal_Filtros.SemDiaComInsem) opSemDiaComInsem.setChecked(true);
        else if (ft.getOp()==MpControloAnimal_Filtros.SemParAboAposInsem) opSemParAboAposInsem.setChecked(true);
        else if (ft.getOp()==MpControloAnimal_Filtros.SemCioAposParAbor) opSemCioAposParAbor.setChecked(true);
    }

    private void SetChecks()
    {
        // Every option's listener first clears the other options, then records its own constant in
        // ft, but only on a check and never on an uncheck.
        opSemFiltros.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ResetChecks(compoundButton, b);
                if (b) ft.setOp(MpControloAnimal_Filtros.SemFiltros);
            }
        });
        opSemInsComCio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ResetChecks(compoundButton, b);
                if (b) ft.setOp(MpControloAnimal_Filtros.SemInsComCio);
            }
        });
        opSemDiaComInsem.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ResetChecks(compoundButton, b);
                if (b) ft.setOp(MpControloAnimal_Filtros.SemDiaComInsem);

            }
        });
        opSemParAboAposInsem.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ResetChecks(compoundButton, b);
                if (b) ft.setOp(MpControloAnimal_Filtros.SemParAboAposInsem);

            }
        });
        opSemCioAposParAbor.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ResetChecks(compoundButton, b);
                if (b) ft.setOp(MpControloAnimal_Filtros.SemCioAposParAbor);

            }
        });
    }


    // Keeps the radio buttons mutually exclusive: unchecks every option other than the one just checked
    private void ResetChecks(CompoundButton opAtiva, boolean ativa)
    {
        // When a button is unchecked, its own listener returns here at once. So the
        // setChecked(false) calls below do not cascade any further or change ft.
        if (ativa==false) return;
        RadioButton buttonAtivo= (RadioButton) opAtiva;
        if (buttonAtivo!=opSemFiltros)                  opSemFiltros.setChecked(false);
        if (buttonAtivo!=opSemInsComCio)                opSemInsComCio.setChecked(false);
        if (buttonAtivo!=opSemDiaComInsem)              opSemDiaComInsem.setChecked(false);
        if (buttonAtivo!=opSemParAboAposInsem)          opSemParAboAposInsem.setChecked(false);
        if (buttonAtivo!=opSemCioAposParAbor)           opSemCioAposParAbor.setChecked(false);
    }

}  //FIM IMPLEMENTAÇÃO
