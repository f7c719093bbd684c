/*
 * Runs the screen that closes a sales document, from the client's data and chosen type to the
 * result handed back to the caller. GetBaseIntent packs the client, proforma flag, date and total;
 * onCreate reads them back, builds the Documento, fills the selectors and starts LoadMotivosIse to
 * fill the exemption rows. Picking a document type calls eselTipo_Change, which sets the next
 * number and last hash and enables or disables saving. The save button checks the series, the
 * exemption reasons and the type's classification, then goes through setGravar_0, which may run a
 * payment dialog first, to setGravar_1. setGravar_1 writes the reasons into m_doc, returns
 * everything with RESULT_OK and finishes.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Meant to be started for a result: only setGravar_1 ends it with data, and backing out leaves no
 * result extras.
 */
public class frmMovimentosEncerra extends Activity {
    private Context mctx;
    private Cliente m_cliente;
    private boolean m_proforma;
    /**
     * Built in onCreate from the client and proforma flag; its Ivas map decides which exemption
     * rows appear, and it is returned whole under "DOC".
     */
    Documento m_doc;
    /**
     * Date string in the year-month-day form read by GetCalendarFromDataAMD; it is shown, compared
     * with the type's last document date, and returned under "data".
     */
    private String m_data;
    /**
     * Only shown in evalTotal; the payment dialog uses m_doc.TotGeral instead.
     */
    private double m_total;

    private EditText editNome;
    private EditText editMorada;
    private EditText editLocalidade;
    private EditText editCodigoPostal;
    private EditText editContribuinte;
    private EditText editData;
    private EditText editNumero;
    private Esel eselTipoDoc;
    private Esel eselPagaComo;

    /**
     * Six fixed rows, each pairing a VAT table code (txtCodigoMotivoN) with a reason selector
     * (eselMotivoN); row N serves the N-th entry of m_doc.Ivas in iteration order.
     */
    private EditText txtCodigoMotivo1;
    private EditText txtCodigoMotivo2;
    private EditText txtCodigoMotivo3;
    private EditText txtCodigoMotivo4;
    private EditText txtCodigoMotivo5;
    private EditText txtCodigoMotivo6;
    private Esel eselMotivo1;
    private Esel eselMotivo2;
    private Esel eselMotivo3;
    private Esel eselMotivo4;
    private Esel eselMotivo5;
    private Esel eselMotivo6;

    /**
     * Number of print copies, kept between 0 and 5 by the limits set in onCreate.
     */
    private Inteiro eintVias;
    private Valor evalTotal;
    private ImageButton butMais;
    private ImageButton butMenos;
    private ImageButton butGravar;

    /**
     * Hash of the last document of the chosen type, set by eselTipo_Change and cleared when the
     * year rolls over; returned under "ulthash".
     */
    private String m_ultimoHash;
    private String m_ultdata;

    /**
     * Overwritten in onCreate before use; it only picks between the tablet and phone layouts,
     * which must share the same view ids.
     */
    private boolean isbigdisplay =true;

    /**
     * Made visible by ShowMostraMotivos when any row is exempt; the save check only looks at the
     * rows while it is visible.
     */
    LinearLayout loMotivosIsencao;

