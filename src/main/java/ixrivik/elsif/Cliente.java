/*
 * Serializable record of one customer, with every field public and set either directly or through
 * a constructor. Strings start empty and numbers start at 0, so a field is null only if a caller
 * passes null.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class Cliente implements Serializable{

    /**
     * Fixed, so serialized customers keep matching this class while the value stays the same.
     */
    private static final long serialVersionUID = -7646955431540135607L;

    public int NumRegisto=0;
    public String Codigo="";
    public String Descricao="";
    public String NumSercla="";
    public String Morada="";
    public String Localidade="";
    public String CodigoPostal="";
    public String Contribuinte="";
    public int Diversos=0;
    public int FormulaIva=0;
    public int CondPag=0;
    public String Deferencia="";
    public int RGPD=0;

    public Cliente() {

    }

    /**
     * Sets only the identifying fields; the address, tax and payment fields keep their defaults.
     */
    public Cliente(int lNumRegisto, String lCodigo,String lDescricao, String lNumSercla) {
        this.NumRegisto=lNumRegisto;
        this.Codigo=lCodigo;
        this.Descricao=lDescricao;
        this.NumSercla=lNumSercla;
    }

    public Cliente(int lNumRegisto, String lCodigo,String lDescricao,
                   String lNumSercla,String lMorada,String lLocalidade,
                   String lContribuinte,int lDiversos,int lFormulaIva,int lCondPag,
                   String lDeferencia,String lCodigoPostal,int lRGPD) {
        this.NumRegisto=lNumRegisto;
        this.Codigo=lCodigo;
        this.Descricao=lDescricao;
        this.NumSercla=lNumSercla;
        this.Morada=lMorada;
        this.Localidade=lLocalidade;
        this.Contribuinte=lContribuinte;
        this.Diversos=lDiversos;
        this.FormulaIva=lFormulaIva;
        this.CondPag=lCondPag;
        this.Deferencia=lDeferencia;
        this.CodigoPostal=lCodigoPostal;
        this.RGPD=lRGPD;
    }

}
