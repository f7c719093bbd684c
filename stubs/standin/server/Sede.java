/*
 * Stand-in for the head office behind the import service: the company's ERP database (a SQLite
 * store made from seed.sql) and the work the service does on it: the company file a device
 * imports, the integration of the file a device exports, the device RSA keys, the ECN data file.
 * All access goes through one connection, guarded by this object's lock.
 */
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.spongycastle.crypto.engines.BlowfishEngine;
import org.spongycastle.crypto.paddings.ISO10126d2Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

class Sede {

	static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** Tables of the company file; the last five go empty. */
	static final String[] TABELAS_EMPRESA = { "Config", "Vendedores", "Clientes", "Produtos", "Semen",
			"Animais", "Armazens", "ArmazensExistencias", "PagaComo", "TipoMov", "TabIva", "TabMotivosIseIva",
			"TabTipoMovSeriesAT", "MovProdutoHist", "Movimentos", "MovCliente", "MovProduto",
			"ImpostosMovProduto", "ECU4_EPagamentos_Transactions" };

	final File pasta;
	final File saida;
	final File entrada;
	private final Connection bd;

	Sede(File pasta) throws Exception {
		this.pasta = pasta;
		saida = new File(pasta, "saida");
		entrada = new File(pasta, "entrada");
		saida.mkdirs();
		entrada.mkdirs();
		File f = new File(pasta, "sede.db");
		boolean nova = !f.exists();
		// Registers the driver with DriverManager for this class loader too (each Robolectric sandbox has its own).
		Class.forName("org.sqlite.JDBC");
		bd = DriverManager.getConnection("jdbc:sqlite:" + f.getPath());
		if (nova) {
			try (Statement st = bd.createStatement()) {
				st.executeUpdate(LeSemente());
			} catch (Exception e) {
				bd.close();
				f.delete();
				throw e;
			}
		}
	}

	void Fecha() {
		try {
			bd.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** seed.sql: -Dstandin.server.seed, the class path, or stubs/standin/server/ under the working or a parent folder. */
	private static String LeSemente() throws Exception {
		String prop = System.getProperty("standin.server.seed");
		if (prop != null)
			return Files.readString(new File(prop).toPath());
		try (InputStream in = Sede.class.getResourceAsStream("seed.sql")) {
			if (in != null)
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/standin/server/seed.sql");
			if (f.exists())
				return Files.readString(f.toPath());
		}
		throw new Exception("seed.sql não encontrado (defina -Dstandin.server.seed)");
	}

	// ------------------------------------------------------------------ SQL helpers

	private PreparedStatement Prepara(String sql, Object... p) throws SQLException {
		PreparedStatement ps = bd.prepareStatement(sql);
		for (int i = 0; i < p.length; i++)
			ps.setObject(i + 1, p[i]);
		return ps;
	}

	synchronized int Exec(String sql, Object... p) throws SQLException {
		try (PreparedStatement ps = Prepara(sql, p)) {
			return ps.executeUpdate();
		}
	}

	synchronized List<Object[]> Linhas(String sql, Object... p) throws SQLException {
		List<Object[]> r = new ArrayList<>();
		try (PreparedStatement ps = Prepara(sql, p); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] l = new Object[n];
				for (int i = 0; i < n; i++)
					l[i] = rs.getObject(i + 1);
				r.add(l);
			}
		}
		return r;
	}

	/** First column of the first row, as text; null when there is no row or the value is null. */
	synchronized String Texto(String sql, Object... p) throws SQLException {
		List<Object[]> r = Linhas(sql, p);
		return r.isEmpty() || r.get(0)[0] == null ? null : r.get(0)[0].toString();
	}

	synchronized int Inteiro(String sql, Object... p) throws SQLException {
		String t = Texto(sql, p);
		return t == null ? 0 : (int) Double.parseDouble(t);
	}

	/** Inserts and returns the new NumRegisto. */
	synchronized long Insere(String sql, Object... p) throws SQLException {
		Exec(sql, p);
		return Long.parseLong(Texto("select last_insert_rowid()"));
	}

	static String Txt(Object o) {
		return o == null ? null : o.toString();
	}

	static String Agora() {
		return LocalDateTime.now().format(DATA_HORA);
	}

	/** Columns (name, type, default) of a table of the given schema. */
	synchronized List<String[]> Colunas(String esquema, String tabela) throws SQLException {
		List<String[]> r = new ArrayList<>();
		for (Object[] l : Linhas("PRAGMA " + esquema + ".table_info(" + tabela + ")"))
			r.add(new String[] { l[1].toString(), l[2] == null ? "" : l[2].toString(), l[4] == null ? null : l[4].toString() });
		return r;
	}

