/*
 * Lists the customer movements stored in the movcliente table and lets the user pick which ones to
 * send through the ECN service. The backgroundtask class loads the rows into m_tabela on a worker
 * thread and then binds them to the list through ExportaECNAdapter. The adapter's toggles write
 * each row's choice into its Enviar field. Confirming the "Enviar Movimentos" menu item starts
 * backgroundtask1, which sends every row with Enviar equal to 1 and marks each accepted row as
 * sent in the database and on screen. m_tabela is saved to the instance state so the loaded rows
 * and their selections outlive a recreation of the activity.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;

public class frmExportaECN extends Activity {


    Context ctx;
    Activity FormBase;

    /**
     * True when Funcoes.IsBigDisplay reports a large screen; it picks the tablet layouts both for
     * the activity and for each list row.
     */
    private boolean bigscr;
    ListView m_listview;
    String Resultado;
    /**
     * The rows currently shown, shared by the loader task, the adapter, the menu actions and the
     * sending task; each of them reads or changes the same objects.
     */
    ArrayList<ExportaECN> m_tabela;
    ArrayList<ExportaECN> m_savedrecs;

    boolean m_eliminou;
    /**
     * Distinct ids starting at Menu.FIRST, matched in onOptionsItemSelected to tell the three menu
     * entries apart.
     */
    private static int mnu_Enviar = Menu.FIRST;
    private static int mnu_LigarTodos = Menu.FIRST + 1;
    private static int mnu_DesligarTodos = Menu.FIRST + 2;

    CheckBox checkVerEnviados;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.ctx = this;
        this.bigscr = Funcoes.IsBigDisplay(this);
        this.FormBase = this;

        // Both layouts must define the same view ids, since the lookups below do not depend on
        // which one was inflated.
        if (this.bigscr == true) {
            setContentView(R.layout.frmexportaecn_tab);
        }
        else {
            setContentView(R.layout.frmexportaecn);
        }

        this.setTitle("Exportação de dados via ECN");

        m_listview = (ListView)findViewById(R.id.listView1);


        // The five column headers get the same light grey background and black text.
        TextView cabEnviado = (TextView)findViewById(R.id.exportaecn_enviadocab );
        cabEnviado.setBackgroundColor(Color.LTGRAY);
        cabEnviado.setTextColor(Color.BLACK);

        TextView cabData = (TextView)findViewById(R.id.exportaecn_datacab );
        cabData.setBackgroundColor(Color.LTGRAY);
        cabData.setTextColor(Color.BLACK);

        TextView cabCliente = (TextView)findViewById(R.id.exportaecn_clientecab );
        cabCliente.setBackgroundColor(Color.LTGRAY);
        cabCliente.setTextColor(Color.BLACK);

        TextView cabTipo = (TextView)findViewById(R.id.exportaecn_tipocab );
        cabTipo.setBackgroundColor(Color.LTGRAY);
        cabTipo.setTextColor(Color.BLACK);

        TextView cabNumero  = (TextView)findViewById(R.id.exportaecn_numerocab );
        cabNumero.setBackgroundColor(Color.LTGRAY);
        cabNumero.setTextColor(Color.BLACK);


        checkVerEnviados = (CheckBox)findViewById(R.id.exportaecn_verenviados);
        // Each click reloads the list, so unchecking hides rows with EnviadoECN equal to "S" and
        // checking shows them again.
        checkVerEnviados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backgroundtask task = new backgroundtask();
                task.execute(checkVerEnviados.isChecked());

            }
        });



        // The first run of backgroundtask after a restore uses m_savedrecs in place of the
        // query; later runs read the database as the "ver enviados" checkbox says.
        m_savedrecs = null;
        // On a first start savedInstanceState is null, so containsKey throws and the outer catch
        // leaves m_savedrecs null; the task below then queries the database.
        try
        {
            if (savedInstanceState.containsKey("recsel"))
            {
                Serializable s = savedInstanceState.getSerializable("recsel");
                try
                {

                    m_savedrecs = (ArrayList<ExportaECN>)s;
                }
                catch (java.lang.ClassCastException cEx)
                {
                }
            }
        }
        catch(Exception ex)
        {
        }

        // The first load uses the checkbox's state as set by the layout.
        backgroundtask task = new backgroundtask();
        task.execute(checkVerEnviados.isChecked());

    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saving m_tabela keeps each row's Enviar choice as well as its data, and onCreate hands
        // it back through m_savedrecs.
        savedState.putSerializable("recsel", m_tabela);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, mnu_Enviar, 1, "Enviar Movimentos").setIcon(R.drawable.pda_out_48);
        menu.add(0, mnu_LigarTodos, 2, "Ligar Todos").setIcon(R.drawable.checkbox_true_48);
        menu.add(0, mnu_DesligarTodos, 3, "Desligar Todos").setIcon(R.drawable.checkbox_false_48);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == mnu_Enviar) {
            ExportaECN();
        }
        else if (item.getItemId() == mnu_LigarTodos ) {
            // Sets every shown row to be sent; the adapter redraw then shows every toggle as
            // checked.
            for (ExportaECN d : m_tabela) {
                d.Enviar = 1;
            }
            m_adapter.notifyDataSetChanged();
        }
        else if (item.getItemId() == mnu_DesligarTodos ) {
            for (ExportaECN d : m_tabela) {
                d.Enviar = 0;
            }
            m_adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }



    private class backgroundtask extends AsyncTask<Boolean, Void, String> {

        /**
         * The dialog is created together with the task and covers the screen from onPreExecute
         * until onPostExecute dismisses it.
         */
        private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

        // can use UI thread here
        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(Boolean... params) {

            // A restored list is used once and then cleared, so any later reload, such as a
            // checkbox click, goes to the database.
            if (m_savedrecs != null){
                m_tabela = m_savedrecs;
                m_savedrecs = null;
            }
            else {
                LoadTabela(params[0]);
            }


            return null;

        }


        // can use UI thread here
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            this.dialog.dismiss();
            // Setup our Adapter and Set it.
            Resultado=result;
            // A new adapter is built on every load because LoadTabela replaces m_tabela with a new
            // list. result is always null here, since doInBackground returns null.
            m_adapter = new ExportaECNAdapter(ctx,m_tabela);
            m_listview.setAdapter(m_adapter );

        }


        /**
         * With EnviadosTambem false, rows whose EnviadoECN is "S" are skipped while reading, so
         * the query itself always returns every row.
         */
        private void LoadTabela(Boolean EnviadosTambem) {

            try {

                DB_Empresa DB1 = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
                DB1.open();

                StringBuilder str = new StringBuilder();
                // The rows come back sorted by enviadoecn, then tipo, numero and data.
                str.append("Select NumRegisto,Tipo,Numero,Data,Cliente,TotalGeral,EnviadoECN, ClienteDescricao  ");
                str.append("from movcliente ");
                str.append("order by enviadoecn,tipo,numero,data ");
                Cursor cursor = DB1.Database().rawQuery(str.toString(), null);
                ExportaECN a ;
                m_tabela = new ArrayList<ExportaECN>();

                // An empty table or a null cursor leaves m_tabela as an empty list, so the adapter
                // shows no rows.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        a = new ExportaECN();

                        a.Data = cursor.getString(cursor.getColumnIndex("Data"));

                        // Only the exact value "S" counts as sent; any other text makes Enviado 0.
                        // A null value makes equals throw, and the catch below keeps only the rows
                        // added before it.
                        if ( cursor.getString(cursor.getColumnIndex("EnviadoECN")).equals("S")  ) {
                            if (EnviadosTambem == false){
                                continue;
                            }
                            a.Enviado = 1;
                        }
                        else {
                            a.Enviado = 0;
                        }

                        a.NumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
                        a.Cliente = cursor.getString(cursor.getColumnIndex("Cliente"));
                        a.NomeCliente = cursor.getString(cursor.getColumnIndex("ClienteDescricao"));
                        a.Tipo = cursor.getString(cursor.getColumnIndex("Tipo"));
                        // Enviar is not set, so it keeps the int default of 0 and every freshly
                        // loaded row starts unselected.
                        a.Contribuinte = "";
                        a.ObsGeral = "";
                        a.Numero = cursor.getString(cursor.getColumnIndex("Numero"));

                        m_tabela.add(a);
                    }

                }

                DB1.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    private ExportaECNAdapter m_adapter;


    /**
     * Draws one row per ExportaECN and turns clicks on a row's toggle into changes of that
     * object's Enviar field.
     */
    public class ExportaECNAdapter extends BaseAdapter
    {
        private Context c;
        private ArrayList<ExportaECN> elements;


        public ExportaECNAdapter(Context c, ArrayList<ExportaECN> elements)
        {
            this.elements = elements;
            this.c = c;
        }

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        public long getItemId(int position) {
            return position;
        }


        public void Remove(int pos){

            this.notifyDataSetChanged();

        }


        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            final ExportaECN item = elements.get(position);

            // A recycled view is reused as it is; only a null convertView inflates a new row
            // layout.
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (bigscr == true) {
                    view = inflater.inflate(R.layout.frmexportaecncols_tab, null);
                }
                else {
                    view = inflater.inflate(R.layout.frmexportaecncols, null);
                }


            }


            final ToggleButton checkEnviado;
            final TableRow tablerow;

            checkEnviado = (ToggleButton)view.findViewById(R.id.exportaecncols_toggleenviar);

            tablerow = (TableRow)view.findViewById(R.id.exportaecncols_tablerow);

            // The toggle's on and off labels are the same text, so its label shows whether the row
            // was already sent and its checked state shows whether it is chosen to send. Sent rows
            // get a green background and the rest black.
            if (item.Enviado == 1) {
                checkEnviado.setTextOn("Já enviado");
                checkEnviado.setTextOff("Já enviado");
                tablerow.setBackgroundColor(Color.GREEN);
            }
            else {
                checkEnviado.setTextOn("N/enviado");
                checkEnviado.setTextOff("N/enviado");
                tablerow.setBackgroundColor(Color.BLACK);

            }

            // Everything is set again on each call, because a recycled view may still show another
            // row's state and carry that row's listener.
            checkEnviado.setChecked( (item.Enviar == 1)?true:false);
            // The listener captures this position's item, so a click changes only the object bound
            // to this view.
            checkEnviado.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (checkEnviado.isChecked()) {
                        item.Enviar = 1;
                    }
                    else{
                        item.Enviar = 0;
                    }
                }
            } );



            TextView lblTipo = (TextView) view.findViewById(R.id.exportaecncols_tipo);
            lblTipo.setText(item.Tipo);

            TextView lblNumero = (TextView) view.findViewById(R.id.exportaecncols_numero);
            lblNumero.setText(item.Numero);


            TextView lblData = (TextView) view.findViewById(R.id.exportaecncols_data );
            // Data is shown as Funcoes.gData formats it, while the raw value stays in the object.
            lblData.setText(Funcoes.gData(item.Data));


            TextView lblCliente = (TextView) view.findViewById(R.id.exportaecncols_cliente);
            lblCliente.setText(item.Cliente + " - " + item.NomeCliente);


            return view;
        }

    }


    /**
     * Static, so it holds no reference to the activity and can be written to the instance state
     * Bundle. Enviar is the user's choice to send the row (1 or 0); Enviado is 1 when the database
     * says the row was already sent.
     */
    private static class ExportaECN implements Serializable {
        public String Data ;
        public int Enviar;
        public int Enviado;
        public int NumRegisto;
        public String Cliente;
        public String NomeCliente;
        public String Tipo;
        public String Numero;
        public String Contribuinte;
        public String ObsGeral;
    }


    /**
     * Asks for confirmation first; sending starts only when the user presses the first button.
     */
    private void ExportaECN(){
        Alert Alert1 = new Alert(ctx);
        Alert1.ShowOkCancelAlert("Exportação ECN", "Confirma o envio do registos?").show();
        Alert1.setOnRetAlertListener(new Alert.RetAlertListener() {
            @Override
            public void RetAlert(Context context, int CallID, String Resp, String Param, String Param2) {
                if (CallID == Alert.Button1) {
                    backgroundtask1 task1 = new backgroundtask1();
                    task1.execute();
                }
            }
        });
    }


    /**
     * Runs the sending off the UI thread behind a progress dialog, then redraws the list so that
     * newly sent rows turn green.
     */
    private class backgroundtask1 extends AsyncTask<String, Void, String> {

        private final ProgressDialog dialog = new ProgressDialog(frmExportaECN.this);

        // can use UI thread here
        protected void onPreExecute() {
            this.dialog.setMessage("Aguarde por Favor");
            this.dialog.show();
            super.onPreExecute();
        }

        // automatically done on worker thread (separate from UI thread)
        protected String doInBackground(String... params) {
            EnviaMovs();
            return null;
        }


        // can use UI thread here
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            this.dialog.dismiss();

            // Atualizar a tabela no form!!
            runOnUiThread(new Runnable() {
                public void run() {
                    // onPostExecute already runs on the UI thread, so this Runnable refreshes the
                    // adapter there.
                    m_adapter.notifyDataSetChanged();
                }
            });


            Resultado=result;

        }

        /**
         * Opens one database connection for the whole batch and closes it after the loop.
         */
        private void EnviaMovs() {

            ECN v_ecn = new ECN();
            String Serie = "";

            DB_Empresa DB1 = new DB_Empresa(ctx, MainMod.DB_EmpresaName);
            DB1.open();

            // Rows are sent one at a time in list order, and only those with Enviar equal to 1. A
            // failed row does not stop the rows after it.
            for (ExportaECN d : m_tabela) {

                if (d.Enviar != 1 ){
                    continue;
                }

                // Enviar a movimentação para o ECN!!!
                Serie = d.Data.substring(0,4);
                // The series passed to ProcessaFactura is the first four characters of Data, so
                // Data must be at least four characters long.
                boolean Ret = v_ecn.ProcessaFactura(FormBase, "utilizador", MainMod.CodEcnVendedor,
                            "N", d.Tipo, d.Numero, Serie, MainMod.Config_Fornecedor_CodigoECN,
                            MainMod.Config_Fornecedor_Contribuinte, d.Data );

                // If ProcessaFactura returns false, the row is left as it was: it is not marked as
                // sent and it stays selected.
                if (Ret == true){
                    try {
                        ContentValues values = new ContentValues();
                        values.put("EnviadoECN", "S");
                        DB1.Update("MovCliente", values, "NumRegisto=? ", String.valueOf(d.NumRegisto));
                        // The in-memory flag is changed only after the database update succeeds.
                        // If the update throws, Enviado stays 0 and the row still shows as not
                        // sent.
                        d.Enviado = 1;

                    } catch (Exception e1) {
                        e1.printStackTrace();

                    }
                }


            }


            DB1.close();

        }
    }





}
