/*
 * Runs MainMod.Pagamento_MBWAY off the UI thread with the phone number, amount and payment list
 * given at construction. It then passes the result's success flag, transaction id and error text
 * to the onTerminouListener, if one is set. Call setOnTerminouListener before the task finishes,
 * because the listener is read only in onPostExecute.
 */
package ixrivik.elsif;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class Pagamento_MBWAY extends AsyncTask<Void, Void, MainMod.MBWAY_Return>
{

    public interface onTerminouListener
    {
        public abstract void onTerminou(boolean success, String transaction_id, String lastError);
    }

    ArrayList<FormaPagamento> m_listaPagacomo_doc;
    private onTerminouListener onTerminou = null;


    Context m_ctx;
    double m_valor = 0;
    String m_telemovel = "";
    Pagamento_MBWAY thisInstance=this;

    public Pagamento_MBWAY(Context ctx, String telemovel, double valor, ArrayList<FormaPagamento> listaPag)
    {
        super();
        m_listaPagacomo_doc = listaPag;
        m_telemovel = telemovel;
        m_valor = valor;
        m_ctx = ctx;
    }

    public void setOnTerminouListener(onTerminouListener onTerminou)
    {
        this.onTerminou = onTerminou;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected MainMod.MBWAY_Return doInBackground(Void... params)
    {
        return MainMod.Pagamento_MBWAY(m_ctx, m_telemovel,m_valor,m_listaPagacomo_doc);
    }

    /**
     * Runs on the UI thread after doInBackground. With no listener set, the result is dropped.
     */
    @Override
    protected void onPostExecute(MainMod.MBWAY_Return result)
    {
        super.onPostExecute(result);
        if (thisInstance.onTerminou!=null)
        {
            thisInstance.onTerminou.onTerminou(result.ok,result.transaction_id,result.error);
        }
    }
}
