/*
 * Bridges a Unity game to two device identifiers, an advertising ID and a UDID, caching them in
 * private SharedPreferences. init must run first: it stores the GameObject that receives messages
 * and loads any saved values. getAAID and getUDID return a cached value at once, "-1" when the
 * adapter reports the source unavailable, or "0" after starting an adapter fetch. setAAID and
 * setUDID take a fetched value, save it and forward it to Unity with UnitySendMessage.
 */
package com.cyverel.cpe;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

/**
 * Main bridging class
 */
public class CyverelCPE
{
    /**
     * Always this object, so getInstance returns the same bridge it is called on.
     */
    final CyverelCPE _instance = this;

    Context _context;

    public CyverelCPE(Context context)
    {
        _context = context;
    }

    public CyverelCPE getInstance()
    {
        return _instance;
    }

    /**
     * Initialize Cyverel SDK here with GameObject name that
     * retrieves messages
     */
    public void init(String gameObjectName)
    {
        _goName = gameObjectName;

        // setAAID and setUDID use _sp and _goName, so init must run before any value arrives.
        _sp = _context.getSharedPreferences(SPName, Context.MODE_PRIVATE);

        String aaid = _sp.getString(aaid_key, null);
        if (aaid != null)
        {
            _aaid = aaid;
        }
        String udid = _sp.getString(udid_key, null);
        if (udid != null)
        {
            _udid = udid;
        }
    }

    //region AAID

    final static String SPName = "ileadcpe";
    final static String aaid_key = "aaid";

    String _aaid = null;
    String _aaidCallback;

    public String getAAID(String callbackName)
    {
        // Stored on every call, so a later fetched value is sent to the most recent callback name.
        _aaidCallback = callbackName;
        if (_aaid != null)
        {
            return _aaid;
        }
        else
        {
            if (!AdvertisingIdAdapter.isAdvertisingIdAvailable())
            {
                _aaid = "-1";
                return _aaid;
            }
            else
            {
                AdvertisingIdAdapter.tryGetAAID(_context, this);
                // "0" means pending; the real value reaches Unity through the callback rather than
                // this return.
                return "0";
            }
        }
    }

    void setAAID(String aaid)
    {
        _aaid = aaid;

        if (_aaid != "-1")
        {
            _sp.edit().putString(aaid_key, aaid).apply();
            UnityPlayer.UnitySendMessage(_goName, _aaidCallback, aaid);
        }
    }

    //endregion

    //region UDID

    final static String udid_key = "udid";

    String _udid = null;
    String _udidCallback;

    public String getUDID(String callbackName)
    {
        // Same flow as getAAID, except sync runs before the availability check.
        _udidCallback = callbackName;
        if (_udid != null)
        {
            return _udid;
        }
        else
        {
            OpenUDIDAdapter.sync(_context);
            if (!OpenUDIDAdapter.isOpenUDIDAvailable())
            {
                _udid = "-1";
                return _udid;
            }
            else
            {
                OpenUDIDAdapter.tryGetUDID(_context, this);
                return "0";
            }
        }
    }

    void setUDID(String udid)
    {
        _udid = udid;
        if (_udid != "-1")
        {
            _sp.edit().putString(udid_key, udid).apply();
            UnityPlayer.UnitySendMessage(_goName, _udidCallback, udid);
        }
    }

    //endregion

    String _goName;
    SharedPreferences _sp;

    SharedPreferences getSP()
    {
        return _sp;
    }
}
