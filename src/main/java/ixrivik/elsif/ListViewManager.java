/*
 * Shows a grid: a header row of buttons above a ListView, with rows read from a SQL query on a
 * background task or added by code. Writers fill mRegistos under its lock. Publica copies that
 * list into a new mDados, and the adapter, clicks and value getters read only mDados, so new rows
 * appear only after _InitAdapter, _notifyAdapter or a sort runs on the UI thread. A change to
 * columns or sizes goes through Refaz, which raises mVersaoColunas so that recycled row views are
 * rebuilt. The selection is kept as a record reference and is dropped when a publish no longer
 * contains it.
 */
package ixrivik.elsif;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Grelha com uma linha de cabeçalho (um EButton por coluna) e uma ListView com as linhas.
 * As linhas enchem-se por SQL (_Load) ou por código (_addItem/_setColumnValue), que pode correr
 * fora da thread da UI: os registos ficam numa lista privada e só passam para o adapter em
 * _InitAdapter, _notifyAdapter e _SortPeloBotao, na thread da UI.
 */
public class ListViewManager extends LinearLayout {

	/**
	 * rowid is the position, unless a record ID field is set and the clicked row has a value for
	 * it; then it is that value converted to long.
	 */
	public interface onListClickListener {
		void onListClick(int position, long rowid);
	}

	/**
	 * currentcount is the size of the published list after a load has replaced every row.
	 */
	public interface onLoadFinishedListener {
		void onLoadFinished(int currentcount);
	}

	/**
	 * mSortOrder starts at -1, meaning no order yet, and MarcaOrdenacao draws no arrow while it is
	 * negative.
	 */
	private static final int ORDEM_ASC = 0, ORDEM_DESC = 1;
	/**
	 * The colours are opaque ARGB values; LARGURA_CHECK is in dp and goes through Medida like
	 * every other size.
	 */
	private static final int COR_CAB = 0xffCCCCCC, COR_SELECCAO = 0xff99CCFF, LARGURA_CHECK = 40;

	/**
	 * One row's values by field name. marcado holds the checkbox state on the record, so it
	 * survives when the row view is recycled.
	 */
	private static class Registo {
		HashMap<String, Object> valores = new HashMap<String, Object>();
		boolean marcado = false;
	}

	/**
	 * View holder kept as the row view's tag; versao records mVersaoColunas when the view was
	 * built, so getView can tell a stale layout.
	 */
	private static class Linha {
		int versao;
		CheckBox check;
		TextView[] celulas;
	}

	Context mctx;
	private LinearLayout mLayoutPrincipal, mCabecalho;
	private ListView mLista;
	private GridAdapter mAdapter = null;

	private final ArrayList<ListViewColumn> mColunas = new ArrayList<ListViewColumn>();
	private int mVersaoColunas = 0;

	// Registos a encher (qualquer thread) e registos mostrados (thread da UI)
	private final ArrayList<Registo> mRegistos = new ArrayList<Registo>();
	/**
	 * Only ever replaced by Publica and never changed in place, so readers on any thread see a
	 * whole list; volatile makes each replacement visible.
	 */
	private volatile ArrayList<Registo> mDados = new ArrayList<Registo>();
	/**
	 * Compared by reference rather than index, so the selection follows its record through a sort.
	 */
	private Registo mRegSel = null;

	private int mTextSize = 14, mCabHeight = 50, mRowHeight = 42;
	private boolean mSorted = false, mPermanentSelector = false, mCheckBoxes = false;
	/**
	 * An empty mFieldRecordID makes clicks report the position as rowid.
	 */
	private String mSortKey = "", mFieldRecordID = "";
	private int mSortOrder = -1;

	private String mDbName = "", mSQLStatement = "";
	private String[] mSQLWherePars = null;

	private onListClickListener mOnListClick = null;
	private onLoadFinishedListener mOnLoadFinished = null;

	public ListViewManager(Context context) {
		super(context);
		Init(context);
	}

	public ListViewManager(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public ListViewManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init(context);
	}

