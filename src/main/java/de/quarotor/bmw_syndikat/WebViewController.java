package de.quarotor.bmw_syndikat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import de.quarotor.bmw_syndikat.Daten.BMWAccount;
import de.quarotor.bmw_syndikat.Daten.PersistentCookieStore;
import de.quarotor.bmw_syndikat.Service.BMWService;
import de.quarotor.bmw_syndikat.Service.LoginElement;
import de.quarotor.bmw_syndikat.Service.NetworkConnection;
import de.quarotor.bmw_syndikat.barcode.BarcodeReaderView;
import de.quarotor.bmw_syndikat.webclient.MyWebClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class WebViewController extends Activity implements View.OnClickListener {
	
	private WebView webView;
	private String url;
	PullToRefreshWebView mPullRefreshWebView;

	private boolean isHelp = false;
	private static ProgressDialog progressDialog;
	private static boolean dialogRunning = false;
	private LoginElement loginElement;
	TextView txtPNCount;
	TextView txtAboCount;
	private BroadcastReceiver mReceiver;
	private int reload = 0;
    static boolean flag=true;
    private long captureTime;
    private List<Cookie> cookies;
	
    @Override
	public void onLowMemory() {
	}
	
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if(icicle != null){
			BMWService.AUTH = icicle.getString("AUTH");
			BMWService.F_TYPE = icicle.getString("F_TYPE");
			BMWService.MEMBER_ID = icicle.getString("MEMBER_ID");
			BMWService.TOPIC_ID = icicle.getString("TOPIC_ID");
			
			BMWService.TSTAMP = icicle.getString("TSTAMP");
			BMWService.token = icicle.getString("token");
			BMWService.setContext(this);
    		BMWService.setCookieStore(new PersistentCookieStore(this));
			reload = 1;
			try{
				new BMWService().reloadLogin(false);	
			}
			catch (Exception e) {
			}
			
		}
		setContentView(R.layout.webviewcontroller);
		Bundle b = getIntent().getExtras();
    	url = b.getString("url");
    	
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webView);
		webView = mPullRefreshWebView.getRefreshableView();
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		
    	webView.setWebViewClient(new MyWebClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        
		android.webkit.CookieManager.getInstance().setAcceptCookie(true);
		
		
		try{
	    	CookieStore cookieStore = BMWService.getCookieStore();
	    	
	    	if(cookieStore.getCookies().size()>0){
		    	
		    	for(int a=0; a<cookieStore.getCookies().size();a++){
		    		
		    		 String cookieString = cookieStore.getCookies().get(a).getName() + "=" + cookieStore.getCookies().get(a).getValue() + "; domain=" + cookieStore.getCookies().get(a).getDomain();
			    	   
		    		 Log.i("COOKIE",cookieStore.getCookies().get(a).getName() + "; domain=" + cookieStore.getCookies().get(a).getDomain());
		    		 
		    		 android.webkit.CookieManager.getInstance().setCookie(cookieStore.getCookies().get(a).getDomain(), cookieString);
		    	}
	    		}

	    	CookieSyncManager.getInstance().sync();
    	}
    	catch (Exception e) {
		}
		
    	
    	
		if(url.equals("http://www.carclub.example/mobile/mobile_help.asp")) isHelp = true;
        BMWAccount.loadLogin(this);
        loginElement = BMWAccount.getLogin();
        
        txtPNCount = (TextView)findViewById(R.id.txtPNCount);
        txtAboCount = (TextView)findViewById(R.id.txtAboCount);
       
		updateBadges();
		
      	 webView.loadUrl(url);
		
		
		Button btnVor = (Button) findViewById(R.id.btnVor);
		btnVor.setOnClickListener(this);
		
		Button btnZurueck = (Button) findViewById(R.id.btnZurueck);
		btnZurueck.setOnClickListener(this);
		
		RelativeLayout btnPNLayout = (RelativeLayout) findViewById(R.id.layoutPNCount);
		btnPNLayout.setOnClickListener(this);
		
		RelativeLayout btnAboLayout = (RelativeLayout) findViewById(R.id.layoutAboCount);
		btnAboLayout.setOnClickListener(this);
		
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("INTENT", "CATCHED!!!");
				reload();
			}
		};
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	 
	    savedInstanceState.putString("AUTH", BMWService.AUTH);
	    savedInstanceState.putString("F_TYPE", BMWService.F_TYPE);
	    savedInstanceState.putString("MEMBER_ID", BMWService.MEMBER_ID);
	    savedInstanceState.putString("TOPIC_ID", BMWService.TOPIC_ID);
	    savedInstanceState.putString("TSTAMP", BMWService.TSTAMP);
	    savedInstanceState.putString("token", BMWService.token);
	    
	}
	
	
	public void showCookies(){
		Toast.makeText(this, "Cookie : "+CookieManager.getInstance().getCookie("www.car-forum.example").toString(), Toast.LENGTH_LONG).show();
	}
	
	
	public void updateGUI(final LoginElement loginElementNeu){
		Log.i("WEBVIEW", "UPDATEGUI BEGINN");
		
		try{
	    	CookieStore cookieStore = BMWService.getCookieStore();
	    	android.webkit.CookieManager.getInstance().setAcceptCookie(true);
	    	if(cookieStore.getCookies().size()>0){
		    	
		    	for(int a=0; a<cookieStore.getCookies().size();a++){
		    		
		    		 String cookieString = cookieStore.getCookies().get(a).getName() + "=" + cookieStore.getCookies().get(a).getValue() + "; domain=" + cookieStore.getCookies().get(a).getDomain();
			    	   
		    		 Log.i("COOKIE",cookieStore.getCookies().get(a).getName() + "; domain=" + cookieStore.getCookies().get(a).getDomain());
		    		 
		    		 android.webkit.CookieManager.getInstance().setCookie(cookieStore.getCookies().get(a).getDomain(), cookieString);
		    	}
	    		}

	    	CookieSyncManager.getInstance().sync();
    	}
    	catch (Exception e) {
		}
		
		if((loginElementNeu != null)&&(!(loginElementNeu.isLoggedIn()))&&(!isHelp)){
			finish();
		}
		else if(loginElementNeu != null){
			loginElement = loginElementNeu;
			if(loginElement.getGPS().equals("1")){
				BMWService.startGPS();
			}
			else if(loginElement.getNetGPS().equals("1")){
				BMWService.startNetGPS();
			}
			else{
				BMWService.stopGPS();
			}
			updateBadges();
		}
		Log.i("WEBVIEW", "UPDATEGUI ENDE");
	}
	
	public void reload(){
    	Log.i("WebView", "Reloading");
        final Context activity = this;
		Thread mThread = new Thread(null, new Runnable() {
            public void run() {
            	if(NetworkConnection.connected(activity)){
            		BMWService bmwService = new BMWService();
        			try {
        				final LoginElement login = bmwService.reloadLogin(false);
        				runOnUiThread(new Runnable() {
        					public void run() {
        						updateGUI(login);
        					}
        				});
        				
        			} catch (Exception e) {
        			}
        			
            	}
            }
		}, "Load");
		mThread.start();
    }
	
	public void reloadNeu(){
    	Log.i("WebView", "Reloading");
        final Context activity = this;
		Thread mThread = new Thread(null, new Runnable() {
            public void run() {
            	if(NetworkConnection.connected(activity)){
            		BMWService bmwService = new BMWService();
        			try {
        				final LoginElement login = bmwService.reloadLogin(false);
        				runOnUiThread(new Runnable() {
        					public void run() {
        						updateGUI(login);
        					}
        				});
        				
        			} catch (Exception e) {
        			}
        			
            	}
            }
		}, "Load");
		mThread.start();
    }
	
	
	private void updateBadges(){
		
		final Resources res = getResources();
		
		if((loginElement != null)&&(!(loginElement.getPNCount().equals("")))&&(Integer.parseInt(loginElement.getPNCount())>0)){
			RelativeLayout.LayoutParams numberParams = (RelativeLayout.LayoutParams) txtPNCount.getLayoutParams();
			int badge = R.drawable.brief_badge;
			numberParams.setMargins(0, 3, 26, 0);
			txtPNCount.setTextSize(10);
			if (Integer.parseInt(loginElement.getPNCount())>9){
				badge = R.drawable.brief_badgeg;
				numberParams.setMargins(0, 3, 19, 0);
				txtPNCount.setTextSize(10);
			}
			if (Integer.parseInt(loginElement.getPNCount())>99){
				numberParams.setMargins(0, 7, 14, 0);
				txtPNCount.setTextSize(8);
			}
			if (Integer.parseInt(loginElement.getPNCount())>999){
				numberParams.setMargins(0, 14, 15, 0);
				txtPNCount.setTextSize(6);
			}
				
			Drawable badgeDraw = res.getDrawable(badge);
			RelativeLayout badgeImage = (RelativeLayout) findViewById(R.id.layoutPNCount);
			badgeImage.setBackgroundDrawable(badgeDraw);
			txtPNCount.setText(loginElement.getPNCount());
		}
		else{
			Drawable badgeDraw = res.getDrawable(R.drawable.brief);
			RelativeLayout badgeImage = (RelativeLayout) findViewById(R.id.layoutPNCount);
			badgeImage.setBackgroundDrawable(badgeDraw);
			txtPNCount.setText("");
		}
		if((loginElement != null)&&(!(loginElement.getAboCount().equals("")))&&(Integer.parseInt(loginElement.getAboCount())>0)){
			RelativeLayout.LayoutParams numberParams = (RelativeLayout.LayoutParams) txtAboCount.getLayoutParams();
			int badge = R.drawable.rss_badge;
			numberParams.setMargins(0, 3, 26, 0);
			txtAboCount.setTextSize(10);
			if (Integer.parseInt(loginElement.getAboCount())>9){
				badge = R.drawable.rss_badgeg;
				numberParams.setMargins(0, 3, 19, 0);
				txtAboCount.setTextSize(10);
			}
			if (Integer.parseInt(loginElement.getAboCount())>99){
				numberParams.setMargins(0, 7, 14, 0);
				txtAboCount.setTextSize(8);
			}
			if (Integer.parseInt(loginElement.getAboCount())>999){
				numberParams.setMargins(0, 14, 15, 0);
				txtAboCount.setTextSize(6);
			}
			Drawable badgeDraw = res.getDrawable(badge);
			RelativeLayout badgeImage = (RelativeLayout) findViewById(R.id.layoutAboCount);
			badgeImage.setBackgroundDrawable(badgeDraw);
			txtAboCount.setText(loginElement.getAboCount());
		}
		else{
			Drawable badgeDraw = res.getDrawable(R.drawable.rss);
			RelativeLayout badgeImage = (RelativeLayout) findViewById(R.id.layoutAboCount);
			badgeImage.setBackgroundDrawable(badgeDraw);
			txtAboCount.setText("");
		}
		
	}
	public void backHome(View v){
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		registerReceiver(mReceiver, new IntentFilter("de.appsider.intent.action.RELOADWeb"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onClick(View v) {
		if(NetworkConnection.connected(this)){
			if((loginElement != null)&&(loginElement.isLoggedIn())){
				switch (v.getId()) {
				case R.id.btnVor:
					webView.goForward();
					break;
				case R.id.btnZurueck:
					webView.goBack();
					break;
				case R.id.layoutPNCount:
					webView.loadUrl("http://www.car-forum.example/forum/pm_view.asp");
					break;
				case R.id.layoutAboCount:
					webView.loadUrl("http://www.car-forum.example/forum/subscription_list.asp");
					break;
				}
			}
			else{
		    	 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder
						.setMessage("Für diese Funktion müssen Sie eingeloggt sein")
							.setTitle("Nicht eingeloggt!")
							.setPositiveButton("Ok",null)
							.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					alertDialog.show();
	   	    }
		}
		else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage("Eine Internetverbindung ist erforderlich")
					.setTitle("Keine Internetverbindung")
					.setPositiveButton("OK", null)
					.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	public void shareContent(View v){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "schaut Euch das mal auf car-forum.example an : ");
		intent.putExtra(Intent.EXTRA_TEXT, ""+webView.getUrl());
		startActivity(Intent.createChooser(intent, "Entscheiden Sie über was Sie teilen möchten:"));
	}
	
	public void showLadescreen(){
		if(!dialogRunning){
			dialogRunning = true;
			progressDialog = ProgressDialog.show(this, "", "Lade. Bitte warten...", false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
		}
	}
	public void removeLadescreen(){
		dialogRunning = false;
		try{
			progressDialog.dismiss();	
		}
		catch (Exception e) {
			
		}
		
	}
	
	public void startScanner(){
		Intent barcodeIntent = new Intent(this,BarcodeReaderView.class);
	    startActivityForResult(barcodeIntent, 3);
	}
	
	public void uploadPicture(String URLNeu){
		Uri uploadUri = Uri.parse(URLNeu);
		
		BMWService.TOPIC_ID = uploadUri.getQueryParameter("TOPIC_ID");
		BMWService.F_TYPE = uploadUri.getQueryParameter("F_TYPE");
		BMWService.MEMBER_ID = uploadUri.getQueryParameter("MEMBER_ID");
		BMWService.AUTH = uploadUri.getQueryParameter("AUTH");
		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        BMWService.TSTAMP = format.format(new Date());
        
        if((BMWService.MEMBER_ID != null)&&(BMWService.TOPIC_ID != null)&&(BMWService.F_TYPE != null)&&(BMWService.AUTH != null)){
			showContextMenu();
		}
		else{
			System.gc();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage("Achtung: Upload fehlgeschlagen. Gehe bitte zurück und versuche es erneut."+"(Übergabe)")
					.setTitle("Fehler!")
					.setPositiveButton("OK",null)
					.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	public void showContextMenu(){
		registerForContextMenu(webView);
		openContextMenu(webView);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Bildupload");
		menu.add(0, v.getId(), 0, "Bild aufnehmen");
		menu.add(0, v.getId(), 0, "aus Gallerie wählen");
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		System.gc();
		if (item.getTitle().equals("Bild aufnehmen")){
			reload = 0;
			captureTime =  new Date().getTime();
			String fileLocation = Environment.getExternalStorageDirectory() + "/bmwsyndikat-tmp.jpg";
	        Uri output = Uri.fromFile(new File(fileLocation));
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
	        startActivityForResult(intent, 4);
		} else if (item.getTitle().equals("aus Gallerie wählen")){
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    startActivityForResult(i, 5);
		} else {
			this.unregisterForContextMenu(webView);
			return false;
		}
		this.unregisterForContextMenu(webView);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3){
			if (resultCode == RESULT_OK) {
				if(data.getStringExtra("url").startsWith("http")||data.getStringExtra("url").startsWith("www")){
					showLadescreen();
		        	webView.loadUrl(data.getStringExtra("url"));
				}
		        else {		       
		        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder
						.setMessage("Kein gültiger Tuning-Scan Barcode!")
							.setTitle("Ungültiger Barcode")
							.setPositiveButton("OK", null)
							.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
		        }
			}
		}
		else if (requestCode == 4){
			if (resultCode == RESULT_OK) {
				showLadescreen();
				final String filePath = Environment.getExternalStorageDirectory()+"/bmwsyndikat-tmp.jpg";
				final int orientation = getOrientation(filePath);
				Log.i("ORIENT" , "ORIENT : "+orientation);
				
				Thread mThread = new Thread(null, new Runnable() {
		            public void run() {
		            	try{
		            		Bitmap bitmap = decodeSampledBitmapFromFile(filePath, 1000, 700, orientation);
		            		if(bitmap == null){
		            			runOnUiThread(new Runnable() {
		        					public void run() {
		        						showUploadFehlerDialog("decode(null)");
		        					}
		        				});
		            			return;
		            		}
		            	
		            		Log.i("Bildgröße nach Upload", "Höhe : "+bitmap.getHeight()+" Breite : "+bitmap.getWidth());
		            		
		            		if(orientation > 0){
		            			bitmap = rotateBMP(bitmap, orientation);
		            		}
		            		
		            		Log.i("Bildgröße nach Rotation", "Höhe : "+bitmap.getHeight()+" Breite : "+bitmap.getWidth());
		            		bitmap = resizeBMP(bitmap);
		            		Log.i("Bildgröße nach Resize", "Höhe : "+bitmap.getHeight()+" Breite : "+bitmap.getWidth());
		            		
		            		BMWService bmwService = new BMWService();
		        			
		            		if((BMWService.MEMBER_ID != null)&&(BMWService.TOPIC_ID != null)&&(BMWService.F_TYPE != null)&&(BMWService.AUTH != null)){
		            			bmwService.uploadPicture(bitmap, BMWService.TOPIC_ID, BMWService.F_TYPE, BMWService.MEMBER_ID, BMWService.AUTH, BMWService.TSTAMP,reload);
		            		}
		            		else{
		            			runOnUiThread(new Runnable() {
		        					public void run() {
		        						System.gc();
		        						showUploadFehlerDialog("uploadPicture(null)");
		        					}
		        				});
		            			return;
		            		}
		            	}
		            	catch (OutOfMemoryError e){
		            		runOnUiThread(new Runnable() {
		    					public void run() {
		    						System.gc();
		    						showUploadFehlerDialog("OutofMemory");
		    					}
		    				});
		            		return;
		            	}
						
		            	runOnUiThread(new Runnable() {
        					public void run() {
        						if((BMWService.MEMBER_ID != null)&&(BMWService.TOPIC_ID != null)&&(BMWService.F_TYPE != null)&&(BMWService.AUTH != null)){
        							String url = "http://www.car-forum.example/fotos/mods/pop_upload_ready.asp?mode=ready&MEMBER_ID="+BMWService.MEMBER_ID+"&F_TYPE="+BMWService.F_TYPE+"&F_DATE="+BMWService.TSTAMP+"&TOPIC_ID="+BMWService.TOPIC_ID+"&AUTH="+BMWService.AUTH+"&appRestarted="+reload;
	                   				webView.loadUrl(url);
        						}
        						else{
        							System.gc();
        							showUploadFehlerDialog("pop_upload_ready(null)");
        						}
        					}
        				});
        				
					}
				}, "Load");
				mThread.start();
			}
		}
		else if (requestCode == 5){
			if (resultCode == RESULT_OK) {
				showLadescreen();
				final Uri bildUri = data.getData();
				final int orientation = getOrientationAlt(bildUri);
				Log.i("ORIENTATION","O : "+orientation);
				
	            String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(bildUri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				final String filePath = cursor.getString(columnIndex);
				cursor.close();
				
				Thread mThread = new Thread(null, new Runnable() {
		            public void run() {
		            	
		            	try{
		            		Bitmap bitmap = decodeSampledBitmapFromFile(filePath, 1000, 700, orientation);
		            		if(bitmap == null){
		            			runOnUiThread(new Runnable() {
		        					public void run() {
		        						showUploadFehlerDialog("decode(null)");
		        					}
		        				});
		            			return;
		            		}
		            		Log.i("Bildgröße nach Upload", "Höhe : "+bitmap.getHeight()+" Breite : "+bitmap.getWidth());
		            		if(orientation > 0){
		            			bitmap = rotateBMP(bitmap, orientation);
		            		}
		            		bitmap = resizeBMP(bitmap);
		            		Log.i("Bildgröße nach Resize", "Höhe : "+bitmap.getHeight()+" Breite : "+bitmap.getWidth());
		            		BMWService bmwService = new BMWService();
		        			
		            		if((BMWService.MEMBER_ID != null)&&(BMWService.TOPIC_ID != null)&&(BMWService.F_TYPE != null)&&(BMWService.AUTH != null)){
		            			bmwService.uploadPicture(bitmap, BMWService.TOPIC_ID, BMWService.F_TYPE, BMWService.MEMBER_ID, BMWService.AUTH, BMWService.TSTAMP, reload);
		            		}
		            		else{
		            			runOnUiThread(new Runnable() {
		        					public void run() {
		        						System.gc();
		        						showUploadFehlerDialog("uploadPicture(null)");
		        					}
		        				});
		            			return;
		            		}
		            	}
		            	catch (OutOfMemoryError e){
		            		runOnUiThread(new Runnable() {
		    					public void run() {
		    						System.gc();
		    						showUploadFehlerDialog("OutofMemory");
		    					}
		    				});
		            		return;
		            	}
				        
		            	runOnUiThread(new Runnable() {
        					public void run() {

        						if((BMWService.MEMBER_ID != null)&&(BMWService.TOPIC_ID != null)&&(BMWService.F_TYPE != null)&&(BMWService.AUTH != null)){
        							String url = "http://www.car-forum.example/fotos/mods/pop_upload_ready.asp?mode=ready&MEMBER_ID="+BMWService.MEMBER_ID+"&F_TYPE="+BMWService.F_TYPE+"&F_DATE="+BMWService.TSTAMP+"&TOPIC_ID="+BMWService.TOPIC_ID+"&AUTH="+BMWService.AUTH+"&appRestarted="+reload;
	                   				webView.loadUrl(url);
        						}
        						else{
        							System.gc();
        							showUploadFehlerDialog("pop_upload_ready(null)");
        						}
        					}
        				});
					}
				}, "Load");
				mThread.start();
			}
		}
		System.gc();
	}
	public void showUploadFehlerDialog(String referenz){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage("Upload abgebrochen. Zu wenig freier Arbeitsspeicher - bitte erneut versuchen")
				.setTitle("Fehler!")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
				})
				.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void showParameter1(int i){
		String member = "null";
		String topic = "null";
		String ftype = "null";
		String auth = "null";
		String test = "null";
		if(BMWService.MEMBER_ID != null){
			member = BMWService.MEMBER_ID;
		}
		
		if(BMWService.TOPIC_ID != null){
			topic = BMWService.TOPIC_ID;
		}
		
		if(BMWService.F_TYPE != null){
			ftype = BMWService.F_TYPE;
		}
		
		if(BMWService.AUTH != null){
			auth = BMWService.AUTH;
		}
		
		if(BMWService.testVar != null){
			test = BMWService.testVar;
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage("Parameter --- MEMBER_ID : "+member+" TOPIC_ID : "+topic+" F_TYPE : "+ftype+" AUTH : "+auth+" Test : "+test+" .("+i+")")
				.setTitle("Paramter!")
				.setPositiveButton("OK",null)
				.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		if(NetworkConnection.connected(this)){
			if(webView.canGoBack()){	
				webView.goBack();
			}
			else{
				finish();
			}
		}
		else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
				.setMessage("Eine Internetverbindung ist erforderlich")
					.setTitle("Keine Internetverbindung")
					.setPositiveButton("OK", null)
					.setCancelable(true);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	private Bitmap resizeBMP(Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		int newWidth = 1000;
		int newHeight = 700;
		
		Bitmap resizedBitmap;
		
		if(height > width){
			int temp = newWidth; newWidth = newHeight; newHeight = temp;
			
			if((width < newWidth)&&(height < newHeight)){
				return bitmap;
			}
			
			float widthNeu = width;
			float heightNeu = height;
			float ratio = widthNeu/heightNeu;
			
			if (ratio < 0.7){ // Breite
				newWidth = (int) (1000* ratio);
			}
			else{ //Höhe
				newHeight = (int)(700 / ratio);
			}
			
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			
			// createa matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
	
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
			                  width, height, matrix, false);
		}
		else{
			if((width < newWidth)&&(height < newHeight)){
				return bitmap;
			}
			
			float widthNeu = width;
			float heightNeu = height;
			float ratio = heightNeu/widthNeu;
			
			if (ratio > 0.7){ // Breite
				newWidth = (int) (700 / ratio);
			}
			else{ //Höhe
				newHeight = (int)(1000* ratio);
			}
			
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			
			// createa matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);
	
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
			                  width, height, matrix, false);
		}
		return resizedBitmap;
		
	}
	public Bitmap rotateBMP(Bitmap bitmap, int rotationAngleDegree){
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
		Bitmap rotatedBitmap;
		// createa matrix for the manipulation
		Matrix matrix = new Matrix();
		// rotate the Bitmap
		matrix.postRotate(rotationAngleDegree);
	
		// recreate the new Bitmap
		rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
		                  w, h, matrix, false);
		
		return rotatedBitmap;
		
	}
	
	public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight, int orientation) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	 
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight,orientation);
	    Log.i("SAMPLESIZE", "size : "+options.inSampleSize);
	    
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(pathName, options);
	}
	 
	public static boolean isOdd(int integer) {
		return ((integer % 2) == 0) ? false : true;
	}
	
	public static int calculateInSampleSizeAlt(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int rHeight = 1;
	    int rWidth = 1;
	    int rFinal = 1;

	    if (height > reqHeight || width > reqWidth) {

	        rHeight = (int)Math.floor((float)height/(float)reqHeight);
	        rWidth  = (int)Math.floor((float)width /(float)reqWidth);

	        rFinal = (rHeight < rWidth) ? rHeight : rWidth;
	    }

	    return rFinal;
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int orientation) {
		// Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    
	    int r = 1;
	    int hRawTemp = height;
	    int wRawTemp = width;
	    
	    // portrait images are treated as landscape
	    if(options.outHeight > options.outWidth){
	    	hRawTemp = width;
	    	wRawTemp = height;
	    }
	 
	    
	    if (hRawTemp > reqHeight || wRawTemp > reqWidth) {

	    	
	    	float ratio = hRawTemp/(float)wRawTemp;
	    	Log.i("RATIO", "ScaleFactor : "+ratio);
	    	if (ratio > 0.7){ // Höhe
	    		r = (int)FloatMath.floor((float)hRawTemp/(float)reqHeight);
	    		Log.i("RATIO", "Auf Höhe R:"+r);
			}
			else{ // Breite
				r = (int)FloatMath.floor((float)wRawTemp/(float)reqWidth);
				Log.i("RATIO","Auf Breite R:"+r);
			}
	    	
	    	if(isOdd(r)){
	    		if(r>1){
	    			r--;
	    		}
	    	}
	    	
	    	Log.i("RATIO", "R:"+r);
	    }
	    
	    return r;
	    
	}
	
	
	public Uri getImageContentUri(File imageFile) {
		// Cursor queried by ID
		String absPath = imageFile.getAbsolutePath();
		Cursor c = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA +"=? ",new String[] { absPath }, null);
	    if (c != null && c.moveToFirst()) {
	        int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
	        c.close();
	        return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), ""+id);
	    } else if (imageFile.exists()) {
	        if (c != null) c.close();
	        ContentValues values = new ContentValues();
	        values.put(MediaStore.Images.Media.DATA, absPath);
			return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    } else {
	        if (c != null) c.close();
	        return null;
	    }
	}
	
	public int getOrientationAlt(Uri imageUri) {
	  
	    Cursor cursor = this.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
	     
	    if (cursor.getCount() != 1) {
	        cursor.close();
	        return -1;
	    }
	     
	    cursor.moveToFirst();
	    int orientation = cursor.getInt(0);
	    cursor.close();
	    return orientation;
	}
	
	public int getOrientation(String filePath){
		File photo = new File(filePath);
		long time = captureTime;
		int result = -1;
		Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		long photSize = photo.length();
		ContentResolver contentResolver = getContentResolver();
		String[] projection = {"orientation","_size"};
		String selection = "date_added>=?";
		String[] selectionArgs = 
		{String.valueOf((time / 1000)-1)};
		String sortOrder = "date_added desc";
		Cursor cursor = contentResolver.query(contentUri, projection, selection,selectionArgs, sortOrder);
		// match the captured photo in the media store by its file size
		if(cursor != null && time != 0 && cursor.getCount()!= 0){
			while(cursor.moveToNext()){
				long size = cursor.getLong(1);
				if(size == photSize){
					result = cursor.getInt(0);
					break;
				}
			}
		}
		if(cursor != null) cursor.close();
		
		if(result == -1){
			try {
			ExifInterface exif;
			
			exif = new ExifInterface(photo.getCanonicalPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_180:
	                result = 180;
	                break;
				case ExifInterface.ORIENTATION_ROTATE_90:
	                result = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                result = 270;
	                break;
	            default: result = 0;
			}
			
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return result;
	}
	
	public void showError(Exception e){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage("Message "+Log.getStackTraceString(e))
				.setTitle("Login Fehler")
				.setPositiveButton("OK", null)
				.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
