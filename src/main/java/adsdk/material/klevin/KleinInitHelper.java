/*
 * Starts Klevin SDK initialisation from a context, app id and debug flag. It builds a config and
 * passes a listener whose three callbacks only write log lines.
 */
package adsdk.material.klevin;

import app.ad.support.AdLogger;

import android.content.Context;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.listener.InitializationListener;

public class KleinInitHelper {
    public static void init(Context context, String appId, boolean debug) {
        // Nothing is returned or stored here, so callers can learn whether initialisation
        // succeeded only from the log output.
        KlevinManager.init(
                context,
                new KlevinConfig.Builder()
                        .appId(appId)
                        .debugMode(debug).directDownloadNetworkType(31)
                        .build(),
                new InitializationListener() {
                    @Override
                    public void onIdentifier(boolean b, String s) {
                        AdLogger.tag("KleinInitHelper").log("onIdentifier , b = " + b+ " s = " + s);
                    }

                    @Override
                    public void onSuccess() {
                        AdLogger.tag("KleinInitHelper").log("onSuccess");
                    }

                    @Override
                    public void onError(int code, String msg) {
                        // The message is joined straight after the code with no separator; code 5
                        // and msg "x" log as "onFail = 5msg = x".
                        AdLogger.tag("KleinInitHelper").log("onFail = " + code + "msg = " + msg);
                    }
                });
    }
}
