-- Stand-in for the head-office (ERP) database behind the import service and the ECN service:
-- the store standin.server.Sede creates from this script on its first start (<pasta>/sede.db).
--
-- Tables that the device company file carries have the device's own columns (the names the app
-- reads and writes) plus head-office columns prefixed "Sede_" (company, vendor, ...), which are
-- never shipped: the company file is built from these definitions without the "Sede_" columns.
-- The other tables (Empresas, Envios, Importacoes, ChavesDispositivo, EcnTransaccoes, Pagamentos)
-- belong to the head office only.

-- ---------------------------------------------------------------- head office only
create table Empresas (NumRegisto integer primary key autoincrement,
  Codigo text not null, NomeEmpresa text, Contribuinte text,
  SQLServer text, SQLDatabase text, SQLLogin text, SQLPassword text,
  Fornecedor_CodigoECN text);

-- uploads received through SendFileChunk (Estado P = por integrar, I = integrado, S = substituído)
create table Envios (NumRegisto integer primary key autoincrement,
  Nome text not null, BaseDados text, Vendedor text, Empresa text, Estado text,
  DataRecepcao text, DataIntegracao text, Documentos integer);

-- company files asked through MobVetSQLToDevice_new (UltHist: the last MovProdutoHist row the file carried)
create table Importacoes (NumRegisto integer primary key autoincrement,
  Token text, Empresa text, Vendedor text, CodEcnVendedor text, Dispositivo text,
  AppVersion text, AndroidVersion text, Data text, Estado text, UltHist integer);

-- the RSA key of each device (Base64 of the unsigned parts, in NK_CRY/NV order)
create table ChavesDispositivo (NumRegisto integer primary key autoincrement,
  Dispositivo text not null, Data text,
  par1 text, par2 text, par3 text, par4 text, par5 text, par6 text, par7 text, par8 text);

-- ECN transactions: 5024 pedido de actualização (Estado P pendente / T tratado),
-- 5025 ficheiro de dados disponível, 5026 documento recebido (I integrado / R recusado);
-- UltHist: the last MovProdutoHist row a 5025 file carried
create table EcnTransaccoes (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, CodEcnVendedor text, CodFornecedor text, Transaccao text,
  NomeFicheiro text, Mensagem text, Utilizador text, Data text, Estado text, UltHist integer);

-- MB WAY payments and MB references asked by the devices
create table Pagamentos (NumRegisto integer primary key autoincrement,
  Operacao text, Dispositivo text, SQLDatabase text, Telemovel text, Valor text,
  TransactionID text, Tipo text, Numero text, Ano text, DataValidade text,
  Entidade text, Referencia text, Estado text, Data text);

-- ---------------------------------------------------------------- device tables
create table Config (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, Sede_Vendedor text,
  Armazem text, TabDescontosMandaDataVazia text, TipoPreco text, Preco text, TipoDesconto text,
  Desconto1 text, Desconto2 text, Desconto3 text,
  DecimaisPreco integer, DecimaisQuantidade integer, DecimaisGeral integer,
  VendedorNome text, Fornecedor_CodigoECN text, Fornecedor_Contribuinte text, NomeEmpresa text,
  AlteraPrecos text, AlteraDescontos text, TipoRec text, UltNumeroRec text,
  MovimentaClientesBloqueados text,
  EmpresaCab1 text, EmpresaCab2 text, EmpresaCab3 text, EmpresaCab4 text, EmpresaCab5 text,
  EmpresaCab6 text, EmpresaCab7 text,
  TipoRec1 text, UltNumeroRec1 text, PodeLancarZero text, FornecedorDefault text,
  ProdutoDefault text, SubCentro text, ArmazemDescricao text,
  Comando text, UltimaImportacao text, UltimaExportacao text, UltimaImportacaoECN text,
  GuiaRef text, VETGuiaRef text, TextoPrintPDA text,
  ClassificaRGPD integer, ContribuinteEmpresa text,
  QRCode_AnoIniQRCode text, QRCode_AnoIniValidaSeries text,
  SIBS_Entidade text, SIBS_SubEntidade text);

