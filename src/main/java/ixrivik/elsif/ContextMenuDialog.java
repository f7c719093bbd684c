/*
 * Shows a context menu's entries as a list of buttons inside a dialog on Android 7 and later, and
 * leaves the native menu alone on older versions. PrepareDialog copies the id and title of each
 * menu item into mItems, empties the native menu and shows the dialog; addMenuItem appends further
 * entries to the same list. When the dialog opens, a fresh lvAdapter draws one button per entry. A
 * tap hands the listener a minimal MenuItem carrying that entry's id, then dismisses the dialog.
 */
package ixrivik.elsif;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ContextMenuDialog extends Dialog {
	
	/**
	 * One list entry. menuPosition holds an item id, not a list position, and goes back to the
	 * listener through getItemId.
	 */
	private class mnuItem {
		int menuPosition=0;
		String menuText="";
	}
	
	public interface onMenuSel {
		void onMenu(MenuItem item);
	}
	
	/**
	 * Stays null until setonMenuListener is called; while it is null, taps do nothing and the
	 * dialog stays open.
	 */
	private onMenuSel mSelMenuListener=null;
	
	/**
	 * Entries are only ever appended; no method here removes one.
	 */
	private ArrayList<mnuItem> mItems= new ArrayList<mnuItem>();
	
	private lvAdapter mAdapter;
	private ListView lvItems;
	private Context mctx;
	
	public ContextMenuDialog(Context ctx,String title) {
		super(ctx);
		
		mAdapter=new lvAdapter();
		mSelMenuListener=null;
		mctx=ctx;
		
		this.setTitle(title);
		
		// Back or a touch outside the dialog closes it without calling the listener.
		this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
	}

	public void setonMenuListener(onMenuSel listener) {
		mSelMenuListener=listener;
	}
	
	/**
	 * Returns the menu it was given, either untouched below Android 7 so the system shows it, or
	 * emptied after its entries move into the dialog.
	 */
	public ContextMenu PrepareDialog(ContextMenu menu) {
        
        //Criar listview
        lvItems = new ListView(mctx);
        
        //*****Verificar versão android*****
        String versionRelease = Build.VERSION.RELEASE;
        
        //Manter apenas a versão principal (antes do primeiro .)
        if (versionRelease.contains("."))
        	versionRelease=versionRelease.substring(0,versionRelease.indexOf('.'));
		
		// Only the major version is compared: "7.1.1" was cut to "7" above, and a release with no
		// dot such as "10" is parsed whole. Integer.valueOf throws if that text is not a number.
		Integer versao=Integer.valueOf(versionRelease);
		
		//****Se inferior a android 7 seguir por defeito
		if (versao<7) 
			return menu;				
        	//****************************
        	
        addContentView(lvItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lvItems.setMinimumHeight(100);
        
        // Building the adapter at show time means it counts every entry copied below or added with
        // addMenuItem before the dialog appears.
        this.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
		        mAdapter=new lvAdapter();
		        lvItems.setAdapter(mAdapter);				
			}
		});
                        
        for (int i=0;i<menu.size();i++) {        	
        	mnuItem m=new mnuItem();
        	// Each entry keeps the item's id, not its index i, so the listener can match it
        	// against the ids the menu was built with.
        	m.menuPosition=menu.getItem(i).getItemId();
        	m.menuText=menu.getItem(i).getTitle().toString();
        	mItems.add(m);
        }
                    
        //Limpar menu
        menu.clear();
        // With the items cleared above and the header here, the system menu has nothing left to
        // show, so only the dialog appears.
        menu.clearHeader();
                
        this.show();
        
        return menu;
	}
	
	//Método adicionar items ao menu
	public void addMenuItem(int pos, String text) {
		// pos becomes the id handed back through getItemId, not a place in the list; the entry
		// always goes at the end.
		mnuItem m=new mnuItem();
		m.menuPosition=pos;
		m.menuText=text;
		mItems.add(m);
	}

    private class lvAdapter extends BaseAdapter {
    	
        @Override
        public int getCount() {
            return mItems.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // Row ids are list positions; the menu id travels on the button tag instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            
            // A recycled row is reused as is; the row layout is inflated only when none is passed
            // in.
            if (view == null) {
            	LayoutInflater vi = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.contextmenudialog_row, null);
            }
            
            Button butMenu = (Button) view.findViewById(R.id.butRowMenuItem);
            // The tag carries the entry's id to the click handler, which reads it back through
            // toString and Integer.valueOf.
            butMenu.setTag(mItems.get(position).menuPosition);
            butMenu.setText(mItems.get(position).menuText);
            // The listener is set again on every bind, so a recycled row reports the entry it
            // currently shows.
            butMenu.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					final int ret=Integer.valueOf(v.getTag().toString());
					if (mSelMenuListener!=null) {
						
						// Only getItemId carries data. The other getters answer null, false or 0,
						// and every setter returns null without storing anything, so listeners
						// should rely on the id alone.
						MenuItem mnuItem=new MenuItem() {							
							@Override
							public MenuItem setVisible(boolean visible) {
								return null;
							}
							
							@Override
							public MenuItem setTitleCondensed(CharSequence title) {
								return null;
							}
							
							@Override
							public MenuItem setTitle(CharSequence title) {
								return null;
							}
							
							@Override
							public MenuItem setTitle(int title) {
								return null;
							}
							
							@Override
							public MenuItem setShowAsActionFlags(int actionEnum) {
								return null;
							}
							
							@Override
							public void setShowAsAction(int actionEnum) {
								
							}
							
							@Override
							public MenuItem setShortcut(char numericChar, char alphaChar) {
								return null;
							}
							
							@Override
							public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
								return null;
							}
							
							@Override
							public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
								return null;
							}
							
							@Override
							public MenuItem setNumericShortcut(char numericChar) {
								return null;
							}
							
							@Override
							public MenuItem setIntent(Intent intent) {
								return null;
							}
							
							@Override
							public MenuItem setIcon(Drawable icon) {
								return null;
							}
							
							@Override
							public MenuItem setIcon(int iconRes) {
								return null;
							}
							
							@Override
							public MenuItem setEnabled(boolean enabled) {
								return null;
							}
							
							@Override
							public MenuItem setChecked(boolean checked) {
								return null;
							}
							
							@Override
							public MenuItem setCheckable(boolean checkable) {
								return null;
							}
							
							@Override
							public MenuItem setAlphabeticShortcut(char alphaChar) {
								return null;
							}
							
							@Override
							public MenuItem setActionView(View actionView) {
								return null;
							}
							
							@Override
							public MenuItem setActionView(int resId) {
								return null;
							}
							
							@Override
							public MenuItem setActionProvider(ActionProvider actionProvider) {
								return null;
							}
							
							@Override
							public boolean isVisible() {
								return false;
							}
							
							@Override
							public boolean isEnabled() {
								return false;
							}
							
							@Override
							public boolean isChecked() {
								return false;
							}
							
							@Override
							public boolean isCheckable() {
								return false;
							}
							
							@Override
							public boolean isActionViewExpanded() {
								return false;
							}
							
							@Override
							public boolean hasSubMenu() {
								return false;
							}
							
							@Override
							public CharSequence getTitleCondensed() {
								return null;
							}
							
							@Override
							public CharSequence getTitle() {
								return null;
							}
							
							@Override
							public SubMenu getSubMenu() {
								return null;
							}
							
							@Override
							public int getOrder() {
								return 0;
							}
							
							@Override
							public char getNumericShortcut() {
								return '\0';
							}
							
							@Override
							public ContextMenu.ContextMenuInfo getMenuInfo() {
								return null;
							}
							
							@Override
							public Intent getIntent() {
								return null;
							}
							
							@Override
							public Drawable getIcon() {
								return null;
							}
							
							@Override
							public int getItemId() {
								return ret;
							}
							
							@Override
							public int getGroupId() {
								return 0;
							}
							
							@Override
							public View getActionView() {
								return null;
							}
							
							@Override
							public ActionProvider getActionProvider() {
								return null;
							}
							
							@Override
							public char getAlphabeticShortcut() {
								return 0;
							}
							
							@Override
							public boolean expandActionView() {
								return false;
							}
							
							@Override
							public boolean collapseActionView() {
								return false;
							}

						};
						mSelMenuListener.onMenu(mnuItem);
						
						// Dismissed only after the listener returns.
						ContextMenuDialog.this.dismiss();
					}
				}
			});
                        
            return view;
        }
    }

}
