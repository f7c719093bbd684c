/*
 * Fills a ListViewManager with the positive stock of one product in one warehouse, either per lot
 * and location or, for products without lots, per location. onPreExecute resets the list and
 * defines its columns, doInBackground queries ArmazensExistencias and adds one row per stock line,
 * and onPostExecute refreshes the adapter, resizes the list and selects the first row. All three
 * steps share m_listview, so rows can only be added once the columns they name exist, and the list
 * is redrawn only after loading ends.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class CarregaLotes extends AsyncTask<String, String, String> {

    Context m_ctx;
    ListViewManager m_listview;
    Produto m_produto;
    /**
     * Warehouse code, bound as the second query parameter after the product code.
     */
    String m_armazem="";
    
    boolean mBigDisplay=false;
    
    public CarregaLotes(Context ctx, ListViewManager listview, Produto produto, String armazem, boolean lBigDisplay ) {
        m_ctx=ctx;
        m_produto=produto;
        m_armazem=armazem;
        m_listview=listview;
        
        mBigDisplay=lBigDisplay;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Columns must exist before doInBackground starts, since each row sets its values by
        // column name.
        CriaColunas();
    }

    private void CriaColunas() {

        // Clearing both records and columns lets a new run on the same list rebuild it instead of
        // adding to an earlier load.
        m_listview._clearRecords();
        m_listview._clearColumns();

        m_listview._setCabHeight(50);
        if (mBigDisplay)
            m_listview._setTextSize(17);
        else
            m_listview._setTextSize(12);

        m_listview._setRowHeight(50);

        //***definir visibilidade colunas
        int lDtFabrico = 120;
        int lDtValidade = 120;

        //****Verificar visibilidade limites
        if (m_produto.ControlaDataValidade_Fabrico == 1) {
            // A width of 0 hides a column. With ControlaDataValidade_Fabrico 1 only the
            // fabrication date shows, with 2 only the validity date shows, and any other value
            // leaves both at 120.
            lDtValidade = 0;
        } else if (m_produto.ControlaDataValidade_Fabrico == 2) {
            lDtFabrico = 0;
        }

        int lLote = 200;

        // Unless Lote is "1", the lot and both dates are hidden, leaving location and quantity,
        // which matches the grouped query used for such products.
        if (!m_produto.Lote.equals("1")) {
            lLote = 0;
            lDtFabrico = 0;
            lDtValidade = 0;
        }

        // **Criar colunas
        ListViewColumn col;

        // Hidden at width 0, yet it serves as the record id set further down.
        col = new ListViewColumn("NumRegisto", "NR", 0, ListViewColumn.Align_Left, ListViewColumn.Format_Integer, "", 0);
        m_listview._addColumn(col);

        col = new ListViewColumn("Lote", "Lote", lLote, ListViewColumn.Align_Left, ListViewColumn.Format_String, "", 0);
        col.paddingLeft = 10;
        m_listview._addColumn(col);

        col = new ListViewColumn("DataValidade", "Dt. Validade", lDtValidade, ListViewColumn.Align_Left, ListViewColumn.Format_Date, "", 0);
        m_listview._addColumn(col);

        col = new ListViewColumn("DataFabrico", "Dt. Fabrico", lDtFabrico, ListViewColumn.Align_Left, ListViewColumn.Format_Date, "", 0);
        m_listview._addColumn(col);

        col = new ListViewColumn("Localizacao", " Localização", 120, ListViewColumn.Align_Left, ListViewColumn.Format_String, "", 0);
        col.paddingLeft=10;
        m_listview._addColumn(col);

        col = new ListViewColumn("Existencia", "Existência", 110, ListViewColumn.Align_Right, ListViewColumn.Format_Double, "", MainMod.Config_DecimaisQuantidade);
        col.paddingRight=10;
        m_listview._addColumn(col);

        m_listview._setPermanentSelector(true);
        m_listview._setFieldForRecordID("NumRegisto");
        // With sorting off, rows keep the order in which they are added, which is the SQL order.
        m_listview._setSorted(false);
        m_listview._setSortkey("NumRegisto");
        m_listview._setCheckBoxes(false);
        m_listview._setDbName(MainMod.DB_EmpresaName);

    } // ****Fim criar colunas

    @Override
    protected String doInBackground(String... parametros) {

        //Abrir BD
        DB_Empresa mDB;
        // The database is closed after the try block, so it is closed even when the query throws.
        mDB = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
        mDB.open();

        try {
            String qry;
            // Lot and location when the formula or the date control give no other order.
            String lOrderBy = "Lote, Localizacao";

            // FormulaLote 1 orders by the date oldest first and FormulaLote 2 newest first; the
            // date is fabrication when ControlaDataValidade_Fabrico is 1 and validity when it is
            // 2. For example, FormulaLote 2 with control 2 gives "DataValidade desc, Lote asc,
            // Localizacao asc". Any other combination keeps lot and location order.
            if (m_produto.FormulaLote == 1) {
                if (m_produto.ControlaDataValidade_Fabrico == 1)
                    lOrderBy = " DataFabrico, Lote, Localizacao ";
                if (m_produto.ControlaDataValidade_Fabrico == 2)
                    lOrderBy = " DataValidade, Lote, Localizacao ";
            }

            if (m_produto.FormulaLote == 2) {
                if (m_produto.ControlaDataValidade_Fabrico == 1)
                    lOrderBy = " DataFabrico desc, Lote asc,Localizacao asc";
                if (m_produto.ControlaDataValidade_Fabrico == 2)
                    lOrderBy = " DataValidade desc, Lote asc, Localizacao asc";
            }

            if (m_produto.FormulaLote == 3) {
                lOrderBy = "Lote, Localizacao";
            }

            // Products with lots get one row per stored stock line. Others get one row per
            // location with the quantities summed and NumRegisto fixed at 0, always sorted by
            // location whatever lOrderBy holds.
            if (m_produto.Lote.equals("1"))
                qry = "Select NumRegisto,Armazem,Existencia,Lote,DataFabrico,DataValidade,Localizacao from ArmazensExistencias Where Produto=? and Armazem=? and Existencia>0 Order By " + lOrderBy;
            else
                qry = "Select distinct 0 as NumRegisto,sum(Existencia) as Existencia , Localizacao from ArmazensExistencias Where Produto=? and Armazem=? and Existencia>0 Group by Localizacao Order By Localizacao";

            Cursor cursor = mDB.Database().rawQuery(qry, new String[]{m_produto.Codigo, m_armazem});

            while (cursor.moveToNext()) {

                int lNumRegisto = cursor.getInt(cursor.getColumnIndex("NumRegisto"));
                double lExistencia = 0;

                if (m_produto.Lote.equals("1")) {

                    lExistencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
                    final String lLote = cursor.getString(cursor.getColumnIndex("Lote"));
                    final String lDataFabrico = cursor.getString(cursor.getColumnIndex("DataFabrico"));
                    final String lDataValidade = cursor.getString(cursor.getColumnIndex("DataValidade"));
                    final String lLocalizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));

                    // The quantity shown is the one MainMod.GetExistencia_Lote returns for this
                    // lot and location, and the row is left out when that is 0 or less.
                    lExistencia = MainMod.GetExistencia_Lote(m_ctx,m_produto.Codigo, m_armazem, lLote, lLocalizacao);

                    if (lExistencia > 0) {

                        // _addItem returns the new row's index, which each _setColumnValue call
                        // then targets.
                        int idx = m_listview._addItem(false);
                        m_listview._setColumnValue(idx, "NumRegisto", Integer.valueOf(lNumRegisto), false);
                        m_listview._setColumnValue(idx, "Lote", lLote, false);
                        m_listview._setColumnValue(idx, "DataValidade", lDataValidade, false);
                        m_listview._setColumnValue(idx, "DataFabrico", lDataFabrico, false);
                        m_listview._setColumnValue(idx, "Localizacao", lLocalizacao, false);
                        m_listview._setColumnValue(idx, "Existencia", Double.valueOf(lExistencia), false);
                    }

                } else {

                    lExistencia = cursor.getDouble(cursor.getColumnIndex("Existencia"));
                    final String lLocalizacao = cursor.getString(cursor.getColumnIndex("Localizacao"));

                    // As with lots, the quantity comes from MainMod.GetExistencia_Localizacao, and
                    // rows with nothing left are skipped.
                    lExistencia = MainMod.GetExistencia_Localizacao(m_ctx, m_produto.Codigo, m_armazem, lLocalizacao);

                    if (lExistencia > 0) {

                        int idx = m_listview._addItem(false);
                        // In this mode every row carries record id 0.
                        m_listview._setColumnValue(idx, "NumRegisto", Integer.valueOf(0), false);
                        m_listview._setColumnValue(idx, "Localizacao", lLocalizacao, false);
                        m_listview._setColumnValue(idx, "Existencia", Double.valueOf(lExistencia), false);
                    }

                }

            }

            cursor.close();

        } catch (Exception ex) {
            // A failure is only printed; rows added before it stay in the list.
            ex.printStackTrace();
        }

        //***Fechar BD
        mDB.close();

        return null;
    }

    @Override
    protected void onPostExecute(String param) {
        super.onPostExecute(param);

        // Rows added in the background show only after this notify. The height then follows the
        // row count, and the first row is selected when there is at least one.
        m_listview._notifyAdapter();
        m_listview._setHeightBasedOnNumRecords();

        //***Selecionar primeiro lote
        if (m_listview._getRecordCount()>0)
            m_listview._setSelectedItemIndex(0);

    } // ***PostExecute

}
