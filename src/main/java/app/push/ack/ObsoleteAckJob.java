/*
 * Job that builds an ack for the held message with AckMessageBuilder, sets message_obsleted to "1"
 * on it, and sends it through MessageSender.
 */
package app.push.ack;

import app.push.common.util.log.PushLog;

import com.xiaomi.push.gf;
import com.xiaomi.push.ik;
import com.xiaomi.push.service.XMPushService;

public final class ObsoleteAckJob extends XMPushService.O0OOou168O0OOou213u168_2 {
    public final XMPushService service;
    public final ik message;

    public ObsoleteAckJob(int jobId, XMPushService service, ik message) {
        this.service = service;
        this.message = message;
        super(jobId);
    }

    @Override
    public String oOoooĚoOoooǌĚ() {
        return "send ack message for obsleted message.";
    }

    @Override
    public void oOoOŞoOoOرŞ() {
        // A gf thrown while building or sending is logged and passed to the service with code 10,
        // and the ack is then dropped.
        try {
            ik ackMessage = AckMessageBuilder.build(service, message);
            ackMessage.a_6().a("message_obsleted", "1");
            MessageSender.send(service, ackMessage);
        } catch (gf e) {
            PushLog.log(e);
            service.O0oooŷO0oooୄŷ(10, e);
        }

    }
}
