/*
 * Checks off the UI thread whether an update may go ahead by counting the rows in the Movimentos
 * and MovCliente tables of the company database. Verifica starts a new AT_VerificaMovimentos on
 * each call. That task shows a progress dialog, runs both counts, and then reports to
 * onVerifiedListener: success, whether each count was above zero, and any error message. Success
 * is true only when both queries ran and both counts are zero.
 */
package ixrivik.elsif;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

public class PodeFazerUpdate
{
    public interface onVerifiedListener
    {
        public abstract void onVerified(boolean Success, boolean TemDocsAbertos, boolean TemMovs, String lastError);
    }

    private Context m_ctx;
    private onVerifiedListener onVerified=null;
    private String m_lastError="";

    PodeFazerUpdate thisInstance;
    public PodeFazerUpdate(Context ctx)
    {
        super();
        m_ctx=ctx;
        thisInstance=this;
    }

    public void setOnVerifiedListener(onVerifiedListener listener)
    {
        onVerified=listener;
    }

    public void Verifica()
    {
        new AT_VerificaMovimentos().execute();
    }

    /* Verifica numa thread se existem documentos abertos ou movimentos por enviar */
    ProgressDialog dialog;
    private class AT_VerificaMovimentos extends AsyncTask<Void, Void, Boolean>
    {
        private int mDocsAbertos=0;
        private int mMovs=0;
        /**
         * onPreExecute replaces this instance with the dialog that ProgressDialog.show creates,
         * and that shown dialog is the one dismissed in onPostExecute.
         */
        ProgressDialog dialog=new ProgressDialog(m_ctx);

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean PodeFazer=false;
                // Shared across runs, so it is cleared at the start of each check before any error
                // can be stored.
                m_lastError = "";
                DB_Empresa DBE = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                DBE.open();
                PodeFazer=true;
                try
                {
                    Cursor cursor = DBE.Database().rawQuery("Select Count(NumRegisto) as Contagem from Movimentos", null);
                    if (cursor.moveToFirst())
                    {
                        mDocsAbertos = cursor.getInt(cursor.getColumnIndex("Contagem"));
                    }
                    cursor.close();
                    cursor = DBE.Database().rawQuery("Select Count(NumRegisto) as Contagem from MovCliente", null);
                    if (cursor.moveToFirst())
                    {
                        mMovs = cursor.getInt(cursor.getColumnIndex("Contagem"));
                    }
                    cursor.close();
                    // For example, 2 rows in Movimentos and 0 in MovCliente give a result of
                    // false, with TemDocsAbertos true and TemMovs false.
                    if (mDocsAbertos + mMovs != 0)
                        PodeFazer = false;
                } catch (Exception Exc)
                {
                    // getMessage may be null, so lastError can reach the listener as null. A
                    // check that failed does not allow the update.
                    m_lastError = Exc.getMessage();
                    PodeFazer = false;
                }
                DBE.close();
            return PodeFazer;
        }

        @Override
        protected void onPreExecute()
        {
            this.dialog = ProgressDialog.show(m_ctx, "Aguarde por Favor!",
                    "Verificando existencia de movimentos ", true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Closes the dialog before notifying the listener. If a query failed, the counts hold
            // whatever was read before the exception, or 0.
            dialog.dismiss();

            if (thisInstance.onVerified!=null)
            {
                thisInstance.onVerified.onVerified(result,(mDocsAbertos>0)?true:false,(mMovs>0)?true:false,m_lastError);
            }
            super.onPostExecute(result);
        }
    }

}