	/** The device's columns of a head-office table: all but NumRegisto and the Sede_ ones. */
	List<String[]> ColunasEmpresa(String tabela) throws SQLException {
		List<String[]> r = new ArrayList<>();
		for (String[] c : Colunas("main", tabela))
			if (!c[0].equalsIgnoreCase("NumRegisto") && !c[0].startsWith("Sede_"))
				r.add(c);
		return r;
	}

	/** The device columns of a head-office table that the attached file "d" also has (comma list, with alias). */
	private String Comuns(String tabela, String alias, String... excepto) throws SQLException {
		List<String> dCols = new ArrayList<>();
		for (String[] c : Colunas("d", tabela))
			dCols.add(c[0].toLowerCase(Locale.ROOT));
		List<String> ex = new ArrayList<>();
		for (String e : excepto)
			ex.add(e.toLowerCase(Locale.ROOT));
		StringBuilder sb = new StringBuilder();
		for (String[] c : ColunasEmpresa(tabela)) {
			String n = c[0].toLowerCase(Locale.ROOT);
			if (dCols.contains(n) && !ex.contains(n))
				sb.append(sb.length() == 0 ? "" : ",").append(alias == null ? "" : alias + ".").append(c[0]);
		}
		return sb.toString();
	}

	private boolean ExisteEmD(String tabela) throws SQLException {
		return Inteiro("select count(*) from d.sqlite_master where type='table' and name=? collate nocase", tabela) > 0;
	}

	// ------------------------------------------------------------------ companies and vendors

	/** The company whose ERP database and login are these, or null. */
	String Empresa(String db, String u, String p) throws SQLException {
		return Texto("select Codigo from Empresas where SQLDatabase=? collate nocase and SQLLogin=? and SQLPassword=?",
				db == null ? "" : db.trim(), u, p);
	}

	boolean ExisteVendedor(String empresa, String vendedor) throws SQLException {
		return Texto("select Codigo from Vendedores where Sede_Empresa=? and Codigo=?", empresa, vendedor) != null;
	}

	/** Documents of this user (vendor code or user code) received and not yet integrated. */
	int DocumentosPorProcessar(String utilizador, String db, String u, String p) throws SQLException {
		String emp = Empresa(db, u, p);
		if (emp == null)
			return -1;
		String vend = Texto("select Codigo from Vendedores where Sede_Empresa=? and (Codigo=? or Sede_Utilizador=?)",
				emp, utilizador, utilizador);
		return Inteiro("select count(*) from Envios where Vendedor=? and Estado='P'", vend == null ? utilizador : vend);
	}

	/**
	 * The ERP's year opening: a series whose last document is from an earlier year starts the
	 * current year at number 0, on the first day of the year, with no previous hash.
	 */
	void AbreAno(String empresa, String vendedor) throws SQLException {
		String ano = String.valueOf(LocalDate.now().getYear());
		Exec("update TipoMov set UltNumero='00000000', UltData=?, UltHash='' where Sede_Empresa=? and Sede_Vendedor=? "
				+ "and substr(ifnull(UltData,''),1,4) < ?", ano + "-01-01", empresa, vendedor, ano);
	}

	/** Moves a vendor's series forward to this document when it is later than the last one known. */
	void AvancaSerie(String empresa, String vendedor, String tipo, String numero, String data, String hash) throws SQLException {
		List<Object[]> r = Linhas("select UltNumero, UltData from TipoMov where Sede_Empresa=? and Sede_Vendedor=? and Codigo=?",
				empresa, vendedor, tipo);
		if (r.isEmpty() || data == null || data.length() < 4 || numero == null || numero.trim().isEmpty())
			return;
		long n = Long.parseLong(numero.trim());
		String ultData = r.get(0)[1] == null ? "" : r.get(0)[1].toString();
		String ultAno = ultData.length() >= 4 ? ultData.substring(0, 4) : "";
		long ultN = r.get(0)[0] == null || r.get(0)[0].toString().trim().isEmpty() ? 0 : Long.parseLong(r.get(0)[0].toString().trim());
		int c = data.substring(0, 4).compareTo(ultAno);
		if (c > 0 || (c == 0 && n > ultN))
			Exec("update TipoMov set UltNumero=?, UltData=?, UltHash=? where Sede_Empresa=? and Sede_Vendedor=? and Codigo=?",
					String.format("%08d", n), data, hash == null ? "" : hash, empresa, vendedor, tipo);
	}

