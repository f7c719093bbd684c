/*
 * Stand-in server for the app's outside services, one port for all:
 *  - the head-office import service at Configura.ServerAddress (SOAP 1.1, WCF contract
 *    IAndroidImport, namespace http://tempuri.org/), doing the work on its own head-office store
 *    (Sede, made from seed.sql);
 *  - the licence server's operations (CheckReg, WELIC_*), which always refuse;
 *  - the billing operations (MB WAY, MB reference), which answer unpaid / no reference unless a
 *    test calls setPagamentosAceites(true);
 *  - the ECN service and its data files at the fixed hosts the app names (Ecn), reached with the
 *    JVM proxy settings http.proxyHost / http.proxyPort pointing at this port: requests with an
 *    absolute URI are routed by path (*.asmx = ECN, /temp/<name> = data file, anything else = the
 *    import service).
 * Start: java standin.server.Servidor <porta> [<pasta de dados>], or Servidor.start(porta, pasta).
 * WEG_getPars needs the app's shared key text (the text of MainMod.GlobalCache) in the system
 * property standin.server.chave.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Servidor {

	static final String NS = "http://tempuri.org/";

	private static Servidor corrente;
	private static volatile boolean pagamentosAceites = false;

	private final HttpServer http;
	private final ExecutorService trabalhos = Executors.newCachedThreadPool();
	private final Sede sede;
	private final Ecn ecn;
	private final File actualizacoes;
	private final AtomicLong contador = new AtomicLong();

	/** Company files being built, by token: null name = not ready yet. */
	private static class Construcao {
		volatile String nome;
		volatile String erro;
	}

	private final Map<String, Construcao> construcoes = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("uso: Servidor <porta> [<pasta de dados>]");
			System.exit(2);
		}
		String pasta = args.length > 1 ? args[1] : "servidor-dados";
		start(Integer.parseInt(args[0]), pasta);
		System.out.println("Servidor a escutar na porta " + args[0] + ", dados em " + new File(pasta).getAbsolutePath());
	}

	public static synchronized void start(int porta, String pasta) throws Exception {
		if (corrente != null)
			stop();
		corrente = new Servidor(porta, new File(pasta));
	}

	public static synchronized void stop() {
		if (corrente == null)
			return;
		corrente.http.stop(0);
		corrente.trabalhos.shutdownNow();
		corrente.sede.Fecha();
		corrente = null;
	}

	/** Billing answer: false (the default) = unpaid / no reference. Called by tests only. */
	public static void setPagamentosAceites(boolean aceites) {
		pagamentosAceites = aceites;
	}

	private Servidor(int porta, File pasta) throws Exception {
		pasta.mkdirs();
		sede = new Sede(pasta);
		ecn = new Ecn(sede);
		actualizacoes = new File(pasta, "actualizacoes");
		actualizacoes.mkdirs();
		http = HttpServer.create(new InetSocketAddress(porta), 0);
		http.createContext("/", this::Trata);
		http.setExecutor(trabalhos);
		http.start();
	}

	// ------------------------------------------------------------------ HTTP and SOAP

	/** A SOAP request: the operation (the Body's element) and its parameters, first of each name. */
	static class Pedido {
		String op;
		final Map<String, String> params = new LinkedHashMap<>();

		String Texto(String nome) {
			String v = params.get(nome);
			return v == null ? "" : v;
		}

		int Inteiro(String nome) {
			return Integer.parseInt(Texto(nome).trim());
		}

		static Pedido Le(InputStream in) throws Exception {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
			Element corpo = null;
			for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "Body".equals(n.getLocalName()))
					corpo = (Element) n;
			Element op = corpo == null ? null : Primeiro(corpo);
			if (op == null)
				throw new Exception("Pedido SOAP sem operação");
			Pedido p = new Pedido();
			p.op = op.getLocalName().trim();
			for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					p.params.putIfAbsent(n.getLocalName(), n.getTextContent());
			return p;
		}

		private static Element Primeiro(Element e) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					return (Element) n;
			return null;
		}
	}

	private void Trata(HttpExchange ex) throws IOException {
		try {
			String caminho = ex.getRequestURI().getPath();
			if (caminho == null)
				caminho = "/";
			if ("GET".equals(ex.getRequestMethod()) && caminho.toLowerCase().startsWith("/temp/")) {
				File f = ecn.Ficheiro(caminho.substring(6));
				if (f == null)
					Envia(ex, 404, "text/plain", ("Ficheiro inexistente: " + caminho).getBytes(StandardCharsets.UTF_8));
				else
					Envia(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				Envia(ex, 405, "text/plain", "Só POST (SOAP)".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Pedido p;
			try (InputStream in = ex.getRequestBody()) {
				p = Pedido.Le(new ByteArrayInputStream(in.readAllBytes()));
			}
			String r = caminho.toLowerCase().endsWith(".asmx") ? ecn.Executa(p) : Executa(p);
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + p.op + "Response xmlns=\"" + NS + "\">");
			if (r != null)
				sb.append('<').append(p.op).append("Result>").append(Xml(r)).append("</").append(p.op).append("Result>");
			sb.append("</").append(p.op).append("Response></soap:Body></soap:Envelope>");
			Envia(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			String msg = e.getMessage() == null ? e.toString() : e.getMessage();
			Envia(ex, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode>"
					+ "<faultstring>" + Xml(msg) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void Envia(HttpExchange ex, int codigo, String tipo, byte[] corpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, corpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(corpo);
		}
	}

	private static String Xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	// ------------------------------------------------------------------ the import service

	/** One operation of IAndroidImport; null for a void answer. */
	private String Executa(Pedido p) throws Exception {
		switch (p.op) {
		case "Teste":
			// The service answers when its store does.
			return sede.Inteiro("select count(*) from Empresas") >= 0 ? "ok" : "exp_Sem base de dados";
		case "CheckPassword":
			return sede.Empresa(p.Texto("dbName"), p.Texto("uid"), p.Texto("pwd")) != null ? "ok"
					: "Login failed for user '" + p.Texto("uid") + "'.";
		case "MobVetTemDocumentosPorProcessar":
			return String.valueOf(sede.DocumentosPorProcessar(p.Texto("Utilizador"), p.Texto("db"), p.Texto("u"), p.Texto("p")));
		case "MobVetSQLToDevice_new":
			return PedeEmpresa(p);
		case "CheckFile":
			return CheckFile(p.Texto("fn"));
		case "GetFileSize": {
			File f = FicheiroSaida(p.Texto("db_filename"));
			return String.valueOf(f == null ? 0 : f.length());
		}
		case "GetFileChunk":
			return Pedaco(p.Texto("db_filename"), p.Inteiro("StartIndex"), p.Inteiro("Length"));
		case "KillFile":
			ApagaSaida(p.Texto("db_filename"));
			return null;
		case "SendFileChunk":
			return RecebePedaco(p.Texto("db_filename"), p.Inteiro("StartIndex"), p.Inteiro("Length"), p.Texto("data"));
		case "MobVetDeviceToSQL_new": {
			String nome = p.Texto("db_filename");
			if (!NomeValido(nome))
				return "Nome de ficheiro inválido: " + nome;
			return sede.Integra(p.Texto("Vendedor"), p.Texto("db"), p.Texto("u"), p.Texto("p"), nome);
		}
		case "WEG_getPars":
			return ParteChave(p.Texto("p1"), p.Texto("p2"), p.Texto("requestedPar"));
		// The licence server: never registered, never licensed.
		case "CheckReg":
			return "O dispositivo " + p.Texto("did") + " não está registado para a aplicação " + p.Texto("aid") + ".";
		case "WELIC_Init":
			return "-1";
		case "WELIC_IsAlive":
			return "Licença inválida (" + p.Texto("In") + ")";
		case "WELIC_LicCheckIn":
		case "WELIC_LicLogoff":
			return "-1";
		// Billing.
		case "Pagamento_MBWAY":
			return PagamentoMBWAY(p);
		case "Final_Pagamento_MBWAY":
			return FinalPagamentoMBWAY(p);
		case "Referencia_MB":
			return ReferenciaMB(p);
		case "Devolucao":
			return Devolucao(p);
		default:
			throw new Exception("Operação desconhecida: " + p.op);
		}
	}

	private static boolean NomeValido(String nome) {
		return !nome.isEmpty() && !nome.contains("/") && !nome.contains("\\") && !nome.contains("..");
	}

	/** MobVetSQLToDevice_new: checks the login and vendor, starts building the company file and answers its token. */
	private String PedeEmpresa(Pedido p) throws Exception {
		String emp = sede.Empresa(p.Texto("db"), p.Texto("u"), p.Texto("p"));
		if (emp == null)
			return "exp_Login failed for user '" + p.Texto("u") + "' (base de dados " + p.Texto("db") + ").";
		String vend = p.Texto("Vendedor");
		if (!sede.ExisteVendedor(emp, vend))
			return "exp_O vendedor " + vend + " não existe na empresa " + p.Texto("db") + ".";
		String token = "MV" + System.currentTimeMillis() + "_" + contador.incrementAndGet();
		sede.Exec("insert into Importacoes (Token, Empresa, Vendedor, CodEcnVendedor, Dispositivo, AppVersion, AndroidVersion, Data,"
				+ " Estado) values (?,?,?,?,?,?,?,?,'P')", token, emp, vend, p.Texto("cecnVend"), p.Texto("did"), p.Texto("appversion"),
				p.Texto("androidversion"), Sede.Agora());
		Construcao c = new Construcao();
		construcoes.put(token, c);
		trabalhos.submit(() -> {
			try {
				File f = sede.ConstroiEmpresa(token, emp, vend);
				sede.Exec("update Importacoes set Estado='T' where Token=?", token);
				c.nome = f.getName();
			} catch (Exception e) {
				e.printStackTrace();
				c.erro = e.getMessage() == null ? e.toString() : e.getMessage();
			}
		});
		return token;
	}

	/**
	 * CheckFile: for a token, "0" while the company file is being built, then "name|size". Any
	 * other name, "<package>.apk", asks for the app's update build (UpdateClient): the newest
	 * actualizacoes/<package>_<versionName>.apk as "name|size", or "0" when there is none.
	 */
	private String CheckFile(String fn) {
		Construcao c = construcoes.get(fn);
		if (c != null) {
			if (c.erro != null)
				return "exp_" + c.erro;
			return c.nome == null ? "0" : c.nome + "|" + new File(sede.saida, c.nome).length();
		}
		String pacote = fn.endsWith(".apk") ? fn.substring(0, fn.length() - 4) : fn;
		File melhor = null;
		String melhorVersao = "";
		File[] fs = actualizacoes.listFiles();
		for (File f : fs == null ? new File[0] : fs) {
			String n = f.getName();
			if (!pacote.isEmpty() && n.startsWith(pacote + "_") && n.endsWith(".apk")) {
				String v = n.substring(pacote.length() + 1, n.length() - 4);
				if (melhor == null || ComparaVersoes(v, melhorVersao) > 0) {
					melhor = f;
					melhorVersao = v;
				}
			}
		}
		return melhor == null ? "0" : melhor.getName() + "|" + melhor.length();
	}

	private static int ComparaVersoes(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length ? Numero(x[i]) : 0, v = i < y.length ? Numero(y[i]) : 0;
			if (u != v)
				return Long.compare(u, v);
		}
		return 0;
	}

	private static long Numero(String s) {
		String d = s.replaceAll("\\D.*", "");
		return d.isEmpty() ? 0 : Long.parseLong(d);
	}

	/** A ready company file (by token or name) or an update build; null when there is none. */
	private File FicheiroSaida(String nome) {
		Construcao c = construcoes.get(nome);
		if (c != null)
			nome = c.nome == null ? "" : c.nome;
		if (!NomeValido(nome))
			return null;
		File f = new File(sede.saida, nome);
		if (f.isFile())
			return f;
		f = new File(actualizacoes, nome);
		return f.isFile() ? f : null;
	}

	private String Pedaco(String nome, int inicio, int tamanho) throws IOException {
		File f = FicheiroSaida(nome);
		if (f == null)
			return "exp_Ficheiro inexistente: " + nome;
		if (inicio < 0 || tamanho < 0 || inicio > f.length())
			return "exp_Posição inválida " + inicio + " em " + nome;
		byte[] b = new byte[(int) Math.min(tamanho, f.length() - inicio)];
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			r.seek(inicio);
			r.readFully(b);
		}
		return Base64.getEncoder().encodeToString(b);
	}

	/** KillFile: deletes a delivered company file (update builds stay). */
	private void ApagaSaida(String nome) {
		if (!NomeValido(nome))
			return;
		new File(sede.saida, nome).delete();
		for (Construcao c : construcoes.values())
			if (nome.equals(c.nome))
				c.erro = "O ficheiro " + nome + " já foi entregue e apagado";
	}

	/** SendFileChunk: writes the chunk at its offset of the upload (the first chunk starts the file). */
	private String RecebePedaco(String nome, int inicio, int tamanho, String dados) throws Exception {
		if (!NomeValido(nome))
			return "exp_Nome de ficheiro inválido: " + nome;
		byte[] b = Base64.getMimeDecoder().decode(dados);
		if (b.length != tamanho)
			return "exp_Recebidos " + b.length + " bytes em vez de " + tamanho + " (" + nome + ")";
		try (RandomAccessFile r = new RandomAccessFile(new File(sede.entrada, nome), "rw")) {
			if (inicio == 0)
				r.setLength(0);
			r.seek(inicio);
			r.write(b);
		}
		if (inicio == 0)
			sede.RegistaEnvio(nome);
		return "0";
	}

	/**
	 * WEG_getPars: part n (0..7) of the device's RSA key, Blowfish-encrypted with the device id.
	 * p1 and p2 (the device id) come Blowfish-encrypted with the app's shared key.
	 */
	private String ParteChave(String p1, String p2, String pedida) throws Exception {
		String chave = System.getProperty("standin.server.chave");
		if (chave == null || chave.isEmpty())
			return "exp_O servidor não tem a chave da aplicação (standin.server.chave)";
		String dispositivo;
		try {
			Sede.Decifra(p1, chave);
			dispositivo = Sede.Decifra(p2, chave);
		} catch (Exception e) {
			return "exp_Pedido de chave inválido";
		}
		int n;
		try {
			n = Integer.parseInt(pedida.trim());
		} catch (NumberFormatException e) {
			n = -1;
		}
		if (dispositivo.isEmpty() || n < 0 || n > 7)
			return "exp_Pedido de chave inválido";
		return Sede.Cifra(sede.ChaveDispositivo(dispositivo)[n], dispositivo);
	}

	// ------------------------------------------------------------------ billing

	private long RegistaPagamento(Pedido p, String operacao, String estado) throws Exception {
		return sede.Insere("insert into Pagamentos (Operacao, Dispositivo, SQLDatabase, Telemovel, Valor, TransactionID, Tipo, Numero,"
				+ " Ano, DataValidade, Estado, Data) values (?,?,?,?,?,?,?,?,?,?,?,?)", operacao, p.Texto("did"), p.Texto("db"),
				p.Texto("telemovel"), p.Texto("valor"), p.Texto("transactionID"), p.params.containsKey("tipo") ? p.Texto("tipo")
						: p.Texto("tipo_ori"), p.params.containsKey("numero") ? p.Texto("numero") : p.Texto("numero_ori"),
				p.params.containsKey("ano") ? p.Texto("ano") : p.Texto("ano_ori"), p.Texto("datavalidade"), estado, Sede.Agora());
	}

	/** Pagamento_MBWAY: "exp_<motivo>" when unpaid, else the transaction id. */
	private String PagamentoMBWAY(Pedido p) throws Exception {
		if (!pagamentosAceites) {
			RegistaPagamento(p, "MBWAY", "Recusado");
			return "exp_O pagamento de " + p.Texto("valor") + " EUR não foi aceite no telemóvel " + p.Texto("telemovel") + ".";
		}
		long id = RegistaPagamento(p, "MBWAY", "Pago");
		String transaccao = "MBW" + String.format("%010d", id);
		sede.Exec("update Pagamentos set TransactionID=? where NumRegisto=?", transaccao, id);
		return transaccao;
	}

	/** Final_Pagamento_MBWAY: links a paid transaction to its document. */
	private String FinalPagamentoMBWAY(Pedido p) throws Exception {
		int n = sede.Exec("update Pagamentos set Tipo=?, Numero=?, Ano=? where Operacao='MBWAY' and Estado='Pago' and TransactionID=?",
				p.Texto("tipo"), p.Texto("numero"), p.Texto("ano"), p.Texto("transactionID"));
		return n > 0 ? "ok" : "exp_A transacção " + p.Texto("transactionID") + " não está paga.";
	}

	/** Referencia_MB: "exp_<motivo>" when there is no reference, else the reference ("nnn nnn nnn"). */
	private String ReferenciaMB(Pedido p) throws Exception {
		if (!pagamentosAceites) {
			RegistaPagamento(p, "REFMB", "Sem referência");
			return "exp_Não foi gerada referência MB para o documento " + p.Texto("tipo") + " " + p.Texto("numero") + ".";
		}
		long id = RegistaPagamento(p, "REFMB", "Emitida");
		String ref = String.format("%09d", id * 7919 % 1000000000L);
		ref = ref.substring(0, 3) + " " + ref.substring(3, 6) + " " + ref.substring(6);
		sede.Exec("update Pagamentos set Referencia=? where NumRegisto=?", ref, id);
		return ref;
	}

	/** Devolucao: refunds a paid MB WAY transaction of that document. */
	private String Devolucao(Pedido p) throws Exception {
		int n = sede.Exec("update Pagamentos set Estado='Devolvido' where Operacao='MBWAY' and Estado='Pago' and Tipo=? and Numero=? and Ano=?",
				p.Texto("tipo_ori"), p.Texto("numero_ori"), p.Texto("ano_ori"));
		RegistaPagamento(p, "DEVOLUCAO", n > 0 ? "Devolvido" : "Recusado");
		return n > 0 ? "ok" : "exp_Não existe pagamento MB WAY do documento " + p.Texto("tipo_ori") + " " + p.Texto("numero_ori") + ".";
	}
}
