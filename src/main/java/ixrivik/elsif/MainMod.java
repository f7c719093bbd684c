package ixrivik.elsif;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The app's static module: request codes, the shared database connections, the device identity,
 * the mirrors of the active Configura row (config DB) and of the company Config row, and the
 * business helpers the screens share.
 */
public class MainMod {

	//***************************************************************************
	// Códigos dos pedidos (startActivityForResult)
	//***************************************************************************
	public static final int FRMSELEMPRESAS = 101;
	public static final int FRMCONFIG = 102;
	public static final int FRMIMPORTA = 103;
	public static final int FRMEXPORTA = 104;
	public static final int FRMEXPORTAECN = 105;
	public static final int FRMSELVENDEDORES = 106;
	public static final int FRMPESQCLIENTES = 107;
	public static final int FRMPESQANIMAIS = 108;
	public static final int FRMCRIAANIMAL = 109;
	public static final int FRMPESQSEMEN = 110;
	public static final int FRMCRIASEMEN = 111;
	public static final int FRMPESQPRODUTOS = 112;
	public static final int FRMMOVIMENTOSINSINSE = 113;
	public static final int FRMMOVIMENTOSINSVET = 114;
	public static final int FRMMOVIMENTOSENCERRA = 115;
	public static final int FRMMOVIMENTOSHISTINS = 116;
	public static final int FRMMAPACONTROLOANIMAL_FILTROS = 117;

	//***************************************************************************
	// Bases de dados
	//***************************************************************************
	public static final String DB_ConfigName = "dbconfig.db";
	/**
	 * The active company's file (Configura.FileName); "" until DBCrypt or frmMenu reads it.
	 */
	public static String DB_EmpresaName = "";

	/**
	 * The one config connection, made by initDBConfig and opened by DB_Config.open.
	 */
	public static DB_ConfigBase dbConfig = null;
	/**
	 * The one company connection, made by DB_Empresa for DB_EmpresaName.
	 */
	public static DB_Empresa.DB_EmpresaBase dbEmp = null;

	public static boolean SQLCipherLoadLibs = false;

	//***************************************************************************
	// Identificação do dispositivo
	//***************************************************************************
	/**
	 * The SQLCipher password of the config and company databases and the "did" sent to the server.
	 */
	public static String Device_ID = "";
	/**
	 * Same value as Device_ID; the Blowfish key of the key parts in NK_CRY and NV.
	 */
	public static String AEResult = "";
	/**
	 * Base64 of these bytes is the Blowfish key of the device id in DB_Dev and dvts. Random bytes
	 * chosen for this build; changing them makes stored device ids unreadable.
	 */
	public static final byte[] AssemblyKeyP = new byte[] { 101, 49, 99, 82, 114, 68, 74, 81, 85, 78, 68, 98, 90, 70, 48, 75 };
	/**
	 * The Blowfish key (as UTF-8 text) of the values frmImporta sends with WEG_getPars. Random
	 * bytes chosen for this build; the import service must use the same.
	 */
	public static final byte[] GlobalCache = new byte[] { 112, 48, 65, 72, 80, 50, 53, 113, 117, 78, 66, 99, 81, 107, 111, 99 };

	//***************************************************************************
	// Empresa activa (tabela Configura)
	//***************************************************************************
	public static int NumRegEmpSel = 0;
	public static String ServerAddress = "";
	public static String SQLServer = "";
	public static String SQLLogin = "";
	public static String SQLPassword = "";
	public static String SQLDatabase = "";
	public static String WS_LicSQL = "";
	public static String WS_LicLogin = "";
	public static String WS_LicPwd = "";
	public static String Vendedor = "";
	public static String VendedorNome = "";
	public static String CodEcnVendedor = "";
	public static int ImportaDadosECN = 0;
	public static int NumViasImp = 0;
	/**
	 * Configura.LastVersion: the app version (Mov_AppVersion) that made the last import.
	 */
	public static String lastVersion = "";
	/**
	 * The user written on documents and sent to the server: the seller of this device
	 * (Configura.Vendedor), set by LoadConfiguraEmpresa.
	 */
	public static String Utilizador = "";