create table Vendedores (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, Sede_CodigoECN text, Sede_Utilizador text,
  Codigo text, Descricao text, ArmazemINS text, CodigoInseminador text);

create table Clientes (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Descricao text, Deferencia text, Morada text, Localidade text, CodigoPostal text,
  Contribuinte text, Situacao text, Telefone text, Telemovel text, Fax text, Email text,
  Precario text, LimiteCredito real, Desconto1 real, Desconto2 real, Desconto3 real, Saldo real,
  NumSercla text,
  DecValor integer, DecDesc integer, DecIva integer, DecMerLin integer, DecDescLin integer,
  DecIvaLin integer, DecMerGeral integer, DecDescGeral integer, DecIvaGeral integer,
  DecTotalGeral integer,
  ArreValor integer, ArreDesc integer, ArreIva integer, ArreMerLin integer, ArreDescLin integer,
  ArreIvaLin integer, ArreMerGeral integer, ArreDescGeral integer, ArreIvaGeral integer,
  ArreTotalGeral integer,
  FormulaIva integer, Diversos integer, CodigoPostal_Codigo text, CondPag integer,
  Grupo text, Familia text, Subfamilia text, RGPD integer);

create table Produtos (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Descricao text, Situacao text, Unidade text, IvaIncluido text, TaxaIva real,
  PrecoVenda1 real, PrecoVenda2 real, PrecoVenda3 real, PrecoVenda4 real, PrecoVenda5 real,
  PrecoVenda6 real, PrecoVenda7 real, Desconto1 real, Desconto2 real, Desconto3 real,
  Lote text, Existencia real, QtyConverteEtiquetas real, UltPrecoCompra real, UltPrecoCusto real,
  PrecoMedioCusto real, ValorImposto real, TabIva text, Grupo text, Familia text, Subfamilia text,
  Referencia text, FormulaLote integer, ControlaDataValidade_Fabrico integer);

create table Semen (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  NumSanitario text, Descricao text, Tipo text, Raca text, Activo text, Fornecedor text,
  Produto text, ParaCriar integer default 0);

create table Animais (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  NumSanitario text, Descricao text, Tipo text, Raca text, Activo text, ProprietarioActual text,
  DiasQuebraParto integer, DiasGestacao integer,
  ParaCriar integer default 0, ParaActualizar integer default 0);

create table Armazens (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Descricao text, ClassificacaoIvaIsento text);

create table ArmazensExistencias (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Produto text, Armazem text, Existencia real, Lote text, DataFabrico text, DataValidade text,
  Localizacao text);

create table PagaComo (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Descricao text);

create table TipoMov (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, Sede_Vendedor text,
  Codigo text, Descricao text, UltNumero text, UltData text, UltHash text,
  AfectaCli text, AfectaStk text, AfectaCaixa text, TipoMovClassifica text, Modulo text,
  GuiaTransp integer, AutoFacturacao integer, SAFT_DocResumo integer);

create table TabIva (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Descricao text, Taxa real, MotivoIseIva text, Saft_TaxType text,
  Saft_TaxCountryRegion text, Saft_TaxCode text, QRCode_EnquadraIvaNaoSuj text);

create table TabMotivosIseIva (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Codigo text, Mencao text, MotivoOficial text);

create table TabTipoMovSeriesAT (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Tipo text, Ano text, CodigoValidaAT text, DataInicio text, SerieComunicada text,
  Anulada integer, Finalizada integer, Considera_MB integer, Considera_IBAN integer, IBAN text);