	// ------------------------------------------------------------------ import: the company file

	/** Builds, for the vendor, the unencrypted company file saida/<token>.db. */
	synchronized File ConstroiEmpresa(String token, String empresa, String vendedor) throws Exception {
		AbreAno(empresa, vendedor);
		File tmp = new File(saida, token + ".tmp");
		tmp.delete();
		String ultExportacao = Texto("select max(DataIntegracao) from Envios where Empresa=? and Vendedor=? and Estado='I'",
				empresa, vendedor);
		Exec("ATTACH DATABASE ? AS dev", tmp.getPath());
		try {
			bd.setAutoCommit(false);
			try {
				for (String t : TABELAS_EMPRESA) {
					StringBuilder ddl = new StringBuilder("create table dev." + t + " (NumRegisto integer primary key autoincrement");
					for (String[] c : ColunasEmpresa(t))
						ddl.append(", ").append(c[0]).append(' ').append(c[1]).append(c[2] == null ? "" : " default " + c[2]);
					Exec(ddl.append(')').toString());
				}
				Copia("Config", "Sede_Empresa=? and Sede_Vendedor=?", empresa, vendedor);
				for (String t : new String[] { "Vendedores", "Clientes", "Produtos", "Semen", "Animais", "Armazens",
						"ArmazensExistencias", "PagaComo", "TabIva", "TabMotivosIseIva", "MovProdutoHist" })
					Copia(t, "Sede_Empresa=?", empresa);
				Copia("TipoMov", "Sede_Empresa=? and Sede_Vendedor=?", empresa, vendedor);
				Copia("TabTipoMovSeriesAT", "Sede_Empresa=? and Tipo in (select Codigo from TipoMov where Sede_Empresa=? and Sede_Vendedor=?)",
						empresa, empresa, vendedor);
				Exec("update dev.MovProdutoHist set NR_MovPro=0");
				Exec("update Importacoes set UltHist=(select ifnull(max(NumRegisto),0) from dev.MovProdutoHist) where Token=?", token);
				Exec("update dev.Config set UltimaImportacao=?, UltimaExportacao=coalesce(?, UltimaExportacao), UltimaImportacaoECN=''",
						Agora(), ultExportacao);
				bd.commit();
			} catch (Exception e) {
				bd.rollback();
				throw e;
			} finally {
				bd.setAutoCommit(true);
			}
		} finally {
			Exec("DETACH DATABASE dev");
		}
		File f = new File(saida, token + ".db");
		f.delete();
		if (!tmp.renameTo(f))
			throw new Exception("Não foi possível preparar o ficheiro " + f.getName());
		return f;
	}

	private void Copia(String tabela, String onde, Object... p) throws SQLException {
		StringBuilder cols = new StringBuilder("NumRegisto");
		for (String[] c : ColunasEmpresa(tabela))
			cols.append(',').append(c[0]);
		Exec("insert into dev." + tabela + " (" + cols + ") select " + cols + " from main." + tabela + " where " + onde, p);
	}

	// ------------------------------------------------------------------ export: integration

	/** Records a chunked upload (name <DB>_<Vendedor>_WEM<n>.tmp) as received, waiting for integration. */
	synchronized void RegistaEnvio(String nome) throws SQLException {
		String base = nome.lastIndexOf('_') > 0 ? nome.substring(0, nome.lastIndexOf('_')) : "";
		String vend = base.lastIndexOf('_') >= 0 ? base.substring(base.lastIndexOf('_') + 1) : "";
		String bdNome = base.lastIndexOf('_') >= 0 ? base.substring(0, base.lastIndexOf('_')) : base;
		if (Exec("update Envios set Estado='P', DataRecepcao=? where Nome=?", Agora(), nome) == 0)
			Exec("insert into Envios (Nome, BaseDados, Vendedor, Estado, DataRecepcao) values (?,?,?,'P',?)",
					nome, bdNome, vend, Agora());
	}

