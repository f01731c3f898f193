/*
 * Downloads a URL over HttpURLConnection either as text or as a decoded Bitmap. Both fetches first
 * require a non-null URL and an active connection from NetworkUtils.isConnected, and return null
 * after logging when either check fails or the request throws.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher 
{
	private Context context;
	private URL url;
	private int readTimeout;
	private int connectTimeout;

	public UrlFetcher(Context context, URL url, int readTimeout, int connectTimeout)
	{
		this.context = context;
		this.url = url;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}
	/**
	 * Leaves both timeouts at 0, which HttpURLConnection treats as no timeout when fetchString
	 * applies them.
	 */
	public UrlFetcher(Context context, URL url)
	{
		this.context = context;
		this.url = url;
	}
	/**
	 * 
	 * @return
	 * data as string 
	 */
	public String fetchString()
	{
		String stringResponse = null;
		
		if(url != null)
		{
			if(NetworkUtils.isConnected(context))
			{
				BufferedReader bufferedReader;
				InputStreamReader streamReader;
				StringBuilder stringBuilder;
				HttpURLConnection httpURLConnection;
				try
				{
					httpURLConnection = (HttpURLConnection) url.openConnection();
					// Timeouts are taken from the fields, in milliseconds as HttpURLConnection
					// expects.
					httpURLConnection.setReadTimeout(readTimeout);
					httpURLConnection.setConnectTimeout(connectTimeout);
					httpURLConnection.setRequestMethod("GET");
					httpURLConnection.setDoInput(true);
					httpURLConnection.connect();
					streamReader = new InputStreamReader(httpURLConnection.getInputStream());
					bufferedReader = new BufferedReader(streamReader);
					stringBuilder = new StringBuilder();
					String inputStr;
					// readLine drops line terminators, so a multi-line body comes back joined with
					// no separators; for example lines "a" and "b" give "ab".
					while ((inputStr = bufferedReader.readLine()) != null)
						stringBuilder.append(inputStr);
					bufferedReader.close();
					streamReader.close();
					stringResponse = stringBuilder.toString();
				} catch (Exception e)
				{
					Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Error1 = "+e, 0);
				}
			}
			else Logger.log(Logger.LogLevel.ERROR, "NV-HC", "*****Device is OFFLINE*****", 0);
		}
		else Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Found URL NULL.", 0);

		return stringResponse;
	}
	/**
	 * 
	 * @return
	 * Bitmap data of the URL  
	 */
	public Bitmap fetchBitmap()
	{
		Bitmap bitmapResponse = null;

		if(url != null)
		{
			if(NetworkUtils.isConnected(context))
			{
				HttpURLConnection httpURLConnection;
				try
				{
					// No timeouts or request method are set here, so the connection uses
					// HttpURLConnection defaults, which means a GET.
					httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.connect();
					InputStream inputStream = httpURLConnection.getInputStream();
					BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					// decodeStream returns null when the body is not a decodable image, so a null
					// result can mean either a failed request or unreadable data.
					bitmapResponse = BitmapFactory.decodeStream(bufferedInputStream);
					inputStream.close();
					bufferedInputStream.close();
				} catch (Exception e)
				{
					Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Error2 = "+e, 0);
				}
			}
			else Logger.log(Logger.LogLevel.ERROR, "NV-HC", "*****Device is OFFLINE*****", 0);
		}
		else Logger.log(Logger.LogLevel.ERROR, "NV-HC", "Found URL NULL..", 0);

		return bitmapResponse;
	}
}
