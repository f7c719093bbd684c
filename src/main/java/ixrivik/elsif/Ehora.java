/*
 * A Button that shows a time of day and opens a 24-hour TimePickerDialog when tapped. Hour and
 * minute are ints, with -1 in both marking no time. The dialog's set and Limpar buttons and
 * SetHoraHH_MM all change the fields and then call FormataHora, which redraws the text in the
 * locale's short time format. GetHoraHH_MM returns the same value as fixed "HH:mm".
 */
package ixrivik.elsif;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

//**********************************************************************************
//************************* BOTÃO HORA EDITOR **************************************
//**********************************************************************************
public class Ehora extends Button {

	/**
	 * -1 in both fields is the unset state, whose sum is negative; any set time has a sum of 0 or
	 * more.
	 */
	private int m_hor=-1;
	private int m_min=-1;
	private Context mctx;

	
	public Ehora(Context context) {
		super(context);
        mctx=context ;
		Init() ;
	}
	
	public Ehora(Context context, AttributeSet attrs) {
        super(context, attrs);
        mctx=context ;
        Init() ;
	}
	
	public Ehora(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        mctx=context ;
        Init() ;
    }
	
	
/**
 * Returns at once in the layout editor, so no click handler and no initial text are set there.
 */
private void Init(){
	
	
//Bloquear O EDITOR

if (this.getRootView().isInEditMode()) return;


this.setOnClickListener(new View.OnClickListener() 
{
	public void onClick(View arg0) 
	  {
	     TimePickerDialog tdc;
	     int h=m_hor ;
         int mi=m_min ;
         // With no time stored the picker starts on the current hour and minute.
         if (m_hor+m_min<0) {
           GregorianCalendar t=new GregorianCalendar() ;
           h=t.get(Calendar.HOUR_OF_DAY) ;
           mi=t.get(Calendar.MINUTE) ;
         }
         tdc= new TimePickerDialog(mctx,new TimePickerDialog.OnTimeSetListener()
		        {
		        public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		        {
      	          m_hor=hourOfDay ;
      	          m_min=minute ;
      	          FormataHora();
		        }
		    	},h, mi,true) ;
           tdc.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancelar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {			
						}
				}) ;

           // Limpar is always offered here, and it resets to the unset state.
           tdc.setButton(DialogInterface.BUTTON_NEUTRAL,"Limpar", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface arg0, int arg1) {
            	  m_hor=-1 ;
            	  m_min=-1 ;
                  FormataHora();
               }
           }) ;

           tdc.show() ;
		}
	}
); 
		
FormataHora();
}

	

	/**
	 * The string is checked with SimpleDateFormat, then the hour and minute are read from fixed
	 * positions 0-2 and 3-5, so "09:30" gives 9 and 30. Any failure leaves both at -1.
	 */
	public void SetHoraHH_MM(String hora_hh_mm)
	{
		SimpleDateFormat fd1 = new SimpleDateFormat("HH:mm");
		try 
		{
			fd1.parse(hora_hh_mm);
			m_hor=Integer.parseInt(hora_hh_mm.substring(0, 2)) ;
			m_min=Integer.parseInt(hora_hh_mm.substring(3, 5)) ;
			
		}
		catch (Exception e)
		{
			m_hor=-1 ;
			m_min=-1 ;			
		}
		FormataHora() ;
		
	}
	
	/**
	 * clear() resets the calendar before hour and minute are set. The result is always zero-padded
	 * 24-hour text, so 9 and 5 give "09:05", and the unset state gives "".
	 */
	public String GetHoraHH_MM()
	{
		String ret="" ;
		GregorianCalendar gc ;
		
		if (m_hor+m_min>=0)
		{
				SimpleDateFormat s = new SimpleDateFormat("HH:mm") ;
                gc=new GregorianCalendar() ;
                gc.clear();
                gc.set(GregorianCalendar.HOUR_OF_DAY, m_hor) ;
                gc.set(GregorianCalendar.MINUTE, m_min) ;			
				ret =s.format(gc.getTime()) ;
		}
		else
			ret="" ;
		
		
		return ret ;
		
	}
	
	/**
	 * Uses the locale's short time format, so the button may show 12-hour text while GetHoraHH_MM
	 * stays 24-hour.
	 */
	private void FormataHora()
	{
		GregorianCalendar gc ;
		
		if (m_hor+m_min>=0)
		{
           java.text.DateFormat timeFormat = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
           gc =new GregorianCalendar() ;
           gc.clear();
           gc.set(GregorianCalendar.HOUR_OF_DAY, m_hor) ;
           gc.set(GregorianCalendar.MINUTE, m_min) ;
           timeFormat.setCalendar(gc);
           String time = timeFormat.format(gc.getTime());
	       this.setText(time);
		}
		else
			this.setText("Não Definida") ;
		
		
		
	}
	
	
	
}