-- Sede_Vendedor: the vendor whose device sent the row (null: recorded at the head office)
create table MovProdutoHist (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, Sede_Vendedor text,
  Data text, Vendedor text, Cliente text, Movimento text, NumSanitario_Animal text,
  NumSanitario_Semen text, Patologia text, Produto text, ProdutoDescricao text,
  Quantidade real, Preco real, DescontoPer1 real, DescontoPer2 real, DescontoPer3 real,
  IvaTaxa real, DataSys text, ObsLinha text, NR_MovPro integer default 0,
  Lote text, DataValidade text, DataFabrico text, Localizacao text);

-- pending lines: the head office never has any, the device gets the empty table
create table Movimentos (NumRegisto integer primary key autoincrement,
  Cliente text, Animal text, Data text, Tipo text, Semen text, Quantidade real,
  ArreQuantidade real, Produto text, Patologia text, Observacao text, Preco real, PVP text,
  Armazem text, Vendedor text, Proforma integer, GuiaRef text, Lote text, DataValidade text,
  DataFabrico text, Localizacao text);

-- integrated documents (the device gets the empty tables)
create table MovCliente (NumRegisto integer primary key autoincrement,
  Sede_Empresa text, Sede_Vendedor text, Sede_Origem text, Sede_DataIntegracao text,
  Tipo text, Numero text, Ano text, Data text, Cliente text, ClienteDescricao text,
  Contribuinte text, Deferencia text, Morada text, Localidade text, CodigoPostal text,
  Vendedor text, Armazem text,
  TabIva1 text, TabIva2 text, TabIva3 text, TabIva4 text, TabIva5 text, TabIva6 text,
  TaxaIva1 real, TaxaIva2 real, TaxaIva3 real, TaxaIva4 real, TaxaIva5 real, TaxaIva6 real,
  Iliquido1 real, Iliquido2 real, Iliquido3 real, Iliquido4 real, Iliquido5 real, Iliquido6 real,
  Desconto1 real, Desconto2 real, Desconto3 real, Desconto4 real, Desconto5 real, Desconto6 real,
  Iva1 real, Iva2 real, Iva3 real, Iva4 real, Iva5 real, Iva6 real,
  TabIva1MotivoIse text, TabIva2MotivoIse text, TabIva3MotivoIse text, TabIva4MotivoIse text,
  TabIva5MotivoIse text, TabIva6MotivoIse text,
  TotalIliquido real, TotalDesconto real, TotalIva real, TotalGeral real,
  Hash text, HashControl text, NotaCertificacao text, CondPag text, PagaComo text,
  Integrado text, Utilizador text, EnviadoECN text, EnviadoSQL text, DataSys text, QRCode text,
  NumDocAT text, ATCUD text);

create table MovProduto (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Tipo text, Numero text, Ano text, Data text, Cliente text, Vendedor text, Armazem text,
  Movimento text, NumSanitario_Animal text, NumSanitario_Semen text, Patologia text,
  Produto text, ProdutoDescricao text, Quantidade real, PVP text, Preco real,
  DescontoPer1 real, DescontoPer2 real, DescontoPer3 real,
  DescontoVal1 real, DescontoVal2 real, DescontoVal3 real,
  IvaTabela text, IvaTaxa real, Iliquido real, Desconto real, Iva real, Total real,
  ObsLinha text, Integrado text, Utilizador text, Unidade text, GuiaRef text, Lote text,
  DataValidade text, DataFabrico text, Localizacao text, DataSys text, PrecoAplicado real,
  Identifica text);

create table ImpostosMovProduto (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  Tipo text, Numero text, Ano text, Produto text, Identifica text, TabIVA text,
  MotivoIseIva text, Imposto real);

create table ECU4_EPagamentos_Transactions (NumRegisto integer primary key autoincrement,
  Sede_Empresa text,
  TransactionID text, Tipo text, Numero text, Ano text, Valor real, DataSys text, Entidade text,
  Referencia text, Validade text);

