/*
 * Job that, when run, builds a plain ack for the held message with AckMessageBuilder and sends it
 * through MessageSender, with no extra fields added.
 */
package app.push.ack;

import app.push.common.util.log.PushLog;

import com.xiaomi.push.gf;
import com.xiaomi.push.ik;
import com.xiaomi.push.service.XMPushService;

public final class AckMessageJob extends XMPushService.O0OOou168O0OOou213u168_2 {
    public final XMPushService service;
    public final ik message;

    public AckMessageJob(int jobId, XMPushService service, ik message){
        this.service = service;
        this.message = message;
        super(jobId);
    }

    @Override
    public String oOoooĚoOoooǌĚ() {
        return "send ack message for message.";
    }

    @Override
    public void oOoOŞoOoOرŞ() {
        // If either step throws gf, the exception is logged and passed to the service with code
        // 10; the ack is not resent here.
        try {
            ik ackMessage = AckMessageBuilder.build(service, message);
            MessageSender.send(service, ackMessage);
        } catch (gf e) {
            PushLog.log(e);
            service.O0oooŷO0oooୄŷ(10, e);
        }

    }
}
