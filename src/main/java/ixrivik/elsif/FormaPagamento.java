/*
 * Holds a code and an amount, set once in the constructor and only read afterwards.
 */
package ixrivik.elsif;

public class FormaPagamento 
{
   String Codigo="";
   double Valor =0 ;
   
   public FormaPagamento(String codigo,double valor)
   {
	Codigo=codigo ;
	Valor=valor ;
   }
 
   
   public String getCodigo()
   {
	   return Codigo ;
   }
	   
   public double getValor()
   {
	   return Valor ;  
   }
   
   

}
