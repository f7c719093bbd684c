package ixrivik.elsif;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/*
 Esel , É uma classe originaria da classe "Spinner" do android.
 A finalidade desta classe é criar um controlo mais fácil de pegar os dados
 de um Spinner.
 Ou seja se se quiser que um spinner devolva uma chave para cada item da lista
 então usar-se-à esta classe.
 A lista é passada como texto com pares chave/texto separados.
 */

public class Esel extends Spinner 
{
	/**
	 * Index of the current item. chaves and Textos are parallel lists, so one index addresses
	 * both.
	 */
	int actualpos ; 
	/**
	 * The spinner itself, set with the selection listener below for every constructor.
	 */
	Spinner sp ;
	ArrayList<String> chaves = new ArrayList<String>();
	ArrayList<String> Textos = new ArrayList<String>();


	String  m_lista="" ;
	
	public interface OnSelClickListener 
	{
		void onSelClick();	
	}
	
	OnSelClickListener onSelClicou=null ;
	
	public Esel(Context context)
	{
		super(context);
	}
	
   /**
    * Runs after the super constructor in every constructor, so actualpos and onSelClicou follow
    * user picks whichever way the view was built.
    */
    {
     sp =this ;
     sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
          {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
                    {
                    	actualpos=position ;
                    	if (onSelClicou!=null) onSelClicou.onSelClick() ;
                    	
                    }                		 
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView)
                    {
                    }    		 
           });
    }
    
   public Esel(Context context, AttributeSet attrs)
    {
	//LAYOUT INFLATER
    //Isto Permite Usar este Spinner em um xml das Telas
    super(context, attrs);
    }
    
	public Esel(Context context, AttributeSet attrs,int defStyle)
    {
		//LAYOUT INFLATER
		//Isto Permite Usar este Spinner em um xml das Telas
		super(context, attrs, defStyle);
    }
    
	public void setOnSelClickListener(OnSelClickListener ldc)
	{
		onSelClicou= ldc ;
		
	}
	
    /**
     * An index outside the list gives "".
     */
    public String GetChave()
    {
    	String k ="" ;
    	try {
    	k=chaves.get(actualpos) ; }
    	catch (Exception e)
    	{}
    	return k ;
    }
    
    /**
     * No guard here, so an empty list throws IndexOutOfBoundsException.
     */
    public String GetTexto() 
    {
    	return Textos.get(actualpos) ;
    }
    
    
    
    /**
     * An unknown key leaves the selection unchanged. With duplicate keys the first match wins.
     */
    public void SetChave(String chave)
    {
    	if (chaves.contains(chave))
    	{
    	   int p ;
    	   p=chaves.indexOf(chave) ;
           sp.setSelection(p);
           actualpos=p ;
    	}
    }
    
    public String GetLista()
    {
    	return m_lista ;
    }
    
    
	/**
	 * The default format is "1:Sim;2:Não", which gives keys 1 and 2 with texts Sim and Não.
	 */
	public void SetLista(String lista)
	{	
		SetLista(lista,":",";");
	}
	
	@SuppressWarnings({ "unchecked" })
	public void SetLista(String lista,String SeparadorChaveTexto,String SeparadorItens) 
	{
	  String itemtemp    ;
      int i=0 				 ;
      String [] itens    ;
      String [] item     ;
      String tempchave   ;
      String temptexto   ;
      m_lista=lista ;
      
    	  // A blank list empties both lists, while m_lista still keeps the raw text.
    	  if (lista.trim().length()==0)
    	  {
        	  Textos = new ArrayList<String>();
        	  chaves = new ArrayList<String>();
    	  }
    	  else
    	  {
              // String.split takes a regex, so separators like "|" or "." select differently
              // unless escaped. Trailing empty items are dropped.
              itens = lista.split(SeparadorItens);
              sp = this;      
              chaves = new ArrayList<String>();
              Textos = new ArrayList<String>();
      
    	      for (i=0 ;i < itens.length; i++)
    	      {    		  
    		      itemtemp=itens[i]; //EXTRAIR Item i
    	    	  item =itemtemp.split(SeparadorChaveTexto) ; 
    	    	  tempchave=item[0] ;
    	    	  // Every item needs both parts. An item without the key/text separator throws,
    	    	  // leaving the lists partly filled and the adapter unchanged.
    	    	  temptexto=item[1] ;
    	    	  chaves.add(tempchave) ;
    	    	  Textos.add(temptexto) ;

    	      }
    	  }
    	   // The spinner shows Textos. Each position matches the same position in chaves.
    	   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_dropdown_item_1line,Textos );
    	   sp.setAdapter(adapter) ;
			
	}

	
	
	
	/**
	 * Same as SetLista but tolerant: "5:" or "5" gives key 5 with empty text, and ":" alone gives
	 * an empty key and text.
	 */
	@SuppressWarnings({ "unchecked" })
	public void SetListaComVazios(String lista,String SeparadorChaveTexto,String SeparadorItens) 
	{
	  String itemtemp    ;
      int i=0 				 ;
      String [] itens    ;
      String [] item     ;
      String tempchave   ;
      String temptexto   ;
      m_lista=lista ;
      
    	  if (lista.trim().length()==0)
    	  {
        	  Textos = new ArrayList<String>();
        	  chaves = new ArrayList<String>();
    	  }
    	  else
    	  {
              itens = lista.split(SeparadorItens);
              sp = this;      
              chaves = new ArrayList<String>();
              Textos = new ArrayList<String>();
      
    	      for (i=0 ;i < itens.length; i++)
    	      {    		  
    		      itemtemp=itens[i]; //EXTRAIR Item i
    	    	  item =itemtemp.split(SeparadorChaveTexto) ; 
    	    	  if (item.length>0 )
    	    	  {
        	    	  tempchave=item[0] ;
        	    	  // Item vazio ou sem texto fica com texto vazio
        	    	  temptexto=item.length>1 ? item[1] : "" ;
        	    	  chaves.add(tempchave) ;
        	    	  Textos.add(temptexto) ;
    	    	  }
    	    	  else
    	    	  {
    	    		  chaves.add("") ;
    	    		  Textos.add("") ;
    	    	  }
    	    	  

    	      }
    	  }
    	   ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_dropdown_item_1line,Textos );
    	   sp.setAdapter(adapter) ;
			
	}
	
}