-- ================================================================ data
insert into Empresas (Codigo, NomeEmpresa, Contribuinte, SQLServer, SQLDatabase, SQLLogin,
  SQLPassword, Fornecedor_CodigoECN) values
 ('AGV', 'AgroVet Minho - Serviços Veterinários, Lda', '514278930', 'SRVSEDE\SQLEXPRESS',
  'AGROVET', 'mobvet', 'Vet#2024', 'AV01');

insert into Vendedores (Sede_Empresa, Sede_CodigoECN, Sede_Utilizador, Codigo, Descricao,
  ArmazemINS, CodigoInseminador) values
 ('AGV', '1001', 'JF', '01', 'Dr. João Ferreira', 'B01', 'I01'),
 ('AGV', '1002', 'AS', '02', 'Dra. Ana Sousa', 'B02', 'I02');

insert into Config (Sede_Empresa, Sede_Vendedor, Armazem, TabDescontosMandaDataVazia, TipoPreco,
  Preco, TipoDesconto, Desconto1, Desconto2, Desconto3, DecimaisPreco, DecimaisQuantidade,
  DecimaisGeral, VendedorNome, Fornecedor_CodigoECN, Fornecedor_Contribuinte, NomeEmpresa,
  AlteraPrecos, AlteraDescontos, TipoRec, UltNumeroRec, MovimentaClientesBloqueados,
  EmpresaCab1, EmpresaCab2, EmpresaCab3, EmpresaCab4, EmpresaCab5, EmpresaCab6, EmpresaCab7,
  TipoRec1, UltNumeroRec1, PodeLancarZero, FornecedorDefault, ProdutoDefault, SubCentro,
  ArmazemDescricao, Comando, UltimaImportacao, UltimaExportacao, UltimaImportacaoECN, GuiaRef,
  VETGuiaRef, TextoPrintPDA, ClassificaRGPD, ContribuinteEmpresa, QRCode_AnoIniQRCode,
  QRCode_AnoIniValidaSeries, SIBS_Entidade, SIBS_SubEntidade) values
 ('AGV', '01', 'V01', 'N', '1', '1', '1', 'S', 'N', 'N', 2, 2, 2, 'Dr. João Ferreira', 'AV01',
  '514278930', 'AgroVet Minho - Serviços Veterinários, Lda', 'S', 'N', 'REC', '00000000', '0',
  'AgroVet Minho - Serviços Veterinários, Lda', 'Rua do Souto, 112', '4750-285 Barcelos',
  'NIF 514278930', 'Tel. 253 811 420', 'Cap. Social 50.000,00 EUR', 'C.R.C. Barcelos',
  'RCB', '00000000', 'N', 'ABSPT', 'SEMLEI', 'Bovinos de Leite - Minho', 'Viatura Dr. João Ferreira',
  '2025-01-06 09:00:00;IMP;EXP;ECN', '', '', '', 'GI-0000', 'GV-0000',
  'Obrigado pela preferência.', 1, '514278930', '2022', '2023', '21312', '048'),
 ('AGV', '02', 'V02', 'N', '1', '1', '1', 'S', 'N', 'N', 2, 2, 2, 'Dra. Ana Sousa', 'AV01',
  '514278930', 'AgroVet Minho - Serviços Veterinários, Lda', 'S', 'N', 'REC', '00000000', '0',
  'AgroVet Minho - Serviços Veterinários, Lda', 'Rua do Souto, 112', '4750-285 Barcelos',
  'NIF 514278930', 'Tel. 253 811 420', 'Cap. Social 50.000,00 EUR', 'C.R.C. Barcelos',
  'RCB', '00000000', 'N', 'ABSPT', 'SEMLEI', 'Bovinos de Leite - Cávado', 'Viatura Dra. Ana Sousa',
  '2025-01-06 09:00:00;IMP;EXP;ECN', '', '', '', 'GI-0000', 'GV-0000',
  'Obrigado pela preferência.', 1, '514278930', '2022', '2023', '21312', '048');