	/**
	 * Inflates gridbase into this view, then adds the header and the list to its main layout; the
	 * list has height 0 and weight 1, so it fills the space below the header.
	 */
	private void Init(Context context) {
		mctx = context;
		this.setOrientation(LinearLayout.VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.gridbase, this, true);
		mLayoutPrincipal = (LinearLayout) findViewById(R.id.gridbase_layoutprincipal);

		mCabecalho = new LinearLayout(context);
		mCabecalho.setOrientation(LinearLayout.HORIZONTAL);
		mLayoutPrincipal.addView(mCabecalho, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Medida(mCabHeight)));

		mLista = new ListView(context);
		mLista.setBackgroundColor(Color.WHITE);
		mLista.setDivider(new ColorDrawable(COR_CAB));
		mLista.setDividerHeight(1);
		mLayoutPrincipal.addView(mLista, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index the published list; a position out of range gives null and the
				// click is ignored.
				Registo r = RegistoNa(position);
				if (r == null) return;

				mRegSel = r;
				// Redraws so the selection colour moves when the permanent selector is on.
				if (mAdapter != null) mAdapter.notifyDataSetChanged();

				long rowid = position;
				// For example, with the field set to "NumRegisto" and a row value of "17", rowid
				// becomes 17; without that value it stays the position.
				if (mFieldRecordID.length() > 0 && r.valores.get(mFieldRecordID) != null)
					rowid = ParaLong(r.valores.get(mFieldRecordID));

				if (mOnListClick != null)
					mOnListClick.onListClick(position, rowid);
			}
		});
	}

	// ***Listeners

	public void setOnListClickListener(onListClickListener listener) {
		mOnListClick = listener;
	}

	public void setOnLoadFinishedListener(onLoadFinishedListener listener) {
		mOnLoadFinished = listener;
	}

	// ***Aspecto

	public void _setTextSize(int size) {
		// Each size or checkbox setter rebuilds the header and forces new row views through Refaz.
		mTextSize = size;
		Refaz();
	}

	public void _setCabHeight(int height) {
		mCabHeight = height;
		Refaz();
	}

	public void _setRowHeight(int height) {
		mRowHeight = height;
		Refaz();
	}

	public void _setCheckBoxes(boolean value) {
		mCheckBoxes = value;
		Refaz();
	}

	public void _setPermanentSelector(boolean value) {
		mPermanentSelector = value;
		// Only the row background changes, so a repaint is enough and no views are rebuilt.
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	public void _setFieldForRecordID(String fieldName) {
		mFieldRecordID = (fieldName == null) ? "" : fieldName;
	}

	public void _setHeightBasedOnNumRecords() {
		// Counts published rows, so call it after the data is published. Example at density 2 with
		// 3 rows: 100 + 3×84 + 2×1 = 354 px, plus padding.
		int n = mDados.size();
		int h = Medida(mCabHeight) + n * Medida(mRowHeight) + Math.max(0, n - 1) * mLista.getDividerHeight()
				+ getPaddingTop() + getPaddingBottom();

		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
		else
			lp.height = h;
		setLayoutParams(lp);
	}

	// ***Colunas

	public void _addColumn(ListViewColumn col) {
		// Columns keep the order they were added in; cell i of every row and header button i both
		// come from mColunas index i.
		mColunas.add(col);
		Refaz();
	}

	public void _clearColumns() {
		mColunas.clear();
		Refaz();
	}

	// ***Registos

	public void _clearRecords() {
		// Clears only the pending list; the rows on screen stay until the next publish.
		synchronized (mRegistos) {
			mRegistos.clear();
		}
	}

	public int _addItem(boolean checked) {
		synchronized (mRegistos) {
			Registo r = new Registo();
			r.marcado = checked;
			mRegistos.add(r);
			// Returns the record's index in the pending list for _setColumnValue; it stays valid
			// until the list is cleared or sorted.
			return mRegistos.size() - 1;
		}
	}

	public void _setColumnValue(int index, String fieldName, Object value, boolean refresh) {
		synchronized (mRegistos) {
			// The index refers to the pending list, not the shown one; an index out of range
			// throws.
			mRegistos.get(index).valores.put(fieldName, value);
		}
		if (refresh) {
			// Posting runs the publish on the UI thread, so this method can be called from a
			// worker thread; every call with refresh set posts its own publish.
			post(new Runnable() {
				@Override
				public void run() {
					_notifyAdapter();
				}
			});
		}
	}

	public int _getRecordCount() {
		// Counts published rows; records added but not yet published are not included.
		return mDados.size();
	}

	public void _ResetAdapter() {
		// Detaches the adapter; the next _notifyAdapter builds a new one through _InitAdapter.
		mLista.setAdapter(null);
		mAdapter = null;
	}

	public void _InitAdapter() {
		// Publishing first lets the new adapter's first getCount see the current rows.
		Publica();
		mAdapter = new GridAdapter();
		mLista.setAdapter(mAdapter);
	}

	public void _notifyAdapter() {
		if (mAdapter == null) {
			_InitAdapter();
		} else {
			Publica();
			mAdapter.notifyDataSetChanged();
		}
	}

	public void _setSelectedItemIndex(int index) {
		// The index is in the published list; an index out of range clears the selection.
		mRegSel = RegistoNa(index);
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		if (mRegSel != null) mLista.setSelection(index);
	}

	// ***Leitura de valores (posição na lista mostrada)

	public String _getStringColumnValue(int position, String fieldName) {
		// A missing row or field gives "", or 0 in the numeric getters.
		return ValorString(RegistoNa(position), fieldName);
	}

	public int _getIntColumnValue(int position, String fieldName) {
		Registo r = RegistoNa(position);
		return (r == null) ? 0 : ParaInt(r.valores.get(fieldName));
	}

	public double _getDoubleColumnValue(int position, String fieldName) {
		Registo r = RegistoNa(position);
		return (r == null) ? 0 : ParaDouble(r.valores.get(fieldName));
	}

	// ***Leitura de valores da linha seleccionada ("" ou 0 sem selecção)

	public String _getStringColumnValue(String fieldName) {
		return ValorString(mRegSel, fieldName);
	}

	public double _getDoubleColumnValue(String fieldName) {
		return (mRegSel == null) ? 0 : ParaDouble(mRegSel.valores.get(fieldName));
	}

	// ***Ordenação

	public void _setSorted(boolean value) {
		mSorted = value;
	}

	public void _setSortkey(String fieldName) {
		mSortKey = (fieldName == null) ? "" : fieldName;
	}

	public String _getSortkey() {
		return mSortKey;
	}

	public int _getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Ordena pela coluna como se o seu botão do cabeçalho fosse premido, na ordem dada
	 * (qualquer valor diferente de descendente, -1 incluído, é ascendente). Uma chave
	 * desconhecida é ignorada.
	 */
	public void _SortPeloBotao(String fieldName, int order) {
		// The column is found case-insensitively after trimming, so the stored sort key is the
		// column's own spelling.
		final ListViewColumn col = ColunaPorNome(fieldName);
		if (col == null) return;

		mSortKey = col.fieldName;
		mSortOrder = (order == ORDEM_DESC) ? ORDEM_DESC : ORDEM_ASC;

		// Numeric formats compare as doubles and the others as text ignoring case. A missing value
		// compares as "" for text, or as 0 for numbers, because ParaDouble catches the null.
		final boolean numerico = col.fieldFormat == ListViewColumn.Format_Double
				|| col.fieldFormat == ListViewColumn.Format_Integer
				|| col.fieldFormat == ListViewColumn.Format_Long;
		final boolean desc = (mSortOrder == ORDEM_DESC);

		synchronized (mRegistos) {
			// Sorts the pending list under its lock and then publishes it, so records added but
			// not yet published show up too.
			Collections.sort(mRegistos, new Comparator<Registo>() {
				@Override
				public int compare(Registo a, Registo b) {
					Object va = a.valores.get(col.fieldName), vb = b.valores.get(col.fieldName);
					int c;
					if (numerico)
						c = Double.compare(ParaDouble(va), ParaDouble(vb));
					else
						c = ((va == null) ? "" : va.toString()).compareToIgnoreCase((vb == null) ? "" : vb.toString());
					// Example: 2 and 10 compare as 2 < 10 numerically, while as text "10" comes
					// before "2". Descending order negates the result.
					return desc ? -c : c;
				}
			});
		}

		MarcaOrdenacao();
		_notifyAdapter();
	}

	// ***Carregar por SQL

	public void _setDbName(String dbName) {
		mDbName = dbName;
	}

	public void _setSQLStatement(String sql) {
		mSQLStatement = sql;
	}

	public void _setSQLWherePars(String[] pars) {
		mSQLWherePars = pars;
	}

	public void _Load() {
		// The column list and SQL settings are copied now, so changes made while the query runs do
		// not affect it.
		new CarregaSQL(new ArrayList<ListViewColumn>(mColunas), mDbName, mSQLStatement, mSQLWherePars).execute();
	}

	private class CarregaSQL extends AsyncTask<Void, Void, ArrayList<Registo>> {
		ArrayList<ListViewColumn> m_colunas;
		String m_dbname, m_sql;
		String[] m_pars;

		CarregaSQL(ArrayList<ListViewColumn> colunas, String dbname, String sql, String[] pars) {
			m_colunas = colunas;
			m_dbname = dbname;
			m_sql = sql;
			m_pars = pars;
		}

		@Override
		protected ArrayList<Registo> doInBackground(Void... params) {
			ArrayList<Registo> lista = new ArrayList<Registo>();

			// DB_Empresa shares one connection, so the close() below leaves it open.
			DB_Empresa mDB = new DB_Empresa(mctx, m_dbname);
			mDB.open();

			try {
				// Any exception, such as bad SQL, is printed and the rows read so far are
				// returned, so the grid may show a partial or empty list.
				Cursor cursor = mDB.Database().rawQuery(m_sql, m_pars);
				while (cursor.moveToNext()) {
					Registo r = new Registo();
					for (ListViewColumn col : m_colunas) {
						int idx = cursor.getColumnIndex(col.fieldName);
						// A column missing from the result, or a NULL value, leaves the key unset,
						// which later reads as "" or 0.
						if (idx < 0 || cursor.isNull(idx)) continue;

						switch (col.fieldFormat) {
						case ListViewColumn.Format_Integer:
							r.valores.put(col.fieldName, cursor.getInt(idx));
							break;
						case ListViewColumn.Format_Long:
							r.valores.put(col.fieldName, cursor.getLong(idx));
							break;
						case ListViewColumn.Format_Double:
							r.valores.put(col.fieldName, cursor.getDouble(idx));
							break;
						default:
							r.valores.put(col.fieldName, cursor.getString(idx));
						}
					}
					lista.add(r);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mDB.close();
			return lista;
		}

		@Override
		protected void onPostExecute(ArrayList<Registo> lista) {
			// Runs on the UI thread and replaces every pending record, including any added by
			// code.
			synchronized (mRegistos) {
				mRegistos.clear();
				mRegistos.addAll(lista);
			}
			_notifyAdapter();

			if (mOnLoadFinished != null)
				mOnLoadFinished.onLoadFinished(mDados.size());
		}
	}

	// ***Adapter

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDados.size();
		}

		@Override
		public Object getItem(int position) {
			return mDados.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view is rebuilt when there is none to reuse or when it was built for an older
			// column version.
			if (convertView == null || ((Linha) convertView.getTag()).versao != mVersaoColunas)
				convertView = CriaLinha();

			Linha linha = (Linha) convertView.getTag();
			final Registo r = mDados.get(position);

			// Each cell maps to the column with the same index; the lengths match because the view
			// was built for the current version.
			for (int i = 0; i < linha.celulas.length; i++) {
				ListViewColumn col = mColunas.get(i);
				linha.celulas[i].setText(FormataValor(col, r.valores.get(col.fieldName)));
			}

			if (linha.check != null) {
				linha.check.setChecked(r.marcado);
				// The listener is set again on every bind, so a recycled checkbox writes to the
				// record shown now.
				linha.check.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						r.marcado = ((CheckBox) v).isChecked();
					}
				});
			}

			// Resetting to white is needed because a recycled view keeps its previous background.
			convertView.setBackgroundColor((mPermanentSelector && r == mRegSel) ? COR_SELECCAO : Color.WHITE);
			return convertView;
		}
	}

	/**
	 * Builds a row with the header's layout: same widths, weights and padding, plus an optional
	 * checkbox slot.
	 */
	private View CriaLinha() {
		LinearLayout layout = new LinearLayout(mctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Medida(mRowHeight)));

		Linha linha = new Linha();
		linha.versao = mVersaoColunas;

		if (mCheckBoxes) {
			linha.check = new CheckBox(mctx);
			// Sem foco, para o toque na linha continuar a chegar à ListView
			linha.check.setFocusable(false);
			layout.addView(linha.check, ParamsCelula(LARGURA_CHECK, 0f));
		}

		linha.celulas = new TextView[mColunas.size()];
		for (int i = 0; i < mColunas.size(); i++) {
			ListViewColumn col = mColunas.get(i);
			TextView tv = new TextView(mctx);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
			tv.setTextColor(Color.BLACK);
			tv.setGravity(col.fieldGravity);
			tv.setPadding(Medida(col.paddingLeft), 0, Medida(col.paddingRight), 0);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			// Hidden columns stay in the array as GONE views, so cell indexes still match
			// mColunas.
			if (!ColunaVisivel(col)) tv.setVisibility(View.GONE);
			layout.addView(tv, ParamsCelula(col.fieldWidth, PesoColuna(col)));
			linha.celulas[i] = tv;
		}

		layout.setTag(linha);
		return layout;
	}

	// ***Cabeçalho

	private void CriaCabecalho() {
		// The header is rebuilt from scratch; its height goes on the existing params, which Init
		// created.
		mCabecalho.removeAllViews();
		mCabecalho.getLayoutParams().height = Medida(mCabHeight);
		mCabecalho.setLayoutParams(mCabecalho.getLayoutParams());

		if (mCheckBoxes)
			mCabecalho.addView(new View(mctx), ParamsCelula(LARGURA_CHECK, 0f));

		for (final ListViewColumn col : mColunas) {
			EButton but = new EButton(mctx);
			but.setText(col.fieldCaption);
			but.setAllCaps(false);
			but.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
			but.setTextColor(Color.BLACK);
			but.setBackgroundColor(COR_CAB);
			but.setGravity(col.fieldGravity);
			but.setPadding(Medida(col.paddingLeft), 0, Medida(col.paddingRight), 0);
			but.setMinHeight(0);
			but.setMinimumHeight(0);
			but.setMinWidth(0);
			but.setMinimumWidth(0);
			but.setSingleLine(true);
			but.setEllipsize(TextUtils.TruncateAt.END);
			if (!ColunaVisivel(col)) but.setVisibility(View.GONE);

			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mSorted) return;
					// Example: clicking the current sort column while ascending sorts it
					// descending; clicking another column, or the current one while descending,
					// sorts ascending.
					int ordem = (col.fieldName.equalsIgnoreCase(mSortKey) && mSortOrder == ORDEM_ASC) ? ORDEM_DESC : ORDEM_ASC;
					_SortPeloBotao(col.fieldName, ordem);
				}
			});

			// The button is stored on its column so MarcaOrdenacao can set or clear its arrow.
			col.columnBut = but;
			mCabecalho.addView(but, ParamsCelula(col.fieldWidth, PesoColuna(col)));
		}

		MarcaOrdenacao();
	}

	private void MarcaOrdenacao() {
		// The arrow is sized in pixels to match the caption's text size.
		int tam = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, getResources().getDisplayMetrics()));

		for (ListViewColumn col : mColunas) {
			if (col.columnBut == null) continue;

			Drawable marca = null;
			// Only the sort key's column gets an arrow, and only once an order has been set; every
			// other button gets null, which removes an old arrow.
			if (mSortOrder >= 0 && col.fieldName.equalsIgnoreCase(mSortKey)) {
				marca = mctx.getResources().getDrawable(mSortOrder == ORDEM_DESC ? R.drawable.sort_descend : R.drawable.sort_ascend, null);
				marca.setBounds(0, 0, tam, tam);
			}
			col.columnBut.setCompoundDrawables(null, null, marca, null);
		}
	}

	// ***Auxiliares

	// Cabeçalho e linhas novas depois de mudar colunas ou medidas
	private void Refaz() {
		// Rebuilds only views; the data is not published again.
		mVersaoColunas++;
		CriaCabecalho();
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
	}

	private void Publica() {
		synchronized (mRegistos) {
			// The copy is made under the lock, so the list the adapter reads never changes while
			// the ListView uses it.
			mDados = new ArrayList<Registo>(mRegistos);
		}
		// Registo has no equals, so contains checks identity: the selection is kept only if that
		// same record is still published.
		if (mRegSel != null && !mDados.contains(mRegSel))
			mRegSel = null;
	}

	private Registo RegistoNa(int position) {
		// A local copy, so a concurrent Publica cannot swap the list between the size check and
		// the get.
		ArrayList<Registo> dados = mDados;
		return (position >= 0 && position < dados.size()) ? dados.get(position) : null;
	}

	private ListViewColumn ColunaPorNome(String fieldName) {
		if (fieldName == null) return null;
		for (ListViewColumn col : mColunas)
			if (col.fieldName.equalsIgnoreCase(fieldName.trim())) return col;
		return null;
	}

	private static boolean ColunaVisivel(ListViewColumn col) {
		// A width of zero or less hides the column as well as the hidden flag.
		return !col.hiddenColumn && col.fieldWidth > 0;
	}

	private static float PesoColuna(ListViewColumn col) {
		// fillToEnd without a positive weight gets weight 1 and takes the remaining width; a
		// positive weight is kept as it is.
		return (col.fillToEnd && col.fieldWeigth <= 0) ? 1f : col.fieldWeigth;
	}

	// Larguras, alturas e margens vêm em dp; 1 px de separação entre células
	private LinearLayout.LayoutParams ParamsCelula(int largura, float peso) {
		// The 1 px right margin makes the gap between cells.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Medida(largura), ViewGroup.LayoutParams.MATCH_PARENT, peso);
		lp.rightMargin = 1;
		return lp;
	}

	private int Medida(int dp) {
		// Example at density 1.5: 42 dp becomes 63 px.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	private static String ValorString(Registo r, String fieldName) {
		if (r == null) return "";
		Object v = r.valores.get(fieldName);
		return (v == null) ? "" : v.toString();
	}

	private static String FormataValor(ListViewColumn col, Object v) {
		if (v == null) return "";

		switch (col.fieldFormat) {
		case ListViewColumn.Format_Date:
			// If the date conversion throws, the raw value is shown.
			try {
				return Funcoes.gData(v.toString());
			} catch (Exception e) {
				return v.toString();
			}
		case ListViewColumn.Format_Double:
			return Funcoes.FDNum(ParaDouble(v), col.fieldNumDec);
		case ListViewColumn.Format_Lista:
			// fieldLista = "chave:texto;chave:texto"
			for (String item : col.fieldLista.split(";")) {
				int p = item.indexOf(':');
				if (p >= 0 && item.substring(0, p).trim().equals(v.toString().trim()))
					return item.substring(p + 1);
			}
			return v.toString();
		case ListViewColumn.Format_Integer:
			return String.valueOf(ParaInt(v));
		case ListViewColumn.Format_Long:
			return String.valueOf(ParaLong(v));
		default:
			return v.toString();
		}
	}

	private static double ParaDouble(Object v) {
		if (v instanceof Number) return ((Number) v).doubleValue();
		// A null or unparseable value gives 0, since the exception is caught.
		try {
			return Double.parseDouble(v.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int ParaInt(Object v) {
		if (v instanceof Number) return ((Number) v).intValue();
		// Text goes through double, so "3.7" gives 3 by truncation.
		return (int) ParaDouble(v);
	}

	private static long ParaLong(Object v) {
		if (v instanceof Number) return ((Number) v).longValue();
		try {
			// Parsing as long first keeps precision beyond a double; if that fails, "12.9" still
			// gives 12 through the double path.
			return Long.parseLong(v.toString().trim());
		} catch (Exception e) {
			return (long) ParaDouble(v);
		}
	}
}
