package ixrivik.elsif;

import java.util.HashMap;

/**
 * Reads the connection settings a configuration QR code carries. The contents are lines: the
 * first names the application the code is meant for (the tag given to the constructor), each
 * following one is key=value, e.g.
 * <pre>
 * WEuroGest
 * WS_Address=servidor
 * WS_Port=8080
 * WS_SQLServer=...
 * </pre>
 * getValue throws for a key the code does not carry, so a code for another application or a
 * cancelled scan reads as unusable.
 */
public class QRCodeConfig {

	private String mAppTag="";
	private HashMap<String, String> mValores=new HashMap<String, String>();
	
	public QRCodeConfig(String appTag) {
		mAppTag=appTag;
	}
	
	/**
	 * Parses the scanned text. Returns false, and keeps no values, when it is empty or its first
	 * line is not the application tag.
	 */
	public boolean Init(String conteudo) {
		mValores.clear();
		if (conteudo==null) return false;
		
		String[] linhas=conteudo.split("\r\n|\n|\r");
		if (linhas.length==0 || !linhas[0].trim().equals(mAppTag)) return false;
		
		for (int i=1;i<linhas.length;i++){
			String linha=linhas[i].trim();
			int pos=linha.indexOf('=');
			if (pos>0){
				mValores.put(linha.substring(0, pos).trim(), linha.substring(pos+1).trim());
			}
		}
		return true;
	}
	
	public String getValue(String chave) throws Exception {
		if (!mValores.containsKey(chave)){
			throw new Exception("O QRCode não contém o valor " + chave);
		}
		return mValores.get(chave);
	}
}
