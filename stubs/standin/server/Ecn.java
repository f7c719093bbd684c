/*
 * Stand-in for the third-party ECN service the app reaches at the fixed addresses ECN.java and
 * frmImporta name (the ASMX service ECNService.asmx and the data files under http://<host>/temp/),
 * answered on the same port through the JVM HTTP proxy. It keeps the transactions in the
 * head-office store: update requests (5024) are answered with a data file built from the
 * head-office data of that vendor and supplier (5025, fixed-width records a..j), and documents
 * (5026) are recorded and integrated.
 */
package standin.server;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

/**
 * Executa switches on the request's operation and answers from the Sede store; the writing steps
 * run while holding the Sede object's lock. An update message needs "5024" at offset 30. Once it
 * is recorded, a vendor and supplier pair that Destino maps to a company gets a file written into
 * temp by Registos, plus a 5025 row holding the highest history NumRegisto. Registos pads each row
 * with spaces to its widest field end and right-aligns numbers, while Campo and Valor cut fields
 * back out of message lines. A document message is read as UTF-8, or as ISO-8859-1 when that
 * fails. Its lines are inserted unless MovCliente already holds its type, number and year.
 */
class Ecn {

	/** A fixed-width field: column name, 0-based start, width. */
	private record Campo(String nome, int inicio, int tam) {
	}

	private static Campo C(String nome, int inicio, int tam) {
		return new Campo(nome, inicio, tam);
	}