insert into Clientes (Sede_Empresa, Codigo, Descricao, Deferencia, Morada, Localidade,
  CodigoPostal, Contribuinte, Situacao, Telefone, Telemovel, Fax, Email, Precario, LimiteCredito,
  Desconto1, Desconto2, Desconto3, Saldo, NumSercla,
  DecValor, DecDesc, DecIva, DecMerLin, DecDescLin, DecIvaLin, DecMerGeral, DecDescGeral,
  DecIvaGeral, DecTotalGeral, ArreValor, ArreDesc, ArreIva, ArreMerLin, ArreDescLin, ArreIvaLin,
  ArreMerGeral, ArreDescGeral, ArreIvaGeral, ArreTotalGeral,
  FormulaIva, Diversos, CodigoPostal_Codigo, CondPag, Grupo, Familia, Subfamilia, RGPD) values
 ('AGV', 'C0001', 'Casal da Ribeira - Sociedade Agrícola, Lda', 'Exploração 1', 'Lugar da Ribeira',
  'Vila Seca', '4755-540 Vila Seca BCL', '509812347', '0', '253 962 110', '912 345 678', '',
  'geral@casaldaribeira.pt', '1', 5000, 0, 0, 0, 1250.4, 'BCL0412',
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  0, 0, '4755-540', 30, 'Leite', 'Explorações', 'Grande', 1),
 ('AGV', 'C0002', 'José Manuel Pereira', '', 'Rua da Igreja, 14', 'Lijó',
  '4750-770 Lijó', '186543210', '0', '', '936 112 845', '', '', '2', 1500, 0, 0, 0, 0, 'BCL1178',
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  0, 0, '4750-770', 0, 'Leite', 'Explorações', 'Pequena', 0),
 ('AGV', 'C0003', 'Quinta do Vale Formoso, Lda', 'Vale Formoso', 'Estrada Nacional 205, km 12',
  'Perelhal', '4755-360 Perelhal', '507334981', '0', '253 871 005', '917 654 321', '',
  'valeformoso@sapo.pt', '1', 8000, 2, 0, 0, 3120.75, 'BCL0030',
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  0, 0, '4755-360', 60, 'Carne', 'Explorações', 'Grande', 1),
 ('AGV', 'C9999', 'Consumidor Final', '', '', '', '', '999999990', '0', '', '', '', '', '1', 0,
  0, 0, 0, 0, '',
  2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
  0, 1, '', 0, '', '', '', 0);

insert into TabIva (Sede_Empresa, Codigo, Descricao, Taxa, MotivoIseIva, Saft_TaxType,
  Saft_TaxCountryRegion, Saft_TaxCode, QRCode_EnquadraIvaNaoSuj) values
 ('AGV', '1', 'Taxa reduzida', 6, '', 'IVA', 'PT', 'RED', ''),
 ('AGV', '2', 'Taxa intermédia', 13, '', 'IVA', 'PT', 'INT', ''),
 ('AGV', '3', 'Taxa normal', 23, '', 'IVA', 'PT', 'NOR', ''),
 ('AGV', '4', 'Isento', 0, 'M07', 'IVA', 'PT', 'ISE', '');

insert into TabMotivosIseIva (Sede_Empresa, Codigo, Mencao, MotivoOficial) values
 ('AGV', 'M07', 'Isento nos termos do artigo 9.º do CIVA', 'M07'),
 ('AGV', 'M10', 'IVA - regime de isenção', 'M10');

insert into Armazens (Sede_Empresa, Codigo, Descricao, ClassificacaoIvaIsento) values
 ('AGV', '001', 'Armazém Central Barcelos', ''),
 ('AGV', 'V01', 'Viatura Dr. João Ferreira', ''),
 ('AGV', 'V02', 'Viatura Dra. Ana Sousa', ''),
 ('AGV', 'B01', 'Botija de azoto Dr. João Ferreira', ''),
 ('AGV', 'B02', 'Botija de azoto Dra. Ana Sousa', '');