	//***************************************************************************
	// Configuração da empresa (tabela Config da base de dados da empresa)
	//***************************************************************************
	public static String Config_Armazem = "";
	public static int Config_DecimaisGeral = 2;
	public static int Config_DecimaisPreco = 2;
	public static int Config_DecimaisQuantidade = 2;
	public static String Config_Fornecedor_CodigoECN = "";
	public static String Config_Fornecedor_Contribuinte = "";
	public static String Config_FornecedorDefault = "";
	public static String Config_ProdutoDefault = "";
	public static String Config_PodeLancarZero = "";
	public static String Config_SubCentro = "";
	public static String Config_TextoPrintPDA = "";
	public static int Config_ClassificaRGPD = 0;
	public static String Config_ContribuinteEmpresa = "";
	public static String Config_QRCode_AnoIniQRCode = "";
	public static String Config_QRCode_AnoIniValidaSeries = "";
	public static String config_SIBS_Entidade = "";
	public static String config_SIBS_SubEntidade = "";
	public static String EmpresaCab1 = "";
	public static String EmpresaCab2 = "";
	public static String EmpresaCab3 = "";
	public static String EmpresaCab4 = "";
	public static String EmpresaCab5 = "";
	public static String EmpresaCab6 = "";
	public static String EmpresaCab7 = "";

	//***************************************************************************
	// Aplicação
	//***************************************************************************
	/**
	 * The running version as "AAAA0000BBBB" from versionName "A.B" (set by frmMenu).
	 */
	public static String Mov_AppVersion = "";
	public static final String Msg_lastVersionWarning = "A aplicação foi actualizada.\r\n" +
			"Importe novamente os dados do servidor antes de continuar!";

	public static float Densidade_Display = 1;
	public static int BAZ_Height = 0;
	public static int BAZ_Width = 0;

	/**
	 * Bytes per piece of the file transfers with the server (GetFileChunk, SendFileChunk).
	 */
	public static final int FileGet_ChunkSize = 65536;
	/**
	 * The deadline shown while an MB WAY payment waits; the service call gives up after 120 s.
	 */
	public static final int MBWay_Timeout_Pagamento_Secs = 120;

	public static final String String_Teste_QRCode = "A:123456789*B:999999990*C:PT*D:FT*E:N*F:20240101*G:FT A/1*H:1234567-1*I1:PT*I7:10.00*I8:2.30*N:2.30*O:12.30*Q:ABCD*R:0000";

	// Listas "chave:texto;" para Esel e Alert
	public static final String Lista_SimNao = "0:Não;1:Sim;";
	/**
	 * Clientes.RGPD: 0 means no answer yet, so the options start at 1.
	 */
	public static final String Lista_RGPD_Fichas = "1:Autoriza o tratamento dos dados;2:Não autoriza o tratamento dos dados;";
	/**
	 * The history movements entered by hand; INS and VET come from documents.
	 */
	public static final String lista_MovHist = "CIO:Cio;DIA:Diagnóstico;ABO:Aborto;PAR:Parto;";


	//***************************************************************************
	// Ligações às bases de dados
	//***************************************************************************
	public static void initDBConfig(Context ctx, String aDbName) {
		Context app = ctx.getApplicationContext();
		dbConfig = new DB_ConfigBase(app != null ? app : ctx, aDbName);
	}

	public static boolean dbConfig_IsOpen() {
		try {
			return dbConfig != null && dbConfig.Database().isOpen();
		} catch (Exception e) {
			// Database() throws before the first open.
			return false;
		}
	}

	public static boolean dbEmp_IsOpen() {
		return dbEmp != null && dbEmp.IsOpen();
	}

	/**
	 * The raw device id stored (encrypted) in DB_Dev on the first run: ANDROID_ID, or a random id
	 * when the system gives none.
	 */
	public static String getDeviceID_SoUsarNoDB_DeviceID(Context ctx) {
		String id = null;
		try {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (id == null || id.trim().length() == 0)
			id = UUID.randomUUID().toString().replace("-", "");
		return id;
	}

	//***************************************************************************
	// Ecrã e permissões
	//***************************************************************************
	/**
	 * dp to pixels with Densidade_Display.
	 */
	public static int Medidas_Densi(int medida) {
		return (int) (medida * Densidade_Display + 0.5f);
	}

	/**
	 * The runtime permissions the manifest asks that are not granted yet: Bluetooth from API 31,
	 * external storage where it can still be granted (write up to API 29, read up to API 32).
	 */
	public static String[] checkPermissions(Context ctx) {
		ArrayList<String> falta = new ArrayList<String>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return new String[0];

		List<String> pedidas = new ArrayList<String>();
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions != null)
				pedidas = Arrays.asList(pi.requestedPermissions);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<String> perms = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			perms.add(Manifest.permission.BLUETOOTH_CONNECT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);

		for (String p : perms) {
			if (pedidas.contains(p) && ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED)
				falta.add(p);
		}
		return falta.toArray(new String[falta.size()]);
	}