	/**
	 * Integrates an uploaded device file: new documents with their lines and taxes, the history
	 * rows the head office does not have yet (those of the documents and those entered on their
	 * own, NR_MovPro<>0; the same record is known by date, client, movement, animal, semen,
	 * product and pathology),
	 * new and changed animals, new semen, RGPD choices, MB WAY transactions, the series chain and
	 * the guide references. Every step skips what is already there, because the device sends its
	 * flagged rows again on every export. Returns "0" after the commit, else the error.
	 */
	synchronized String Integra(String vendedor, String db, String u, String p, String nome) throws Exception {
		String emp = Empresa(db, u, p);
		if (emp == null)
			return "Login failed for user '" + u + "' (base de dados " + db + ").";
		if (!ExisteVendedor(emp, vendedor))
			return "O vendedor " + vendedor + " não existe na empresa " + db + ".";
		File f = new File(entrada, nome);
		if (!f.isFile())
			return "O ficheiro " + nome + " não foi recebido.";
		Exec("ATTACH DATABASE ? AS d", f.getPath());
		int docs;
		try {
			Inteiro("select count(*) from d.sqlite_master");
			String agora = Agora();
			bd.setAutoCommit(false);
			try {
				String chaveDoc = "h.Sede_Empresa=? and h.Tipo=x.Tipo and h.Numero=x.Numero and h.Ano=x.Ano";
				String novoDoc = " and exists (select 1 from d.MovCliente m where m.Tipo=x.Tipo and m.Numero=x.Numero and m.Ano=x.Ano)"
						+ " and not exists (select 1 from MovCliente h where " + chaveDoc + ")";
				for (String t : new String[] { "MovProduto", "ImpostosMovProduto" }) {
					if (!ExisteEmD(t))
						continue;
					String c = Comuns(t, null);
					Exec("insert into " + t + " (" + c + ", Sede_Empresa) select " + Comuns(t, "x") + ", ? from d." + t
							+ " x where ifnull(x.Tipo,'')<>''" + novoDoc, emp, emp);
				}
				String c = Comuns("MovCliente", null);
				docs = Exec("insert into MovCliente (" + c + ", Sede_Empresa, Sede_Vendedor, Sede_Origem, Sede_DataIntegracao)"
						+ " select " + Comuns("MovCliente", "x") + ", ?, ?, 'SQL', ? from d.MovCliente x"
						+ " where not exists (select 1 from MovCliente h where " + chaveDoc + ")",
						emp, vendedor, agora, emp);
				Exec("update MovCliente set Integrado='S', EnviadoSQL='S' where Sede_Empresa=? and Sede_DataIntegracao=?", emp, agora);

				c = Comuns("MovProdutoHist", null, "NR_MovPro");
				Exec("insert into MovProdutoHist (" + c + ", NR_MovPro, Sede_Empresa, Sede_Vendedor) select " + Comuns("MovProdutoHist", "x", "NR_MovPro")
						+ ", 0, ?, ? from d.MovProdutoHist x where not exists (select 1 from MovProdutoHist h"
						+ " where h.Sede_Empresa=? and ifnull(h.Data,'')=ifnull(x.Data,'') and ifnull(h.Cliente,'')=ifnull(x.Cliente,'')"
						+ " and ifnull(h.Movimento,'')=ifnull(x.Movimento,'') and ifnull(h.NumSanitario_Animal,'')=ifnull(x.NumSanitario_Animal,'')"
						+ " and ifnull(h.NumSanitario_Semen,'')=ifnull(x.NumSanitario_Semen,'') and ifnull(h.Produto,'')=ifnull(x.Produto,'')"
						+ " and ifnull(h.Patologia,'')=ifnull(x.Patologia,''))", emp, vendedor, emp);

				c = Comuns("Animais", null, "ParaCriar", "ParaActualizar");
				Exec("insert into Animais (" + c + ", Sede_Empresa) select " + Comuns("Animais", "x", "ParaCriar", "ParaActualizar")
						+ ", ? from d.Animais x where (x.ParaCriar=1 or x.ParaActualizar=1) and not exists"
						+ " (select 1 from Animais h where h.Sede_Empresa=? and h.NumSanitario=x.NumSanitario)", emp, emp);
				Exec("update Animais set ProprietarioActual=(select x.ProprietarioActual from d.Animais x where x.NumSanitario=Animais.NumSanitario"
						+ " and x.ParaActualizar=1 limit 1) where Sede_Empresa=? and exists (select 1 from d.Animais x"
						+ " where x.NumSanitario=Animais.NumSanitario and x.ParaActualizar=1)", emp);

				c = Comuns("Semen", null, "ParaCriar");
				Exec("insert into Semen (" + c + ", Sede_Empresa) select " + Comuns("Semen", "x", "ParaCriar")
						+ ", ? from d.Semen x where x.ParaCriar=1 and not exists"
						+ " (select 1 from Semen h where h.Sede_Empresa=? and h.NumSanitario=x.NumSanitario)", emp, emp);

				Exec("update Clientes set RGPD=(select x.RGPD from d.Clientes x where x.Codigo=Clientes.Codigo limit 1)"
						+ " where Sede_Empresa=? and exists (select 1 from d.Clientes x where x.Codigo=Clientes.Codigo"
						+ " and x.RGPD is not null and x.RGPD is not Clientes.RGPD)", emp);

				if (ExisteEmD("ECU4_EPagamentos_Transactions")) {
					c = Comuns("ECU4_EPagamentos_Transactions", null);
					Exec("insert into ECU4_EPagamentos_Transactions (" + c + ", Sede_Empresa) select "
							+ Comuns("ECU4_EPagamentos_Transactions", "x") + ", ? from d.ECU4_EPagamentos_Transactions x"
							+ " where not exists (select 1 from ECU4_EPagamentos_Transactions h where h.Sede_Empresa=?"
							+ " and h.TransactionID=x.TransactionID)", emp, emp);
				}

				for (Object[] l : Linhas("select Codigo, UltNumero, UltData, UltHash from d.TipoMov"))
					AvancaSerie(emp, vendedor, Txt(l[0]), Txt(l[1]), Txt(l[2]), Txt(l[3]));

				for (Object[] l : Linhas("select GuiaRef, VETGuiaRef from d.Config where NumRegisto>0 limit 1"))
					Exec("update Config set GuiaRef=coalesce(?,GuiaRef), VETGuiaRef=coalesce(?,VETGuiaRef) where Sede_Empresa=? and Sede_Vendedor=?",
							l[0], l[1], emp, vendedor);

				Exec("update Envios set Estado='I', Empresa=?, Vendedor=?, DataIntegracao=?, Documentos=? where Nome=?",
						emp, vendedor, agora, docs, nome);
				// The device kept everything it had not yet sent, so older unintegrated uploads of
				// the same file and vendor are superseded by this one.
				Exec("update Envios set Estado='S' where Estado='P' and Vendedor=? and Nome<>? and BaseDados="
						+ "(select BaseDados from Envios where Nome=?)", vendedor, nome, nome);
				bd.commit();
			} catch (Exception e) {
				bd.rollback();
				throw e;
			} finally {
				bd.setAutoCommit(true);
			}
		} finally {
			Exec("DETACH DATABASE d");
		}
		f.delete();
		return "0";
	}