insert into Produtos (Sede_Empresa, Codigo, Descricao, Situacao, Unidade, IvaIncluido, TaxaIva,
  PrecoVenda1, PrecoVenda2, PrecoVenda3, PrecoVenda4, PrecoVenda5, PrecoVenda6, PrecoVenda7,
  Desconto1, Desconto2, Desconto3, Lote, Existencia, QtyConverteEtiquetas, UltPrecoCompra,
  UltPrecoCusto, PrecoMedioCusto, ValorImposto, TabIva, Grupo, Familia, Subfamilia, Referencia,
  FormulaLote, ControlaDataValidade_Fabrico) values
 ('AGV', 'SEMLEI', 'Dose de sémen bovino leiteiro', '0', 'DOS', '0', 23, 18.5, 17.0, 16.0, 15.0,
  0, 0, 0, 0, 0, 0, '0', 240, 1, 9.8, 9.8, 9.65, 0, '3', 'Reprodução', 'Sémen', 'Leite', '0', 0, 0),
 ('AGV', 'SEMCAR', 'Dose de sémen bovino de carne', '0', 'DOS', '0', 23, 22.0, 20.5, 19.0, 18.0,
  0, 0, 0, 0, 0, 0, '0', 120, 1, 12.4, 12.4, 12.1, 0, '3', 'Reprodução', 'Sémen', 'Carne', '0', 0, 0),
 ('AGV', 'INSEM', 'Serviço de inseminação artificial', '0', 'UN', '0', 23, 15.0, 14.0, 13.0, 12.0,
  0, 0, 0, 0, 0, 0, '0', 0, 1, 0, 0, 0, 0, '3', 'Serviços', 'Reprodução', '', '0', 0, 0),
 ('AGV', 'OXI200', 'Oxitetraciclina 200 mg/ml injectável 100 ml', '0', 'FR', '0', 6, 14.9, 13.9,
  13.2, 12.5, 0, 0, 0, 0, 0, 0, '1', 36, 1, 8.3, 8.3, 8.15, 0, '1', 'Medicamentos',
  'Antibióticos', 'Injectáveis', '0', 1, 1),
 ('AGV', 'IVE1', 'Ivermectina 1% injectável 50 ml', '0', 'FR', '0', 6, 21.4, 20.1, 19.0, 18.2,
  0, 0, 0, 0, 0, 0, '1', 24, 1, 12.6, 12.6, 12.4, 0, '1', 'Medicamentos', 'Antiparasitários',
  'Injectáveis', '0', 1, 1),
 ('AGV', 'CAL40', 'Borogluconato de cálcio 40% 500 ml', '0', 'FR', '0', 6, 7.8, 7.3, 6.9, 6.5,
  0, 0, 0, 0, 0, 0, '0', 60, 1, 4.1, 4.1, 4.05, 0, '1', 'Medicamentos', 'Metabólicos',
  'Soluções', '0', 0, 0),
 ('AGV', 'CONSVET', 'Consulta veterinária na exploração', '0', 'UN', '0', 23, 35.0, 32.5, 30.0,
  28.0, 0, 0, 0, 0, 0, 0, '0', 0, 1, 0, 0, 0, 0, '3', 'Serviços', 'Clínica', '', '0', 0, 0);

insert into ArmazensExistencias (Sede_Empresa, Produto, Armazem, Existencia, Lote, DataFabrico,
  DataValidade, Localizacao) values
 ('AGV', 'SEMLEI', 'B01', 60, '', '', '', 'C1'),
 ('AGV', 'SEMCAR', 'B01', 30, '', '', '', 'C2'),
 ('AGV', 'SEMLEI', 'B02', 45, '', '', '', 'C1'),
 ('AGV', 'SEMCAR', 'B02', 20, '', '', '', 'C2'),
 ('AGV', 'OXI200', 'V01', 6, 'L2405A', '2025-05-02', '2027-04-30', 'G1'),
 ('AGV', 'OXI200', 'V01', 4, 'L2511C', '2025-11-18', '2027-11-30', 'G1'),
 ('AGV', 'IVE1', 'V01', 5, 'IV2507', '2025-07-10', '2028-06-30', 'G2'),
 ('AGV', 'CAL40', 'V01', 12, '', '', '', 'G3'),
 ('AGV', 'OXI200', 'V02', 5, 'L2511C', '2025-11-18', '2027-11-30', 'G1'),
 ('AGV', 'IVE1', 'V02', 3, 'IV2507', '2025-07-10', '2028-06-30', 'G2'),
 ('AGV', 'CAL40', 'V02', 8, '', '', '', 'G3');

