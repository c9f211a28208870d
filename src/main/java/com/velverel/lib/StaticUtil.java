package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
	public static final int READ_PHONE_STATE_CODE=10;
	public static final int WRITE_EXTERNAL_STORAGE_CODE=20;//当6.0 请求EXTERNAL_STORAGE权限时，返回码

	/**
	 * Order of sources: telephony id, then ANDROID_ID, then a stored random UUID prefixed "UU".
	 * Any exception returns null.
	 */
	public static String getDeviceId(final Context context){//api 23 or above need api declare in manifest xml before called
		try {
			String deviceId = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} else {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					// no permission: deviceId stays null
				}else {
					// getImei is used only on API 26 and 27; other API levels from 23 use
					// getDeviceId. From API 29 the call throws a SecurityException even with the
					// permission: deviceId stays null and the fallbacks below run.
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
							TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
							deviceId = telephonyManager.getImei();
						}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
						}
					} catch (SecurityException e) {
					}
				}
			}

			Log.e("BUILD_VERSION", Integer.toString(Build.VERSION.SDK_INT));
			Log.e("DEVICEID", String.valueOf(deviceId));
			if (deviceId == null){//telephone may have no device id
				deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
				// This ANDROID_ID value is rejected explicitly and is replaced by the stored UUID,
				// as when the id is missing.
				if (deviceId == null || "9774d56d682e549c".equals(deviceId)){//android id missing or the shared default one
					SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
					deviceId = pref.getString("uuid", null);
					if (deviceId == null){
						deviceId = "UU"+UUID.randomUUID().toString();
						SharedPreferences.Editor ed = pref.edit();
						ed.putString("uuid", deviceId);
						ed.commit();
					}
				}
			}
			return deviceId;
		}catch (Exception e){
			return null;
		}
	}


	//--------------------------------------------------------------------------------------
	private static String deviceId=null; //uuid 8-4-4-4-12
	private static boolean storaged=false;	//storaged on external storage
	//get the device uuid
	public static String getUUID(Context ctx){
		//extern storage:  	/sdcard/...   or after android 4.4， /external/...
		SharedPreferences pref=ctx.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
		// Internal preferences come first; the external file is read only when they hold no uuid.
		deviceId=pref.getString("uuid", null);
		storaged=pref.getBoolean("uuid_ext", false);
		String status=Environment.getExternalStorageState();
		if(deviceId==null){
			if(Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)){
				File f=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),".com.velverel.externals");
				if(f.exists() && f.isFile() && f.canRead()){
					try(FileInputStream in=new FileInputStream(f)){
						byte bs[]=new byte[128];
						int cc=in.read(bs);
						// Reads at most 128 bytes; 14 or fewer are treated as no id.
						if(cc>14){
							deviceId=new String(bs,0,cc,"UTF-8");
							storaged=true;
						}
					}catch(Exception e){
						Log.e("BdCoz2Activity","exception1:"+e.toString());
						deviceId=null;
					}
				}
			}
			//generate a new one
			if(deviceId==null){
				deviceId="UU"+UUID.randomUUID().toString();
			}
			//store on internal storage
			SharedPreferences.Editor ed=pref.edit();
			ed.putString("uuid", deviceId);
			ed.putBoolean("uuid_ext", storaged);
			ed.commit();
			
		}
		
		// Copies the id to the external Download dir only when writable, so it can be recovered
		// after the app data is cleared.
		if(!storaged && deviceId!=null  && Environment.MEDIA_MOUNTED.equals(status)){
			//need to storage on external: the .com.velverel.externals file in the Download dir
			File dload=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if(dload.mkdirs() || dload.isDirectory()){
				File fx=new File(dload, ".com.velverel.externals");
				// 6.0存储权限
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
					storeDeviceId(fx,pref);
					Log.e("BdCoz2Activity","permission Success");
				}else{
					if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						storeDeviceId(fx,pref);
						Log.e("BdCoz2Activity","permission Success");
					}
				}
			}
		}
		
		return deviceId;
	}
	//写入到SD卡中
	private static void storeDeviceId(File fx,SharedPreferences pref){

		try(FileOutputStream out=new FileOutputStream(fx)){
			out.write(deviceId.getBytes());
			storaged=true;
		}catch(Exception e){
			e.printStackTrace();
		}
		if(storaged){
			SharedPreferences.Editor ed=pref.edit();
			ed.putBoolean("uuid_ext", true);
			ed.commit();
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// 6.0动态请求权限 功能
	//-------------------------------------------------------------------------------------------------------------------
	//请求权限回调
	public interface ZbPermissionCallback {
		void permissionSuccess(int permissionCode);
		void permissionFail(int permissionCode);
	}
	//存储回调的map，键为 requestCode
	private static HashMap<String, ZbPermissionCallback>    callbackMap = new HashMap<>();

	/**
	 * 请求权限
	 * @param act
	 * @param permissions  必需，要请求的权限列表
	 * @param requestCode  必需，请求码
	 * @param mZbPermissionCallback 可选，回调对象
	 */
	public static void requestPermission(Activity act , String[] permissions , int requestCode,ZbPermissionCallback mZbPermissionCallback){
		// The map keeps one callback per request code; passing null keeps the earlier callback
		// registered.
		if (mZbPermissionCallback != null && mZbPermissionCallback != callbackMap.get(String.valueOf(requestCode))){
			callbackMap.put(String.valueOf(requestCode),mZbPermissionCallback);
		}
		ActivityCompat.requestPermissions(act,permissions,requestCode);
		Log.e("BdCoz2Activity","requestPermission");
	}

	/**
	 * 请求权限结果
	 * @param requestCode  请求码
	 * @param permissions 要请求的权限列表
	 * @param grantResults  对应的权限的请求结果列表
	 */
	public static void onRequestPermissionsResult(Activity act,int requestCode, String[] permissions, int[] grantResults){
		ZbPermissionCallback callback = callbackMap.get(String.valueOf(requestCode));
		// Only the first grant result is checked, so with several permissions success means the
		// first one was granted.
		if (grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if(callback != null){
				callback.permissionFail(requestCode);
			}
		}else{
			if(callback != null){
				callback.permissionSuccess(requestCode);
			}
		}
	}
	
}