	//***************************************************************************
	// Versão e mensagens
	//***************************************************************************
	/**
	 * False when the data were imported by an older version of the app than the one running
	 * (versions "AAAA0000BBBB" compare as text); the user must import again.
	 */
	public static boolean CheckLastVersion() {
		String ultima = (lastVersion == null) ? "" : lastVersion.trim();
		String actual = (Mov_AppVersion == null) ? "" : Mov_AppVersion.trim();
		return ultima.compareTo(actual) >= 0;
	}

	/**
	 * The text of a server or exception answer for the user: without the leading "exp_".
	 */
	public static String FiltraMsgExcep(String msg) {
		if (msg == null)
			return "";
		String ret = msg.trim();
		if (ret.toLowerCase().startsWith("exp_"))
			ret = ret.substring(4).trim();
		return ret;
	}

	//***************************************************************************
	// Configuração da empresa
	//***************************************************************************
	/**
	 * Reads the company's Config row into the Config_* and EmpresaCab* fields. Returns false (the
	 * data were never imported) when there is no company file or no Config row, or it cannot be
	 * read. Runs on a background thread.
	 */
	public static boolean LoadConfiguraEmpresa(Context ctx) {
		boolean ret = false;
		Utilizador = (Vendedor == null) ? "" : Vendedor;

		if (DB_EmpresaName == null || DB_EmpresaName.trim().length() == 0)
			return false;
		if (!ctx.getDatabasePath(DB_EmpresaName).exists())
			return false;

		try {
			DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
			db.open();
			Cursor c = db.Database().rawQuery("Select * from Config Where NumRegisto>0 Order By NumRegisto", null);
			if (c.moveToFirst()) {
				Config_Armazem = cTexto(c, "Armazem");
				Config_DecimaisGeral = cInteiro(c, "DecimaisGeral", 2);
				Config_DecimaisPreco = cInteiro(c, "DecimaisPreco", 2);
				Config_DecimaisQuantidade = cInteiro(c, "DecimaisQuantidade", 2);
				Config_Fornecedor_CodigoECN = cTexto(c, "Fornecedor_CodigoECN");
				Config_Fornecedor_Contribuinte = cTexto(c, "Fornecedor_Contribuinte");
				Config_FornecedorDefault = cTexto(c, "FornecedorDefault");
				Config_ProdutoDefault = cTexto(c, "ProdutoDefault");
				Config_PodeLancarZero = cTexto(c, "PodeLancarZero");
				Config_SubCentro = cTexto(c, "SubCentro");
				Config_TextoPrintPDA = cTexto(c, "TextoPrintPDA");
				Config_ClassificaRGPD = cInteiro(c, "ClassificaRGPD", 0);
				Config_ContribuinteEmpresa = cTexto(c, "ContribuinteEmpresa");
				Config_QRCode_AnoIniQRCode = cTexto(c, "QRCode_AnoIniQRCode");
				Config_QRCode_AnoIniValidaSeries = cTexto(c, "QRCode_AnoIniValidaSeries");
				config_SIBS_Entidade = cTexto(c, "SIBS_Entidade");
				config_SIBS_SubEntidade = cTexto(c, "SIBS_SubEntidade");
				EmpresaCab1 = cTexto(c, "EmpresaCab1");
				EmpresaCab2 = cTexto(c, "EmpresaCab2");
				EmpresaCab3 = cTexto(c, "EmpresaCab3");
				EmpresaCab4 = cTexto(c, "EmpresaCab4");
				EmpresaCab5 = cTexto(c, "EmpresaCab5");
				EmpresaCab6 = cTexto(c, "EmpresaCab6");
				EmpresaCab7 = cTexto(c, "EmpresaCab7");
				ret = true;
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * Trimmed text of a column; "" for NULL or a missing column.
	 */
	private static String cTexto(Cursor c, String campo) {
		int i = c.getColumnIndex(campo);
		if (i < 0 || c.isNull(i))
			return "";
		return c.getString(i).trim();
	}

	/**
	 * Integer of a column; the default for NULL or a missing column.
	 */
	private static int cInteiro(Cursor c, String campo, int def) {
		int i = c.getColumnIndex(campo);
		if (i < 0 || c.isNull(i))
			return def;
		return c.getInt(i);
	}

	//***************************************************************************
	// Arredondamentos, situação, preços e existências
	//***************************************************************************
	/**
	 * The client columns for each kind of value (tipoValor 1..10): group base, group discount,
	 * group VAT, line net, line discount, line VAT, total net, total discount, total VAT, total.
	 */
	private static final String[] CAMPOS_ARREDONDA = new String[] { "Valor", "Desc", "Iva", "MerLin",
			"DescLin", "IvaLin", "MerGeral", "DescGeral", "IvaGeral", "TotalGeral" };

	/**
	 * Rounds a document value by the client's rule for that kind of value: Clientes.Dec<kind>
	 * decimals and Clientes.Arre<kind> mode (Funcoes.Arredonda: 1 half-even, 2 half-down, 3 half-up,
	 * other no rounding); Arre 0 (or NULL) sets no mode and keeps mode 1. Without the client:
	 * Config_DecimaisGeral decimals, mode 1.
	 */
	public static double Arredonda_Valores(Context ctx, String entTipo, String entCodigo, double valor, int tipoValor) {
		int decimais = Config_DecimaisGeral;
		int modo = 1;

		if ("C".equals(entTipo) && tipoValor >= 1 && tipoValor <= CAMPOS_ARREDONDA.length) {
			String campo = CAMPOS_ARREDONDA[tipoValor - 1];
			DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
			try {
				db.open();
				Cursor c = db.Database().rawQuery("Select Dec" + campo + " as Dec, Arre" + campo + " as Arre from Clientes Where Codigo=?",
						new String[] { entCodigo == null ? "" : entCodigo });
				if (c.moveToFirst()) {
					decimais = cInteiro(c, "Dec", decimais);
					int arre = cInteiro(c, "Arre", 0);
					if (arre != 0)
						modo = arre;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
		}
		return Funcoes.Arredonda(valor, decimais, modo);
	}

	/**
	 * Whether a client ("C") or product ("P") may be moved: its Situacao must be blank or "0"; a
	 * client in another situation may still be moved when Config.MovimentaClientesBloqueados is
	 * "1". blnRet false with Msg otherwise, and also when the code does not exist. mostraMsg shows
	 * the message (UI thread).
	 */
	public static FuncoesWEuroGest_Val_Msg_RET CheckSituacaoCliPro(Context ctx, String tipo, String codigo, boolean mostraMsg) {
		FuncoesWEuroGest_Val_Msg_RET ret = new FuncoesWEuroGest_Val_Msg_RET();
		boolean cliente = "C".equals(tipo);
		String nome = cliente ? "O cliente " : "O produto ";
		String tabela = cliente ? "Clientes" : "Produtos";

		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select IfNull(Situacao,'') as Situacao from " + tabela + " Where Codigo=?",
					new String[] { codigo == null ? "" : codigo });
			if (!c.moveToFirst()) {
				ret.Msg = nome + codigo + " não existe!";
			} else {
				String situacao = c.getString(c.getColumnIndex("Situacao")).trim();
				ret.Val = Funcoes.ParseInt(situacao);
				if (situacao.equals("") || situacao.equals("0")) {
					ret.blnRet = true;
				} else if (cliente && MovimentaClientesBloqueados(db)) {
					ret.blnRet = true;
				} else {
					ret.Msg = nome + codigo + " está bloqueado!\r\nNão pode efectuar movimentos.";
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret.blnRet = false;
			ret.Msg = e.getMessage();
		}
		db.close();

		if (!ret.blnRet && mostraMsg)
			new Alert(ctx).ShowInfoAlert("Atenção!", ret.Msg, "Ok");
		return ret;
	}

	private static boolean MovimentaClientesBloqueados(DB_Empresa db) {
		boolean ret = false;
		Cursor c = db.Database().rawQuery("Select IfNull(MovimentaClientesBloqueados,'') as Mov from Config Where NumRegisto>0 Order By NumRegisto", null);
		if (c.moveToFirst())
			ret = c.getString(0).trim().equals("1");
		c.close();
		return ret;
	}

	/**
	 * Whether the product may be moved for the client: both must exist, since the movement lists
	 * and the document join the lines to Clientes and Produtos.
	 */
	public static boolean MovimentaProdutoCliente(Context ctx, String cliente, String produto) {
		boolean ret = false;
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select (Select Count(NumRegisto) from Clientes Where Codigo=?) as Cli, (Select Count(NumRegisto) from Produtos Where Codigo=?) as Pro",
					new String[] { cliente == null ? "" : cliente, produto == null ? "" : produto });
			if (c.moveToFirst())
				ret = c.getInt(c.getColumnIndex("Cli")) > 0 && c.getInt(c.getColumnIndex("Pro")) > 0;
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ret;
	}

	/**
	 * The product's seven sale prices as an Esel list; the keys "1".."7" are what
	 * Produto.GetPrecoFromChave and ChavePreco use, and Movimentos.PVP keeps.
	 */
	public static String GetListaPrecos(Produto prod) {
		if (prod == null)
			return "";
		double[] pv = new double[] { prod.PV1, prod.PV2, prod.PV3, prod.PV4, prod.PV5, prod.PV6, prod.PV7 };
		StringBuilder lista = new StringBuilder();
		for (int i = 0; i < pv.length; i++) {
			lista.append(i + 1).append(":PV").append(i + 1).append("  ")
					.append(Funcoes.FDNum(pv[i], Config_DecimaisPreco)).append(";");
		}
		return lista.toString();
	}

	/**
	 * The client's price key: Clientes.Precario, else the company's Config.Preco, else "1".
	 */
	public static String ChavePreco(Context ctx, String cliente) {
		String chave = "";
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select IfNull(Precario,'') as Precario from Clientes Where Codigo=?",
					new String[] { cliente == null ? "" : cliente });
			if (c.moveToFirst())
				chave = c.getString(0).trim();
			c.close();
			if (!ChavePrecoValida(chave)) {
				c = db.Database().rawQuery("Select IfNull(Preco,'') as Preco from Config Where NumRegisto>0 Order By NumRegisto", null);
				chave = c.moveToFirst() ? c.getString(0).trim() : "";
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ChavePrecoValida(chave) ? chave : "1";
	}

	private static boolean ChavePrecoValida(String chave) {
		return chave.length() == 1 && chave.charAt(0) >= '1' && chave.charAt(0) <= '7';
	}

	/**
	 * Stock of a product in a warehouse: the imported stock, minus the document lines
	 * (MovProduto) and the pending lines (Movimentos) in that warehouse.
	 */
	public static double GetExistencia(Context ctx, String produto, String armazem) {
		return Existencia(ctx, "", produto, armazem);
	}

	/**
	 * As GetExistencia, for one lot in one location.
	 */
	public static double GetExistencia_Lote(Context ctx, String produto, String armazem, String lote, String localizacao) {
		return Existencia(ctx, " and IfNull(Lote,'')=? and IfNull(Localizacao,'')=?", produto, armazem, lote, localizacao);
	}

	/**
	 * As GetExistencia, for one location.
	 */
	public static double GetExistencia_Localizacao(Context ctx, String produto, String armazem, String localizacao) {
		return Existencia(ctx, " and IfNull(Localizacao,'')=?", produto, armazem, localizacao);
	}

	/**
	 * aFiltro is a constant condition on the columns the three tables share; its values follow
	 * produto and armazem in aValores.
	 */
	private static double Existencia(Context ctx, String aFiltro, String... aValores) {
		double ret = 0;
		String where = " Where Produto=? and Armazem=?" + aFiltro;
		String sql = "Select IfNull((Select sum(Existencia) from ArmazensExistencias" + where + "),Cast(0 as real)) " +
				" - IfNull((Select sum(Quantidade) from MovProduto" + where + "),Cast(0 as real)) " +
				" - IfNull((Select sum(Quantidade) from Movimentos" + where + "),Cast(0 as real)) as Existencia";

		String[] pars = new String[aValores.length * 3];
		for (int i = 0; i < pars.length; i++) {
			String v = aValores[i % aValores.length];
			pars[i] = (v == null) ? "" : v;
		}

		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery(sql, pars);
			if (c.moveToFirst())
				ret = c.getDouble(0);
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ret;
	}

	/**
	 * The sanitary number from the four parts typed (trimmed, joined); "" when all are empty.
	 */
	public static String NumSanitario(String s1, String s2, String s3, String s4) {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { s1, s2, s3, s4 }) {
			if (s != null)
				sb.append(s.trim());
		}
		return sb.toString();
	}

	//***************************************************************************
	// Listas
	//***************************************************************************
	/**
	 * Fills the combo with the non-empty values of one column of the query (company DB).
	 */
	public static void LoadCombo(Context ctx, ComboBox combo, String sql, String campo) {
		ArrayList<String> lista = new ArrayList<String>();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery(sql, null);
			while (c.moveToNext()) {
				String v = cTexto(c, campo);
				if (v.length() > 0 && !lista.contains(v))
					lista.add(v);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		combo.setDataSource(lista);
	}

	/**
	 * Fills the Esel with "key:text;" from two columns of the query (company DB). ":" and ";"
	 * inside the values would split the list, so they become spaces.
	 */
	public static void LoadEsel(Context ctx, Esel esel, String sql, String campoChave, String campoDescricao) {
		StringBuilder lista = new StringBuilder();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery(sql, null);
			while (c.moveToNext()) {
				String chave = SemSeparadores(cTexto(c, campoChave));
				String texto = SemSeparadores(cTexto(c, campoDescricao));
				// An empty text would leave the item without its text part.
				if (texto.trim().length() == 0)
					texto = chave.trim().length() == 0 ? " " : chave;
				lista.append(chave).append(":").append(texto).append(";");
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		esel.SetLista(lista.toString());
	}

	private static String SemSeparadores(String s) {
		return s.replace(':', ' ').replace(';', ' ');
	}

	//***************************************************************************
	// Pagamentos electrónicos (MB WAY e referências Multibanco)
	//***************************************************************************
	public static class MBWAY_Return {
		public boolean ok = false;
		public String transaction_id = "";
		public String error = "";
	}

	public static class MBRef_Return {
		public boolean ok = false;
		public String entidade = "";
		public String referencia = "";
		public double valor = 0;
		/**
		 * yyyy-MM-dd
		 */
		public String validade = "";
	}

	/**
	 * True when one of the payments, with an amount, is made with a PagaComo whose description
	 * names MB WAY.
	 */
	public static boolean PagaComo_MBWAY(Context ctx, ArrayList<FormaPagamento> formas) {
		boolean ret = false;
		if (formas == null)
			return false;
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			for (FormaPagamento fp : formas) {
				if (fp.getValor() <= 0)
					continue;
				Cursor c = db.Database().rawQuery("Select IfNull(Descricao,'') as Descricao from PagaComo Where Codigo=?",
						new String[] { fp.getCodigo() == null ? "" : fp.getCodigo() });
				if (c.moveToFirst() && c.getString(0).toUpperCase().replace(" ", "").contains("MBWAY"))
					ret = true;
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ret;
	}

	/**
	 * Asks the server (ServiceConnect.Pagamento_MBWAY) for the MB WAY payment; the answer is the
	 * transaction id, or "exp_" and the reason. A paid transaction is recorded in
	 * ECU4_EPagamentos_Transactions, where GravaMovimentos later links it to the document. Never
	 * null; runs on a background thread.
	 */
	public static MBWAY_Return Pagamento_MBWAY(Context ctx, String telemovel, double valor, ArrayList<FormaPagamento> formas) {
		MBWAY_Return ret = new MBWAY_Return();
		try {
			ServiceConnect srv = new ServiceConnect(ctx instanceof Activity ? (Activity) ctx : null, ctx, ServerAddress);
			String resp = srv.Pagamento_MBWAY(telemovel, valor);
			if (resp == null || resp.trim().length() == 0) {
				ret.error = "Não foi possível comunicar com o servidor!";
			} else if (resp.trim().toLowerCase().startsWith("exp_")) {
				ret.error = FiltraMsgExcep(resp);
			} else {
				ret.ok = true;
				ret.transaction_id = resp.trim();

				ContentValues values = new ContentValues();
				values.put("TransactionID", ret.transaction_id);
				values.put("Tipo", "");
				values.put("Numero", "");
				values.put("Ano", "");
				values.put("Telemovel", telemovel);
				values.put("Valor", valor);
				values.put("DataSys", Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime());
				DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
				try {
					db.open();
					db.Insert("ECU4_EPagamentos_Transactions", values);
				} catch (Exception e) {
					e.printStackTrace();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret.ok = false;
			ret.error = (e.getMessage() == null) ? e.toString() : e.getMessage();
		}
		return ret;
	}

	/**
	 * Asks the server (ServiceConnect.Referencia_MB) for a Multibanco reference for a closed
	 * document and keeps it (entity config_SIBS_Entidade) in ECU4_EPagamentos_Transactions for
	 * GetReferencia_2_Imprimir. Only when the company has a SIBS entity, the document's series
	 * counts MB (TabTipoMovSeriesAT.Considera_MB=1), there is an amount and the document was not
	 * paid by MB WAY. Called inside EncerraDocumento's transaction, on the same connection; never
	 * throws. True when a reference was kept.
	 */
	public static boolean Referencia_MB(Context ctx, String tipo, String numero, String dataDoc, String dataValidade, double valor) {
		boolean ret = false;
		try {
			if (config_SIBS_Entidade.trim().length() == 0 || valor <= 0)
				return false;
			String ano = dataDoc.substring(0, 4);

			DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
			db.open();
			Cursor c = db.Database().rawQuery("Select IfNull(Considera_MB,0) as Considera_MB from TabTipoMovSeriesAT Where Tipo=? and Ano=?",
					new String[] { tipo, ano });
			boolean consideraMB = c.moveToFirst() && c.getInt(0) == 1;
			c.close();

			if (consideraMB) {
				c = db.Database().rawQuery("Select Count(NumRegisto) as Contagem from ECU4_EPagamentos_Transactions Where Tipo=? and Numero=? and Ano=? and IfNull(TransactionID,'')<>''",
						new String[] { tipo, numero, ano });
				boolean pagoMBWAY = c.moveToFirst() && c.getInt(0) > 0;
				c.close();

				if (!pagoMBWAY) {
					ServiceConnect srv = new ServiceConnect(ctx instanceof Activity ? (Activity) ctx : null, ctx, ServerAddress);
					String resp = srv.Referencia_MB(tipo, numero, dataDoc, dataValidade, valor);
					if (resp != null && resp.trim().length() > 0 && !resp.trim().toLowerCase().startsWith("exp_")) {
						ContentValues values = new ContentValues();
						values.put("TransactionID", "");
						values.put("Tipo", tipo);
						values.put("Numero", numero);
						values.put("Ano", ano);
						values.put("Valor", valor);
						values.put("DataSys", Funcoes.getCurrentDateAMD() + " " + Funcoes.getCurrentTime());
						values.put("Entidade", config_SIBS_Entidade.trim());
						values.put("Referencia", resp.trim());
						values.put("Validade", dataValidade);
						db.Insert("ECU4_EPagamentos_Transactions", values);
						ret = true;
					}
				}
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	/**
	 * The Multibanco reference Referencia_MB kept for the document; ok false when there is none.
	 */
	public static MBRef_Return GetReferencia_2_Imprimir(Context ctx, String tipo, String numero, String ano) {
		MBRef_Return ret = new MBRef_Return();
		DB_Empresa db = new DB_Empresa(ctx, DB_EmpresaName);
		try {
			db.open();
			Cursor c = db.Database().rawQuery("Select Entidade, Referencia, Valor, Validade from ECU4_EPagamentos_Transactions Where Tipo=? and Numero=? and Ano=? and IfNull(Referencia,'')<>'' Order By NumRegisto Desc",
					new String[] { tipo, numero, ano });
			if (c.moveToFirst()) {
				ret.entidade = cTexto(c, "Entidade");
				ret.referencia = cTexto(c, "Referencia");
				ret.valor = c.getDouble(c.getColumnIndex("Valor"));
				ret.validade = cTexto(c, "Validade");
				ret.ok = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
		return ret;
	}
}