	// Data file records, as frmImporta's ECN_Insert* read them.
	private static final Campo[] REG_A = { C("Armazem", 1, 3), C("TabDescontosMandaDataVazia", 4, 1), C("TipoPreco", 5, 1),
			C("Preco", 6, 1), C("TipoDesconto", 7, 1), C("Desconto1", 8, 1), C("Desconto2", 9, 1), C("Desconto3", 10, 1),
			C("DecimaisPreco", 11, 1), C("DecimaisQuantidade", 12, 1), C("DecimaisGeral", 13, 1), C("VendedorNome", 14, 30),
			C("Fornecedor_CodigoECN", 44, 4), C("Fornecedor_Contribuinte", 48, 9), C("NomeEmpresa", 57, 50),
			C("AlteraPrecos", 107, 1), C("AlteraDescontos", 108, 1), C("TipoRec", 109, 3), C("UltNumeroRec", 112, 8),
			C("MovimentaClientesBloqueados", 120, 1), C("EmpresaCab1", 121, 50), C("EmpresaCab2", 171, 50),
			C("EmpresaCab3", 221, 50), C("EmpresaCab4", 271, 50), C("EmpresaCab5", 321, 50), C("EmpresaCab6", 371, 50),
			C("EmpresaCab7", 421, 50), C("TipoRec1", 471, 3), C("UltNumeroRec1", 474, 8), C("PodeLancarZero", 484, 1),
			C("FornecedorDefault", 485, 10), C("ProdutoDefault", 495, 15), C("SubCentro", 510, 50),
			C("ArmazemDescricao", 560, 50) };
	// LimiteCredito is read from 405 with 15 characters, overlapping Desconto1 at 419: it is
	// written in 14, and the numbers are right-aligned, so 419 stays blank.
	private static final Campo[] REG_B = { C("Codigo", 1, 10), C("Descricao", 11, 50), C("Deferencia", 61, 20),
			C("Morada", 81, 50), C("Localidade", 131, 50), C("CodigoPostal", 181, 41), C("Contribuinte", 222, 15),
			C("Situacao", 237, 1), C("Telefone", 238, 30), C("Telemovel", 268, 30), C("Fax", 298, 30), C("Email", 328, 75),
			C("Precario", 403, 1), C("LimiteCredito", 405, 14), C("Desconto1", 419, 6), C("Desconto2", 425, 6),
			C("Desconto3", 431, 6), C("Saldo", 437, 15), C("NumSercla", 452, 10), C("DecValor", 462, 1), C("DecDesc", 463, 1),
			C("DecIva", 464, 1), C("DecMerLin", 465, 1), C("DecDescLin", 466, 1), C("DecIvaLin", 467, 1),
			C("DecMerGeral", 468, 1), C("DecDescGeral", 469, 1), C("DecIvaGeral", 470, 1), C("DecTotalGeral", 471, 1),
			C("ArreValor", 472, 1), C("ArreDesc", 473, 1), C("ArreIva", 474, 1), C("ArreMerLin", 475, 1),
			C("ArreDescLin", 476, 1), C("ArreIvaLin", 477, 1), C("ArreMerGeral", 478, 1), C("ArreDescGeral", 479, 1),
			C("ArreIvaGeral", 480, 1), C("ArreTotalGeral", 481, 1), C("FormulaIVA", 482, 1), C("Diversos", 483, 1),
			C("CodigoPostal_Codigo", 484, 10), C("CondPag", 494, 6), C("Grupo", 500, 35), C("Familia", 535, 35),
			C("Subfamilia", 570, 35) };
	private static final Campo[] REG_C = { C("Codigo", 1, 15), C("Descricao", 16, 50), C("Situacao", 66, 1),
			C("Unidade", 67, 3), C("IvaIncluido", 70, 1), C("TaxaIva", 71, 6), C("PrecoVenda1", 77, 15),
			C("PrecoVenda2", 92, 15), C("PrecoVenda3", 107, 15), C("PrecoVenda4", 122, 15), C("Desconto1", 137, 6),
			C("Desconto2", 143, 6), C("Desconto3", 149, 6), C("Lote", 155, 1), C("Existencia", 156, 15),
			C("QtyConverteEtiquetas", 171, 15), C("UltPrecoCompra", 186, 15), C("UltPrecoCusto", 201, 15),
			C("PrecoMedioCusto", 216, 15), C("PrecoVenda5", 231, 15), C("PrecoVenda6", 246, 15), C("PrecoVenda7", 261, 15),
			C("ValorImposto", 276, 15), C("TabIva", 291, 2), C("Grupo", 293, 35), C("Familia", 328, 35),
			C("Subfamilia", 363, 35) };
	private static final Campo[] REG_D = { C("Codigo", 1, 1), C("Descricao", 2, 25) };
	private static final Campo[] REG_E = { C("NumSanitario", 1, 11), C("Descricao", 12, 50), C("Tipo", 62, 50),
			C("Raca", 112, 50), C("Activo", 162, 3), C("ProprietarioActual", 165, 10), C("DiasQuebraParto", 175, 6),
			C("DiasGestacao", 181, 6) };
	private static final Campo[] REG_F = { C("NumSanitario", 1, 11), C("Descricao", 12, 50), C("Tipo", 62, 50),
			C("Raca", 112, 50), C("Activo", 162, 3), C("Fornecedor", 165, 10), C("Produto", 175, 15) };
	private static final Campo[] REG_G = { C("Codigo", 1, 3), C("Descricao", 4, 30), C("UltNumero", 34, 8),
			C("UltData", 42, 10), C("UltHash", 52, 200), C("AfectaCli", 252, 2), C("AfectaStk", 254, 2) };
	private static final Campo[] REG_H = { C("Codigo", 1, 2), C("Descricao", 3, 50), C("ArmazemINS", 53, 3),
			C("CodigoInseminador", 56, 3) };
	private static final Campo[] REG_I = { C("Data", 1, 10), C("Cliente", 11, 10), C("Movimento", 21, 3),
			C("NumSanitario_Animal", 24, 11), C("NumSanitario_Semen", 35, 11), C("Patologia", 46, 50), C("Produto", 96, 15),
			C("ProdutoDescricao", 111, 50), C("Quantidade", 161, 15), C("Preco", 176, 15), C("DescontoPer1", 191, 6),
			C("DescontoPer2", 197, 6), C("DescontoPer3", 203, 6), C("IvaTaxa", 209, 6) };
	private static final Campo[] REG_J = { C("Produto", 1, 15), C("Armazem", 16, 3), C("Existencia", 49, 15) };

