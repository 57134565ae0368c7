/*
 * Builds and keeps one process-wide list of HTTP headers that describe the host app's package and
 * version, the device fingerprint and, once it is resolved, the advertising ID. init fills the
 * list synchronously and then starts a background task that appends a paysdk-idfa header and
 * rewrites paysdk-uinfo through freshIdfa. addToPaysdkHeaders and freshIdfa replace a header by
 * removing the first one with the same name and appending the new one. Callers read the live list
 * through getLogsdkHeaders.
 */
package com.seldaria.jmdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.seldaria.jmdata.common.ThreadUtil;
import com.seldaria.jmdata.common.model.FingerInfo;
import com.seldaria.jmdata.common.util.AESencryptUtil;
import com.seldaria.jmdata.common.util.Base64;
import com.seldaria.jmdata.common.util.LogUtil;
import com.seldaria.jmdata.common.util.MD5Util;
import com.seldaria.jmdata.config.GlobalSettingImpl;
import com.seldaria.jmdata.getfa.AdvertisingIdClient;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class WitchsHttpHeaderManager {

    /**
     * Created eagerly when the class loads; the header list stays null until init runs.
     */
    public final static WitchsHttpHeaderManager instance = new WitchsHttpHeaderManager();

    private List<Header> logsdk_headerList = null; // sdk统一使用该manager管理http头

    /**
     * Must run before getLogsdkHeaders or either replacing method. Calling it again discards the
     * list, rebuilds it and starts another advertising-ID lookup.
     */
    public void init(Context ctx) {
        initLogsdkHeaders(ctx);
    }

    private WitchsHttpHeaderManager() {

    }

    private void doAmAction(Context ctx, List<Header> toHeaderlist, boolean isShareSdk) {
        LogUtil.d("doAmAction---1");
        try {
            Class<?> amInterfaceClass = Class.forName("com.banana.Interface");
            LogUtil.d("doAmAction---2");
            Method method = amInterfaceClass.getDeclaredMethod("getPatchPath", Context.class);
            method.setAccessible(true);

            String loadedPatch = (String) method.invoke(null, ctx);
            String path = loadedPatch;
            try {
                if (loadedPatch == null) {
                    LogUtil.d("doAmAction---3:path null");
                }
                else {
                    LogUtil.d("doAmAction---3:path:" + path);
                }

                PackageManager pm = ctx.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    LogUtil.d("doAmAction---4:pi not null");
                    if (isShareSdk) {
                        toHeaderlist.add(new BasicHeader("sharesdk-init-vc", "" + pi.versionCode));
                        toHeaderlist.add(new BasicHeader("sharesdk-init-pkg", pi.packageName));
                    }
                    else {
                        toHeaderlist.add(new BasicHeader("paysdk-init-vc", "" + pi.versionCode));
                        toHeaderlist.add(new BasicHeader("paysdk-init-pkg", pi.packageName));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("doAmAction---5");
        }
    }

    private void initLogsdkHeaders(Context ctx) {
        String game_version_code = "";
        String game_version_name = "";
        // Copy-on-write so the background advertising-ID task can add headers while other threads
        // iterate, and so the replace loops can remove inside an iteration without
        // ConcurrentModificationException.
        logsdk_headerList = new CopyOnWriteArrayList<Header>();
        logsdk_headerList.add(new BasicHeader("analytics-sdk-api-version", "1.0"));
        logsdk_headerList.add(new BasicHeader("from", "paysdk"));
        logsdk_headerList.add(new BasicHeader("paysdk-game-pkg", ctx.getPackageName()));
        try {
            // If the package lookup fails, the version-code and version-name headers are still
            // added, with empty values.
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (packageInfo != null) {
                game_version_code = String.valueOf(packageInfo.versionCode);
                game_version_name = packageInfo.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logsdk_headerList.add(new BasicHeader("paysdk-game-vc", game_version_code));
        logsdk_headerList.add(new BasicHeader("paysdk-game-vn", game_version_name));

        FingerInfo fingerInfo = FingerInfo.getFinger(ctx);
        String registedId = fingerInfo.getUid(ctx);

        logsdk_headerList.add(new BasicHeader("paysdk-uid", registedId));

        // Mixes the uid with the current millisecond, so each init gives a different value; for
        // example, the MD5 of the uid followed by 12345.
        long nowTs = System.currentTimeMillis();
        String uuid = MD5Util.getMD5String(registedId + nowTs);
        logsdk_headerList.add(new BasicHeader("paysdk-unique", uuid));

        String src = fingerInfo.toJson();

        // Plain Base64 of the fingerprint JSON is the fallback, used when encryption is off, when
        // encrypt throws or when it returns an empty string; otherwise the header carries Base64
        // of the AES output.
        String encodedFingerInfo = Base64.encode(src.getBytes());
        String encodedFingerInfoNew = null;
        try {
            boolean fingerInfoEncrypt = GlobalSettingImpl.getInstance().isFingerInfoEncrypt();
            if (fingerInfoEncrypt) {
                String destStr = AESencryptUtil.getDefaultInstance().encrypt(src);
                if (!TextUtils.isEmpty(destStr)) {
                    encodedFingerInfoNew = Base64.encode(destStr.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("djtest", "ini-header-1");
        }
        Log.e("djtest", "ini-header-1:" + encodedFingerInfoNew);
        if (TextUtils.isEmpty(encodedFingerInfoNew)) {
            logsdk_headerList.add(new BasicHeader("paysdk-uinfo", encodedFingerInfo));
            Log.e("djtest", "ini-header-1-add-old");
        }
        else {
            Log.e("djtest", "ini-header-1-add-new");
            logsdk_headerList.add(new BasicHeader("paysdk-uinfo", encodedFingerInfoNew));
        }
        // Runs last so the background task finds the uinfo header already present for freshIdfa to
        // replace.
        freshIdfaNow(ctx);
    }

    /**
     * Returns the live list, not a copy; the background task may add to it while a caller
     * iterates, which sees the list as it was when the iteration began.
     */
    public List<Header> getLogsdkHeaders() {
        return logsdk_headerList;
    }

    /**
     * Matches by exact, case-sensitive name. The first match is removed and the new header is
     * appended at the end, so its position changes. With no match, the header is simply appended,
     * and any later duplicates stay.
     */
    public void addToPaysdkHeaders(Header header) {
        for (Iterator<Header> iterator = logsdk_headerList.iterator(); iterator.hasNext();) {
            Header _header = iterator.next();
            if (_header.getName().equals(header.getName())) {
                logsdk_headerList.remove(_header);
                break;
            }
        }
        logsdk_headerList.add(header);
    }

    /**
     * Runs on a background thread and appends to the list shared with other threads. Each
     * call adds another paysdk-idfa header without removing the old one.
     */
    public void freshIdfaNow(final Context ctx) {
        ThreadUtil.runInBackground(new Runnable() {

            @Override
            public void run() {
                try {
                    // Any failure here, including a null AdInfo, skips both the idfa header and
                    // the uinfo refresh; the exception is only printed.
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    // The ID is kept in the static FingerInfo.tmpIdfa and set on the fingerprint
                    // before freshIdfa serializes it again.
                    FingerInfo.tmpIdfa = adInfo.getId();
                    FingerInfo fingerInfo = FingerInfo.getFinger(ctx);
                    fingerInfo.setIdfa(FingerInfo.tmpIdfa);
                    logsdk_headerList.add(new BasicHeader("paysdk-idfa", FingerInfo.tmpIdfa));
                    LogUtil.d("InitSDKService idfa: " + FingerInfo.tmpIdfa);
                    freshIdfa(ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds paysdk-uinfo from the current fingerprint, with the same plain-or-encrypted choice
     * as init. The old header is removed before the new one is added, so a reader that starts
     * iterating in between sees no uinfo header; if none was present, the new one is just
     * appended.
     */
    public void freshIdfa(Context ctx) {
        FingerInfo fingerInfo = FingerInfo.getFinger(ctx);
        String src = fingerInfo.toJson();
        String encodedFingerInfo = Base64.encode(src.getBytes());

        for (Iterator<Header> iterator = logsdk_headerList.iterator(); iterator.hasNext();) {
            Header _header = iterator.next();
            if (_header.getName().equals("paysdk-uinfo")) {
                logsdk_headerList.remove(_header);
                break;
            }
        }
        String encodedFingerInfoNew = null;
        try {
            boolean fingerInfoEncrypt = GlobalSettingImpl.getInstance().isFingerInfoEncrypt();
            if (fingerInfoEncrypt) {
                String destStr = AESencryptUtil.getDefaultInstance().encrypt(src);
                if (!TextUtils.isEmpty(destStr)) {
                    encodedFingerInfoNew = Base64.encode(destStr.getBytes());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("djtest", "ini-header-3");
        }
        if (!TextUtils.isEmpty(encodedFingerInfoNew)) {
            Log.e("djtest", "ini-header-3-add-new");
            logsdk_headerList.add(new BasicHeader("paysdk-uinfo", encodedFingerInfoNew));
        }
        else {
            Log.e("djtest", "ini-header-3-add-new");
            logsdk_headerList.add(new BasicHeader("paysdk-uinfo", encodedFingerInfo));
        }
    }
}