insert into Semen (Sede_Empresa, NumSanitario, Descricao, Tipo, Raca, Activo, Fornecedor,
  Produto) values
 ('AGV', 'NL559812347', 'Delta Lambda', 'Bovino', 'Holstein-Frísia', 'Sim', 'ABSPT', 'SEMLEI'),
 ('AGV', 'US074128563', 'Mogul Dorcy', 'Bovino', 'Holstein-Frísia', 'Sim', 'ABSPT', 'SEMLEI'),
 ('AGV', 'FR296541870', 'Ulysse Charolais', 'Bovino', 'Charolesa', 'Sim', 'ABSPT', 'SEMCAR'),
 ('AGV', 'PT610045872', 'Barrosão do Gerês', 'Bovino', 'Barrosã', 'Não', 'ABSPT', 'SEMCAR');

insert into Animais (Sede_Empresa, NumSanitario, Descricao, Tipo, Raca, Activo,
  ProprietarioActual, DiasQuebraParto, DiasGestacao) values
 ('AGV', 'PT312456781', 'Estrela', 'Bovino', 'Holstein-Frísia', 'Sim', 'C0001', 60, 282),
 ('AGV', 'PT312456792', 'Bonita', 'Bovino', 'Holstein-Frísia', 'Sim', 'C0001', 60, 282),
 ('AGV', 'PT312456803', 'Mimosa', 'Bovino', 'Holstein-Frísia', 'Sim', 'C0001', 60, 282),
 ('AGV', 'PT318774120', 'Laranja', 'Bovino', 'Holstein-Frísia', 'Sim', 'C0002', 60, 282),
 ('AGV', 'PT318774131', 'Serrana', 'Bovino', 'Minhota', 'Sim', 'C0002', 70, 285),
 ('AGV', 'PT320015467', 'Galega', 'Bovino', 'Charolesa', 'Sim', 'C0003', 70, 287),
 ('AGV', 'PT320015478', 'Castanha', 'Bovino', 'Barrosã', 'Não', 'C0003', 70, 286);

insert into PagaComo (Sede_Empresa, Codigo, Descricao) values
 ('AGV', '1', 'Numerário'),
 ('AGV', '2', 'Multibanco'),
 ('AGV', '3', 'Cheque'),
 ('AGV', '4', 'Transferência bancária'),
 ('AGV', '5', 'MB WAY');

-- one series set per vendor; UltData in an earlier year opens the current year on the next build
insert into TipoMov (Sede_Empresa, Sede_Vendedor, Codigo, Descricao, UltNumero, UltData, UltHash,
  AfectaCli, AfectaStk, AfectaCaixa, TipoMovClassifica, Modulo, GuiaTransp, AutoFacturacao,
  SAFT_DocResumo) values
 ('AGV', '01', 'FV1', 'Factura Dr. João Ferreira', '00000000', '2025-01-02', '', 'S+', 'S-', '',
  'FT', 'CL', 0, 0, 0),
 ('AGV', '01', 'RV1', 'Factura-Recibo Dr. João Ferreira', '00000000', '2025-01-02', '', 'S=',
  'S-', 'R+', 'FR', 'CL', 0, 0, 0),
 ('AGV', '01', 'PV1', 'Pró-forma Dr. João Ferreira', '00000000', '2025-01-02', '', 'NA', 'NA',
  '', 'PF', 'CL', 0, 0, 0),
 ('AGV', '02', 'FV2', 'Factura Dra. Ana Sousa', '00000000', '2025-01-02', '', 'S+', 'S-', '',
  'FT', 'CL', 0, 0, 0),
 ('AGV', '02', 'RV2', 'Factura-Recibo Dra. Ana Sousa', '00000000', '2025-01-02', '', 'S=', 'S-',
  'R+', 'FR', 'CL', 0, 0, 0),
 ('AGV', '02', 'PV2', 'Pró-forma Dra. Ana Sousa', '00000000', '2025-01-02', '', 'NA', 'NA', '',
  'PF', 'CL', 0, 0, 0);

