package com.cyverel.cpe;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id through Google Play services, off the calling thread, and hands it to
 * the bridge; "-1" when it can't be had.
 */
class AdvertisingIdAdapter
{
    /**
     * Lets callers check that the Play services advertising library is present before touching
     * AdvertisingIdClient.
     */
    static boolean isAdvertisingIdAvailable()
    {
        try
        {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    static void tryGetAAID(final Context context, final CyverelCPE cpe)
    {
        // getAdvertisingIdInfo blocks, so it runs on a new thread, and setAAID is called from that
        // thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String id;
                try
                {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                }
                catch (Exception e)
                {
                    id = null;
                }
                // A failure or a null id reaches the bridge as "-1".
                cpe.setAAID(id == null ? "-1" : id);
            }
        }).start();
    }
}
