/*
 * Holds a flag, a number and a message, starting at false, zero and empty.
 */
package ixrivik.elsif;

public class FuncoesWEuroGest_Val_Msg_RET  
{
	
	  boolean blnRet ;
	  int     Val    ;
	  String  Msg    ;

	  public FuncoesWEuroGest_Val_Msg_RET()
	  {
	  blnRet=false ;
	   Val=0 ;
	   Msg="" ;
	  }
	
}