	// Document message (5026) lines, as ECN.ProcessaFactura writes them.
	private static final Campo[] MSG_C = { C("Tipo", 1, 3), C("Numero", 4, 8), C("Ano", 12, 4), C("Data", 16, 10),
			C("Cliente", 26, 10), C("ClienteDescricao", 36, 50), C("Contribuinte", 86, 15), C("Deferencia", 101, 20),
			C("Morada", 121, 50), C("Localidade", 171, 50), C("CodigoPostal", 221, 10), C("Vendedor", 231, 2),
			C("Armazem", 233, 3), C("TabIva1", 236, 2), C("TabIva2", 238, 2), C("TabIva3", 240, 2), C("TabIva4", 242, 2),
			C("TabIva5", 244, 2), C("TabIva6", 246, 2), C("TaxaIva1", 248, 6), C("TaxaIva2", 254, 6), C("TaxaIva3", 260, 6),
			C("TaxaIva4", 266, 6), C("TaxaIva5", 272, 6), C("TaxaIva6", 278, 6), C("Iliquido1", 284, 20),
			C("Iliquido2", 304, 20), C("Iliquido3", 324, 20), C("Iliquido4", 344, 20), C("Iliquido5", 364, 20),
			C("Iliquido6", 384, 20), C("Desconto1", 404, 20), C("Desconto2", 424, 20), C("Desconto3", 444, 20),
			C("Desconto4", 464, 20), C("Desconto5", 484, 20), C("Desconto6", 504, 20), C("Iva1", 524, 20),
			C("Iva2", 544, 20), C("Iva3", 564, 20), C("Iva4", 584, 20), C("Iva5", 604, 20), C("Iva6", 624, 20),
			C("TotalIliquido", 644, 20), C("TotalDesconto", 664, 20), C("TotalIva", 684, 20), C("TotalGeral", 704, 20),
			C("Hash", 724, 200), C("HashControl", 924, 6), C("NotaCertificacao", 930, 100), C("Utilizador", 1030, 2),
			C("CondPag", 1086, 6), C("PagaComo", 1092, 2) };
	private static final Campo[] MSG_P = { C("Tipo", 1, 3), C("Numero", 4, 8), C("Ano", 12, 4), C("Data", 16, 10),
			C("Cliente", 26, 10), C("Vendedor", 36, 2), C("Armazem", 38, 3), C("Movimento", 41, 3),
			C("NumSanitario_Animal", 44, 11), C("NumSanitario_Semen", 55, 11), C("Patologia", 66, 50),
			C("Produto", 116, 15), C("ProdutoDescricao", 131, 50), C("Quantidade", 181, 20), C("PVP", 201, 1),
			C("Preco", 202, 20), C("DescontoPer1", 222, 6), C("DescontoPer2", 228, 6), C("DescontoPer3", 234, 6),
			C("DescontoVal1", 240, 20), C("DescontoVal2", 260, 20), C("DescontoVal3", 280, 20), C("IvaTabela", 300, 2),
			C("IvaTaxa", 302, 6), C("Iliquido", 308, 20), C("Desconto", 328, 20), C("Iva", 348, 20), C("Total", 368, 20),
			C("ObsLinha", 388, 100), C("Utilizador", 488, 2), C("Unidade", 544, 3) };
	private static final Campo[] MSG_V = { C("NumSanitario", 1, 11), C("Descricao", 12, 50), C("Tipo", 62, 50),
			C("Raca", 112, 50), C("Activo", 162, 3), C("DiasQuebraParto", 165, 6), C("DiasGestacao", 171, 6),
			C("ProprietarioActual", 177, 10) };
	private static final Campo[] MSG_S = { C("NumSanitario", 1, 11), C("Descricao", 12, 50), C("Tipo", 62, 50),
			C("Raca", 112, 50), C("Activo", 162, 3), C("Fornecedor", 165, 10), C("Produto", 175, 15) };

	private final Sede sede;
	final File temp;

	Ecn(Sede sede) {
		this.sede = sede;
		temp = new File(sede.pasta, "temp");
		temp.mkdirs();
	}

	/** One ECN operation; the answer text, "" being the empty answer. */
	String Executa(Servidor.Pedido p) throws Exception {
		String vend = p.Texto("codecnvend").trim();
		String forn = p.Texto("codfor").trim();
		switch (p.op) {
		case "verinternet":
			return String.valueOf(sede.Inteiro("select count(*) from Empresas where ifnull(Fornecedor_CodigoECN,'')<>''"));
		case "TestaUltimaTransaccaoMSG":
			return Destino(vend, forn) == null
					? "O vendedor ECN " + vend + " não está associado ao fornecedor " + forn + " (transacção " + p.Texto("transteste") + ")."
					: "";
		case "TestaUltimaTransaccao": {
			// 5024: an update request still being treated; any other: that transaction exists.
			String t = p.Texto("transteste").trim();
			return String.valueOf(sede.Inteiro("select count(*) from EcnTransaccoes where CodEcnVendedor=? and CodFornecedor=?"
					+ " and Transaccao=? and (Transaccao<>'5024' or Estado='P')", vend, forn, t) > 0);
		}
		case "TabelasPDACheck": {
			String d = sede.Texto("select max(Data) from EcnTransaccoes where CodEcnVendedor=? and CodFornecedor=? and Transaccao='5025'",
					vend, forn);
			return (d == null ? "0001-01-01 00:00:00" : d).replace(' ', 'T');
		}
		case "TabelasPDA_Vet": {
			String n = sede.Texto("select NomeFicheiro from EcnTransaccoes where CodEcnVendedor=? and CodFornecedor=? and Transaccao='5025'"
					+ " order by NumRegisto desc limit 1", vend, forn);
			return n == null ? "" : n;
		}
		case "PedidoActualizacaoPDA":
			return String.valueOf(PedidoActualizacao(p.Texto("filename"), Base64.getMimeDecoder().decode(p.Texto("amsg")), vend, forn,
					p.Texto("utiliz")));
		case "FacturaVet":
			return String.valueOf(Factura(p.Texto("filename"), Base64.getMimeDecoder().decode(p.Texto("amsg")), vend, forn,
					p.Texto("utiliz")));
		default:
			throw new Exception("Operação desconhecida: " + p.op);
		}
	}

