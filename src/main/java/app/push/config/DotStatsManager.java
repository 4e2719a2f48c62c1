/*
 * Turns cached stats into upload packets capped in bytes, but only while a timed collection window
 * is open. setDotDuration opens or restarts the window, and shouldCollect closes it once it has
 * run out. pollUploadPacket then serializes cached entries, newest first, until the cap is
 * reached, and removes each entry it takes from the cache. initialize must run before any packet
 * is built, because both packet builders read the sender's context.
 */
package app.push.config;

import app.push.common.utils.logger.Logger;
import app.push.config.ack.AckManager;

import com.xiaomi.push.fj;
import com.xiaomi.push.fk;
import com.xiaomi.push.fl;
import com.xiaomi.push.je;
import com.xiaomi.push.jq;
import com.xiaomi.push.service.XMPushService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class DotStatsManager {

    public static class SingletonHolder {
        public static final DotStatsManager instance = new DotStatsManager();
    }

    public synchronized fl pollUploadPacket() {
        if (!shouldCollect()) {
            return null;
        }
        // The cap is 750 bytes on Wi-Fi and half that, 375, on other networks.
        int size = 750;
        if (!NetworkUtils.isWifi(this.dotSender.context)) {
            size = 375;
        }
        return collectPacket(size);
    }

    private fl collectPacket(int maxBytes) {
        List<fk> entries = new ArrayList<>();
        fl packet = new fl(this.appKey, entries);
        if (!NetworkUtils.isWifi(this.dotSender.context)) {
            packet.a(DeviceInfo.getCarrierName(this.dotSender.context));
        }
        // The transport tallies every byte the protocol writes, and the header is written first,
        // so the header counts toward maxBytes.
        SizeLimitedTransport transport = new SizeLimitedTransport(maxBytes);
        PacketProtocol protocol = new jq.a_2().a(transport);
        try {
            packet.b(protocol);
        } catch (je ignored) {
        }
        LinkedList<StatsCache.Entry> stats = this.statsCache.getEntries();
        try {
            // Take entries from the newest end until the serialized size exceeds the limit
            while (stats.size() > 0) {
                // Each entry is written before the size check, so the entry that crosses the cap
                // is still counted by the transport but is neither added nor removed. For example,
                // with a cap of 375, 360 bytes used and a next entry that brings the total to 400,
                // the loop breaks and that entry stays cached for a later packet.
                fk element = convertCacheEntry(stats.getLast());
                if (element != null) {
                    element.b(protocol);
                }
                int used = transport.getWrittenLength();
                if (used > maxBytes) {
                    break;
                }
                // An entry that converts to null is still removed from the cache without being
                // added.
                if (element != null) {
                    entries.add(element);
                }
                stats.removeLast();
            }
        } catch (NoSuchElementException ignored) {
        } catch (je ignored) {
        }
        return packet;
    }

    private fk convertCacheEntry(StatsCache.Entry entry) {
        fk result = null;
        // A type 0 entry is used only if its value is already the packet type. Any other type
        // becomes a fresh counter packet carrying that type and key.
        if (entry.type == 0) {
            if (entry.value instanceof fk) {
                result = (fk) entry.value;
            }
        } else {
            result = createStatsPacket();
            result.a(fj.CHANNEL_STATS_COUNTER.a());
            result.c(entry.type);
            result.c(entry.key);
        }
        return result;
    }

    public DotStatsManager() {
        dotEnabled = false;
        statsCache = StatsCache.getInstance();
    }

    public static DotStatsManager getInstance() {
        return SingletonHolder.instance;
    }

    public void setDotDuration(int duration) {
        // Seconds become milliseconds: 86400 gives 86,400,000. The result is capped at 604,800,000
        // ms, which is seven days, so it fits in an int. Zero or a negative value changes nothing
        // and does not disable collection.
        long time = 1000L * duration;
        if (duration > 0) {
            if (time > 604800000) {
                time = 604800000;
            }
            // Repeating the same duration while enabled keeps the original start time, so the
            // window is not extended.
            if (this.dotDuration != time || !this.dotEnabled) {
                this.dotEnabled = true;
                this.dotStartTime = System.currentTimeMillis();
                this.dotDuration = (int) time;
                Logger.info("enable dot duration = " + time + " start = " + this.dotStartTime);
            }
        }
    }

    public synchronized fk createStatsPacket() {
        fk packet = new fk();
        packet.a(NetworkUtils.getNetworkType(this.dotSender.context));
        packet.a_7 = 0;
        packet.b_4 = 1;
        // The timestamp is in whole seconds since the epoch.
        packet.d((int) (System.currentTimeMillis() / 1000));
        return packet;
    }

    public synchronized void addStatsEvent(fk event) {
        this.statsCache.add(event);
    }

    public boolean isDotEnabled() {
        return this.dotEnabled;
    }

    public synchronized void initialize(XMPushService service) {
        this.dotSender = new DotSender(service);
        this.appKey = "";
        AckManager.getInstance().addListener(new DotConfigListener(this));
    }

    private void expireDotIfStale() {
        if (this.dotEnabled) {
            // The window is measured in milliseconds from dotStartTime.
            if (System.currentTimeMillis() - this.dotStartTime > ((long) this.dotDuration)) {
                this.dotEnabled = false;
                this.dotStartTime = 0;
            }
        }
    }

    public boolean shouldCollect() {
        expireDotIfStale();
        // Even while enabled, there is nothing to collect when the cache is empty.
        return this.dotEnabled && this.statsCache.size() > 0;
    }

    public static DotSender getDotSender() {
        DotSender result;
        DotStatsManager manager = SingletonHolder.instance;
        // Locks the same monitor as the synchronized methods, so the read does not overlap
        // initialize's assignment.
        synchronized (manager) {
            result = manager.dotSender;
        }
        return result;
    }

    private boolean dotEnabled;
    private long dotStartTime;
    private int dotDuration;
    private String appKey;
    private StatsCache statsCache;
    private DotSender dotSender;
}