    /**
     * Keys here must match those read in onCreate; the client must be given, because onCreate
     * reads m_cliente.Diversos without a null check.
     */
    public static Intent GetBaseIntent(Context ctx, boolean bProforma,String data, double total, Cliente cliente) {
        Intent it=new Intent(ctx, frmMovimentosEncerra.class);
        Bundle b=new Bundle();
        b.putSerializable("cliente",cliente);
        b.putBoolean("proforma",bProforma);
        b.putString("data",data);
        b.putDouble("total",total);
        it.putExtras(b);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mctx=this;
        isbigdisplay=Funcoes.IsBigDisplay((Activity)mctx);

        if(isbigdisplay){
            setContentView(R.layout.frmmovimentosencerra_tab);
        }else{
            setContentView(R.layout.frmmovimentosencerra);
        }

        // Each extra is read only if present, so a missing key leaves the field at its default
        // (null, false or 0).
        Bundle it=getIntent().getExtras();
        if(it!=null){
            if(it.containsKey("cliente")){
                m_cliente=(Cliente)it.getSerializable("cliente");
            }
            if(it.containsKey("proforma")){
                m_proforma=it.getBoolean("proforma");
            }
            if(it.containsKey("data")){
                m_data=it.getString("data");
            }
            if(it.containsKey("total")){
                m_total=it.getDouble("total");
            }
        }

        // Must come after the extras are read, since the document needs the client and proforma
        // flag.
        m_doc = new Documento(mctx, m_cliente, m_proforma);
        //Motivo de Isenção
        loMotivosIsencao=findViewById(R.id.movencerra_loMotivosIsencao);

        txtCodigoMotivo1=findViewById(R.id.movencerra_txtMotivoIse1);
        txtCodigoMotivo2=findViewById(R.id.movencerra_txtMotivoIse2);
        txtCodigoMotivo3=findViewById(R.id.movencerra_txtMotivoIse3);
        txtCodigoMotivo4=findViewById(R.id.movencerra_txtMotivoIse4);
        txtCodigoMotivo5=findViewById(R.id.movencerra_txtMotivoIse5);
        txtCodigoMotivo6=findViewById(R.id.movencerra_txtMotivoIse6);

        eselMotivo1=findViewById(R.id.movencerra_eselMotivosIse1);
        eselMotivo2=findViewById(R.id.movencerra_eselMotivosIse2);
        eselMotivo3=findViewById(R.id.movencerra_eselMotivosIse3);
        eselMotivo4=findViewById(R.id.movencerra_eselMotivosIse4);
        eselMotivo5=findViewById(R.id.movencerra_eselMotivosIse5);
        eselMotivo6=findViewById(R.id.movencerra_eselMotivosIse6);

        editNome=findViewById(R.id.movencerra_editNomeCliente);
        editMorada=findViewById(R.id.movencerra_editMorada);
        editLocalidade=findViewById(R.id.movencerra_editLocalidade);
        editCodigoPostal=findViewById(R.id.movencerra_editCodigoPostal);
        editContribuinte=findViewById(R.id.movencerra_editContribuinte);

        editData = (EditText)findViewById(R.id.movencerra_editData);
        editNumero = (EditText)findViewById(R.id.movencerra_editNumero);
        eintVias = (Inteiro)findViewById(R.id.movencerra_eintNVias);
        evalTotal = (Valor)findViewById(R.id.movencerra_evalTotalDocumento);
        eselPagaComo=(Esel)findViewById(R.id.movencerra_eselPagaComo);
        eselTipoDoc = (Esel)findViewById(R.id.movencerra_eselTipoDoc);
        // Choosing a type reloads its last number, date and hash and decides whether the save
        // button is enabled.
        eselTipoDoc.setOnSelClickListener(new Esel.OnSelClickListener() {
            public void onSelClick() {
                String tipo = eselTipoDoc.GetChave();
                eselTipo_Change(tipo);
            }
        });

        butMais = (ImageButton)findViewById(R.id.movencerra_butMais);
        butMais.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No upper check is made here.
                eintVias.setValor(eintVias.getValor() + 1);
            }
        });
        // Returning false leaves the long press unconsumed, so on release the click also runs and
        // one copy is added; the save button returns true so a long press there only shows its
        // hint.
        butMais.setOnLongClickListener(new View.OnLongClickListener() {
            private String mtexto="Aumentar vias de impressão";
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, mtexto, Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        butMenos = (ImageButton)findViewById(R.id.movencerra_butMenos);
        butMenos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From 0 the count stays at 0, so it never goes negative.
                if((eintVias.getValor() - 1) >=0) eintVias.setValor(eintVias.getValor() -1);
            }
        });
        butMenos.setOnLongClickListener(new View.OnLongClickListener() {
            private String mtexto="Diminuir vias de impressão";
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, mtexto, Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        butGravar = (ImageButton)findViewById(R.id.movencerra_butGravar);
        butGravar.setOnLongClickListener(new View.OnLongClickListener() {
            private String mtexto="Gravar o documento";
            public boolean onLongClick(View v) {
                Toast.makeText(mctx, mtexto, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        butGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String vTipo= eselTipoDoc.GetChave();
                // Series validation uses today's date, not m_data; if it fails the save stops
                // here.
                if (!Funcoes.ValidaSeriesTabTipoMov((Activity) mctx,vTipo, Funcoes.getCurrentDateAMD(),true).blnRet){
                    return;
                }
                // A row with a table code but no reason chosen blocks saving; for example, row 2
                // holding a code with an empty eselMotivo2 key sets semmotivo and shows the alert.
                boolean semmotivo=false;
                if (loMotivosIsencao.getVisibility() == View.VISIBLE) {
                    if (txtCodigoMotivo1.getText().toString().length() > 0) {
                        if (eselMotivo1.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                    if (txtCodigoMotivo2.getText().toString().length() > 0) {
                        if (eselMotivo2.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                    if (txtCodigoMotivo3.getText().toString().length() > 0) {
                        if (eselMotivo3.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                    if (txtCodigoMotivo4.getText().toString().length() > 0) {
                        if (eselMotivo4.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                    if (txtCodigoMotivo5.getText().toString().length() > 0) {
                        if (eselMotivo5.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                    if (txtCodigoMotivo6.getText().toString().length() > 0) {
                        if (eselMotivo6.GetChave().length() == 0){
                            semmotivo=true;
                        }
                    }
                }
                if(semmotivo){
                    Alert alt = new Alert(mctx);
                    alt.ShowInfoAlert("Atenção","Tem que selecionar os motivos de isenção das taxas de iva a zero!","OK");
                    return;
                }
                // True when the chosen type has a classification; ifnull turns a NULL column into
                // '', so a missing row and an unset value both count as unclassified.
                boolean blnSAFT=false;
                DB_Empresa dbemp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
                try{
                    dbemp.open();
                    Cursor cur=dbemp.Database().rawQuery("Select ifnull(TipoMovClassifica,'') as TipoMovClassifica from TipoMov Where Codigo=?", new String[]{eselTipoDoc.GetChave()});
                    String tipoMovClass = "";
                    if (cur.moveToNext()) {
                        tipoMovClass=cur.getString(cur.getColumnIndex("TipoMovClassifica"));
                    }
                    cur.close();
                    // An empty value or the "@@@" marker counts as unclassified; the user is then
                    // asked, and pressing the first button saves with zero print copies through
                    // setGravar_0(false).
                    if(!tipoMovClass.equals("") && !tipoMovClass.equals("@@@")){
                        blnSAFT=true;
                    }
                } catch (Exception e){ e.printStackTrace();}
                finally {
                    // Runs whether or not the query threw; any exception is only printed, and
                    // blnSAFT stays false.
                    if (dbemp.Database().isOpen()) dbemp.close();
                }

                if(blnSAFT) {
                    setGravar_0(true);
                }else{
                    Alert alt2 = new Alert(mctx);
                    alt2.setOnRetAlertListener(new Alert.RetAlertListener() {
                        @Override
                        public void RetAlert(Context mctx, int nbut, String result1, String result2, String result3) {
                            if (nbut == Alert.Button1) {
                                setGravar_0(false);
                            }
                        }
                    });
                    alt2.Show2ButtonAlert("Atenção","Este documento não tem classificação para SAF-T PT e, como tal, não poderá ser impresso!","Ok","Cancelar");
                }
            }
        });

        // Fills payment methods as Codigo keys with Descricao texts from PagaComo.
        MainMod.LoadEsel(mctx, eselPagaComo,"Select * from PagaComo order by Codigo", "Codigo", "Descricao");
        LoadTipoDoc();

        // Limits are set before the default from MainMod.NumViasImp is applied.
        eintVias.setMinimo(0);
        eintVias.setMaximo(5);
        eintVias.setValor(MainMod.NumViasImp);
        evalTotal.setNumDec(MainMod.Config_DecimaisGeral);

        evalTotal.setEnabled(false);
        editData.setEnabled(false);
        editNumero.setEnabled(false);
        // Client fields are editable only when Diversos is nonzero; otherwise they just show the
        // stored client.
        editNome.setEnabled(m_cliente.Diversos != 0);
        editMorada.setEnabled(m_cliente.Diversos != 0);
        editLocalidade.setEnabled(m_cliente.Diversos != 0);
        editCodigoPostal.setEnabled(m_cliente.Diversos != 0);
        editContribuinte.setEnabled(m_cliente.Diversos != 0);

        editNome.setText(m_cliente.Descricao);
        editMorada.setText(m_cliente.Morada);
        editLocalidade.setText(m_cliente.Localidade);
        editCodigoPostal.setText(m_cliente.CodigoPostal);
        editContribuinte.setText(m_cliente.Contribuinte);
        editData.setText(Funcoes.gData(m_data));
        evalTotal.setValor(m_total);

        // With a fixed client, the copies field gets focus with a null input type so no keyboard
        // opens; the touch listener below restores the input type on the first touch and consumes
        // that touch.
        if(!editNome.isEnabled()) {
            eintVias.SetInputTypeToNull();
            eintVias.requestFocus();
        }
        eintVias.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (eintVias.isEnabled() && eintVias.getInputType() == InputType.TYPE_NULL) {
                    eintVias.ResetInputType();
                    return true;
                }
                return false;
            }
        });

        // Runs the query off the main thread; the rows are filled in onPostExecute, so they stay
        // empty until then.
        new LoadMotivosIse().execute();
    }

    /**
     * Reads AfectaCaixa for the type selected in eselTipoDoc; returns "" when no row is found or
     * the query fails, and "NA" when the column is NULL.
     */
    private String getAfectaCaixa(String vTipo) {
        DB_Empresa dbemp=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
        String vafetaCaixa="";
        try{
            dbemp.open();
            Cursor cur=dbemp.Database().rawQuery("Select AfectaCaixa from TipoMov Where Codigo=?", new String[]{eselTipoDoc.GetChave()});
            if (cur.moveToNext()) {
                vafetaCaixa = cur.getString(cur.getColumnIndex("AfectaCaixa"));
            }
            cur.close();
            if(vafetaCaixa==null) vafetaCaixa="NA";
        }catch (Exception e){e.printStackTrace();}
        finally {
            if (dbemp.Database().isOpen()) dbemp.close();
        }
        return vafetaCaixa;
    }

    /**
     * For an "R+" type, payment goes through Dlg_PagMBWAY with one FormaPagamento covering
     * m_doc.TotGeral under the chosen payment method. Only a successful payment stores the
     * transaction id and continues, so a failed or dropped payment leaves the screen open. Any
     * other value saves directly.
     */
    private void setGravar_0(boolean bimprimir) {
        String vafetaCaixa= getAfectaCaixa(eselTipoDoc.GetChave());
        if(vafetaCaixa.equals("R+")){
            ArrayList<FormaPagamento> listaFPagamentos= new ArrayList<>();
            FormaPagamento fp=new FormaPagamento(eselPagaComo.GetChave(), m_doc.TotGeral);
            listaFPagamentos.add(fp);
            Dlg_PagMBWAY dlgPag=new Dlg_PagMBWAY(mctx, "", m_doc.TotGeral, listaFPagamentos);
            dlgPag.setOnPagMBWAYAlertListener(new Dlg_PagMBWAY.onPagamentoMBWAYListener() {
                @Override
                public void onPagamentoMBWAY_Alert(boolean bRetPag, String transID, String msgerro) {
                    if(bRetPag){
                        m_doc.setM_MBWAY_transactionID(transID);
                        setGravar_1(bimprimir);
                    }
                }
            });
            dlgPag.Processa();
        }else{
            setGravar_1(bimprimir);
        }
    }

    /**
     * Each Iva whose Tab equals a row's table code gets that row's selected reason; rows are tried
     * in order and the first match wins.
     */
    private void setGravar_1(boolean bimprimir) {
        for (Documento.Iva iv : m_doc.Ivas.values()) {
            if (iv.Tab.equals(txtCodigoMotivo1.getText().toString())) {
                iv.MotivoIse = eselMotivo1.GetChave();
            } else if (iv.Tab.equals(txtCodigoMotivo2.getText().toString())) {
                iv.MotivoIse = eselMotivo2.GetChave();
            } else if (iv.Tab.equals(txtCodigoMotivo3.getText().toString())) {
                iv.MotivoIse = eselMotivo3.GetChave();
            } else if (iv.Tab.equals(txtCodigoMotivo4.getText().toString())) {
                iv.MotivoIse = eselMotivo4.GetChave();
            } else if (iv.Tab.equals(txtCodigoMotivo5.getText().toString())) {
                iv.MotivoIse = eselMotivo5.GetChave();
            } else if (iv.Tab.equals(txtCodigoMotivo6.getText().toString())) {
                iv.MotivoIse = eselMotivo6.GetChave();
            }
        }

        Intent i = new Intent();
        Bundle b = new Bundle();

        // A new client keeps the stored identity and terms but takes the name and address fields
        // from the edits, each passed through Funcoes.ReplacePelicula.
        Cliente c = new Cliente();
        c.Codigo = m_cliente.Codigo;
        c.CodigoPostal = Funcoes.ReplacePelicula(editCodigoPostal.getText().toString());
        c.CondPag = m_cliente.CondPag;
        c.Contribuinte = Funcoes.ReplacePelicula(editContribuinte.getText().toString());
        c.Deferencia = m_cliente.Deferencia;
        c.Descricao = Funcoes.ReplacePelicula(editNome.getText().toString());
        c.Diversos = m_cliente.Diversos;
        c.FormulaIva = m_cliente.FormulaIva;
        c.Localidade = Funcoes.ReplacePelicula(editLocalidade.getText().toString());
        c.Morada = Funcoes.ReplacePelicula(editMorada.getText().toString());
        c.NumRegisto = m_cliente.NumRegisto;
        c.NumSercla = m_cliente.NumSercla;
        c.RGPD = m_cliente.RGPD;
        b.putSerializable("cliente", c);
        b.putSerializable("DOC", m_doc);
        b.putString("tipo", eselTipoDoc.GetChave());
        b.putString("pagacomo", eselPagaComo.GetChave());
        b.putString("numero", editNumero.getText().toString());
        b.putString("data", m_data);
        b.putString("ulthash", m_ultimoHash);
        // Unclassified types arrive here with bimprimir false, so they return 0 copies.
        if (bimprimir) {
            b.putInt("numvias", eintVias.getValor());
        } else {
            b.putInt("numvias", 0);
        }
        i.putExtras(b);

        // The caller reads these extras in its result handler; this activity closes at once.
        setResult(RESULT_OK, i);
        finish();
    }
    /**
     * Next number is UltNumero plus one. When the last document's year is before m_data's year,
     * the count restarts and the hash is cleared: UltNumero 41 in the same year gives 42, and in
     * an earlier year it gives 1. The number is passed to Funcoes.Zerar with width 8.
     */
    private void eselTipo_Change(String tipo){
        DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
        dbemp.open();
        String S="Select * from TipoMov Where Codigo=? Order By Codigo";
        Cursor cur=dbemp.Database().rawQuery(S,new String[]{tipo});
        if (cur != null){
            if(cur.moveToNext()) {
                String UltData = cur.getString(cur.getColumnIndex("UltData"));
                String UltNumero = cur.getString(cur.getColumnIndex("UltNumero"));
                m_ultimoHash = cur.getString(cur.getColumnIndex("UltHash"));
                m_ultdata = cur.getString(cur.getColumnIndex("UltData"));
                GregorianCalendar m_dt = Funcoes.GetCalendarFromDataAMD(m_data);
                GregorianCalendar lutData = Funcoes.GetCalendarFromDataAMD(UltData);

                int nultNumero = Integer.valueOf(UltNumero);
                if(lutData.get(Calendar.YEAR)<m_dt.get(Calendar.YEAR))
                {
                    nultNumero=0;
                    m_ultimoHash="";
                }
                nultNumero +=1;
                editNumero.setText(Funcoes.Zerar(String.valueOf(nultNumero).trim(),8));
                int ndias=0;
                // Days from the last document date to m_data; a negative result means m_data is
                // earlier, so saving is disabled.
                ndias=Funcoes.DateDiff("d",lutData, m_dt);
                if (ndias<0) {
                    butGravar.setEnabled(false);
                    Alert alt = new Alert(mctx);
                    alt.ShowInfoAlert("Atenção:", "Já lançou um documento com data de " + Funcoes.gData(Funcoes.GetAMDFromCalendar(m_dt)) + "\r\nNão pode Lançar!", "Ok");
                }else {
                    // When UltData is not blank, the first four characters of both dates are
                    // compared; any difference in year disables saving, and equal years enable it.
                    boolean bmeso = true;
                    boolean blAnolancado=false;
                    if (m_ultdata.trim().length()>0){
                        blAnolancado=Funcoes.GetAMDFromCalendar(m_dt).substring(0,4).compareTo(Funcoes.GetAMDFromCalendar(lutData).substring(0,4))!=0;
                    }
                    if(!blAnolancado){
                        bmeso=true;
                    }else{
                        bmeso=false;
                    }
                    if (!bmeso) {
                        butGravar.setEnabled(false);
                        Alert alt = new Alert(mctx);
                        alt.ShowInfoAlert("Atenção:", "Não pode lançar documentos com ano diferente do último documento lançado\r\n(" + Funcoes.gData(Funcoes.GetAMDFromCalendar(lutData)) + ")\r\nNão pode Lançar!", "Ok");
                    }else{
                        butGravar.setEnabled(true);
                    }
                }
            }
            cur.close();
        }
        dbemp.close();
    }

    /**
     * Builds a "codigo:descricao;" list from TipoMov. Proforma keeps only types whose AfectaCli
     * and AfectaStk are both "NA"; otherwise types with AfectaCli "NA" are dropped. A client with
     * Diversos 1 also loses types whose AfectaCli is "S+".
     */
    private void LoadTipoDoc() {
        DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
        dbemp.open();
        String S="Select * from TipoMov Order By Codigo";
        StringBuilder sb=new StringBuilder();
        Cursor cur=dbemp.Database().rawQuery(S,null);
        if (cur != null){
            while(cur.moveToNext()) {
                String AfectaCli = cur.getString(cur.getColumnIndex("AfectaCli"));
                String AfectaStk = cur.getString(cur.getColumnIndex("AfectaStk"));
                if (m_proforma) {
                    if (!AfectaCli.equals("NA") || !AfectaStk.equals("NA") ) continue;
                }else{
                    if (AfectaCli.equals("NA")) continue;
                }
                if (m_cliente.Diversos==1) {
                    if (AfectaCli.equals("S+"))continue;
                }
                String codigo = cur.getString(cur.getColumnIndex("Codigo"));
                String descricao = cur.getString(cur.getColumnIndex("Descricao"));
                sb.append(codigo);sb.append(":");sb.append(descricao);sb.append(";");
            }
            String lista=sb.toString();eselTipoDoc.SetLista(lista);
            cur.close();
        }
        dbemp.close();
    }



    /**
     * Loads the exemption reasons once, then applies them to all six rows and decides which rows
     * are shown.
     */
    public class LoadMotivosIse extends AsyncTask<Void, Void, String> {
        //Objeto AsyncTask que quando executado devolve uma String de lista para preencher os esel dos motivos de isenção
        private String mLista="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Void... voids) {
            //Devolve a lista completa.
            String lista="<@:@><@;@>";
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            String S="Select * from TabMotivosIseIva Order By Codigo";
            StringBuilder sb=new StringBuilder();
            // A leading empty entry gives each selector a blank choice; each entry is Codigo, then
            // the "<@:@>" separator, then Mencao, then "<@;@>".
            sb.append("<@:@>");
            sb.append("<@;@>");
            Cursor cur=dbemp.Database().rawQuery(S,null);
            if (cur != null){
                while(cur.moveToNext()) {
                    sb.append(cur.getString(cur.getColumnIndex("Codigo")));sb.append("<@:@>");
                    sb.append(cur.getString(cur.getColumnIndex("Mencao")));sb.append("<@;@>");
                }
                cur.close();
            }
            dbemp.close();
            lista=sb.toString();
            return lista;
        }
        @Override
        protected void onPostExecute(String lista) {
            super.onPostExecute(lista);
            //Depois da execução do metodo doInBackground este metodo é executado na main thread para atualizar a UI caso necessário
            eselMotivo1.SetListaComVazios(lista,"<@:@>","<@;@>");
            eselMotivo2.SetListaComVazios(lista,"<@:@>","<@;@>");
            eselMotivo3.SetListaComVazios(lista,"<@:@>","<@;@>");
            eselMotivo4.SetListaComVazios(lista,"<@:@>","<@;@>");
            eselMotivo5.SetListaComVazios(lista,"<@:@>","<@;@>");
            eselMotivo6.SetListaComVazios(lista,"<@:@>","<@;@>");
            Boolean isento=false;
            int i=0;
            // Rows are given out by position in m_doc.Ivas.
            for (Documento.Iva iv : m_doc.Ivas.values()) {
                i=i+1;
                Esel esel = null;
                EditText txt = null;
                if ((i) == 1) {
                    esel = eselMotivo1;
                    txt = txtCodigoMotivo1;
                } else if ((i) == 2) {
                    esel = eselMotivo2;
                    txt = txtCodigoMotivo2;
                } else if ((i) == 3) {
                    esel = eselMotivo3;
                    txt = txtCodigoMotivo3;
                } else if ((i) == 4) {
                    esel = eselMotivo4;
                    txt = txtCodigoMotivo4;
                } else if ((i) == 5) {
                    esel = eselMotivo5;
                    txt = txtCodigoMotivo5;
                } else if ((i) == 6) {
                    esel = eselMotivo6;
                    txt = txtCodigoMotivo6;
                }
                // Only a rate of exactly zero marks the row as exempt.
                if (iv.Tab.length() > 0) {
                    isento = iv.Taxa == 0D;
                }
                ShowMostraMotivos(isento, iv.Tab, txt, esel);
            }
        }
        /**
         * When visible, it looks up the table's stored reason and its official code, and validates
         * them. A valid stored reason locks the selector, and the table code is put in txt. When
         * hidden, txt is cleared, so the save check and setGravar_1 ignore that row.
         */
        private void ShowMostraMotivos(boolean bvisible, String tabIva, EditText txt, Esel esel) {
            /*
             * o EditText txt contem o código da tabela de IVA.
             * o Esel esel contem a lista de motivos de isenção.
             * */
            DB_Empresa dbemp=new DB_Empresa(mctx,MainMod.DB_EmpresaName);
            dbemp.open();
            String S=" SELECT TabIva.MotivoIseIva, IFNULL(TabMotivosIseIva.MotivoOficial,'') as MotivoOficial ";
            S = S +" FROM TabIva ";
            S = S + " LEFT OUTER JOIN TabMotivosIseIva on TabMotivosIseIva.Codigo=TabIva.MotivoIseIva ";
            S = S+" WHERE TabIva.Codigo=?";
            StringBuilder sb=new StringBuilder();
            // The table code is display only in both branches.
            txt.setEnabled(false);
            if (bvisible) {
                loMotivosIsencao.setVisibility(View.VISIBLE);
                txt.setVisibility(View.VISIBLE);
                esel.setVisibility(View.VISIBLE);
                if (esel != null) {
                    Cursor cur=dbemp.Database().rawQuery(S,new String[]{tabIva});
                    if (cur != null){
                        if (cur.moveToFirst()) {
                            String chave=cur.getString(cur.getColumnIndex("MotivoIseIva"));
                            if (chave == null) chave = "";
                            String msg= ValidaMotivoIseIva(chave,cur.getString(cur.getColumnIndex("MotivoOficial")),esel, true);
                            //Um motivo válido já definido na tabela de IVA não pode ser alterado
                            if(msg.trim().length()<=0 && chave.length()>0){
                                esel.setEnabled(false);
                            }
                            // A reason the validator rejected stays cleared.
                            if (msg.trim().length()<=0) esel.SetChave(chave);
                            txt.setText(tabIva);
                        }
                        cur.close();
                    }
                }
            }else{
                txt.setText("");
                txt.setVisibility(View.GONE);
                esel.setVisibility(View.GONE);
            }
            dbemp.close();
        }
        /**
         * Returns "" when the reason is accepted, otherwise a message whose wording depends on
         * whether the stored key equals the official code. With vlimpa set, a rejected reason also
         * clears the selector; the caller here only tests whether the message is empty.
         */
        private String ValidaMotivoIseIva(String chave_MotivoIseIva,String MotivoOficial,Esel esel, boolean vlimpa) {
            //O motivo M08 deixa de ser aceite a partir de 2023-01-01; a chave é limpa para forçar outra escolha
            String msg= "";
            if (MotivoOficial.equals("M08")) {
                if(Funcoes.getCurrentDateAMD().compareTo("2023-01-01")>=0){
                    if(!chave_MotivoIseIva.equals(MotivoOficial)){
                        msg = "O Motivo " +MotivoOficial+" - IVA - Autoliquidação utilizado no código "+chave_MotivoIseIva+" não é válido a partir de " +Funcoes.string_gData("2023-01-01")+".";
                    }else{
                        msg = "O Motivo " +MotivoOficial+" - IVA - Autoliquidação  não é válido a partir de " +Funcoes.string_gData("2023-01-01")+".";
                    }
                    if(vlimpa) esel.SetChave("");
                }
            }
            return msg;
        }
    }
}
