/*
 * Answers network questions as static helpers backed by the system ConnectivityManager,
 * TelephonyManager and the default Bluetooth adapter. Connectivity, Wi-Fi and network type all
 * start from the same active-network lookup, which yields null when there is no connectivity
 * service or no active network, and every caller treats null as disconnected.
 */
package com.welmetix.welmetix.internal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.welmetix.welmetix.utils.Constants;

public class NetworkUtils 
{
	/**
	 * 
	 * @param context
	 * @return
	 * An object having information of current active network  
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
			return connectivityManager.getActiveNetworkInfo();
		else return null;
	}
	/**
	 * 
	 * @param context
	 * @return
	 * true if network is connected, false if network is disconnected   
	 */
	public static boolean isConnected(Context context)
	{
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);  
		// False when there is no active network, and also when one exists but is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();  
	}
	/**
	 * 
	 * @param context
	 * @return
	 * true if wifi is connected, false if wifi is disconnected   
	 */
	public static boolean isWifiConnected(Context context)
	{
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

	/**
	 * Classifies the active network as a label: "-" when nothing is connected, "WIFI" for Wi-Fi, a
	 * generation for listed mobile subtypes, and "?" for any other network type or unlisted
	 * subtype. For example, a connected mobile network with subtype HSPAP returns "3G", while a
	 * connected Ethernet network returns "?".
	 */
	public static String getNetworkType(Context context)
	{
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
		if(networkInfo != null && networkInfo.isConnected())
		{
			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				return "WIFI";
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				switch (networkInfo.getSubtype())
				{
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GSM:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return "2G";

					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
						return "3G";

					case TelephonyManager.NETWORK_TYPE_LTE:
					// IWLAN is grouped with LTE here, so it also reports "4G".
					case TelephonyManager.NETWORK_TYPE_IWLAN:
					case 19: // LTE carrier aggregation
						return "4G";
					 
					default:
						return "?";
				}
			}
			else return "?";
		} else return "-";
	}
	/**
	 * Falls back to Constants.emptyString when the telephony service is absent or the lookup
	 * throws; otherwise returns whatever operator name the system reports.
	 */
	public static String getCarrierName(Context context)
	{
		String carrierName = Constants.emptyString;

		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(telephonyManager != null)
				carrierName = telephonyManager.getNetworkOperatorName();
		} catch (Exception e) {

			Logger.log(Logger.LogLevel.ERROR, "NV-CH", "Error1 = "+e, 0);

		}

		return carrierName;
	}
	/**
	 * Needs no context because it uses the default adapter; its three labels become the
	 * bluetooth_enabled value in the device info JSON.
	 */
	public static String getBluetoothStatus()
	{
		String btStatus;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			btStatus = "Not supported";
		} else if (!mBluetoothAdapter.isEnabled()) {
			// Device supports Bluetooth but is currently disabled
			btStatus = "Disabled";
		} else
			btStatus = "Enabled";

		return btStatus;
	}
}
