/*
 * A serializable record of one movement line: client, animal, date, type, product, quantities,
 * price, warehouse, seller, and lot, expiry and location data, plus a group of tot* fields for
 * tax, discounts and totals. All fields are public and start as empty strings or zeros. The two
 * full constructors differ only in whether they fill the tot* fields.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class LinhaMov implements Serializable
{
	/**
	 * Fixed so that Java serialization accepts streams written by builds with the same value.
	 * Renaming fields or changing their types still makes older streams incompatible.
	 */
	private static final long serialVersionUID = 3045608145830473946L;
	
	public int NumRegisto=0;
	public String Cliente = "";
	public String Animal = "";
	public String AnimalRaca = "";
	public String Data = "";
	public String Tipo = "";
	public String Semen = "";
	public double Qty = 0;
	public double ArreQty= 0;
	public String Produto = "";
	public String ProdutoDesc = "";
	public String Patologia = "";
	public String Observacao = "";
	public double Preco = 0;
	public String PVP = "";
	public String Armazem = "";
	public String Vendedor = "";
	public int Proforma = 0;    
	public String totUnidade="";
	public String totIvaTab="";
	public double totIvaTaxa=0;
	public String totIvaInc="";
	public double totIliquido=0;
	public double totIvaVal=0;
	public double totDesconto=0;
	public double totDescVal1=0;
	public double totDescVal2=0;
	public double totDescVal3=0;
	public double totDescPer1=0;
	public double totDescPer2=0;
	public double totDescPer3=0;
	public double totTotal=0;
	public String totMovimento="";
	public String GuiaRef = "";  
	public String Lote = "";
	public String DataValidade = "";
	public String DataFabrico = "";
	public String Localizacao = "";
	public double PrecoAplicado=0;
	
	/**
	 * Leaves every field at its declared default, so callers fill the public fields one by one.
	 */
	public LinhaMov()
	{
		
	}
		
    /**
     * Sets every field except the tot* group, which keeps its defaults: empty strings and 0 for
     * the numbers.
     */
    public LinhaMov(int numRegisto, String cliente, String animal, String raca, String data, String tipo, String semen, double qty, double arreQty ,String produto, String produtoDesc, String patologia, String observacao, double preco, String pvp, String armazem, String vendedor, int proforma, String guiaRef, String lote, String dataValidade,String dataFabrico,  String localizacao, double precoAplicado){
    	
    	NumRegisto=numRegisto;
    	Cliente = cliente;
        Animal = animal;
        AnimalRaca = raca;
        Data = data;
        Tipo = tipo;
        Semen = semen;
        Qty = qty;
        ArreQty = arreQty;
        Produto = produto;
        ProdutoDesc = produtoDesc;
        Patologia = patologia;
        Observacao = observacao;
        Preco = preco;
        PVP = pvp;
        Armazem =armazem;
        Vendedor =vendedor;
        Proforma = proforma;
        GuiaRef = guiaRef;
        Lote = lote;
    	DataFabrico =  dataFabrico;
    	DataValidade = dataValidade;
    	Localizacao = localizacao; 
    	PrecoAplicado = precoAplicado;
       }   
    
    /**
     * The parameters put the three discount percentages (totDescPer1..3) before the three discount
     * values (totDescVal1..3), the reverse of the field declarations. Positional calls must follow
     * the parameter order shown here, or the percentages and values end up swapped.
     */
    public LinhaMov(int numRegisto, String cliente, String animal, String raca, String data, String tipo, String semen, double qty, double arreQty ,String produto, String produtoDesc, String patologia, String observacao, double preco, String pvp, String armazem, String vendedor, int proforma,
    				String totUnidade, String totIvaTab, double totIvaTaxa, String totIvaInc, double totIliquido, double totIvaVal, double totDesconto, double totDescPer1, double totDescPer2, double totDescPer3, double totDescVal1, double totDescVal2, double totDescVal3, double totTotal, String totMovimento, String guiaRef, String lote, String dataValidade, String dataFabrico, String localizacao, double precoAplicado){
    	
    	NumRegisto=numRegisto;
    	Cliente = cliente;
        Animal = animal;
        AnimalRaca = raca;
        Data = data;
        Tipo = tipo;
        Semen = semen;
        Qty = qty;
        ArreQty = arreQty;
        Produto = produto;
        ProdutoDesc = produtoDesc;
        Patologia = patologia;
        Observacao = observacao;
        Preco = preco;
        PVP = pvp;
        Armazem =armazem;
        Vendedor =vendedor;
        Proforma = proforma;
        GuiaRef = guiaRef;
        this.totUnidade = totUnidade;
        this.totIvaTab = totIvaTab;
        this.totIvaTaxa = totIvaTaxa;
        this.totIvaInc = totIvaInc;
        this.totIliquido = totIliquido;
        this.totIvaVal = totIvaVal;
        this.totDesconto = totDesconto;
        this.totDescVal1=totDescVal1;
        this.totDescVal2=totDescVal2;
        this.totDescVal3=totDescVal3;
        this.totDescPer1=totDescPer1;
        this.totDescPer2=totDescPer2;
        this.totDescPer3=totDescPer3;
        this.totTotal = totTotal;        
        this.totMovimento = totMovimento;
        Lote = lote;
    	DataFabrico =  dataFabrico;
    	DataValidade = dataValidade;
    	Localizacao = localizacao; 
    	PrecoAplicado = precoAplicado;
       }     
}