	/** The company and vendor these ECN codes stand for, or null. */
	private String[] Destino(String codEcnVendedor, String codFornecedor) throws Exception {
		List<Object[]> r = sede.Linhas("select v.Sede_Empresa, v.Codigo from Vendedores v join Empresas e on e.Codigo=v.Sede_Empresa"
				+ " where e.Fornecedor_CodigoECN=? and v.Sede_CodigoECN=?", codFornecedor, codEcnVendedor);
		return r.isEmpty() ? null : new String[] { r.get(0)[0].toString(), r.get(0)[1].toString() };
	}

	/** Records a 5024 request and treats it at once: builds the data file and records it as 5025. */
	private long PedidoActualizacao(String ficheiro, byte[] msg, String vend, String forn, String utiliz) throws Exception {
		String m = new String(msg, StandardCharsets.ISO_8859_1);
		if (m.length() < 34 || !m.startsWith("5024", 30))
			return -1;
		synchronized (sede) {
			long id = sede.Insere("insert into EcnTransaccoes (CodEcnVendedor, CodFornecedor, Transaccao, NomeFicheiro, Mensagem,"
					+ " Utilizador, Data, Estado) values (?,?,'5024',?,?,?,?,'P')", vend, forn, ficheiro, m, utiliz, Sede.Agora());
			String[] dest = Destino(vend, forn);
			if (dest != null) {
				sede.AbreAno(dest[0], dest[1]);
				LocalDateTime agora = LocalDateTime.now();
				String nome = "E" + forn + "R" + vend + "T5025N" + agora.format(DateTimeFormatter.ofPattern("yyMMddHHmmss")) + ".ecn";
				// The history rows go from the vendor's last delivery on: its last company file or data file.
				int desde = sede.Inteiro("select max(UltHist) from (select UltHist from Importacoes where Empresa=? and Vendedor=?"
						+ " union all select UltHist from EcnTransaccoes where Sede_Empresa=? and CodEcnVendedor=? and CodFornecedor=?"
						+ " and Transaccao='5025')", dest[0], dest[1], dest[0], vend, forn);
				int ate = sede.Inteiro("select max(NumRegisto) from MovProdutoHist where Sede_Empresa=?", dest[0]);
				Files.write(new File(temp, nome).toPath(), FicheiroDados(dest[0], dest[1], desde).getBytes(StandardCharsets.ISO_8859_1));
				sede.Exec("insert into EcnTransaccoes (Sede_Empresa, CodEcnVendedor, CodFornecedor, Transaccao, NomeFicheiro, Data, Estado,"
						+ " UltHist) values (?,?,?,'5025',?,?,'T',?)", dest[0], vend, forn, nome, agora.format(Sede.DATA_HORA), ate);
				sede.Exec("update EcnTransaccoes set Sede_Empresa=?, Estado='T' where NumRegisto=?", dest[0], id);
			}
			return id;
		}
	}

