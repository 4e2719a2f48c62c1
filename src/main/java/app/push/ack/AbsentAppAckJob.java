/*
 * Builds an ack for the held message with AckMessageBuilder when the job runs, adds the stored
 * package name under the key absent_target_package, and sends it through MessageSender.
 */
package app.push.ack;

import app.push.common.util.log.PushLog;

import com.xiaomi.push.gf;
import com.xiaomi.push.ik;
import com.xiaomi.push.service.XMPushService;

public final class AbsentAppAckJob extends XMPushService.O0OOou168O0OOou213u168_2 {
    public final XMPushService service;
    public final ik message;
    public final String packageName;

    public AbsentAppAckJob(int jobId, XMPushService service, ik message, String packageName){
        this.service = service;
        this.message = message;
        this.packageName = packageName;
        super(jobId);
    }

    @Override
    public String oOoooĚoOoooǌĚ() {
        return "send app absent ack message for message.";
    }

    @Override
    public void oOoOŞoOoOرŞ() {
        // If building or sending throws gf, the ack is dropped: the exception is logged and passed
        // to the service with code 10, and this job does not retry.
        try {
            ik ackMessage = AckMessageBuilder.build(service, message);
            ackMessage.a_6().a("absent_target_package", packageName);
            MessageSender.send(service, ackMessage);
        } catch (gf e) {
            PushLog.log(e);
            service.O0oooŷO0oooୄŷ(10, e);
        }

    }
}
