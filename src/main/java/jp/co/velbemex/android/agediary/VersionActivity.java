/*
 * Shows the installed version name and offers three ways out: the related-products screen, a close
 * button, and a logo that, after a yes/no confirmation, opens a web page in the browser. Each exit
 * that opens another screen also finishes this one.
 */
package jp.co.velbemex.android.agediary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class VersionActivity extends AgeDiaryBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.version_act);
        TextView versionText = (TextView) findViewById(R.id.versionString);
        // The version name comes from the package manager for this app's own package. A
        // NameNotFoundException is only logged, which leaves the layout's original text in place.
        try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			versionText.setText("ver " + packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        Button relatedProductsButton = (Button) findViewById(R.id.relatedProductsButton);
        Button closeButton = (Button) findViewById(R.id.closeButton);
        relatedProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isNaturalFinish extra is read by AppInfoActivity. Finishing here takes this
                // screen off the back stack, so going back from related products skips it.
                Intent intent = new Intent(VersionActivity.this, AppInfoActivity.class);
                intent.putExtra("isNaturalFinish", true);
                startActivity(intent);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        ImageView logo = (ImageView) findViewById(R.id.velbemex_hp);
        logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks before leaving the app. Yes opens the URL from the string resource with
				// ACTION_VIEW and closes this screen; no just dismisses the dialog.
				new AlertDialog.Builder(VersionActivity.this)
	            .setTitle(R.string.app_name)
	            .setMessage(R.string.onLineDialog)
	            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) { 
	                	Uri uri = Uri.parse(getString(R.string.velbemex_url));
	        	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        	        startActivity(intent);
	        	        finish();
	                }     
	            })
	            .setNegativeButton(R.string.no, null)
	            .show();
			}
		});
    }
}
