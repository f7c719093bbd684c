/*
 * Editable combo box built as a horizontal row holding an auto-complete text field and a drop-down
 * arrow button. The text field takes the free width and suggests entries from the list given to
 * setDataSource. The button opens the suggestion list, and choosing an entry calls the registered
 * OnSelClickListener.
 */
package ixrivik.elsif;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ComboBox extends LinearLayout {

	private AutoCompleteTextView _text;
	private ImageButton _button;

	public interface OnSelClickListener {
		/**
		 * Called with no arguments, so the listener reads the chosen value through getText.
		 */
		void onSelClick();
	}	
	OnSelClickListener onSelClicou = null;

	public ComboBox(Context context) {		
		super(context);
		createChildControls(context);
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context,attrs);
		createChildControls(context);
	}

	public void setOnSelClickListener(OnSelClickListener listener) {
		this.onSelClicou=listener;		
	}
	
	/**
	 * Both constructors run this, so both children exist before any setter is used.
	 */
	private void createChildControls(Context context) {
		this.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);

		_text = new AutoCompleteTextView(context);
		_text.setSingleLine();
		// texto com maiúsculas no início das frases, correção e autocompletar
		_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		_text.setRawInputType(128);

		_text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Fires only when a suggestion is picked from the drop-down, not while typing, and
				// only if a listener was registered.
				if (onSelClicou!=null)
					onSelClicou.onSelClick();
			}
		});

		// Weight 1 gives the text field all the room the button leaves.
		LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		addView(_text, txtParams);

		_button = new ImageButton(context);
		_button.setImageResource(android.R.drawable.arrow_down_float);
		_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Opens the suggestions on demand instead of waiting for typed characters.
				_text.showDropDown();
			}
		});

		LinearLayout.LayoutParams butParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(_button, butParams);
	}

	/**
	 * Each call replaces the adapter with a new one over the given list.
	 */
	public void setDataSource(ArrayList<String> dataSource) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_dropdown_item_1line, dataSource);
		_text.setAdapter(adapter);
	}

	public String getText() {
		return _text.getText().toString();
	}

	public void setText(String value) {
		_text.setText(value);
	}

}