	/**
	 * The data file for a vendor: records a..j, one per line, padded to full width. The device keeps
	 * its history across an ECN import, so the i records carry only the head-office rows after
	 * NumRegisto desde that did not come from this vendor's own device.
	 */
	private String FicheiroDados(String emp, String vend, int desde) throws Exception {
		StringBuilder sb = new StringBuilder();
		Registos(sb, 'a', REG_A, "Config where Sede_Empresa=? and Sede_Vendedor=?", emp, vend);
		Registos(sb, 'b', REG_B, "Clientes where Sede_Empresa=? order by Codigo", emp);
		Registos(sb, 'c', REG_C, "Produtos where Sede_Empresa=? order by Codigo", emp);
		Registos(sb, 'd', REG_D, "PagaComo where Sede_Empresa=? order by Codigo", emp);
		Registos(sb, 'e', REG_E, "Animais where Sede_Empresa=? order by NumSanitario", emp);
		Registos(sb, 'f', REG_F, "Semen where Sede_Empresa=? order by NumSanitario", emp);
		Registos(sb, 'g', REG_G, "TipoMov where Sede_Empresa=? and Sede_Vendedor=? order by Codigo", emp, vend);
		Registos(sb, 'h', REG_H, "Vendedores where Sede_Empresa=? order by Codigo", emp);
		Registos(sb, 'i', REG_I, "MovProdutoHist where Sede_Empresa=? and NumRegisto>? and ifnull(Sede_Vendedor,'')<>?"
				+ " order by Data, NumRegisto", emp, desde, vend);
		Registos(sb, 'j', REG_J, "ArmazensExistencias where Sede_Empresa=? order by Produto, Armazem", emp);
		return sb.toString();
	}

	private void Registos(StringBuilder sb, char letra, Campo[] campos, String origem, Object... p) throws Exception {
		StringBuilder cols = new StringBuilder();
		int largura = 1;
		for (Campo c : campos) {
			cols.append(cols.length() == 0 ? "" : ",").append(c.nome());
			largura = Math.max(largura, c.inicio() + c.tam());
		}
		for (Object[] l : sede.Linhas("select " + cols + " from " + origem, p)) {
			char[] linha = new char[largura];
			java.util.Arrays.fill(linha, ' ');
			linha[0] = letra;
			for (int i = 0; i < campos.length; i++) {
				String s = l[i] == null ? "" : l[i] instanceof Number ? Numero(l[i]) : l[i].toString();
				if (s.length() > campos[i].tam())
					s = s.substring(0, campos[i].tam());
				int pos = l[i] instanceof Number ? campos[i].inicio() + campos[i].tam() - s.length() : campos[i].inicio();
				s.getChars(0, s.length(), linha, pos);
			}
			sb.append(linha).append("\r\n");
		}
	}

	private static String Numero(Object n) {
		return new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
	}

