package ixrivik.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private Context mctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mctx=this;

		RequestPermissions();

	} // *****onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (MainMod.checkPermissions(mctx).length==0) {
            startActivity(new Intent(getApplicationContext(), frmMenu.class));
            finish();
        } else {
            // An empty answer is a request cut short, as when the screen turns while the question
            // shows; the question's own answer still comes, so it is not asked again here.
            if (grantResults.length==0) return;
            // A permission refused for good ("don't ask again") is refused again at once, so the
            // gate closes instead of asking in an endless loop.
            for (int i=0;i<permissions.length;i++) {
                if (grantResults[i]!=PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[i])) {
                    finish();
                    return;
                }
            }
            RequestPermissions();
        }
    }

    private void RequestPermissions() {
        //Pedir as permissões ainda não concedidas
        String[] perms = MainMod.checkPermissions(mctx);
        List<String> permissions = new ArrayList<String>();
        for (int i=0;i<perms.length;i++) {
            if (ContextCompat.checkSelfPermission(mctx, perms[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perms[i]);
            }
        }
        if (permissions.size()>0) {
            String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(this, permissionsArray, 10);
        } else {
            startActivity(new Intent(getApplicationContext(), frmMenu.class));
            finish();
        }
    }

}