	// ------------------------------------------------------------------ device keys

	/** The eight parts of the device's RSA key (made on the first request): Modulus, Exponent, P, Q, DP, DQ, InverseQ, D. */
	synchronized String[] ChaveDispositivo(String dispositivo) throws Exception {
		List<Object[]> r = Linhas("select par1, par2, par3, par4, par5, par6, par7, par8 from ChavesDispositivo where Dispositivo=?",
				dispositivo);
		if (!r.isEmpty())
			return Arrays.stream(r.get(0)).map(Object::toString).toArray(String[]::new);
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
		BigInteger[] v = { k.getModulus(), k.getPublicExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
				k.getPrimeExponentQ(), k.getCrtCoefficient(), k.getPrivateExponent() };
		String[] partes = new String[8];
		for (int i = 0; i < 8; i++) {
			byte[] b = v[i].toByteArray();
			if (b.length > 1 && b[0] == 0)
				b = Arrays.copyOfRange(b, 1, b.length);
			partes[i] = Base64.getEncoder().encodeToString(b);
		}
		Exec("insert into ChavesDispositivo (Dispositivo, Data, par1, par2, par3, par4, par5, par6, par7, par8)"
				+ " values (?,?,?,?,?,?,?,?,?,?)", dispositivo, Agora(), partes[0], partes[1], partes[2], partes[3],
				partes[4], partes[5], partes[6], partes[7]);
		return partes;
	}

	/** Blowfish (ECB, ISO 10126 padding) with the UTF-8 bytes of the key, in Base64: as the app's CryptBlowFish. */
	static String Cifra(String texto, String chave) throws Exception {
		return Base64.getEncoder().encodeToString(Blowfish(true, texto.getBytes(StandardCharsets.UTF_8), chave));
	}

	static String Decifra(String cifrado, String chave) throws Exception {
		return new String(Blowfish(false, Base64.getMimeDecoder().decode(cifrado), chave), StandardCharsets.UTF_8).replace("\0", "");
	}

	private static byte[] Blowfish(boolean cifra, byte[] in, String chave) throws Exception {
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new BlowfishEngine(), new ISO10126d2Padding());
		c.init(cifra, new KeyParameter(chave.getBytes(StandardCharsets.UTF_8)));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		return Arrays.copyOf(out, n);
	}
}
