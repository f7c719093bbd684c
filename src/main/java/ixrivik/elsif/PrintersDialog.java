/*
 * Shows the paired Bluetooth devices as a single-choice list and reports the choice to the caller.
 * The constructor fills two parallel lists, names and addresses, kept at the same index, and
 * mSeleccionado points into both, with -1 meaning nothing chosen. Adapter rows read those lists
 * live, and a radio click rewrites mSeleccionado and redraws. The result leaves only through the
 * listener, so it must be set before the user acts.
 */
package ixrivik.elsif;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices with the current address preselected. Seleccionar hands the
 * chosen device's address to the listener with true; Cancelar, back or a touch outside hand it
 * false.
 */
public class PrintersDialog extends Dialog {

	public interface OnPrintersDialogResultListener {
		void OnPrintersDialog(Boolean resultado, String device);
	}
	
	/**
	 * While null, both results are dropped without notice.
	 */
	private OnPrintersDialogResultListener mResultListener=null;
	
	private Context mctx;
	private ArrayList<String> mNomes=new ArrayList<String>();
	private ArrayList<String> mEnderecos=new ArrayList<String>();
	/**
	 * Stays -1 when no bonded address matches the current one.
	 */
	private int mSeleccionado=-1;
	private DevicesAdapter mAdapter;
	
	public PrintersDialog(Context ctx, String enderecoActual) {
		super(ctx);
		mctx=ctx;
		
		setContentView(R.layout.printersdialog);
		
		// Fills the lists before the adapter is attached, so the first draw already shows every
		// device and the preselection.
		CarregaDispositivos(enderecoActual);
		
		ListView lvwDevices=(ListView) findViewById(R.id.lvwDevices);
		mAdapter=new DevicesAdapter();
		lvwDevices.setAdapter(mAdapter);
		
		Button butSeleccionar=(Button) findViewById(R.id.butSeleccionar);
		butSeleccionar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing picked and no address matched, e.g. mSeleccionado still -1, so the
				// dialog stays open.
				if (mSeleccionado<0){
					Toast.makeText(mctx, "Seleccione um dispositivo", Toast.LENGTH_SHORT).show();
					return;
				}
				String endereco=mEnderecos.get(mSeleccionado);
				// dismiss() does not run the cancel listener, so a selection reports only true,
				// never false as well.
				dismiss();
				if (mResultListener!=null){
					mResultListener.OnPrintersDialog(true, endereco);
				}
			}
		});
		
		Button butCancelar=(Button) findViewById(R.id.butCancelar);
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel() dismisses and runs the OnCancelListener below, so this button shares
				// the false path with back and an outside touch.
				cancel();
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mResultListener!=null){
					mResultListener.OnPrintersDialog(false, "");
				}
			}
		});
	}
	
	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener listener) {
		mResultListener=listener;
	}
	
	/**
	 * Fills the lists from the adapter's bonded devices. An address that matches the current one
	 * (ignoring case) starts selected.
	 */
	private void CarregaDispositivos(String enderecoActual) {
		// Keeps the trim() in the loop from throwing on a null address.
		if (enderecoActual==null) enderecoActual="";
		
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		if (adapter==null){
			Toast.makeText(mctx, "Este dispositivo não tem Bluetooth", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			Set<BluetoothDevice> devices=adapter.getBondedDevices();
			if (devices!=null){
				for (BluetoothDevice device : devices){
					String nome=device.getName();
					if (nome==null) nome="";
					mNomes.add(nome);
					mEnderecos.add(device.getAddress());
					// If several addresses match, the last one wins, since each match overwrites
					// mSeleccionado.
					if (device.getAddress().equalsIgnoreCase(enderecoActual.trim())){
						mSeleccionado=mEnderecos.size()-1;
					}
				}
			}
		} catch (SecurityException e) {
			// Android 12 and later ask for the Bluetooth connect permission.
			Toast.makeText(mctx, "Sem permissão para aceder ao Bluetooth", Toast.LENGTH_SHORT).show();
		}
		// Also reached after a permission failure, which then shows two messages; a missing
		// adapter returns early and skips this one.
		if (mEnderecos.size()==0){
			Toast.makeText(mctx, "Não existem dispositivos emparelhados", Toast.LENGTH_SHORT).show();
		}
	}
	
	///
	///Adaptador
	///
	private class DevicesAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mEnderecos.size();
		}

		@Override
		public Object getItem(int position) {
			return mEnderecos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lview=convertView;
			
			// Row views are reused, so text, checked state, tag and listener are all reset on
			// every call.
			if (lview==null) {
				LayoutInflater li=(LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				lview=li.inflate(R.layout.printersdialogrow, null);
			}
			RadioButton rad=(RadioButton) lview.findViewById(R.id.radDevice);
			rad.setText(mNomes.get(position) + "\n" + mEnderecos.get(position));
			rad.setChecked(position==mSeleccionado);
			// The tag carries the row's position to the click listener, so a reused view reports
			// its current row.
			rad.setTag(position);
			// Only one row is checked: a click moves the selection and redraws the rows.
			rad.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSeleccionado=(Integer) v.getTag();
					notifyDataSetChanged();
				}
			});
			
			return lview;
		}
	}
}
