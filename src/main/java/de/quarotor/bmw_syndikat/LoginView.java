/*
 * Login screen. Tapping the register text opens the forum sign-up page in a browser. Tapping the
 * login button runs the credential check on a background thread while a progress dialog is shown.
 * A null result shows an error dialog and keeps the screen open. Otherwise the LoginElement is
 * handed back to the calling activity under the "result" extra with RESULT_OK, and the activity
 * finishes.
 */
package de.quarotor.bmw_syndikat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.quarotor.bmw_syndikat.Service.BMWService;
import de.quarotor.bmw_syndikat.Service.LoginElement;

public class LoginView extends Activity implements OnClickListener {

	private String token = "";
	
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.loginview);
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		
		TextView txtRegister = (TextView) findViewById(R.id.txtRegister);
		txtRegister.setTextColor(Color.BLUE);
		txtRegister.setOnClickListener(this);
		
	}

	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.txtRegister:
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://www.carclub-forum.example/forum/register.asp?mode=Register&ref=App"));
			startActivity(myIntent);
			break;
		case R.id.btnLogin:
			// The non-cancelable dialog stays up until the worker thread has the UI thread dismiss
			// it.
			final ProgressDialog progressDialog = ProgressDialog.show(v.getContext(), "","Lade. Bitte warten...", false);
			Runnable run = new Runnable() 
			{
				public void run() 
				{
					BMWService bmwService = new BMWService();
					EditText user = (EditText) findViewById(R.id.txtUser);
					EditText pw = (EditText) findViewById(R.id.txtPasswort);
					// Runs on the worker thread; a null return is treated as a failed login.
					final LoginElement login = bmwService.getLogin(user.getText().toString(), pw.getText().toString());
					if(login == null)
					{
						LoginView.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
								builder.setMessage("Login fehlgeschlagen.");
								builder.setTitle("Fehler...");
								builder.setPositiveButton("OK",null);

								builder.setCancelable(true);
								builder.create().show();
							}
						});
						
					}else
					{
						// Only the dismissal is posted to the UI thread. setResult and finish run
						// on this worker thread right after posting it.
						LoginView.this.runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
						
						final Intent i = new Intent(LoginView.this,Home.class);
						i.putExtra("result", login);
						LoginView.this.setResult(RESULT_OK, i);
						LoginView.this.finish();
					}
				}
			};
			Thread thread = new Thread(null, run, "Load");
			thread.start();
			break;

		default:
			break;
		}
	}
}
