/*
 * A Button that shows a date and opens the platform date picker when tapped. Init builds a display
 * pattern from the device's short date format and attaches the click handler, and the constructors
 * call it after storing the context. Year, month and day live in three int fields, and all three
 * at zero is the empty state. Every change, from the dialog, Limpar, setDataAMD or SetDataNow,
 * goes through FormataData. FormataData redraws the text and passes the date as yyyy-MM-dd, or ""
 * when empty, to the OnDataClickedListener.
 */
package ixrivik.elsif;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Edata 

//**********************************************************************************
//************************* BOTÃO DE DATA ******************************************
//**********************************************************************************

    extends Button
	
{
	
	
	//***********************************************************
	//************************ CLASSE PRIVADAS ******************
	//***********************************************************
	
	
    //***********************
    //*** VARIÀVEIS PRIVADAS
    //***********************
	private int m_ano=0       ; //Ano a mostrar
	/**
	 * Month is kept 0-based as Calendar and DatePicker use it, so 11 is shown as 12.
	 */
	private int m_mes=0       ; //Mês a mostrar
	private int m_dia=0       ; //Dia a mostrar
	private String m_format="" ; //Moldura para exibição da data
	/**
	 * Kept so the click handler can build the DatePickerDialog.
	 */
	private Context mctx;
	
	
	/**
	 * Read on each click to decide whether the dialog offers Limpar; setAllowEmptyDate also fills
	 * an empty date when this is turned off.
	 */
	private boolean m_allowemptydate = true ; //Permite data Vazia

	/**
     * Interface para escutar eventos do Componente Edata.
     *
     */
	public interface OnDataClickedListener
	{

        void onDataClicked(String str);
	}
	/**
	 * Called at the end of every FormataData, so it fires on each redraw and not only on user
	 * picks.
	 */
	OnDataClickedListener onDataClicou = null ;
	

	
	//*************************
	//*** CONSTRUTORES
	//*************************
	
    public Edata(Context context)
    {
        super(context); 
        mctx=context ;
        Init() ;
    }

    public Edata(Context context, AttributeSet attrs)
    {
	//LAYOUT INFLATER
    //Isto permite usar este Button em uma .xml das Telas

        super(context, attrs);
        mctx=context ;
        Init() ;
    }
    
	
	public Edata(Context context, AttributeSet attrs,int defStyle)
    {
		//LAYOUT INFLATER
        //Isto permite usar este Button em uma .xml das Telas
        super(context, attrs, defStyle);
        mctx=context ;
        Init() ;
    }
    
	public void setOnDataClickListener(OnDataClickedListener  ldc)
	{
		onDataClicou= ldc ;

	}
	
    
	/**
	 * In the layout editor the method returns at once, so no click handler is attached and no text
	 * is set there.
	 */
	private void Init()
	{
		
		//Bloquear O EDITOR
		
		if (this.getRootView().isInEditMode()) return;
		
		// Month 11 is December, so each field is distinct when formatted: day 31, month 12, year
		// 1989 or 89.
		GregorianCalendar cal = new GregorianCalendar (1989,11,31) ; //internacional
	    m_format = DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(cal.getTime() );

        // The sample date's numbers are swapped for pattern letters. For a short format like
        // "12/31/89" the steps give "12/dd/89", then "MM/dd/89", and the last step gives
        // "MM/dd/yyyy".
        m_format=m_format.replace("31","dd") ;
        m_format=m_format.replace("12","MM") ;
        m_format=m_format.replace("1989","yyyy") ;
        // Runs after the four-digit replace, so it only matches locales whose short format prints
        // a two-digit year, and widens that to four digits.
        m_format=m_format.replace("89","yyyy") ;
        
        
	    this.setOnClickListener(new View.OnClickListener() 
		 {
     	  //Esta Classe é para abrir a caixa de seleccionar data quando CLICO no botão
     	  //A caixa de escolha de data abre automáticamente.

			@Override
			public void onClick(View arg0) 
			{
              DatePickerDialog dpc ;
			  int y=m_ano ;
			  int m=m_mes ;
			  int d=m_dia ;
			  // All three at zero is the empty state, and then the dialog opens on the current
			  // date instead.
			  if (y+m+d==0)
			  {
			  	GregorianCalendar gc = new GregorianCalendar() ;
			  	y    =gc.get(Calendar.YEAR) ;
			  	m    =gc.get(Calendar.MONTH) ;
			  	d    =gc.get(Calendar.DAY_OF_MONTH) ;
			  	FormataData() ;
			  }
  		      dpc=new DatePickerDialog(mctx,new DatePickerDialog.OnDateSetListener() 
  			  {
			    	      // ACÇÃO DE ASSIGN DO VALOR DA DATA ESCOLHIDA PELO USER
			                  @Override
			                  public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) 
			                  {
			                	  // monthOfYear is 0-based, matching the fields, so it is stored
			                	  // without adjustment.
			                	  m_ano=year;
			                	  m_mes=monthOfYear ;
			                	  m_dia=dayOfMonth ;
			                	  FormataData() ;
			                  }

			      }, y, m, d)   ; 

  		      // The handler is empty, so Cancelar only closes the dialog and the stored date is
  		      // unchanged.
  		      dpc.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new
  		    		  DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
  		    
  		    if (m_allowemptydate) //Permitir VAZIO
  		    {
  		      dpc.setButton(DialogInterface.BUTTON_NEUTRAL, "Limpar", new
  		    		  DialogInterface.OnClickListener(){
						public void onClick(DialogInterface arg0, int arg1) {
							// Clearing writes the empty state, and FormataData then shows "Não
							// Definida" and sends "" to the listener.
							m_ano=0;
							m_mes=0;
							m_dia=0;
						  	FormataData();
						}
  		          });
  		    	
  		    }
			  
  		  
  		    dpc.show();
						
			}
		  }
		 );
        
	    FormataData() ;
	}
	
	
	private void FormataData()
	{
		// If new GregorianCalendar or SimpleDateFormat throws, for example on a pattern it
		// rejects, the exception text is shown on the button.
		if (m_ano+m_mes+m_dia!=0)  
		{
			try {  
				GregorianCalendar d= new GregorianCalendar(m_ano,m_mes,m_dia) ; 
				SimpleDateFormat s = new SimpleDateFormat(m_format);
				this.setText(s.format(d.getTime())) ;
			} 
			catch (Exception e) 
			{
				this.setText(e.toString());
			}  
		}
		else
			this.setText("Não Definida") ;
		
		if (onDataClicou!=null) onDataClicou.onDataClicked(getDataAMD());
	}
	
	/**
	 * Returns "" for the empty state. Otherwise it uses a fixed yyyy-MM-dd pattern whatever the
	 * locale, so month index 0 comes out as "01".
	 */
	public String getDataAMD()
	{
		String ret="" ;
		if (m_ano+m_dia+m_mes!=0)
		try
		{
            // android.text.format.DateFormat.format returns a CharSequence, hence the cast.
            ret =(String) android.text.format.DateFormat.format("yyyy-MM-dd",new GregorianCalendar(m_ano,m_mes,m_dia)) ;
		}
		catch (Exception e)
		{
			ret =e.toString() ;
		}
		
		return ret ;
		
	}
	
	/**
	 * Calendar.MONTH is 0-based, so 1 is added before padding. Month index 2 and day 5 become "03"
	 * and "05", and the string then goes through setDataAMD.
	 */
	public void SetDataNow() //Define a Data Como Actual
	{
		GregorianCalendar d= new GregorianCalendar() ; 
		String ano=String.valueOf(d.get(Calendar.YEAR)) ; 
        String mes=String.valueOf(d.get(Calendar.MONTH)+1) ;
		if (mes.length()<2 ) mes="0"+mes ;
		String dia=String.valueOf(d.get(Calendar.DAY_OF_MONTH)) ;
		if (dia.length()<2 ) dia="0"+dia ;
		setDataAMD(ano+"-"+mes+"-"+dia) ;
	}
	
	/**
	 * Expects yyyy-MM-dd and reads fixed positions 0-4, 5-7 and 8-10, taking 1 from the month to
	 * make it 0-based. A string shorter than 10 characters or with non-numeric fields falls to the
	 * catch and leaves the empty state.
	 */
	public void setDataAMD(String dtahora)
	{
		try {	
			SimpleDateFormat fd1 = new SimpleDateFormat("yyyy-MM-dd");
			fd1.parse(dtahora);
			} 
		catch (Exception e)
		{
			m_ano=0 ; m_mes=0 ; m_dia=0 ;
		}
		try 
		{
			m_ano =Integer.parseInt(dtahora.substring(0,4)) ;
			m_mes =Integer.parseInt(dtahora.substring(5,7))-1 ;
			m_dia =Integer.parseInt(dtahora.substring(8,10)) ;
		}
		catch (Exception e) 
		{
			m_ano=0 ; m_mes=0 ; m_dia=0 ;
		}
		FormataData() ;
	}
	
	
	
	public void setAllowEmptyDate(boolean val)
	{
		m_allowemptydate =val  ;
		// When empty dates are switched off, an empty value is replaced with the string from
		// Funcoes.getCurrentDateAMD().
		if ( val==false && this.getDataAMD().equals("") ) setDataAMD(Funcoes.getCurrentDateAMD()) ;
	}

    public boolean getAllowEmptyDate()
    {
       return m_allowemptydate ;
    }

	
}
