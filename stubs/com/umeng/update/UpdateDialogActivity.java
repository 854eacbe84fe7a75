// Stand-in for the umeng update SDK (com.umeng.update): its dialog screen. UmengUpdateAgent opens it
// to show the new-version dialog, as the app asks from its application context; it closes with the dialog.
package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class UpdateDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog dialog = UmengUpdateAgent.newDialog(this, getIntent().getStringExtra("versionName"),
				getIntent().getStringExtra("notes"));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface d) {
				finish();
			}
		});
		dialog.show();
	}
}
