/*
 * Counts insemination outcomes over a date range, for one client or for all, and lists each count
 * group as a row with proportional coloured bars. onCreate picks a layout by display size, reads
 * an optional client from the launching intent, sets the dates from the first of January to today
 * and wires up the buttons. SetCliente refreshes the client labels and always starts a LoadResults
 * task, as the search button does, so every client change reloads. LoadResults counts into its own
 * list and total in the background. On the UI thread it then hands them to the screen's fields and
 * installs a new adapter that draws rows from them.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class frmAnaliseProdutividade extends Activity {
    private Context mctx;
    /**
     * Set once in onCreate. It picks the tablet layouts and widens the bars from 300 to 400
     * pixels.
     */
    private boolean isBigDisplay;

    private Edata edatIni;
    private Edata edatFim;
    private TextView lblCliente;
    private TextView lblMorada;
    private TextView lblLocalidade;
    private TextView lblContribuinte;
    private ListView lvwHist;
    private HistAnimalAdapter madapter;
    /**
     * Null means all clients, so the query adds no owner filter.
     */
    private Cliente mcliente;

    /**
     * Assigned only in LoadResults.onPostExecute, just before the adapter that reads it is
     * created, so the adapter never sees it null.
     */
    private ArrayList<cItems> mrecs;

    /**
     * Stores the client under "cliente", the key that onCreate reads back.
     */
    public static Intent GetBaseIntent(Context ctx, Cliente pCliente) {
        Intent intent = new Intent(ctx, frmAnaliseProdutividade.class);
        Bundle b = new Bundle();
        b.putSerializable("cliente", pCliente);
        intent.putExtras(b);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isBigDisplay = Funcoes.IsBigDisplay(this);

        mctx = this;
        if (isBigDisplay) {
            setContentView(R.layout.frmanaliseprodutividade_tab);
        } else {
            setContentView(R.layout.frmanaliseprodutividade);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without that extra the client stays null, and the first load covers all clients.
            if (extras.containsKey("cliente")) {
                mcliente = (Cliente) extras.getSerializable("cliente");
            }
        }

        Funcoes.SetCorCab(this, R.id.cabanalprod_Descricao);

        edatIni = (Edata) findViewById(R.id.analprod_edatIni);
        edatFim = (Edata) findViewById(R.id.analprod_edatFim);
        edatIni.setAllowEmptyDate(false);
        edatFim.setAllowEmptyDate(false);
        // The first four characters of the year-month-day text are the year, so the range starts
        // on the first of January of this year and ends today.
        String Ano = Funcoes.getCurrentDateAMD().substring(0, 4);
        edatIni.setDataAMD(Ano + "-01-01");
        edatFim.setDataAMD(Funcoes.getCurrentDateAMD());

        lblCliente = (TextView) findViewById(R.id.analprod_lblCliente);
        lblMorada = (TextView) findViewById(R.id.analprod_lblMorada);
        lblLocalidade = (TextView) findViewById(R.id.analprod_lblLocalidade);
        lblContribuinte = (TextView) findViewById(R.id.analprod_lblContribuinte);

        ((ImageButton) findViewById(R.id.analprod_butClrCliente)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes back to all clients; SetCliente then relabels and reloads.
                mcliente = null;
                SetCliente();
            }
        });

        ImageButton butSelCli = (ImageButton) findViewById(R.id.analprod_butSelCli);
        butSelCli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = frmPesqClientes.GetBaseIntent(mctx);
                // The chosen client comes back in onActivityResult under the same request code.
                startActivityForResult(intent, MainMod.FRMPESQCLIENTES);
            }
        });
        butSelCli.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(mctx, "Seleção de Cliente", Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unhandled after the hint is shown.
                return false;
            }
        });

        ImageButton butPesq = (ImageButton) findViewById(R.id.analprod_butPesq);
        butPesq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadResults().execute();
            }
        });

        lvwHist = (ListView) findViewById(R.id.lvwanal);

        // Fills the labels and starts the first load, so the list fills without pressing search.
        SetCliente();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainMod.FRMPESQCLIENTES) {
            // A cancelled search, or a result without "cliente", keeps the current client and does
            // not reload.
            if (resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null) {
                    if (b.containsKey("cliente")) {
                        mcliente = (Cliente) b.getSerializable("cliente");
                        SetCliente();
                    }
                }
            }
        }
    }

    private void SetCliente() {
        if (mcliente == null) {
            lblCliente.setText("Todos os Clientes");
            lblMorada.setText("");
            lblLocalidade.setText("");
            lblContribuinte.setText("");
        } else {
            lblCliente.setText(mcliente.Descricao);
            lblMorada.setText(mcliente.Morada);
            lblLocalidade.setText(mcliente.Localidade);
            lblContribuinte.setText(mcliente.Contribuinte);
        }

        new LoadResults().execute();
    }

    /*Inicio Adapter*/
    private class HistAnimalAdapter extends BaseAdapter {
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
            cItems rec = mrecs.get(position);

            View row = convertView;

            if (row == null) {
                LayoutInflater li = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (isBigDisplay) {
                    row = li.inflate(R.layout.frmanaliseprodutividade_cols_tab, null);
                } else {
                    row = li.inflate(R.layout.frmanaliseprodutividade_cols, null);
                }
                row.setId(position);
            }

            ((TextView) row.findViewById(R.id.analprod_itemdesc)).setText(rec.KeyDesc);

            ((TextView) row.findViewById(R.id.analprodlblexe)).setText("Total executado");
            ((TextView) row.findViewById(R.id.analprod_itemtotal)).setText(String.valueOf(rec.TotalExe));

            ((TextView) row.findViewById(R.id.analprodlblsucesso)).setText("Total com sucesso \r\n(" + Funcoes.FDNum(rec.PerSucesso, 2) + "%)");
            ((TextView) row.findViewById(R.id.analprod_itemsucesso)).setText(String.valueOf(rec.TotalSucesso));

            ((TextView) row.findViewById(R.id.analprodlblinsucesso)).setText("Total sem sucesso \r\n(" + Funcoes.FDNum(rec.PerInsucesso, 2) + "%)");
            ((TextView) row.findViewById(R.id.analprod_iteminsucesso)).setText(String.valueOf(rec.TotalInsucesso));

            ImageView ImgTotal = (ImageView) row.findViewById(R.id.analprod_itemtotalimg);
            ImageView ImgSucesso = (ImageView) row.findViewById(R.id.analprod_itemsucessoimg);
            ImageView ImgInsucesso = (ImageView) row.findViewById(R.id.analprod_iteminsucessoimg);

            // Bars scale against all inseminations counted in the load, except the diagnosis row,
            // which scales against its own executed count. With 40 inseminations, a row of 10
            // fills a quarter of the width.
            int Total = TotInsemExe;
            if (rec.Key.equals("ZDIA")) {
                Total = rec.TotalExe;
            }
            GetImageFromValue(ImgTotal, Total, rec.TotalExe, getResources().getColor(R.color.blue));
            GetImageFromValue(ImgSucesso, Total, rec.TotalSucesso, getResources().getColor(R.color.green));
            GetImageFromValue(ImgInsucesso, Total, rec.TotalInsucesso, getResources().getColor(R.color.red));

            return row;
        }

        /**
         * Draws a bar that is value/total of the maximum width and 50 pixels tall. It goes into a
         * new full-width bitmap, so every bar image has the same size: 6 of 40 on a 300-pixel row
         * gives 45 pixels.
         */
        private void GetImageFromValue(ImageView Img, int pTotalFinal, int pValorAComparar, int pCor) {
            int MaxL = 300;
            if (isBigDisplay) {
                MaxL = 400;
            }

            // Double division does not throw on a zero total. The NaN or infinity it gives is
            // caught by the total check below, which then draws an empty bitmap.
            double PSize = (double) pValorAComparar / (double) pTotalFinal;

            if (PSize != 0 && pTotalFinal != 0) {
                Rect bound = new Rect(0, 0, (int) ((double) MaxL * PSize), 50);
                Paint pen = new Paint();
                pen.setColor(pCor);
                pen.setStrokeWidth(bound.height());
                pen.setStyle(Paint.Style.FILL_AND_STROKE);
                Bitmap bm = Bitmap.createBitmap(MaxL, 50, Bitmap.Config.ARGB_8888);
                Canvas drawer = new Canvas(bm);
                drawer.drawRect(bound, pen);
                Img.setImageBitmap(bm);
            } else {
                // A new ARGB_8888 bitmap is fully transparent, so zero values show blank space of
                // the same size.
                Bitmap bm = Bitmap.createBitmap(MaxL, 50, Bitmap.Config.ARGB_8888);
                Img.setImageBitmap(bm);
            }
        }
    }
    /*Fim Adapter*/

    private int TotInsemExe = 0;

    private class LoadResults extends AsyncTask<Void, Void, Void> {
        ProgressDialog pgdial;
        // The task's own rows and total: they hide the screen's in doInBackground and are handed
        // to it in onPostExecute, so the rows on show never read ones being counted.
        private ArrayList<cItems> mrecs;
        private int TotInsemExe = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh list is built on every load, and the adapter reads it once handed over.
            mrecs = new ArrayList<>();

            // Two handles are used: DBE serves the animal cursor, while DBE2 runs each animal's
            // movement query inside that loop.
            DB_Empresa DBE = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            DBE.open();

            DB_Empresa DBE2 = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            DBE2.open();

            try {
                // This is a field, reset on each load, because the adapter reads it, once handed
                // over, to scale the bars.
                TotInsemExe = 0;

                // Bound in order to the two date placeholders in the subquery, then to the owner
                // code if a client is set.
                ArrayList<String> al = new ArrayList<>();
                al.add(edatIni.getDataAMD());
                al.add(edatFim.getDataAMD());

                // Gives one row per animal with a non-empty NumSanitario. DataIns is its earliest
                // insemination date inside the range, or '' when it has none there.
                String Sql = "Select distinct Animais.NumSanitario, IfNull((Select MovProdutoHist.Data From MovProdutoHist Where MovProdutoHist.NumSanitario_Animal = Animais.NumSanitario and MovProdutoHist.Movimento='INS' and MovProdutoHist.Data>=? and MovProdutoHist.Data <=? Order By Data Limit 1),'') as DataIns from Animais Inner Join MovProdutoHist on MovProdutoHist.NumSanitario_Animal = Animais.NUmSanitario Where Animais.NumSanitario <> ''";
                if (mcliente != null) {
                    Sql += " and Animais.ProprietarioActual=?";
                    al.add(mcliente.Codigo);
                }
                // Keeps only joined INS rows, so only inseminated animals qualify; distinct
                // collapses each animal's rows to one.
                Sql += "and MovProdutoHist.Movimento='INS' ";

                Cursor c1 = DBE.Database().rawQuery(Sql, al.toArray(new String[al.size()]));
                while (c1.moveToNext()) {
                    // Animals inseminated only outside the range have an empty DataIns and are
                    // skipped.
                    if (!c1.getString(c1.getColumnIndex("DataIns")).equals("")) {
                        // The overall row is created or fetched once per counted animal and sums
                        // every animal's inseminations and successes.
                        cItems rec = GetRecord("0TOT", "Total de Inseminações");

                        String LastMov = "";
                        ArrayList<String> als = new ArrayList<>();
                        als.add(c1.getString(c1.getColumnIndex("NumSanitario")));
                        als.add(c1.getString(c1.getColumnIndex("DataIns")));

                        // Reads every movement from the first insemination in range onward, with
                        // no upper date bound, leaving out VET and CIO, in date order and then
                        // record order.
                        Sql = "Select Data, Movimento from MovProdutoHist Where NumSanitario_Animal=? and Data >= ? and Movimento <> 'VET' and Movimento <> 'CIO' Order By Data, NumRegisto ";

                        // Ordinal of the current insemination. It grows only when INS directly
                        // follows INS, stops at 5 and never goes back down for this animal. INS,
                        // INS, DIA gives one execution each on 1Ins and 2Ins and a success on
                        // 2Ins.
                        int IndIns = 1;
                        Cursor c2 = DBE2.Database().rawQuery(Sql, als.toArray(new String[als.size()]));
                        while (c2.moveToNext()) {
                            String Movimento = c2.getString(c2.getColumnIndex("Movimento"));

                            if (Movimento.equals("INS")) {
                                if (LastMov.equals("INS")) {
                                    if (IndIns < 5) {
                                        IndIns += 1;
                                    }
                                }
                                cItems recIns = GetRecord(String.valueOf(IndIns) + "Ins", "Inseminação (" + String.valueOf(IndIns) + "ª)");
                                recIns.TotalExe += 1;
                                rec.TotalExe += 1;
                                TotInsemExe += 1;
                            } else {
                                // Any non-INS movement is a success for the current ordinal unless
                                // the previous one was DIA, so INS, DIA, PAR counts one success,
                                // not two.
                                cItems recIns = GetRecord(String.valueOf(IndIns) + "Ins", "Inseminação (" + String.valueOf(IndIns) + "ª)");
                                // The diagnosis row exists as soon as any non-INS movement is
                                // seen, even if that movement changes none of its counts.
                                cItems recZDia = GetRecord("ZDIA", "Diagnóstico");

                                if (!LastMov.equals("DIA")) {
                                    recIns.TotalSucesso += 1;
                                    rec.TotalSucesso += 1;
                                }

                                // The diagnosis row keeps its own tallies: DIA as executed, PAR as
                                // success, ABO as failure. Other types leave it unchanged.
                                if (Movimento.equals("DIA")) {
                                    recZDia.TotalExe += 1;
                                } else if (Movimento.equals("PAR")) {
                                    recZDia.TotalSucesso += 1;
                                } else if (Movimento.equals("ABO")) {
                                    recZDia.TotalInsucesso += 1;
                                }
                            }
                            // Recorded for every movement, because both the INS repeat test and
                            // the DIA success test read it.
                            LastMov = Movimento;
                        }
                        c2.close();
                    }
                }
                c1.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The diagnosis row keeps its counted failures, while other rows derive them: 8
            // executed with 6 successes gives 2 failures, 75% and 25%.
            for (cItems rec : mrecs) {
                if (!rec.Key.equals("ZDIA")) {
                    rec.TotalInsucesso = rec.TotalExe - rec.TotalSucesso;
                    rec.PerSucesso = ((double) rec.TotalSucesso / (double) rec.TotalExe) * 100;
                    rec.PerInsucesso = 100 - rec.PerSucesso;
                }
            }

            // Keys sort with 0TOT first, then 1Ins to 5Ins, then ZDIA last, since digits sort
            // before letters.
            Collections.sort(mrecs, new Comparator<cItems>() {
                @Override
                public int compare(cItems lhs, cItems rhs) {
                    return lhs.Key.compareToIgnoreCase(rhs.Key);
                }
            });

            // Closed after the try, so the handles are released when counting fails too.
            DBE.close();
            DBE2.close();
            return null;
        }

        /**
         * Searches the list by key, one by one. A missing key gets a new record appended, so each
         * key appears once and its description is fixed by the first caller.
         */
        private cItems GetRecord(String Key, String KeyDesc) {
            cItems rec = null;
            for (int i = 0; i < mrecs.size(); i++) {
                if (mrecs.get(i).Key.equals(Key)) {
                    rec = mrecs.get(i);
                    break;
                }
            }
            if (rec == null) {
                rec = new cItems();
                rec.Key = Key;
                rec.KeyDesc = KeyDesc;
                mrecs.add(rec);
            }
            return rec;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after the background work, so the screen's values change only
            // once counting has finished.
            frmAnaliseProdutividade.this.mrecs = mrecs;
            frmAnaliseProdutividade.this.TotInsemExe = TotInsemExe;
            // A new adapter on every load makes the list show the new rows.
            madapter = new HistAnimalAdapter();
            lvwHist.setAdapter(madapter);
            pgdial.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgdial = ProgressDialog.show(mctx, "Agurade por favor", "Carregando Movimentos de Histórico", true);
        }
    }

    /**
     * One list row per key. Percentages are set only for non-diagnosis rows and stay 0 for ZDIA.
     */
    private class cItems {
        public String Key = "";
        public String KeyDesc = "";
        public int TotalExe = 0;
        public int TotalSucesso = 0;
        public double PerSucesso = 0;
        public int TotalInsucesso = 0;
        public double PerInsucesso = 0;
    }
}