-- series communicated to the tax authority for every year from 2024 to 2040
insert into TabTipoMovSeriesAT (Sede_Empresa, Tipo, Ano, CodigoValidaAT, DataInicio,
  SerieComunicada, Anulada, Finalizada, Considera_MB, Considera_IBAN, IBAN)
 with recursive Anos(Ano) as (select 2024 union all select Ano + 1 from Anos where Ano < 2040)
 select t.Sede_Empresa, t.Codigo, cast(a.Ano as text),
   'J' || hex(t.Codigo) || substr(a.Ano, 3, 2), a.Ano || '-01-01', 'S', 0, 0,
   case when t.TipoMovClassifica = 'FT' then 1 else 0 end,
   case when t.TipoMovClassifica = 'FT' then 1 else 0 end,
   case when t.TipoMovClassifica = 'FT' then 'PT50003500010001234567890' else '' end
 from TipoMov t, Anos a;

insert into MovProdutoHist (Sede_Empresa, Data, Vendedor, Cliente, Movimento, NumSanitario_Animal,
  NumSanitario_Semen, Patologia, Produto, ProdutoDescricao, Quantidade, Preco, DescontoPer1,
  DescontoPer2, DescontoPer3, IvaTaxa, DataSys, ObsLinha, NR_MovPro) values
 ('AGV', '2025-09-12', '01', 'C0001', 'PAR', 'PT312456781', '', '', '', '', 0, 0, 0, 0, 0, 0,
  '2025-09-12 18:20:04', 'Parto normal, vitela', 0),
 ('AGV', '2025-11-03', '01', 'C0001', 'CIO', 'PT312456781', '', '', '', '', 0, 0, 0, 0, 0, 0,
  '2025-11-03 09:41:10', '', 0),
 ('AGV', '2025-11-04', '01', 'C0001', 'INS', 'PT312456781', 'NL559812347', '', 'SEMLEI',
  'Dose de sémen bovino leiteiro', 1, 18.5, 0, 0, 0, 23, '2025-11-04 10:02:33', '', 0),
 ('AGV', '2025-12-10', '01', 'C0001', 'DIA', 'PT312456781', '', '', '', '', 0, 0, 0, 0, 0, 0,
  '2025-12-10 11:15:00', 'Gestante 36 dias', 0),
 ('AGV', '2025-10-20', '02', 'C0002', 'INS', 'PT318774120', 'US074128563', '', 'SEMLEI',
  'Dose de sémen bovino leiteiro', 1, 17.0, 0, 0, 0, 23, '2025-10-20 16:48:51', '', 0),
 ('AGV', '2025-11-25', '02', 'C0002', 'VET', 'PT318774131', '', 'Mamite clínica', 'OXI200',
  'Oxitetraciclina 200 mg/ml injectável 100 ml', 1, 13.9, 0, 0, 0, 6, '2025-11-25 08:30:12',
  'Quarto posterior esquerdo', 0),
 ('AGV', '2025-08-14', '02', 'C0003', 'ABO', 'PT320015467', '', '', '', '', 0, 0, 0, 0, 0, 0,
  '2025-08-14 14:05:47', '', 0);
