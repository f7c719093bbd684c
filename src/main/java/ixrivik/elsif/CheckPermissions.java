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
