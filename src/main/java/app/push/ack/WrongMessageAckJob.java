/*
 * Job that builds an ack for the held message with AckMessageBuilder, writes the caller's error
 * and reason strings onto it as extra fields, and sends it through MessageSender.
 */
package app.push.ack;

import app.push.common.util.log.PushLog;

import com.xiaomi.push.gf;
import com.xiaomi.push.ik;
import com.xiaomi.push.service.XMPushService;

public final class WrongMessageAckJob extends XMPushService.O0OOou168O0OOou213u168_2 {
    public final XMPushService service;
    public final ik message;
    public final String error;
    public final String reason;

    /**
     * The error and reason strings are kept exactly as passed and are not checked here; they are
     * used only when the job runs.
     */
    public WrongMessageAckJob(int jobId, XMPushService service, ik message, String error, String reason) {
        this.service = service;
        this.message = message;
        this.error = error;
        this.reason = reason;
        super(jobId);
    }

    @Override
    public String oOoooĚoOoooǌĚ() {
        return "send wrong message ack for message.";
    }

    @Override
    public void oOoOŞoOoOرŞ() {
        try {
            ik ackMessage = AckMessageBuilder.build(service, message);
            ackMessage.a_8.a("error", error);
            ackMessage.a_8.a("reason", reason);
            MessageSender.send(service, ackMessage);
        } catch (gf e) {
            PushLog.log(e);
            service.O0oooŷO0oooୄŷ(10, e);
        }
    }
}
