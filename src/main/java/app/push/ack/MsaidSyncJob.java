/*
 * Joins the device identifiers from DeviceInfoProvider and compares them with the value last saved
 * in PersistentStore. Only when they differ does it save the new value and send a ClientInfoUpdate
 * notification for the target package through the push service.
 */
package app.push.ack;

import app.push.config.DeviceInfoProvider;
import app.push.config.PacketEncoder;

import android.text.TextUtils;

import com.xiaomi.push.ho;
import com.xiaomi.push.hy;
import com.xiaomi.push.in;
import com.xiaomi.push.service.XMPushService;

import java.util.HashMap;

public final class MsaidSyncJob extends PersistentStore.Job {
    public final XMPushService pushService;
    public final TargetInfo target;

    public MsaidSyncJob(String jobName, long job, XMPushService service, TargetInfo targetInfo) {
        pushService = service;
        target = targetInfo;
        super(jobName, job);
    }

    @Override
    public void process(PersistentStore persistentConnection) {
        DeviceInfoProvider infoProvider = DeviceInfoProvider.getInstance(pushService);
        String savedMsaid = persistentConnection.getValue("MSAID", "msaid");
        // The four ids are joined with no separator, so a change in any one of them changes the
        // compared string.
        String msaid = infoProvider.getOaid() + infoProvider.getVaid()+ infoProvider.getAaid()+ infoProvider.getUdid();
        // Report the client info again only when the stored MSAID no longer matches the current one
        if(!TextUtils.isEmpty(msaid) && !TextUtils.equals(savedMsaid, msaid)) {
            // The value is saved before the packet is built and sent, so later runs skip the
            // report until the ids change again, whatever the send outcome.
            persistentConnection.putValue("MSAID", "msaid", msaid);
            in info = new in();
            info.b(target.packageName);
            info.c(hy.ClientInfoUpdate.a_6);
            info.a(MessageIdGenerator.nextId());
            info.a(new HashMap());
            infoProvider.appendIds(info.a_6());
            // The update is wrapped as a notification from the service package to the target
            // package, encoded to bytes, and handed to the service under its own package name with
            // the flag true.
            byte[] packet = PacketEncoder.encode(MessageSender.createMessage(pushService.getPackageName(), target.packageName, info, ho.Notification));
            pushService.OoO0ƊOoO0ѰƊ(pushService.getPackageName(),packet,true);
        }
    }
}
