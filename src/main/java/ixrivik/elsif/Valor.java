package ixrivik.elsif;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * EditText that holds a double in m_value, rounded to m_numdec decimals. While focused it shows
 * the raw number for editing, and on losing focus it shows the number formatted with FDNum.
 */
public class Valor extends EditText
{
    private double m_value=0;
    private int m_numdec=2;
    private Context m_ctx;

    public Valor(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      m_ctx=context;
      Init();
    }

    public Valor(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      m_ctx=context;
      Init();
    }

    public Valor(Context context)
    {
      super(context);
      m_ctx=context;
      Init();
    }

    private void Init()
    {
      setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
      setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
      setOnFocusChangeListener(new View.OnFocusChangeListener()
      {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
          if (hasFocus)
          {
            // Zero is shown as an empty field while editing.
            if (m_value==0)
              setText("");
            else
              setText(Funcoes.FDNumHash(m_value, m_numdec));
          }
          else
          {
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

    /**
     * Reads the text into m_value, accepting "," or "." as the decimal mark and rounding to
     * m_numdec. Empty text counts as 0; text that is not a number shows a toast and is taken as 0.
     */
    private void CheckInput()
    {
      double valor=0;
      String aux=getEditableText().toString().trim().replace(",", ".");
      if (aux.equals(""))
        aux="0";

      try
      {
        valor=Double.parseDouble(aux);
      }
      catch (Exception Exc)
      {
        Toast.makeText(m_ctx, "Valor não reconhecido ("+aux, Toast.LENGTH_SHORT).show();
      }
      m_value=Funcoes.Arredonda(valor, m_numdec);
    }

    private void FormatValue()
    {
      setText(Funcoes.FDNum(m_value, m_numdec));
    }

    public double getValor()
    {
      // While focused, the text may hold edits not yet read, so it is parsed first.
      if (hasFocus())
      {
        CheckInput();
        FormatValue();
      }
      return m_value;
    }

    public void setValor(double value)
    {
      m_value=Funcoes.Arredonda(value, m_numdec);
      FormatValue();
    }

    /**
     * Rounds and shows the current value with the new number of decimals.
     */
    public void setNumDec(int numdec)
    {
      m_numdec=numdec;
      setValor(m_value);
    }

    @Override
    public void setEnabled (boolean enabled)
    {
      // Disabling also removes the input type so no keyboard opens.
      if (!enabled)
        setInputType(InputType.TYPE_NULL);
      super.setEnabled(enabled);
    }
}