	/**
	 * Records a 5026 document and integrates it (header C, lines P, animals V, semen S), once per
	 * document; returns the record number (>0 = accepted) or 0 when refused.
	 */
	private long Factura(String ficheiro, byte[] msg, String vend, String forn, String utiliz) throws Exception {
		String m;
		try {
			m = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(msg)).toString();
		} catch (CharacterCodingException e) {
			m = new String(msg, StandardCharsets.ISO_8859_1);
		}
		String[] linhas = m.split("\r\n");
		String[] dest = Destino(vend, forn);
		synchronized (sede) {
			if (dest == null || linhas[0].length() < 34 || !linhas[0].startsWith("5026", 30)) {
				sede.Exec("insert into EcnTransaccoes (CodEcnVendedor, CodFornecedor, Transaccao, NomeFicheiro, Mensagem, Utilizador, Data,"
						+ " Estado) values (?,?,'5026',?,?,?,?,'R')", vend, forn, ficheiro, m, utiliz, Sede.Agora());
				return 0;
			}
			String emp = dest[0];
			String doc = null;
			for (String l : linhas)
				if (l.startsWith("C"))
					doc = l;
			if (doc == null)
				return 0;
			String tipo = Valor(doc, MSG_C, "Tipo"), numero = Valor(doc, MSG_C, "Numero"), ano = Valor(doc, MSG_C, "Ano");
			// A document sent again (the device resends until it gets an answer) is accepted once.
			boolean repetido = sede.Texto("select NumRegisto from MovCliente where Sede_Empresa=? and Tipo=? and Numero=? and Ano=?",
					emp, tipo, numero, ano) != null;
			long id = sede.Insere("insert into EcnTransaccoes (Sede_Empresa, CodEcnVendedor, CodFornecedor, Transaccao, NomeFicheiro,"
					+ " Mensagem, Utilizador, Data, Estado) values (?,?,?,'5026',?,?,?,?,?)", emp, vend, forn, ficheiro, m, utiliz,
					Sede.Agora(), repetido ? "D" : "I");
			if (repetido)
				return id;
			for (String l : linhas) {
				if (l.startsWith("C")) {
					Insere("MovCliente", MSG_C, l, "Sede_Empresa, Sede_Vendedor, Sede_Origem, Sede_DataIntegracao, Integrado, EnviadoECN",
							emp, dest[1], "ECN", Sede.Agora(), "S", "S");
					sede.AvancaSerie(emp, dest[1], tipo, numero, Valor(l, MSG_C, "Data"), Valor(l, MSG_C, "Hash"));
				} else if (l.startsWith("P")) {
					Insere("MovProduto", MSG_P, l, "Sede_Empresa, Integrado", emp, "S");
					if (!Valor(l, MSG_P, "NumSanitario_Animal").isEmpty() && sede.Inteiro("select count(*) from MovProdutoHist"
							+ " where Sede_Empresa=? and Data=? and Cliente=? and Movimento=? and NumSanitario_Animal=? and ifnull(Produto,'')=?",
							emp, Valor(l, MSG_P, "Data"), Valor(l, MSG_P, "Cliente"), Valor(l, MSG_P, "Movimento"),
							Valor(l, MSG_P, "NumSanitario_Animal"), Valor(l, MSG_P, "Produto")) == 0)
						sede.Exec("insert into MovProdutoHist (Sede_Empresa, Sede_Vendedor, Data, Vendedor, Cliente, Movimento, NumSanitario_Animal,"
								+ " NumSanitario_Semen, Patologia, Produto, ProdutoDescricao, Quantidade, Preco, DescontoPer1, DescontoPer2,"
								+ " DescontoPer3, IvaTaxa, ObsLinha, NR_MovPro, DataSys) select Sede_Empresa, ?, Data, Vendedor, Cliente, Movimento,"
								+ " NumSanitario_Animal, NumSanitario_Semen, Patologia, Produto, ProdutoDescricao, Quantidade, Preco,"
								+ " DescontoPer1, DescontoPer2, DescontoPer3, IvaTaxa, ObsLinha, 0, ? from MovProduto where NumRegisto="
								+ "last_insert_rowid()", dest[1], Sede.Agora());
				} else if (l.startsWith("V")) {
					if (sede.Exec("update Animais set ProprietarioActual=? where Sede_Empresa=? and NumSanitario=?",
							Valor(l, MSG_V, "ProprietarioActual"), emp, Valor(l, MSG_V, "NumSanitario")) == 0)
						Insere("Animais", MSG_V, l, "Sede_Empresa", emp);
				} else if (l.startsWith("S")) {
					if (sede.Texto("select NumRegisto from Semen where Sede_Empresa=? and NumSanitario=?", emp, Valor(l, MSG_S, "NumSanitario")) == null)
						Insere("Semen", MSG_S, l, "Sede_Empresa", emp);
				}
			}
			return id;
		}
	}

	/** Inserts one message line into a head-office table: its fields plus the extra columns given. */
	private void Insere(String tabela, Campo[] campos, String linha, String extras, Object... valoresExtra) throws Exception {
		StringBuilder cols = new StringBuilder();
		StringBuilder marcas = new StringBuilder();
		Object[] valores = new Object[campos.length + valoresExtra.length];
		for (int i = 0; i < campos.length; i++) {
			cols.append(campos[i].nome()).append(',');
			marcas.append("?,");
			valores[i] = Campo(linha, campos[i]);
		}
		for (int i = 0; i < valoresExtra.length; i++) {
			marcas.append(i == 0 ? "?" : ",?");
			valores[campos.length + i] = valoresExtra[i];
		}
		sede.Exec("insert into " + tabela + " (" + cols + extras + ") values (" + marcas + ")", valores);
	}

	/** The trimmed field; what the line does not reach is "". */
	private static String Campo(String linha, Campo c) {
		if (linha.length() <= c.inicio())
			return "";
		return linha.substring(c.inicio(), Math.min(linha.length(), c.inicio() + c.tam())).trim();
	}

	private static String Valor(String linha, Campo[] campos, String nome) {
		for (Campo c : campos)
			if (c.nome().equals(nome))
				return Campo(linha, c);
		throw new IllegalArgumentException(nome);
	}

	/** The data file of http://<host>/temp/<name>; null when there is none by that name. */
	File Ficheiro(String nome) {
		if (nome.isEmpty() || nome.contains("/") || nome.contains("\\") || nome.contains(".."))
			return null;
		File f = new File(temp, nome);
		return f.isFile() ? f : null;
	}
}
