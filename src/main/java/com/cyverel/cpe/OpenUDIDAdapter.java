/*
 * Bridges the optional OpenUDID library: sync starts its setup only when the manager class is on
 * the classpath, and tryGetUDID reports the id to CyverelCPE from a new thread, or "-1" when the
 * manager is not yet initialized.
 */
package com.cyverel.cpe;

import android.content.Context;

import org.OpenUDID.OpenUDID_manager;

/**
 * Reads the OpenUDID per-device id, off the calling thread, and hands it to the bridge.
 */
class OpenUDIDAdapter
{
    static void sync(Context context)
    {
        if (isOpenUDIDAvailable())
        {
            OpenUDID_manager.sync(context);
        }
    }

    static boolean isOpenUDIDAvailable()
    {
        try
        {
            Class.forName("org.OpenUDID.OpenUDID_manager");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    static void tryGetUDID(final Context context, final CyverelCPE cpe)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The state is read once, with no wait, so a call made before the manager is
                // initialized reports "-1".
                cpe.setUDID(OpenUDID_manager.isInitialized() ? OpenUDID_manager.getOpenUDID() : "-1");
            }
        }).start();
    }
}
