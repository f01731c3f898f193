/*
 * Persists lists of PopupConfig as serialized strings in preferences through PrefsHelper and
 * DetailsSerializer, keyed by a caller-chosen preference key. Reads default to the serialized
 * empty list, so a missing key yields an empty list, and any failure is logged and also returns an
 * empty list.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.inapp.PopupConfig;

import java.util.ArrayList;

public class StoredListManager
{
	@SuppressLint("StaticFieldLeak")
	private Context context;
	private PrefsHelper prefsHelper;

	public StoredListManager(Context context)
	{
		this.context = context;
		this.prefsHelper = new PrefsHelper(this.context);
	}
	/**
	 * Same as loadList with the fixed key PushNotificationLists, but logs with the context.
	 */
	ArrayList<PopupConfig> getPushNotificationLists()
	{
		ArrayList<PopupConfig> storedListDetailsArrayList = new ArrayList<>();
		try
		{
			ArrayList<PopupConfig> localList = new ArrayList<>();//just to convert value in a string
			// The stored object is cast without checking its element type, so this key must only
			// hold a list written by saveList.
			storedListDetailsArrayList = (ArrayList<PopupConfig>) DetailsSerializer.deserialize(this.prefsHelper.getPreferences().getString("PushNotificationLists", DetailsSerializer.serialize(localList)));
		} catch (Exception e)
		{

			Logger.log(this.context, Logger.LogLevel.ERROR, "NV-LDM", "Error1 = "+e, 0);
		}
		return storedListDetailsArrayList;
	}	
	public void saveList(ArrayList<PopupConfig> storedListDetailsArrayList, String prefKey)
	{
		try
		{
			this.prefsHelper.putString(prefKey, DetailsSerializer.serialize(storedListDetailsArrayList));
		} catch (Exception e)
		{
			Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error2 = "+e, 0);
		}
	}
	public ArrayList<PopupConfig> loadList(String prefKey)
	{
		ArrayList<PopupConfig> storedListDetailsArrayList = new ArrayList<>();
		try 
		{
			ArrayList<PopupConfig> localList = new ArrayList<>();//just to convert value in a string
			storedListDetailsArrayList = (ArrayList<PopupConfig>) DetailsSerializer.deserialize(this.prefsHelper.getPreferences().getString(prefKey, DetailsSerializer.serialize(localList)));
		} catch(Exception e)
		{
			Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error3 = "+e, 0);
		}
		return storedListDetailsArrayList;
	}
	/**
	 * Clearing writes a serialized empty list rather than removing the key, so later loads return
	 * an empty list.
	 */
	public void clearList(String prefKey)
	{
		ArrayList<PopupConfig> storedListDetailsArrayList = new ArrayList<>();
		try
		{
			this.prefsHelper.putString(prefKey, DetailsSerializer.serialize(storedListDetailsArrayList));
		} catch ( Exception e )
		{
			Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error4 = "+e, 0);
		}
	}
}
