/*
 * Builds a fixed-width text message describing one sales document and sends it, with other
 * requests, to a remote SOAP web service through ksoap2. ProcessaFactura reads the document's
 * customer and header rows from MovCliente, its lines from MovProduto, and flagged rows from
 * Animais and Semen, appends each as a CRLF-terminated record, then hands the bytes to
 * WSFacturaVet. Every web-service method builds a SoapObject of named properties, wraps it in a
 * SOAP 1.1 envelope in .NET mode and posts it over HttpTransportSE with a ten-minute timeout, then
 * turns the response into an int, string, boolean or date. Each service method creates its own
 * request and transport, and catches its own failures, returning a fallback value instead of
 * throwing.
 */
package ixrivik.elsif;

import android.app.Activity;
import android.database.Cursor;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Classe que define todas as rotinas relacionadas com a API da ELSIF
 *
 */
public class ECN {

    /**
     * Returns true only when a MovCliente row exists for Tipo, Numero and Ano and the service then
     * answers with a number above zero. A missing header, any database error, an interrupted sleep
     * or a failed send gives false. Only Tipo, Numero, Ano, Data, CodEcnVendedor and
     * CodEcnFornecedor feed the message and filename built here.
     */
    boolean ProcessaFactura(final Activity activity, String C_ECNSERVICE_VERSION, String CodEcnVendedor, String Posto, String Tipo, String Numero, String Ano,
                            String CodEcnFornecedor, String CodFornecedor, String Data) {
        try {
            // Waits one second before doing any work; if the thread is interrupted, the outer
            // catch turns that into a false result.
            Thread.sleep(1000);
            Cursor rs;
            // For vendor "123" and supplier "45" the name becomes "E123R45T5026N" followed by the
            // number from Funcoes.CriaNumeroFicheiroECN and ".ecn". The 5026 here matches the
            // literal written into the first record.
            String filename = "E" + CodEcnVendedor + "R" + CodEcnFornecedor + "T5026N" + Funcoes.CriaNumeroFicheiroECN() + ".ecn";
            StringBuilder AMSG = new StringBuilder();

            String cliente = "";
            String clientedescricao = "";
            String contribuinte = "";

            // Reads only the first matching row; if none matches, cliente, clientedescricao and
            // contribuinte stay empty strings and the first record is still written with those
            // fields blank.
            try {
                DB_Empresa ectDBEmpresa = new DB_Empresa(activity.getApplicationContext(), MainMod.DB_EmpresaName);
                ectDBEmpresa.open();
                StringBuilder sqlCliente = new StringBuilder();
                sqlCliente.append("Select Cliente,ClienteDescricao,Contribuinte from MovCliente where Tipo=? and Numero=? and Ano=?");
                rs = ectDBEmpresa.Database().rawQuery(sqlCliente.toString(), new String[]{Tipo, Numero, Ano});

                if (rs != null) {
                    if (rs.moveToFirst()) {
                        cliente = rs.getString(rs.getColumnIndex("Cliente"));
                        clientedescricao = rs.getString(rs.getColumnIndex("ClienteDescricao"));
                        contribuinte = rs.getString(rs.getColumnIndex("Contribuinte"));
                    }
                    rs.close();
                }

                ectDBEmpresa.close();
            } catch (Exception ex1) {
                ex1.printStackTrace();
                // A failure in this lookup ends the method before any message is built or sent.
                return false;
            }
            // The first record is a run of fixed-width fields, each passed through Funcoes.ZerarD
            // with its width and a space as fill; many are empty strings that only reserve their
            // width, so removing one shifts every later field.
            AMSG.append(Funcoes.ZerarD(CodEcnVendedor, 10, " "));
            AMSG.append(Funcoes.ZerarD(CodEcnFornecedor, 10, " "));
            AMSG.append(Funcoes.ZerarD(Data, 10, " "));
            AMSG.append("5026");
            AMSG.append(Funcoes.ZerarD(Numero, 10, " "));
            AMSG.append(Funcoes.ZerarD(cliente, 10, " "));
            AMSG.append(Funcoes.ZerarD(clientedescricao, 50, " "));
            AMSG.append(Funcoes.ZerarD("", 50, " "));
            AMSG.append(Funcoes.ZerarD("", 50, " "));
            AMSG.append(Funcoes.ZerarD("", 10, " "));
            AMSG.append(Funcoes.ZerarD("", 20, " "));
            AMSG.append(Funcoes.ZerarD(contribuinte, 12, " "));
            AMSG.append(Funcoes.ZerarD(Tipo, 3, " "));
            AMSG.append(Funcoes.ZerarD("", 10, " "));
            AMSG.append(Funcoes.ZerarD("", 10, " "));
            AMSG.append(Funcoes.ZerarD("", 20, " "));
            AMSG.append(Funcoes.ZerarD("", 20, " "));
            AMSG.append(Funcoes.ZerarD("", 1, " "));
            AMSG.append(Funcoes.ZerarD("", 30, " "));
            AMSG.append(Funcoes.ZerarD("", 100, " "));
            // Taken from the shared MainMod.Vendedor value, not from a parameter; the same value
            // is also sent as utiliz with the request.
            AMSG.append(Funcoes.ZerarD(MainMod.Vendedor, 20, " "));
            AMSG.append(Funcoes.ZerarD("", 3, " "));
            AMSG.append(Funcoes.ZerarD("", 60, " "));
            AMSG.append(Funcoes.ZerarD("", 60, " "));
            AMSG.append(Funcoes.ZerarD("", 30, " "));
            AMSG.append(Funcoes.ZerarD("", 2, " "));
            AMSG.append(Funcoes.ZerarD("", 3, " "));
            AMSG.append(Funcoes.ZerarD("", 3, " "));
            AMSG.append(Funcoes.ZerarD("C", 1, " "));
            AMSG.append(Funcoes.ZerarD("N", 1, " "));
            // This fixed text holds non-ASCII characters, so after getBytes its byte length is
            // larger than its character count.
            AMSG.append(Funcoes.ZerarD("Documento Facturação (PDA - WMobilVet Android)", 50, " "));
            AMSG.append(Funcoes.ZerarD("", 10, " "));
            AMSG.append("\r\n");

            // Set only once a C record has been written; it decides below whether anything is sent
            // at all.
            boolean HaCabecalho = false;

            StringBuilder sqlMovCliente = new StringBuilder();
            sqlMovCliente.append("Select * from MovCliente where Tipo=? and Numero=? and Ano=? ");

            // This second handle serves all four following queries and is closed only after the
            // last cursor, since a cursor cannot be read once its database is closed.
            DB_Empresa DBEmpresa = new DB_Empresa(activity.getApplicationContext(), MainMod.DB_EmpresaName);
            DBEmpresa.open();
            rs = DBEmpresa.Database().rawQuery(sqlMovCliente.toString(), new String[]{Tipo, Numero, Ano});

            // These stay 0 unless the header row is found, so the trailer written later depends on
            // the C record.
            double totaliliquido = 0;
            double totaldesconto = 0;
            double totaliva = 0;
            double totalgeral = 0;

            if (rs != null) {

                // Only the first row is used; further MovCliente rows with the same Tipo, Numero
                // and Ano are ignored.
                if (rs.moveToFirst()) {
                    // The C record repeats Tipo, Numero and Ano and then copies the header columns
                    // in a fixed order and width that the receiving side reads by position.
                    AMSG.append("C");
                    AMSG.append(Funcoes.ZerarD(Tipo, 3, " "));
                    AMSG.append(Funcoes.ZerarD(Numero, 8, " "));
                    AMSG.append(Funcoes.ZerarD(Ano, 4, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Data")), 10, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Cliente")), 10, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("ClienteDescricao")), 50, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Contribuinte")), 15, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Deferencia")), 20, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Morada")), 50, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Localidade")), 50, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("CodigoPostal")), 10, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Vendedor")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Armazem")), 3, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva1")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva2")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva3")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva4")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva5")), 2, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("TabIva6")), 2, " "));
                    // Numeric columns go through Funcoes.drdouble, then MudaPonto, then
                    // Funcoes.Zerar with their width; for a rate of 23.0 MudaPonto gives "23.0"
                    // before it is fitted into 6 characters.
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva1")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva2")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva3")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva4")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva5")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TaxaIva6")))), 6, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido1")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido2")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido3")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido4")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido5")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido6")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto1")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto2")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto3")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto4")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto5")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto6")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva1")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva2")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva3")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva4")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva5")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva6")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalIliquido")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalDesconto")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalIva")))), 20, " "));
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalGeral")))), 20, " "));
                    // Hash gets 200 characters via ZerarD while HashControl, a string column, is
                    // passed through Zerar like the numeric fields.
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Hash")), 200, " "));
                    AMSG.append(Funcoes.Zerar(rs.getString(rs.getColumnIndex("HashControl")), 6, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("NotaCertificacao")), 100, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Utilizador")), 2, " "));
                    // A 54-character filler built from a single space; the P records carry the
                    // same filler before Unidade.
                    AMSG.append(Funcoes.ZerarD(" ", 54, " "));
                    AMSG.append(Funcoes.Zerar(rs.getString(rs.getColumnIndex("CondPag")), 6, " "));
                    AMSG.append(Funcoes.Zerar(rs.getString(rs.getColumnIndex("PagaComo")), 2, " "));
                    AMSG.append("\r\n");

                    // The four totals are read again from the same row so the trailer can repeat
                    // them after all P, V and S records.
                    totaliliquido = Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalIliquido")));
                    totaldesconto = Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalDesconto")));
                    totaliva = Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalIva")));
                    totalgeral = Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("TotalGeral")));

                    HaCabecalho = true;
                }
                rs.close();
            }

            StringBuilder sqlProdutos = new StringBuilder();
            sqlProdutos.append("Select * from MovProduto Where Tipo=? and Numero=? and Ano=?");
            // A new cursor starts before its first row, so moveToNext visits every MovProduto line
            // of the document; with no lines, no P records are written.
            rs = DBEmpresa.Database().rawQuery(sqlProdutos.toString(), new String[]{Tipo, Numero, Ano});

            if (rs != null) {
                while (rs.moveToNext()) {
                    AMSG.append("P");
                    AMSG.append(Funcoes.ZerarD(Tipo, 3, " "));
                    AMSG.append(Funcoes.ZerarD(Numero, 8, " "));
                    AMSG.append(Funcoes.ZerarD(Ano, 4, " "));
                    // Each P record starts with Tipo, Numero and Ano from the parameters, not from
                    // the row, so the lines always carry the header's key.
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Data")), 10, " "));//Data
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Cliente")), 10, " "));//Cliente
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Vendedor")), 2, " "));//Vendedor
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Armazem")), 3, " "));//Armazem
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Movimento")), 3, " "));//Movimento
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("NumSanitario_Animal")), 11, " "));//NumSanitarioAnimal
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("NumSanitario_Semen")), 11, " "));//NumSanitarioSemen
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Patologia")), 50, " "));//Patologia
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Produto")), 15, " "));//Produto
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("ProdutoDescricao")), 50, " "));//ProdutoDescricao
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Quantidade")))), 20, " "));//Quantidade
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("PVP")), 1, " "));//PVP
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Preco")))), 20, " "));//Preco
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoPer1")))), 6, " "));//DescontoPer1
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoPer2")))), 6, " "));//DescontoPer2
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoPer3")))), 6, " "));//DescontoPer3
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoVal1")))), 20, " "));//DescontoVal1
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoVal2")))), 20, " "));//DescontoVal2
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DescontoVal3")))), 20, " "));//DescontoVal3
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("IvaTabela")), 2, " "));//IvaTabela
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("IvaTaxa")))), 6, " "));//IvaTaxa
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iliquido")))), 20, " "));//Iliquido
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Desconto")))), 20, " "));//Desconto
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Iva")))), 20, " "));//Iva
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("Total")))), 20, " "));//Total
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("ObsLinha")), 100, " "));//ObsLinha
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Utilizador")), 2, " "));//Utilizador
                    AMSG.append(Funcoes.ZerarD(" ", 54, " "));
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Unidade")), 3, " "));
                    AMSG.append("\r\n");
                }
                rs.close();
            }

            StringBuilder sqlAnimais = new StringBuilder();
            // Not filtered by the document: every animal flagged for creation or update goes into
            // every message, and this method does not reset those flags.
            sqlAnimais.append("Select * from Animais Where ParaCriar=1 or ParaActualizar=1 ");
            // No bind arguments are needed because the query has no placeholders.
            rs = DBEmpresa.Database().rawQuery(sqlAnimais.toString(), null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    AMSG.append("V");
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("NumSanitario")), 11, " "));//NumSanitario
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Descricao")), 50, " "));//Descricao
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Tipo")), 50, " "));//Tipo
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Raca")), 50, " "));//Raca
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Activo")), 3, " "));//Activo
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DiasQuebraParto")))), 6, " "));//DiasQuebraParto
                    AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(rs.getDouble(rs.getColumnIndex("DiasGestacao")))), 6, " "));//DiasGestacao
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("ProprietarioActual")), 10, " "));//Proprietario Actual
                    AMSG.append("\r\n");
                }
                rs.close();
            }

            StringBuilder sqlSemen = new StringBuilder();
            // Like the animals, every semen row with ParaCriar=1 is included regardless of the
            // document, and the flag is left as it is.
            sqlSemen.append("Select * from Semen Where ParaCriar=1 ");
            rs = DBEmpresa.Database().rawQuery(sqlSemen.toString(), null);

            if (rs != null) {
                while (rs.moveToNext()) {
                    AMSG.append("S");
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("NumSanitario")), 11, " "));//NumSanitario
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Descricao")), 50, " "));//Descricao
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Tipo")), 50, " "));//Tipo
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Raca")), 50, " "));//Raca
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Activo")), 3, " "));//Activo
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Fornecedor")), 10, " "));//Fornecedor
                    AMSG.append(Funcoes.ZerarD(rs.getString(rs.getColumnIndex("Produto")), 15, " "));//Produto
                    AMSG.append("\r\n");
                }
                rs.close();
            }

            // The trailer has no record letter and, unlike the other records, no CRLF after it, so
            // it is the last thing in the message.
            AMSG.append("TOTAIS$$$$");
            AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(totaliliquido)), 20, " "));//TotalIliquido
            AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(totaldesconto)), 20, " "));//TotalDesconto
            AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(totaliva)), 20, " "));//TotalIva
            AMSG.append(Funcoes.Zerar(MudaPonto(Funcoes.drdouble(totalgeral)), 20, " "));//TotalGeral

            // Closed only after all four cursors are done; an exception before this point skips
            // the close and falls to the outer catch.
            DBEmpresa.close();


            // getBytes uses the platform default charset, which on Android is UTF-8.
            byte[] AMSG_ToByte = AMSG.toString().getBytes();
            int Retorno;
            // Without a C record nothing is sent and Retorno is 0, which makes the method return
            // false.
            if (HaCabecalho) {
                // The codes passed here come from MainMod, while the filename was built from the
                // CodEcnVendedor and CodEcnFornecedor parameters; both must identify the same
                // vendor and supplier for the service to match them.
                Retorno = WSFacturaVet(activity, filename, AMSG_ToByte, MainMod.CodEcnVendedor, MainMod.Config_Fornecedor_CodigoECN, MainMod.Vendedor);
            } else {
                Retorno = 0;
            }

            // Both a zero and a negative answer from the service count as failure.
            if (Retorno > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            // Catches everything after the customer lookup without printing a trace, so the caller
            // sees only false.
            return false;
        }
    }

    /**
     * Sends the message bytes to the FacturaVet operation and returns the service's integer
     * answer, or 0 after showing the exception text in an alert when the call or the parsing
     * fails.
     */
    private int WSFacturaVet(final Activity activity, String filename, byte[] amsg, String codecnvend, String codfor, String utiliz) {
        final String methodName = "FacturaVet";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ecnservice.asmx";

        int result = 0;
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        // ksoap2 writes properties in the order they are added, so this order and these names must
        // keep matching the operation's parameter list.
        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        // The same fixed number is sent as rapid by every operation in this class except
        // verinternet.
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("filename");
        soapProp.setValue(filename);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("amsg");
        soapProp.setValue(amsg);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(codecnvend);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(codfor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("utiliz");
        soapProp.setValue(utiliz);
        soapRequest.addProperty(soapProp);

        // SOAP 1.1 is used, and the SOAP action below is the namespace plus the operation name, as
        // the service expects.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // The dotNet flag makes ksoap2 write parameter elements in the qualified form that .NET
        // ASMX services expect.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        // The timeout is 600000 ms, i.e. ten minutes, during which the calling thread stays
        // blocked.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);
        try {
            // Registering MarshalBase64 lets the byte array amsg be written into the envelope as
            // base64 text.
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);

            // The response text must be a whole number; "12" gives 12, while any other text throws
            // NumberFormatException and lands in the catch, giving 0.
            result = Integer.valueOf(soapEnvelope.getResponse().toString());
        } catch (final Exception ex) {
            // The dialog is posted to the UI thread because this network call cannot run on
            // Android's main thread, so the method is reached from a worker thread; the message
            // may be null.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Alert(activity).ShowInfoAlert("Atenção!", ex.getMessage(), "OK").show();
                }
            });
            result = 0;
        }
        return result;
    }

    /**
     * Turns a double into text with String.valueOf and replaces any comma with a dot, so 1234.5
     * becomes "1234.5"; the result is what the numeric fields of the message carry.
     */
    String MudaPonto(double valor) {
        String result = String.valueOf(valor);
        return result.replace(",", ".");
    }

    /**
     * Same request shape as FacturaVet for the PedidoActualizacaoPDA operation, but the answer is
     * read through Funcoes.ParseInt and any exception is printed and mapped to -1, with no alert.
     */
    int WS_PedidoActualizacaoPDA(String filename, byte[] amsgInBytes, String codecnvend, String codfor, String utiliz) {

        final String methodName = "PedidoActualizacaoPDA";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";

        int result;
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("filename");
        soapProp.setValue(filename);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("amsg");
        soapProp.setValue(amsgInBytes);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(codecnvend);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(codfor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("utiliz");
        soapProp.setValue(utiliz);
        soapRequest.addProperty(soapProp);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);

        try {
            new MarshalBase64().register(soapEnvelope);
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            // A response that is not a number falls to the catch only if Funcoes.ParseInt throws
            // on it.
            result = Funcoes.ParseInt(soapEnvelope.getResponse().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Asks the TabelasPDA operation for the vendor and supplier pair and returns the text
     * extracted by Funcoes.getKSoapStringResult.
     */
    String WS_TabelasPDA(String CodEcnVendedor, String CodFor) {
        //Invocar o WebService TabelasPDA

        SoapSerializationEnvelope soapEnvelope;
        final String methodName = "TabelasPDA";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";

        String retorno;
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(CodEcnVendedor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(CodFor);
        soapRequest.addProperty(soapProp);

        soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

        try {
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            retorno = Funcoes.getKSoapStringResult(soapEnvelope.getResponse().toString());
        } catch (Exception ex) {
            // On failure the exception's message is returned in place of data, and it can be null,
            // so callers receive error text through the same return value as a real answer.
            retorno = ex.getMessage();
        }
        return retorno;

    }

    /**
     * Identical to WS_TabelasPDA except for the operation name TabelasPDA_Vet; the same rule holds
     * that a failure returns the exception message, possibly null.
     */
    String WS_TabelasPDA_Vet(String CodEcnVendedor, String CodFor) {
        //Invocar o WebService TabelasPDA_Vet

        SoapSerializationEnvelope soapEnvelope;
        final String methodName = "TabelasPDA_Vet";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";

        String retorno;
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(CodEcnVendedor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(CodFor);
        soapRequest.addProperty(soapProp);

        soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

        try {
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            retorno = Funcoes.getKSoapStringResult(soapEnvelope.getResponse().toString());
        } catch (Exception ex) {
            retorno = ex.getMessage();
        }
        return retorno;

    }

    /**
     * Calls the verinternet operation, the only one here sent with no properties at all.
     */
    int WS_VerInternet() {
        int result;
        final String methodName = "verinternet";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";

        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
        try {
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            // Returns the parsed answer; any exception while calling or parsing is printed and
            // gives -1.
            result = Funcoes.ParseInt(soapEnvelope.getResponse().toString());
        } catch (Exception ex) {
			ex.printStackTrace();
			result = -1;
        }

        return result;

    }

    /**
     * Testa a última transacção
     * @return devolve uma string com a resposta
     */
    String WS_TestaUltimaTransaccaoMSG(String CodEcnVendedor, String CodFor, String NumeroFactura) {
        //Invocar o WebService TestaUltimaTransaccaoMSG
        String retorno;
        // Sends vendor, supplier and NumeroFactura as transteste to TestaUltimaTransaccaoMSG and
        // returns the service's answer as text, or the exception message on failure.
        String NAMESPACE = "http://tempuri.org/";

        String URL;
        URL = "http://ws.elsif.pt/ECNService.asmx";

        String soapAction;

        String METHOD = "TestaUltimaTransaccaoMSG";

        SoapSerializationEnvelope soapEnvelope;
        // The SOAP action is built once here from namespace and operation name, the same form the
        // other methods build inline.
        soapAction = NAMESPACE + METHOD;

        SoapObject soapRequest = new SoapObject(NAMESPACE, METHOD);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(CodEcnVendedor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(CodFor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("transteste");
        soapProp.setValue(NumeroFactura);
        soapRequest.addProperty(soapProp);

        soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

        try {
            androidHttpTransport.call(soapAction, soapEnvelope);
            retorno = Funcoes.getKSoapStringResult(soapEnvelope.getResponse().toString());
        } catch (Exception ex) {
            retorno = ex.getMessage();
        }

        return retorno;

    }

    /**
     * Testa a última transacção
     * @return devolve true se o serviço responder "true"
     */
    boolean WS_TestaUltimaTransaccao(String CodEcnVendedor, String CodFor, String NumeroFactura) {

        // Same request as WS_TestaUltimaTransaccaoMSG but to the TestaUltimaTransaccao operation,
        // with the answer reduced to a boolean.
        final String methodName = "TestaUltimaTransaccao";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";
        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(CodEcnVendedor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(CodFor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("transteste");
        soapProp.setValue(NumeroFactura);
        soapRequest.addProperty(soapProp);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        boolean result;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,600000);
        try {
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            // Boolean.parseBoolean gives true only for "true" in any letter case; "True" is true,
            // while "1", "yes" or an empty string are false.
            result = Boolean.parseBoolean(Funcoes.getKSoapStringResult(soapEnvelope.getResponse().toString()));
        } catch (Exception ex) {
			ex.printStackTrace();
			// A failed call also yields false, so the caller cannot tell a negative answer from a
			// network or parsing error.
			result = false;
        }
        return result;
    }

    /**
     * Asks TabelasPDACheck for a date for the vendor and supplier pair and returns it as a
     * GregorianCalendar.
     */
    GregorianCalendar WS_TabelasPDACheck(String CodEcnVendedor, String CodFor) {
        // Calendar months are zero-based, hence Calendar.JANUARY; this 1 January 1900 value is
        // what the caller gets whenever the call or the date parsing fails.
        GregorianCalendar result = new GregorianCalendar(1900, Calendar.JANUARY, 1);
        final String methodName = "TabelasPDACheck";
        String NAMESPACE = "http://tempuri.org/";
        String URL = "http://ws.elsif.pt/ECNService.asmx";

        SoapObject soapRequest = new SoapObject(NAMESPACE, methodName);

        PropertyInfo soapProp = new PropertyInfo();
        soapProp.setName("rapid");
        soapProp.setValue(131113);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codecnvend");
        soapProp.setValue(CodEcnVendedor);
        soapRequest.addProperty(soapProp);

        soapProp = new PropertyInfo();
        soapProp.setName("codfor");
        soapProp.setValue(CodFor);
        soapRequest.addProperty(soapProp);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapRequest);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 600000);

        try {
            androidHttpTransport.call(NAMESPACE + methodName, soapEnvelope);
            // The default is replaced only when the call and Funcoes.getDateFromXMLDateTime both
            // complete without throwing.
            result = Funcoes.getDateFromXMLDateTime(Funcoes.getKSoapStringResult(soapEnvelope.getResponse().toString()));
        } catch (Exception ex) {
            // The exception is only printed; the method still returns the 1900 default, so callers
            // can tell a failure only by checking for that date.
            ex.printStackTrace();
        }
        return result;
    }


}
