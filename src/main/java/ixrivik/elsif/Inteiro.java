/*
 * An EditText holding one int in m_value, always clamped to the range m_minimo..m_maximo. While
 * unfocused it shows the value with digit grouping; when it gains focus it switches to plain
 * digits so the text can be edited and parsed. When focus is lost, CheckInput parses and clamps
 * the text, then FormatValue redraws it and fires the listener. setValor follows the same
 * clamp-and-format path for values set from code, and getValor reads pending edits first while the
 * field has focus.
 */
package ixrivik.elsif;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class Inteiro extends EditText
{
    /**
     * ResetInputType applies these flags. They include the decimal flag, which the type set in
     * Init leaves out.
     */
    public static int InteiroInputType=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  
    private int m_value=0;
    private int m_minimo=Integer.MIN_VALUE;
    private int m_maximo=Integer.MAX_VALUE;
    private Context m_ctx;
	
    
    public interface onInteiroChangedListener
    {
    	public abstract void onInteiroChanged(View view);
    } 
  
    private onInteiroChangedListener onInteiroChange=null;
    public void setOnInteiroChangedListener(onInteiroChangedListener listener)
    {
    	onInteiroChange=listener;
    }
    
    public Inteiro(Context context, AttributeSet attrs, int defStyle) 
    {
      super(context, attrs, defStyle);
      m_ctx=context;
      Init();
    }
  
    public Inteiro(Context context, AttributeSet attrs) 
    {
      super(context, attrs);
      m_ctx=context;
      Init();
    }
  
    public Inteiro(Context context) 
    {
      super(context);
      m_ctx=context;
      Init();      
    }
    
    private void Init()
    {
      setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
      setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
      setOnFocusChangeListener(new View.OnFocusChangeListener() 
      {        
        @Override
        public void onFocusChange(View v, boolean hasFocus) 
        {
          if (hasFocus)
          {
            // Plain digits are shown because the grouped text from FormatValue would fail to parse
            // as an Integer. A value of 0 shows an empty field, so the user can type without
            // deleting anything.
            if (m_value==0)
           	  setText("");
            else
              setText(String.valueOf(m_value));
          }
          else
          {
        	//tenta verificar o texto, se falhar mostra o valor anterior 
        	try 
        	{
        	  CheckInput();
        	  FormatValue(); 
        	}
        	catch(Exception Exc)
        	{
        	  setValor(m_value);
        	}
          }
        }
      });
      FormatValue();
    }
    
    private void CheckInput()
    {
  	  // Empty text counts as 0. Text that does not parse, such as "12a", shows a toast and leaves
  	  // valor at 0, which is still clamped: with a minimum of 5 the stored value becomes 5.
  	  int valor=0;
  	  String aux=getEditableText().toString();
	  if (aux.equals(""))
		aux="0";
	    
	  try 
	  {
		valor=Integer.valueOf(aux);
	  } 
	  catch (Exception Exc)
	  {
		Toast.makeText(m_ctx, "Valor não reconhecido ("+aux, Toast.LENGTH_SHORT).show();
	  }
	  m_value=CheckMinimoMaximo(valor);
    }
    
    /**
     * With minimum 10 and maximum 100, an input of 150 returns 100 and 5 returns 10, each with a
     * toast. The maximum is checked first, so if the minimum is set above the maximum, the minimum
     * wins.
     */
    private int CheckMinimoMaximo(int valor)
    {
  	  if (valor>m_maximo)
	  {
	    valor=m_maximo;
	    Toast.makeText(m_ctx,"O valor máximo é "+String.valueOf(m_maximo)+"!", Toast.LENGTH_SHORT).show();
	  }
	  if (valor<m_minimo)
	  {
	    valor=m_minimo;
	    Toast.makeText(m_ctx,"O valor mínimo é "+String.valueOf(m_minimo)+"!", Toast.LENGTH_SHORT).show();
	  }   
	  return valor;
    }
    
    private void FormatValue()
    {
      // "%,d" uses the default locale's grouping, so 1234567 shows as "1,234,567" in an English
      // locale. The listener is notified on every format, including those from setValor.
      setText(String.format("%,d",m_value));        
      if (onInteiroChange!=null)
      	onInteiroChange.onInteiroChanged(this);   
    }
  
    public int getValor() 
    { 
      // While focused, the text may hold edits not yet read, so it is parsed first. The text is
      // then shown raw, as while editing, so a later read parses it again; the listener fires
      // when the field loses focus.
      if (hasFocus())
      {
    	CheckInput();
        setText(String.valueOf(m_value));
      }
      return m_value;
    }
    
    public void setValor(int value) 
    { 
      m_value=CheckMinimoMaximo(value);
      FormatValue();
    }
    
    public int getMinimo() { return m_minimo; }
    public boolean setMinimo(int minimo) 
    { 
      boolean Ok=false;
      try
      {
        m_minimo=minimo;
        Ok=true;
      }
      catch (Exception Exc)
      {
    	Toast.makeText(m_ctx, "O valor mínimo é -2147483648",Toast.LENGTH_SHORT).show();
      }
      return Ok;
    }
    
    public int getMaximo() { return m_maximo; }
    public boolean setMaximo(int maximo) 
    { 
      boolean Ok=false;
      try
      {   	
        m_maximo=maximo;
        Ok=true;
      }
      catch (Exception Exc)
      {
    	Toast.makeText(m_ctx, "O valor máximo é 2147483647",Toast.LENGTH_SHORT).show();
      }
      return Ok;
    }
    
    @Override
    public void setEnabled (boolean enabled)
    {
    	// Disabling removes the input type, but enabling does not bring it back. ResetInputType
    	// must be called after re-enabling, because it does nothing while the field is disabled.
    	if (!enabled)
    		SetInputTypeToNull();
    	super.setEnabled(enabled);
    }
  
    public void SetInputTypeToNull()
    {
      setInputType(InputType.TYPE_NULL);
    }
    
    public void ResetInputType()
    {
      if (!isEnabled())
        return;
      setInputType(InteiroInputType);
    }
}
