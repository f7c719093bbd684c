/*
 * Shows a non-cancelable dialog that takes a phone number and pays a set amount through
 * Pagamento_MBWAY, and reports the outcome to one onPagamentoMBWAYListener. Processa is the entry
 * point. If MainMod.PagaComo_MBWAY says this route is needed, it tests the server with
 * ServiceConnect and shows the dialog only when the test succeeds. Otherwise it reports success
 * with empty strings and never shows the dialog. Inside the dialog, OK locks the form and starts
 * the payment, and its onTerminou callback either forwards success and dismisses or unlocks the
 * form and shows the error. The listener must be set before Processa, because every step reads it
 * at the moment it reports.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Dlg_PagMBWAY extends Dialog {
	
	private double mValor = 0;
	private String mTipo = "";
	private String mNumero = "";
	private String mAno = "";
	private EditText mtxtTelemovel;
	private ProgressBar mpgb;
	private Context mctx;
	/**
	 * Set to this in the constructor, so the listener stored through it and read by every callback
	 * is the dialog's own field.
	 */
	private Dlg_PagMBWAY thisInstance;
	LinearLayout loAguarde;
	private TextView lblTempoRestante,tvValor;
	private ArrayList<FormaPagamento> mPagacomo;
	
	private EButton butCancelar,butOk;
	
	/**
	 * May stay null; every call site checks it before reporting.
	 */
	private onPagamentoMBWAYListener onPagMBWAYAlert;
	public interface onPagamentoMBWAYListener{
		/**
		 * Pagamento_OK is also true with empty TransID and Erro when Processa finds no payment
		 * step is needed, so callers can't take a non-empty TransID for granted.
		 */
		void onPagamentoMBWAY_Alert(boolean Pagamento_OK,String TransID,String Erro);
	}
	
	public void setOnPagMBWAYAlertListener(onPagamentoMBWAYListener _l) {
		this.thisInstance.onPagMBWAYAlert = _l;
	}
	
	
	
	/**
	 * Shows the dialog itself when the service answers, so callers should not call show first.
	 */
	public void Processa(){
		if(MainMod.PagaComo_MBWAY(mctx, mPagacomo)){
			// The Context given to the constructor is cast to Activity here, so it has to be one
			// or this line throws ClassCastException.
			ServiceConnect srv = new ServiceConnect((Activity)mctx,mctx,MainMod.ServerAddress);
			srv.setOnConnectSrvListener(new ServiceConnect.onConnectSrvListener() {
				@Override
				public void onConnectStatus(boolean ConnectOK) {
					if(ConnectOK){
						Dlg_PagMBWAY.this.show();
					} else {
						// An unreachable service is reported as false with empty strings, the same
						// result as pressing Cancelar.
						new Alert(mctx).ShowInfoAlert("Atenção!", "O Serviço não está disponível!\nEscolha outra forma de pagamento.", "OK");
						if(thisInstance.onPagMBWAYAlert!=null){
							thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(false, "", "");
						}
					}
				}
			});
			srv.TestaServico();
		} else {
			if(thisInstance.onPagMBWAYAlert!=null){
				thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(true, "", "");
			}
		}
	}
	
	
	/**
	 * Builds the view and both button handlers up front; Telemovel only pre-fills the field and
	 * Valor is shown with two decimals.
	 */
	public Dlg_PagMBWAY(final Context context,String Telemovel,double Valor,ArrayList<FormaPagamento> _pagacomo) {
		super(context);
		this.mctx = context;
		this.thisInstance = this;
		
		// Android needs the window feature requested before setContentView, so this order must
		// stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(View.inflate(this.mctx, R.layout.frmmbwaypag, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mtxtTelemovel = (EditText) this.findViewById(R.id.frmmbwaypag_txtTelemovel);
		mpgb = (ProgressBar) this.findViewById(R.id.frmmbwaypag_progressBar);
		butCancelar = (EButton) this.findViewById(R.id.frmmbwaypag_butCancelar);
		butOk = (EButton) this.findViewById(R.id.frmmbwaypag_butContinuar);
		loAguarde = (LinearLayout) this.findViewById(R.id.frmmbwaypag_loAguarde);
		lblTempoRestante = (TextView) this.findViewById(R.id.frmmbwaypag_lblTempoRestante);
		tvValor = (TextView) this.findViewById(R.id.frmmbwaypag_Valor);
		
		butCancelar._setAutoResizeImgs(false);
		butOk._setAutoResizeImgs(false);
		
		mValor = Valor;
		mPagacomo = _pagacomo;
		mtxtTelemovel.setText(Telemovel);
		tvValor.setText("Valor: "+Funcoes.string_FDNum(mValor, 2));
		mpgb.setIndeterminate(true);
		
		butOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Disabling OK, Cancelar and the phone field stops a second payment or a cancel
				// while one is pending.
				loAguarde.setVisibility(LinearLayout.VISIBLE);
				butOk.setEnabled(false);
				butCancelar.setEnabled(false);
				mtxtTelemovel.setEnabled(false);
				
				// The label gets the clock time at which the wait ends, set once and not counted
				// down here; with a timeout of 120 seconds at 14:59:30 it shows 15:01:30.
				GregorianCalendar cal = Funcoes.gregoriancalendar_DateAdd("s", MainMod.MBWay_Timeout_Pagamento_Secs,Funcoes.gregoriancalendar_FromTime(Funcoes.string_getCurrentTime("HH:mm:ss")));
				lblTempoRestante.setText(Funcoes.string_getCalendarDate(cal, "HH:mm:ss"));
				
				// The phone number is read at click time, so edits made in the field are used.
				Pagamento_MBWAY mbway = new Pagamento_MBWAY(mctx, mtxtTelemovel.getText().toString(), mValor,mPagacomo);
				mbway.setOnTerminouListener(new Pagamento_MBWAY.onTerminouListener() {
					@Override
					public void onTerminou(boolean Status,String TransID,String Erro) {
						// The form is unlocked on both outcomes, so after a failure the user can
						// retry with OK.
						butOk.setEnabled(true);
						butCancelar.setEnabled(true);
						mtxtTelemovel.setEnabled(true);
						if(Status){
							// The listener gets TransID before dismiss, so it runs while the
							// dialog is still showing.
							if(thisInstance.onPagMBWAYAlert!=null){
								thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(Status, TransID, Erro);
							}
							Dlg_PagMBWAY.this.dismiss();
						}
						else {
							// Hides the wait layout and resets the deadline label to its
							// placeholder before showing Erro.
							loAguarde.setVisibility(LinearLayout.GONE);
		        			lblTempoRestante.setText("--:--:--");							
							Alert alert = new Alert(mctx);
							alert.ShowInfoAlert("Atenção", Erro, "OK");
						}
					}
				});
				mbway.execute();
			}
		});
		
		butCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(thisInstance.onPagMBWAYAlert!=null){
					thisInstance.onPagMBWAYAlert.onPagamentoMBWAY_Alert(false,"","");
				}
				
				Dlg_PagMBWAY.this.dismiss();
			}
		});
		
		// Back and outside taps don't close it, so it closes only through Cancelar or a successful
		// payment, and each of these reports to the listener.
		this.setCancelable(false);
	}

}
