/*
 * Stand-in for android.support.v4.content.FileProvider (Android support library v4): a
 * ContentProvider that hands out content:// Uris for files under the folders named in its
 * <meta-data android:name="android.support.FILE_PROVIDER_PATHS"> xml (<files-path> and
 * <cache-path> with name and path), and serves them read-only (openFile, query of the
 * OpenableColumns, getType). getUriForFile makes the Uri: content://<authority>/<name>/<rest>.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    /** name -> folder, read from the provider's paths xml. */
    private Map<String, File> mPastas;

    public static Uri getUriForFile(Context context, String authority, File file) {
        Map<String, File> pastas = lePastas(context, authority);
        String caminho;
        try {
            caminho = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // The first containing root found in HashMap order wins; the library's FileProvider picks
        // the root with the longest path.
        for (Map.Entry<String, File> p : pastas.entrySet()) {
            String raiz = p.getValue().getPath();
            if (caminho.startsWith(raiz + "/")) {
                String resto = caminho.substring(raiz.length() + 1);
                return new Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(p.getKey()) + '/' + Uri.encode(resto, "/")).build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + caminho);
    }

    private static Map<String, File> lePastas(Context context, String authority) {
        Map<String, File> pastas = new HashMap<String, File>();
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null)
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), META_DATA);
        if (xml == null)
            throw new IllegalArgumentException("Missing " + META_DATA + " meta-data");
        try {
            int tipo;
            while ((tipo = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (tipo != XmlPullParser.START_TAG)
                    continue;
                File base = null;
                // Only files-path and cache-path are read, and tags such as external-path or
                // root-path are skipped; the library maps those as well.
                if ("files-path".equals(xml.getName()))
                    base = context.getFilesDir();
                else if ("cache-path".equals(xml.getName()))
                    base = context.getCacheDir();
                if (base != null) {
                    String caminho = xml.getAttributeValue(null, "path");
                    File pasta = caminho == null ? base : new File(base, caminho);
                    pastas.put(xml.getAttributeValue(null, "name"), pasta.getCanonicalFile());
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA + " meta-data", e);
        } finally {
            xml.close();
        }
        return pastas;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        mPastas = lePastas(context, info.authority.split(";")[0]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File ficheiro(Uri uri) throws FileNotFoundException {
        String caminho = uri.getPath();
        int barra = caminho.indexOf('/', 1);
        if (barra < 0)
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        File pasta = mPastas.get(Uri.decode(caminho.substring(1, barra)));
        if (pasta == null)
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        File f;
        try {
            f = new File(pasta, Uri.decode(caminho.substring(barra + 1))).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve canonical path for " + uri);
        }
        if (!f.getPath().startsWith(pasta.getPath() + "/"))
            throw new FileNotFoundException("Resolved path jumped beyond configured root");
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is ignored and the file always opens read-only; the library opens it in the mode
        // asked for.
        return ParcelFileDescriptor.open(ficheiro(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File f;
        try {
            f = ficheiro(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // projection is ignored and both columns always come back; the library returns only the
        // columns requested.
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, 1);
        c.addRow(new Object[] { f.getName(), f.length() });
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String nome = uri.getLastPathSegment();
        int ponto = nome == null ? -1 : nome.lastIndexOf('.');
        if (ponto >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(nome.substring(ponto + 1));
            if (mime != null)
                return mime;
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The library's delete removes the file and returns 1 or 0; this stub throws.
        throw new UnsupportedOperationException("No external deletes");
    }
}
