/*
 * A serializable bundle of filter settings for an animal control screen: an Animal, a Cliente, a
 * reference date string, an active-only flag stored as an int, a filter option and a day count.
 * Each field is only read and written through plain getters and setters.
 */
package ixrivik.elsif;

import java.io.Serializable;

public class MpControloAnimal_Filtros implements Serializable
{
	private static final long serialVersionUID = 2476977629307764937L;
	private Animal mAnimal;
	private Cliente mCliente;
	private String mDataRef;
	private int mSoActivos;
	private int mOp;
	private int mOpNumDias;
	
	/**
	 * Codes for the option stored by setOp; 0 (SemFiltros) is also what a new instance holds.
	 */
	public static final int SemFiltros=0;
	public static final int SemInsComCio=1;
	public static final int SemDiaComInsem=2;
	public static final int SemParAboAposInsem=3;
	public static final int SemCioAposParAbor=4;
	 
	
	public Cliente getCliente() {
		return mCliente;
	}
	
	public void setCliente(Cliente mCliente) {
		this.mCliente = mCliente;
	}
	
	public Animal getAnimal() {
		return mAnimal;
	}
	
	public void setAnimal(Animal mAnimal) {
		this.mAnimal = mAnimal;
	}
	
	public String getDataRef() {
		return mDataRef;
	}
	
	public void setDataRef(String mDataRef) {
		this.mDataRef = mDataRef;
	}

	public int getSoActivos() {
		return mSoActivos;
	}

	public void setSoActivos(int mSoActivos) {
		this.mSoActivos = mSoActivos;
	}

	public int getOp() {
		return mOp;
	}

	public void setOp(int mOp) {
		this.mOp = mOp;
	}

	public int getOpNumDias() {
		return mOpNumDias;
	}

	public void setOpNumDias(int mOpNumDias) {
		this.mOpNumDias = mOpNumDias;
	}
}
