package com.velverel.plugin.coz2.downloadService;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * 这个类是实际用来下载的类，用的是GooglePlay官方代码
 */
public class GpDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * 开放用来设置BASE64_PUBLIC_KEY
	 */
	public static void setBase64PublicKey(String base64PublicKey) {
    	BASE64_PUBLIC_KEY = base64PublicKey;
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
    
    /**
     * 用来加密的特殊字串
     */
    // You should also modify this salt
    private static final byte[] SALT = new byte[] {
    	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 
    };
    
    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library schedules wake-up alarms against this receiver so an interrupted download
        // can resume.
        return GpAlarmReceiver.class.getName();
    }
}
