/*
 * Shows a per-animal grid of reproductive and veterinary events (inseminations, diagnoses,
 * abortions, births, heat, vet visits) from a company database, narrowed by filters the user sets
 * on a separate filter screen. The current filters live in mfiltros; SetFilterText renders them
 * into a label, and each time the filter screen returns a result, LoadResults runs the query off
 * the UI thread. The query groups rows into one ResultRec per animal, computes day counts for each
 * event, then drops animals that don't match the chosen exception type. The finished list is
 * published to mrecs and shown through ResultsAdapter.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class frmMapaControloAnimal extends Activity
{
    private Context                 mctx;
    /**
     * Shared filter state: read by SetFilterText on the UI thread and by LoadResults in the
     * background, and replaced as a whole when the filter screen returns.
     */
    private MpControloAnimal_Filtros mfiltros;
    private ListView                lvwResultados;
    private TextView                lblDescFiltros;
    private ResultsAdapter          madapter;
    /**
     * Picks the tablet variants of both the screen layout and the row layout.
     */
    private boolean                 isBigDisplay;
    /**
     * Stays null until the first LoadResults finishes; the adapter is only created at that point,
     * so getCount never runs before it is set.
     */
    private ArrayList<ResultRec>    mrecs;

    /**
     * Null arguments are simply left out of the extras, so onCreate's containsKey checks fall back
     * to "all clients" / "all animals"; onCreate reads back only the cliente and animal keys.
     */
    public static Intent GetBaseIntent(Context pctx, Vendedor pVendedor, Cliente pCliente, Animal pAnimal)
    {
        Intent it = new Intent(pctx, frmMapaControloAnimal.class);
        Bundle extras = new Bundle();
        if (pCliente != null)
            extras.putSerializable("cliente", pCliente);
        if (pAnimal != null)
            extras.putSerializable("animal", pAnimal);
        if (pVendedor != null)
            extras.putSerializable("vendedor", pVendedor);
        it.putExtras(extras);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mctx=this;
        isBigDisplay= Funcoes.IsBigDisplay((Activity)mctx);

        if (isBigDisplay)
            this.setContentView(R.layout.frmmapacontroloanimal_tab);
        else
            this.setContentView(R.layout.frmmapacontroloanimal);

        mfiltros=new MpControloAnimal_Filtros();
        lblDescFiltros=(TextView) findViewById(R.id.mpctrlanimal_descfiltros);

        // The activity may be started with no extras at all, in which case the filters keep no
        // client or animal.
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
        {
            if (extras.containsKey("cliente"))
                mfiltros.setCliente((Cliente) extras.getSerializable("cliente"));
            if (extras.containsKey("animal"))
                mfiltros.setAnimal((Animal) extras.getSerializable("animal"));
        }
        // Default filters: today as reference date, only active animals, no exception type;
        // nothing is loaded until the user confirms filters.
        mfiltros.setDataRef(Funcoes.getCurrentDateAMD());
        mfiltros.setSoActivos(1);
        mfiltros.setOp(MpControloAnimal_Filtros.SemFiltros);

        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabAnimal);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabInseminacao);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabDiagnostico);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabAborto);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabParto);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabCio);
        Funcoes.SetCorCab((Activity)mctx, R.id.mpctrlanimal_cabVet);

        ImageButton btnFiltros=(ImageButton)findViewById(R.id.mpctrlanimal_butfiltros);
        btnFiltros.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current filters are passed so the filter screen can start from them; the
                // edited copy comes back under "filtros" in onActivityResult.
                Intent itFiltros = frmMapaControloAnimal_Filtros.GetBaseIntent(mctx, mfiltros);
                startActivityForResult(itFiltros, MainMod.FRMMAPACONTROLOANIMAL_FILTROS);
            }
        });

        lvwResultados=(ListView)findViewById(R.id.mpctrlanimal_lvwresultados);

        // Only the description is refreshed here; the list stays empty until LoadResults is first
        // started from onActivityResult.
        SetFilterText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without RESULT_OK or without a "filtros" extra leave the old filters and the
        // current list untouched.
        if (requestCode==MainMod.FRMMAPACONTROLOANIMAL_FILTROS)
        {
            if (resultCode==Activity.RESULT_OK)
            {
                Bundle extras=data.getExtras();
                if (extras!=null)
                {
                    if (extras.containsKey("filtros"))
                    {
                        mfiltros=(MpControloAnimal_Filtros) extras.getSerializable("filtros");
                        SetFilterText();
                        // A fresh task is created each time, since an AsyncTask instance can only
                        // be executed once.
                        new LoadResults().execute();
                    }
                }
            }
        }
    }

    /**
     * Builds a multi-line description: reference date, client or "all clients", then animal; the
     * active-only line appears only when no single animal is chosen, matching the SQL in
     * LoadResults.
     */
    private void SetFilterText()
    {
        String s="Data Referência: "+ Funcoes.gData(mfiltros.getDataRef())+"\r\n";
        if (mfiltros.getCliente()!=null)
            s+="Cliente: "+mfiltros.getCliente().Codigo+" - "+mfiltros.getCliente().Descricao+"\r\n";
        else
            s+="Todos os Clientes\r\n";
        if (mfiltros.getAnimal()!=null)
            s+="Animal: "+mfiltros.getAnimal().Descricao+"\r\n";
        else
        {
            if (mfiltros.getSoActivos()==1)
                s+="Só animais activos\r\n";
            else
                s+="Todos os Animais\r\n";
        }
        // Any op not listed, including SemFiltros, is described as having no exceptions.
        switch (mfiltros.getOp())
        {
            case MpControloAnimal_Filtros.SemInsComCio:
                s+="Animais sem insem. com Cio nos últimos "+String.valueOf(mfiltros.getOpNumDias());
                break;
            case MpControloAnimal_Filtros.SemDiaComInsem:
                s+="Animais sem diagnóstico "+String.valueOf(mfiltros.getOpNumDias())+ " dias após a inseminação";
                break;
            case MpControloAnimal_Filtros.SemParAboAposInsem:
                s+="Animais sem Parto / Aborto "+String.valueOf(mfiltros.getOpNumDias())+ " dias após a inseminação";
                break;
            case MpControloAnimal_Filtros.SemCioAposParAbor:
                s+="Animais sem Cio "+String.valueOf(mfiltros.getOpNumDias())+ " dias após o parto / aborto";
                break;
            default:
                s+="Sem excepções";
                break;
        }
        lblDescFiltros.setText(s);
    }

    /**
     * Runs the query and grouping in doInBackground, then hands the list to the activity in
     * onPostExecute; onPreExecute's dialog blocks the screen while it runs.
     */
    private class LoadResults extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog diag;
        // The task's own list: it hides the screen's mrecs in doInBackground and is handed to it in
        // onPostExecute, so the attached adapter never reads a list being filled.
        private ArrayList<ResultRec> mrecs;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // mrecs is rebuilt on the background thread. The adapter only reads it once
            // onPostExecute hands it over.
            mrecs=new ArrayList<ResultRec>();
            // dataRef is the cut-off for the PrimInsem/UltInsem subqueries, for skipping later
            // inseminations and for the day counts in the filters below.
            String dataRef=mfiltros.getDataRef();
            DB_Empresa db_empresa=new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            db_empresa.open();
            // For each event row, PrimInsem is the latest insemination of that animal on or before
            // dataRef and UltInsem the earliest after it; both are the same for every row of one
            // animal and frame the current insemination cycle.
            String sql="Select Animais.ProprietarioActual as Cli, " +
                    "MovProdutoHist.NumRegisto as NR, " +
                    "MovProdutoHist.Data as Dt, " +
                    "MovProdutoHist.Movimento as Mov, " +
                    "MovProdutoHist.NumSanitario_Animal as Animal, " +
                    "Animais.Descricao as AnimalDesc, " +
                    "IfNull(MovProdutoHist.ObsLinha,'') as Obs, " +
                    "MovProdutoHist.Patologia as Pat, " +
                    "'S' as Integra, " +
                    "IfNull((Select MpHist.Data from MovProdutoHist as MpHist Where MpHist.NumSanitario_Animal = MovProdutoHist.NumSanitario_Animal and MpHist.Movimento='INS' and MpHist.Data <=? Order By Mphist.Data Desc Limit 1),'') as PrimInsem, " +
                    "IfNull((Select MpHist.Data from MovProdutoHist as MpHist Where MpHist.NumSanitario_Animal = MovProdutoHist.NumSanitario_Animal and MpHist.Movimento='INS' and MpHist.Data > ? Order By Mphist.Data Limit 1),'') as UltInsem " +
                    "from MovProdutoHist " +
                    "Inner Join Animais on Animais.NumSanitario = MovProdutoHist.NumSanitario_Animal Where MovProdutoHist.NumRegisto > 0 ";

            // Argument order must follow the ? placeholders: the two subquery dates first, then
            // client, then animal or the active flag, in the same order the clauses are appended.
            ArrayList<String> wargs=new ArrayList<String>();
            wargs.add(dataRef);
            wargs.add(dataRef);

            if (mfiltros.getCliente()!=null)
            {
                sql+=" and Animais.ProprietarioActual=?";
                wargs.add(mfiltros.getCliente().Codigo);
            }
            if (mfiltros.getAnimal()!=null)
            {
                sql+=" and MovProdutoHist.NumSanitario_Animal=?";
                wargs.add(mfiltros.getAnimal().NumSanitario);
            }
            else
            {
                if (mfiltros.getSoActivos()==1)
                {
                    sql+=" and Animais.Activo=?";
                    wargs.add("Sim");
                }
            }
            // Rows arrive grouped by client and animal and in date order within each animal, which
            // the grouping and the list clearing below rely on.
            sql+=" Order By Animais.ProprietarioActual, LTrim(RTrim(MovProdutoHist.NumSanitario_Animal)), MovProdutoHist.Data";

            try
            {
                Cursor c = db_empresa.Database().rawQuery(sql, wargs.toArray(new String[wargs.size()]));
                String animal = "";
                while (c.moveToNext())
                {
                    ResultRec rr;
                    // A new ResultRec starts whenever the Animal column differs from the previous
                    // row; otherwise events are added to the last record, so an animal's rows must
                    // be contiguous.
                    if (animal.equals(c.getString(c.getColumnIndex("Animal"))) == false)
                    {
                        rr = new ResultRec();
                        mrecs.add(rr);
                        // Key joins the client code, padded through Zerar to width 10, with the
                        // trimmed animal code.
                        rr.Key = Funcoes.Zerar(c.getString(c.getColumnIndex("Cli")), 10) + c.getString(c.getColumnIndex("Animal")).trim();
                        rr.AnimalCod = c.getString(c.getColumnIndex("Animal"));
                        rr.AnimalDesc = c.getString(c.getColumnIndex("AnimalDesc"));
                        animal = c.getString(c.getColumnIndex("Animal"));
                    }
                    else
                        rr = mrecs.get(mrecs.size()-1);
                    String mov = c.getString(c.getColumnIndex("Mov")).toUpperCase();
                    String primInsem = c.getString(c.getColumnIndex("PrimInsem"));
                    String ultInsem = c.getString(c.getColumnIndex("UltInsem"));
                    String data = c.getString(c.getColumnIndex("Dt"));
                    // Missing subquery dates are replaced with extreme sentinels so the string
                    // comparisons below always let the row through on that side; comparing dates
                    // as strings only orders them correctly when they share this year-first form.
                    if (primInsem.equals(""))
                        primInsem = "1990-01-01";
                    if (ultInsem.equals(""))
                        ultInsem = "9999-12-31";
                    // A non-insemination event counts only if it falls within the current cycle,
                    // on or after PrimInsem and before UltInsem; INS and VET rows are always kept.
                    boolean okHistorico = true;
                    if (data.compareTo(primInsem) < 0)
                        okHistorico = false;
                    if (data.compareTo(ultInsem) >= 0)
                        okHistorico = false;
                    if (mov.equals("INS") || mov.equals("VET"))
                        okHistorico = true;

                    if (okHistorico)
                    {
                        ItemData idata = new ItemData();
                        idata.Data = data;
                        int ndias = 0;
                        if (mov.equals("INS"))
                        {
                            ndias = 0;
                            // Inseminations after the reference date are skipped entirely, so they
                            // neither appear nor reset the other lists.
                            if (idata.Data.compareTo(dataRef) > 0)
                                continue;
                            // An insemination's count is days since the animal's first listed
                            // insemination, e.g. inseminations on day 10 and day 31 give 0 and 21.
                            if (rr.Ins.size() != 0)
                                ndias = Funcoes.DateDiff("d", rr.Ins.get(0).Data, idata.Data);
                            else
                                ndias = 0;
                            // A new insemination starts a new cycle, so diagnoses, abortions,
                            // births and heats recorded before it are discarded; Ins and Vet keep
                            // accumulating.
                            rr.Dia.clear();
                            rr.Abo.clear();
                            rr.Par.clear();
                            rr.Cio.clear();
                        }
                        else
                        {
                            // Other events count days from the latest insemination; a heat after a
                            // birth or abortion is then measured differently below.
                            if (rr.Ins.size()!=0)
                                ndias=Funcoes.DateDiff("d", rr.Ins.get(rr.Ins.size()-1).Data, idata.Data);
                            if (rr.Par.size()!=0)
                            {
                                if (mov.equals("CIO"))
                                {
                                    // For the heat-without-insemination exception the count runs
                                    // from the heat to dataRef, which the filter later compares
                                    // against OpNumDias.
                                    if (mfiltros.getOp()==MpControloAnimal_Filtros.SemInsComCio)
                                        ndias=Funcoes.DateDiff("d", idata.Data, dataRef);
                                    else
                                    {
                                        if (rr.Par.size() > 0)
                                            ndias=Funcoes.DateDiff("d", rr.Par.get(rr.Par.size()-1).Data, idata.Data);
                                        else
                                            ndias=0;
                                    }
                                }
                            }
                            // When there is an abortion, a heat's count is taken from the latest
                            // abortion, overriding the birth-based value above.
                            if (rr.Abo.size()!=0)
                            {
                                if (mov.equals("CIO"))
                                    ndias=Funcoes.DateDiff("d", rr.Abo.get(rr.Abo.size()-1).Data, idata.Data);
                            }
                            // A heat with no earlier birth or abortion in the cycle gets 0, which
                            // AddViewsToLayout does not display.
                            if (mov.equals("CIO") && rr.Par.size()==0 && rr.Abo.size()==0)
                                ndias=0;
                        }
                        idata.NumDias=ndias;
                        // Obs joins the line observation (empty when null, via IfNull in the SQL)
                        // with the pathology column.
                        idata.Obs=c.getString(c.getColumnIndex("Obs"))+c.getString(c.getColumnIndex("Pat"));
                        // Movement codes outside these six kinds are counted but never stored.
                        if (mov.equals("INS"))
                            rr.Ins.add(idata);
                        else if (mov.equals("DIA"))
                            rr.Dia.add(idata);
                        else if (mov.equals("ABO"))
                            rr.Abo.add(idata);
                        else if (mov.equals("PAR"))
                            rr.Par.add(idata);
                        else if (mov.equals("CIO"))
                            rr.Cio.add(idata);
                        else if (mov.equals("VET"))
                            rr.Vet.add(idata);
                    }
                }
                c.close();

            }
             catch (Exception ex)
             {
                // On a query failure the records built so far are still filtered and shown.
                ex.printStackTrace();
             }

            db_empresa.close();
            // Limpa registos que não se enquadram no filtro
            if (mfiltros.getOp()==MpControloAnimal_Filtros.SemInsComCio)
            {
                // Loops run from the end so removing index i never shifts records not yet visited.
                for (int i=mrecs.size()-1; i >= 0; i--)
                {
                    ResultRec rr=mrecs.get(i);
                    if (rr.Cio.size()>0)
                    {
                        if (rr.Cio.get(rr.Cio.size() - 1).NumDias < 0)
                            mrecs.remove(i);
                    }
                }
                // Keeps animals that have both an insemination and a heat whose count to dataRef
                // is at most OpNumDias; e.g. with OpNumDias 21, a last heat at 15 stays and one at
                // 30 is removed.
                for (int i=mrecs.size()-1; i >= 0; i--)
                {
                    ResultRec rr = mrecs.get(i);
                    if (rr.Cio.size() == 0)
                        mrecs.remove(i);
                    else
                    {
                        if (rr.Ins.size()==0)
                            mrecs.remove(i);
                        else if (rr.Cio.get(rr.Cio.size() - 1).NumDias > mfiltros.getOpNumDias())
                            mrecs.remove(i);
                    }
                }
            }
            else if (mfiltros.getOp()==MpControloAnimal_Filtros.SemDiaComInsem)
            {
                // Keeps inseminated animals whose diagnosis is late or missing, e.g. with
                // OpNumDias 30: a diagnosis 25 days after insemination removes the animal, one at
                // 35 keeps it.
                for (int i=mrecs.size()-1; i >=0; i--)
                {
                    ResultRec rr=mrecs.get(i);
                    if (rr.Ins.size()==0)
                        mrecs.remove(i);
                    else
                    {
                        if (rr.Ins.size() == 0)
                            mrecs.remove(i);
                        else
                        {
                            String dtIns=rr.Ins.get(rr.Ins.size()-1).Data;
                            if (rr.Dia.size()>0)
                            {
                                if (rr.Dia.get(rr.Dia.size()-1).NumDias <= mfiltros.getOpNumDias())
                                    mrecs.remove(i);
                            }
                            else
                            {
                                // With no diagnosis yet, the animal is listed only once at least
                                // OpNumDias days have passed from the last insemination to
                                // dataRef.
                                if (Funcoes.DateDiff("d", dtIns, dataRef) < mfiltros.getOpNumDias())
                                    mrecs.remove(i);
                            }
                        }
                    }
                }
            }
            else if (mfiltros.getOp()==MpControloAnimal_Filtros.SemParAboAposInsem)
            {
                for (int i=mrecs.size()-1; i >= 0; i--)
                {
                    ResultRec rr=mrecs.get(i);
                    if (rr.Ins.size()==0)
                        mrecs.remove(i);
                    else
                    {
                        // Animals with any birth or abortion in the current cycle are removed; the
                        // rest are checked for elapsed time.
                        if (rr.Par.size()==0 && rr.Abo.size()==0)
                        {
                            String dtIns = rr.Ins.get(rr.Ins.size() - 1).Data;
                            String dtSeg = "";
                            // Searches newest first for a birth, then an abortion, dated after the
                            // last insemination.
                            if (rr.Par.size() != 0)
                            {
                                for (int x = rr.Par.size() - 1; x >= 0; x--)
                                {
                                    if (rr.Par.get(x).Data.compareTo(dtIns) > 0)
                                    {
                                        dtSeg = rr.Par.get(x).Data;
                                        break;
                                    }
                                }
                            }
                            if (dtSeg.equals(""))
                            {
                                for (int x = rr.Abo.size() - 1; x >= 0; x--)
                                {
                                    if (rr.Abo.get(x).Data.compareTo(dtIns) > 0)
                                    {
                                        dtSeg = rr.Abo.get(x).Data;
                                        break;
                                    }
                                }
                            }
                            // A following event within OpNumDias days of the insemination drops
                            // the animal.
                            if (dtSeg.equals("")==false && Funcoes.DateDiff("d", dtIns, dtSeg) <= mfiltros.getOpNumDias())
                                mrecs.remove(i);
                            // With no following event, the animal stays only once OpNumDias days
                            // have passed since the insemination.
                            if (dtSeg.equals("") && Funcoes.DateDiff("d", dtIns, dataRef) < mfiltros.getOpNumDias())
                                mrecs.remove(i);
                        }
                        else
                            mrecs.remove(i);
                    }
                }
            }
            else if (mfiltros.getOp()==MpControloAnimal_Filtros.SemCioAposParAbor)
            {
                for (int i=mrecs.size()-1; i >= 0; i--)
                {
                    ResultRec rr=mrecs.get(i);
                    // A birth takes precedence over an abortion as the reference event.
                    String dtParAbo="";
                    if (rr.Par.size() != 0)
                        dtParAbo=rr.Par.get(rr.Par.size()-1).Data;
                    if (dtParAbo.equals("") && rr.Abo.size() != 0)
                        dtParAbo=rr.Abo.get(rr.Abo.size()-1).Data;
                    String dtCio="";
                    if (dtParAbo!="")
                    {
                        // Looks newest first for any heat dated after that birth or abortion.
                        for (int x=rr.Cio.size()-1; x >= 0; x--)
                        {
                            if (rr.Cio.get(x).Data.compareTo(dtParAbo)> 0)
                            {
                                dtCio=rr.Cio.get(x).Data;
                                break;
                            }
                        }
                    }
                    if (dtParAbo.equals("")==false)
                    {
                        if (dtCio.equals("") == false)  // Se o animal teve cio depois de ter tido parto ou aborto apaga
                            mrecs.remove(i);
                        else
                        {
                            // Without a later heat, the animal is listed only when at least
                            // OpNumDias days have passed since the birth or abortion, e.g. with 45
                            // days, 30 days elapsed removes it and 50 keeps it.
                            if (Funcoes.DateDiff("d", dtParAbo, dataRef) < mfiltros.getOpNumDias())
                                mrecs.remove(i);
                        }
                    }
                    else
                        mrecs.remove(i);
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread, so replacing the activity's list and attaching a new adapter here
         * never races the background work.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            diag.dismiss();
            diag=null;
            frmMapaControloAnimal.this.mrecs=mrecs;
            madapter=new ResultsAdapter();
            lvwResultados.setAdapter(madapter);
        }

        /**
         * The dialog cannot be cancelled, so the user can't reopen the filters while a load is in
         * progress.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            diag=new ProgressDialog(mctx);
            diag.setIndeterminate(true);
            diag.setTitle("Aguarde por favor");
            diag.setCancelable(false);
            diag.show();
        }
    }

    /**
     * Reads the activity's mrecs directly; each row shows the animal plus one column per event
     * list.
     */
    private class ResultsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mrecs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mrecs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v=convertView;

            ResultRec rec=mrecs.get(position);
            // Rows are inflated only when there is no recycled view; a recycled view keeps its
            // children, hence the clearing below.
            if (v==null)
            {
                LayoutInflater li=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (isBigDisplay)
                    v=li.inflate(R.layout.frmmapacontroloanimal_cols_tab, null);
                else
                    v=li.inflate(R.layout.frmmapacontroloanimal_cols, null);
                v.setId(position);
            }

            LinearLayout llAnimal=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Animal);
            LinearLayout llInseminacao=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Inseminacao);
            LinearLayout llDiagnostico=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Diagnostico);
            LinearLayout llAborto=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Aborto);
            LinearLayout llParto=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Parto);
            LinearLayout llCio=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Cio);
            LinearLayout llVet=(LinearLayout)v.findViewById(R.id.ctrlanimalcol_Vet);

            // Without clearing, a recycled row would still show the previous animal's events in
            // addition to this one's.
            llAnimal.removeAllViews();
            llInseminacao.removeAllViews();
            llDiagnostico.removeAllViews();
            llAborto.removeAllViews();
            llParto.removeAllViews();
            llCio.removeAllViews();
            llVet.removeAllViews();

            TextView lblDados=new TextView(mctx);
            lblDados.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            lblDados.setTextColor(getResources().getColor(R.color.greenyellow));
            lblDados.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            lblDados.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            lblDados.setText(rec.AnimalCod+"\r\n"+rec.AnimalDesc);
            llAnimal.addView(lblDados);

            // Every column passes true, so nonzero day counts are shown in all six lists.
            AddViewsToLayout(llInseminacao, rec.Ins, true);
            AddViewsToLayout(llDiagnostico, rec.Dia, true);
            AddViewsToLayout(llAborto, rec.Abo, true);
            AddViewsToLayout(llParto, rec.Par, true);
            AddViewsToLayout(llCio, rec.Cio, true);
            AddViewsToLayout(llVet, rec.Vet, true);

            return v;
        }
        /**
         * Adds, for each item, a bold date, an italic observation line only if Obs is not blank
         * after trimming, and a centred day count only when it is nonzero.
         */
        private void AddViewsToLayout(LinearLayout p, ArrayList<ItemData> p_items, boolean pshowNumDias)
        {
            for (int i=0; i < p_items.size(); i++)
            {
                ItemData itm=p_items.get(i);

                TextView lblData=new TextView(mctx);
                lblData.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                lblData.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lblData.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                lblData.setText(Funcoes.gData(itm.Data));
                p.addView(lblData);

                if (itm.Obs.trim().length()!=0)
                {
                    TextView lblObs=new TextView(mctx);
                    lblObs.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                    lblObs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lblObs.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    lblObs.setText(itm.Obs);
                    p.addView(lblObs);
                }

                if (pshowNumDias)
                {
                    if (itm.NumDias!=0)
                    {
                        TextView lblDias=new TextView(mctx);
                        lblDias.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        lblDias.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        lblDias.setGravity(Gravity.CENTER);
                        String txDias=" dias";
                        // The singular form is used for plus or minus one, e.g. -1 shows "(-1
                        // dia)".
                        if (Math.abs(itm.NumDias)==1)
                            txDias=" dia";
                        lblDias.setText("("+String.valueOf(itm.NumDias)+txDias+")");
                        p.addView(lblDias);
                    }
                }
            }
        }
    }

    /**
     * One record per animal; each list holds that animal's events of one movement kind in
     * ascending date order, as produced by the sorted query.
     */
    private class ResultRec
    {
        public String Key="";
        public String AnimalCod="";
        public String AnimalDesc="";
        public ArrayList<ItemData> Ins=new ArrayList<ItemData>();
        public ArrayList<ItemData> Dia=new ArrayList<ItemData>();
        public ArrayList<ItemData> Abo=new ArrayList<ItemData>();
        public ArrayList<ItemData> Par=new ArrayList<ItemData>();
        public ArrayList<ItemData> Cio=new ArrayList<ItemData>();
        public ArrayList<ItemData> Vet=new ArrayList<ItemData>();
    }

    /**
     * One displayed event.
     */
    private class ItemData
    {
        /**
         * The raw date string from the database, formatted with Funcoes.gData only for display.
         */
        public String Data="";
        /**
         * Signed day count whose reference point depends on the movement kind and the chosen
         * filter; zero means nothing is shown.
         */
        public int NumDias=0;
        public String Obs="";
    }
}
