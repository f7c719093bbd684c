/*
 * Shows an Android AlertDialog with a title, an optional message, up to two buttons and an
 * optional single- or multi-choice list built from "key:text" entries joined by ";". Each public
 * Show method forwards to ShowAlert0, which resets the selection fields, configures a fresh
 * builder and shows the dialog. List clicks update this instance's key, text and checked fields.
 * Either button hands its number, the single selection and the joined checked keys to the
 * RetAlertListener. Each show replaces those fields, so one instance tracks only its latest
 * dialog.
 */
package ixrivik.elsif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {

	/**
	 * Values passed as alertButton to RetAlert: 1 for the positive button, 2 for the negative one.
	 */
	public static final int Button1 = 1;
	public static final int Button2 = 2;
	private AlertDialog.Builder alert=null;
	private Context ctx;
	/**
	 * mlista holds the shown texts and mchaves the keys at the same index; both are refilled from
	 * the list string on each show.
	 */
	private String[] mlista;
	private String[] mchaves;
	/**
	 * Checked state for each multi-choice item, indexed like mchaves and updated by the item
	 * listener.
	 */
	private boolean[] mchecked;
	private boolean monmultisel = false;
	private String mselkey = "";
	private String mseltext = "";

	// Interface Delegate
	///////////////////////////////////////////////////////////////
	public interface RetAlertListener {
		   void RetAlert(Context context, int alertButton, String selKey, String selText, String selKeysList);
	}
	/**
	 * Read at click time, so it may be set before or after the dialog is shown; while it is null,
	 * button clicks are not reported.
	 */
	RetAlertListener onRetAlert = null;
	///////////////////////////////////////////////////////////////
	
	//Construtor
	///////////////////////////////////////////////////////////////
	public Alert(Context context){
		ctx=context;
	}
	
	public void setOnRetAlertListener(RetAlertListener eventHandler) {
	   onRetAlert = eventHandler;
	}
	///////////////////////////////////////////////////////////////
	
	
	//Dialogs de uma linha
	///////////////////////////////////////////////////////////////
	public AlertDialog ShowInfoAlert(String TituloAviso, String Mensagem, String Button1Text) {
		// The wrappers pass the literal "" to leave out a message, a second button or a list.
		return this.ShowAlert0(TituloAviso, Mensagem, Button1Text,"", "", "", "");

	}
	
	public AlertDialog ShowOkCancelAlert(String TituloAviso, String Mensagem) {
		return this.ShowAlert0(TituloAviso, Mensagem, "Ok","Cancelar", "", "", "");

	}

	public AlertDialog Show2ButtonAlert(String TituloAviso, String Mensagem, String Button1Text,String Button2Text) {
		return this.ShowAlert0(TituloAviso, Mensagem, Button1Text,Button2Text, "", "", "");
	}
	
	/**
	 * With Lista "a:Alpha;b:Beta" and Default "B", the key match ignores case, so Beta starts
	 * selected and mselkey is "b".
	 */
	public AlertDialog ShowSingleSelDialog(String TituloAviso, String Button1Text,String Button2Text, String Lista, String Default) {
		return this.ShowAlert0(TituloAviso, "", Button1Text,Button2Text, Lista, "", Default);
	}
	
	/**
	 * DefaultList holds the keys to pre-check, joined by ";".
	 */
	public AlertDialog ShowMultiSelDialog(String TituloAviso, String Button1Text,String Button2Text, String Lista, String DefaultList) {
		return this.ShowAlert0(TituloAviso, "", Button1Text,Button2Text, "", Lista, DefaultList);
	}
	
	//Implementação Geral / Partilhada por todos os dialogs de 1 linha
	private AlertDialog ShowAlert0(String TituloAviso, String Mensagem, String Button1Text,String Button2Text, String ListaSel, String ListaMult, String SelKeyChar) {
		String[] itms;
		// Reset on every show so buildListaSelectedItems returns "" unless this dialog has a
		// multi-choice list, and a single-choice pick from an earlier dialog is not reported.
		monmultisel = false;
		mselkey = "";
		mseltext = "";
		AlertDialog al;
		int ic=0;
		boolean sel;
		
		alert = new AlertDialog.Builder(ctx);
		alert.setTitle(TituloAviso);
		if (Mensagem!="") 
			alert.setMessage(Mensagem);
		if (Button1Text!="") {
			alert.setPositiveButton(Button1Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onRetAlert != null)
						onRetAlert.RetAlert(ctx, Alert.Button1, mselkey, mseltext, buildListaSelectedItems());
			    } });
		}
		if (Button2Text!="") {
			alert.setNegativeButton(Button2Text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onRetAlert != null)
						onRetAlert.RetAlert(ctx, Alert.Button2, mselkey, mseltext, buildListaSelectedItems());
			    } }); 		
		}
		if (ListaSel!="") {
			// Itens no formato chave:texto separados por ";"
			itms = ListaSel.split(";");
			mchaves = new String[itms.length];
			mlista = new String[itms.length];
			// -1 tells the dialog to show no item checked when no key equals the default.
			ic=-1;
			for(int i = 0; i < itms.length; ++i ) {
				// An entry without ":" keeps its key but fails on partes[1], which the empty catch
				// absorbs, leaving its text null.
				String[] partes = itms[i].split(":");
				try {
					mchaves[i] = partes[0];
					mlista[i] = partes[1];
					if (partes[0].toLowerCase().equals(SelKeyChar.toLowerCase())) {
						ic=i;
						mselkey = mchaves[i];
						mseltext = mlista[i];
					}
				}
				catch(Exception e) {}
			}
			// Nenhum atribuido na apresentacao inicial
			if (mselkey==null) {
				mselkey = mchaves[0];
				mseltext = mlista[0];
			}
			// Nenhum atribuido na apresentacao inicial
			if (mselkey=="") {
				// With no match, the first entry is reported as selected though none is shown
				// checked: Lista "a:A;b:B" with Default "z" gives ic -1 and mselkey "a".
				mselkey = mchaves[0];
				mseltext = mlista[0];
			}
			alert.setSingleChoiceItems (mlista, ic, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// whichButton is the item index here, and the guard keeps the arrays from
					// being read at a negative index.
					if (whichButton>=0) {
						mselkey = mchaves[whichButton];
						mseltext = mlista[whichButton];
					}
				}
			}); 
		}
		if (ListaMult!="") {
			// Itens no formato chave:texto separados por ";"
			monmultisel = true;
			itms = ListaMult.split(";");
			mchaves = new String[itms.length];
			mlista = new String[itms.length];
			mchecked = new boolean[itms.length];
			// checkedItems gives the dialog its initial marks, while mchecked is this class's own
			// copy, read by buildListaSelectedItems.
			boolean[] checkedItems = new boolean[itms.length];
			for(int i = 0; i < itms.length; ++i ) {
				String[] partes = itms[i].split(":");
				try {
					mchaves[i] = partes[0];
					mlista[i] = partes[1];
				}
				catch(Exception e) {}
				sel = false;
				// A key is pre-checked when it is one of the ";"-separated DefaultList keys,
				// ignoring case, so key "1" is not pre-checked by "12;15".
				if ((";" + SelKeyChar.toLowerCase() + ";").contains(";" + mchaves[i].toLowerCase() + ";")) {
					sel = true;
				}
				if (sel) {
					checkedItems[i] = true;
					mchecked[i] = true;
				}
				else {
					checkedItems[i] = false;
					mchecked[i] = false;
				}
			}
			alert.setMultiChoiceItems (mlista, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
				     mchecked[whichButton] = isChecked;
				    }
				 }); 

		}
		al=alert.create();
		// The dialog is shown before returning, and the caller gets it back to dismiss or inspect.
		al.show();
		return al;
	}

	/**
	 * Joins the checked keys with ";" in list order: keys a, b, c with a and c checked give "a;c",
	 * and none checked gives "".
	 */
	private String buildListaSelectedItems() {
		if (monmultisel==false)
			return "";
		String lst="";
		for (int t=0;t<mchecked.length;t++) {
			if (mchecked[t]) {
				lst=lst.concat(mchaves[t]).concat(";");
			}
		}
		if (lst.endsWith(";"))
			lst=lst.substring(0, lst.length()-1);
		return lst;
	}
	
	
	///////////////////////////////////////////////////////////////
	
}
