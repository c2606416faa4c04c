/*
 * Shows and edits the logged-in user's profile: name, phone, university, avatar and password.
 * onCreate fills views from values cached in the "user" preferences, and onResume replaces name,
 * phone and university with fresh server data using the stored token. Tapping the avatar opens an
 * image picker with crop extras. onActivityResult takes the returned bitmap, writes it to a cache
 * PNG through saveImage, uploads it and stores the new image name in the preferences. Logging out
 * clears those preferences and goes to StartActivity.
 */
package net.talnoria.daonao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.talnoria.daona.app.MyApplication;
import net.talnoria.daona.ui.MainActivity;
import net.talnoria.daona.ui.StartActivity;
import net.talnoria.daona.ui.UniversityActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity {

	TextView titleNameTextView;
	ImageButton userimageButton;
	TextView nameTextView;
	TextView phoneTextView;
	TextView passwordTextView;
	TextView universityTextView;
	SharedPreferences sp;
	AQuery aQuery;
	String username;
	String universityName;
	int universityid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		setContentView(R.layout.activity_user);
		
		/**
		 * 获取数据
		 */
		aQuery = ((MyApplication)getApplication()).aQuery;
		// Shared with onActivityResult and onResume, which both read the token from it, so it must
		// be set here first.
		sp = getSharedPreferences("user", MODE_PRIVATE);
		titleNameTextView = (TextView)findViewById(R.id.user_myname);
		titleNameTextView.setText(sp.getString("username", "未知姓名"));
		final ImageButton backButton = (ImageButton)findViewById(R.id.top_back_home);
		userimageButton = (ImageButton)findViewById(R.id.user_image);
		userimageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests a square 200×200 crop returned inline in the "data" extra; only picker
				// apps that honour these crop extras will do so. Request code 10 is the one
				// onActivityResult checks.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null); 
				intent.setType("image/*");  intent.putExtra("crop", "true");  
				intent.putExtra("aspectX", 1);  intent.putExtra("aspectY", 1);  
				intent.putExtra("outputX", 200);  intent.putExtra("outputY", 200);  
				intent.putExtra("scale", true);  intent.putExtra("return-data", true); 
				intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());  
				intent.putExtra("noFaceDetection", true);  
				startActivityForResult(intent, 10);
			}
		});
		SharedPreferences userSP = getSharedPreferences("user", MODE_PRIVATE);
		String userImage = userSP.getString("image", "");
		// An empty stored name means no avatar yet, so the layout's default image stays.
		if(!userImage.equals("")){
			aQuery.id(userimageButton).image("http://203.0.113.1/images/"+userImage,MainActivity.imageOptions);
		}
		phoneTextView = (TextView)findViewById(R.id.user_phone);
		nameTextView = (TextView)findViewById(R.id.user_name);
		// This is only the cached name; onResume overwrites it with the server's value, so the
		// name-change screen gets the latest one.
		username = sp.getString("username", "未知姓名");
		nameTextView.setText(username);
		nameTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserActivity.this, ChangenameActivity.class);
				intent.putExtra("name",username );
				startActivity(intent);
			}
		});
		passwordTextView = (TextView)findViewById(R.id.user_password);
		
		universityTextView = (TextView)findViewById(R.id.user_university);
		universityTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserActivity.this,UniversityActivity.class);
				intent.putExtra("isedit", true);
				// Started for result with request code 2, but onActivityResult acts only on code
				// 10.
				startActivityForResult(intent,2);
			}
		});
		
		phoneTextView.setText(sp.getString("phone", "未获取"));
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		passwordTextView = (TextView)findViewById(R.id.user_password);
		passwordTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserActivity.this, ChangePwActivity.class);
				startActivity(intent);
				
			}
		});
		Button logoutButton = (Button)findViewById(R.id.logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
				// Clearing removes the token as well, and commit writes synchronously before the
				// start screen opens; finish keeps Back from returning here.
				sp.edit().clear().commit();
				Toast.makeText(UserActivity.this, "你已经登出", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(UserActivity.this, StartActivity.class);
        		startActivity(intent);
				finish();
			}
		});
	}
	
	
	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
					// resultCode is not checked; a cancelled pick normally arrives with null data
					// and hits the toast below.
					if(requestCode==10){  
						if(data == null){
							Toast.makeText(this, "没有选择任何图片", Toast.LENGTH_SHORT).show();
							return ;
						}
						// When the picker returns no inline bitmap, nothing is uploaded and no
						// message is shown.
						if(data.getParcelableExtra("data")!=null){
							Bitmap imageBitmap = data.getParcelableExtra("data");  
							
							File userImageFile = saveImage(imageBitmap);
							
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("token", sp.getString("token", ""));
							// Putting a File in the parameters makes AQuery send the request as a
							// multipart upload.
							map.put("image", userImageFile);
							aQuery.ajax("http://203.0.113.1/index.php?c=user&a=changeimage", map, JSONObject.class, new AjaxCallback<JSONObject>(){
								public void callback(String url,JSONObject object,AjaxStatus status){
									if(status.getCode() == 200){
										
										JSONObject obj;
										try {
											Log.i("TAG", object.toString());
											int success = object.getInt("success");
											if(success == 0){
												Toast.makeText(UserActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
												
											}else {
												obj = object.getJSONObject("result");
												
												Toast.makeText(UserActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
												//更新用户头像
												String imageUrl = "http://203.0.113.1/images/"+obj.getString("image");
												aQuery.id(userimageButton).image(imageUrl,MainActivity.imageOptions);
												SharedPreferences sp = getSharedPreferences("user",MODE_PRIVATE);
												// Saving the server's file name lets the next
												// onCreate show this avatar without another upload.
												sp.edit().putString("image", obj.getString("image")).commit();
												
												Toast.makeText(UserActivity.this, "头像已经修改", Toast.LENGTH_SHORT).show();
												
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}else{
										Toast.makeText(UserActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
									}
								}
							});

						}  
					}  
					      }
	
	/**
	 * Always writes to the same "userimage.png" in the cache directory, overwriting the previous
	 * pick, and returns that file.
	 */
	public File saveImage(Bitmap bm) {
		File pngFile = new File(getCacheDir(), "userimage.png");
		try {
			pngFile.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(pngFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		// PNG is lossless, so the quality value 100 is ignored by compress.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pngFile;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("token", sp.getString("token", ""));
		// Runs on every resume, so changes made in the name or university screens show up when the
		// user comes back.
		aQuery.ajax("http://203.0.113.1/index.php?c=user&a=getbaseinfo", map, JSONObject.class, new AjaxCallback<JSONObject>(){
			public void callback(String url,JSONObject object,AjaxStatus status){
				if(status.getCode() == 200){
					
					JSONObject obj;
					try {
						Log.i("TAG", object.toString());
						int success = object.getInt("success");
						if(success == 0){
							Toast.makeText(UserActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
							
						}else {
							obj = object.getJSONObject("result");
							nameTextView.setText(obj.getString("name"));
							username = obj.getString("name");
							phoneTextView.setText(obj.getString("phone"));
							universityName = obj.getString("uname");
							universityid = obj.getInt("uid");
							
							//设置学校名称
							universityTextView.setText(universityName);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(UserActivity.this, "服务器无法连接", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
