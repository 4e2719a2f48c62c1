/*
 * Defines tagged binary message types whose fields are all optional, each value paired with a
 * presence flag, so a field set to its default still differs from one never set. Every type
 * follows one cycle: setters and mergeFrom mark a field present, writeTo passes only present
 * fields to the output in ascending field-number order, and getSerializedSize adds up the same
 * fields and stores the total in cachedSize. mergeFrom reads tags from a ProtoReader and maps each
 * tag to a setter by field number and value kind, so writeTo, getSerializedSize and mergeFrom must
 * agree on every number. MetricMessage is nested inside EntryMessage, NestedMessage and
 * HolderMessage, and AppConfig2 inside ContainerMessage and NestedMessage.
 */
package app.push.config;

import java.io.IOException;

/**
 * Protocol message types. Each message tracks which fields were set and only
 * writes those; the computed size is cached after the first calculation.
 */
public final class Messages {

    /**
     * Wraps a single AppConfig2 at field 1. detail starts as AppConfig2.EMPTY, so getDetail
     * returns that object rather than null until setDetail runs; setDetail itself stores whatever
     * it is given without a null check.
     */
    public static final class ContainerMessage extends BaseMessage {
        private boolean hasDetailFlag;

        private AppConfig2 detail = AppConfig2.EMPTY;
        /**
         * A value of -1 means the size has not been computed yet; getCachedSize uses the sign to
         * decide whether it must call getSerializedSize first.
         */
        private int cachedSize = -1;

        /**
         * Builds a fresh instance and fills it through mergeFromBytes from BaseMessage; the result
         * is cast to ContainerMessage, so a result of any other type would throw
         * ClassCastException here.
         */
        public static ContainerMessage parseFrom(byte[] data) {
            return (ContainerMessage) new ContainerMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            // When detail was never set nothing is written, so an empty ContainerMessage encodes
            // to zero bytes and getSerializedSize returns 0.
            if (hasDetail()) {
                output.OOOoźOOOoܾź(1, getDetail());
            }
        }

        @Override
        public int getSerializedSize() {
            // The total is rebuilt from zero on every call and then overwrites cachedSize, so
            // calling this after a setter refreshes the value that getCachedSize returns.
            int size = 0;
            if (hasDetail()) {
                size += com.xiaomi.push.c.O00OošO00Ooฆš(1, getDetail());
            }
            this.cachedSize = size;
            return size;
        }

        /**
         * Marks the field present even when value is AppConfig2.EMPTY, so an explicitly set empty
         * config is still written by writeTo.
         */
        public ContainerMessage setDetail(AppConfig2 value) {
            this.hasDetailFlag = true;
            this.detail = value;
            return this;
        }

        // Reads tagged fields until the end of input; unknown tags are skipped.
        @Override
        public ContainerMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                // Tag 10 is field 1 with the length-delimited wire type (1 × 8 + 2), the same
                // field number writeTo uses for detail; a second occurrence in the input replaces
                // the first.
                if (tag == 10) {
                    setDetail(input.readBytes());
                    continue;
                }
                // If parseUnknownField reports false, merging stops at once and the fields read so
                // far are kept.
                if (!parseUnknownField(input, tag)) return this;
            }
        }

        public boolean hasDetail() { return this.hasDetailFlag; }

        @Override
        public int getCachedSize() {
            // Computes the size only while cachedSize is still -1; afterwards it returns the total
            // from the most recent getSerializedSize call, since setters do not reset cachedSize.
            if (this.cachedSize < 0) getSerializedSize();
            return this.cachedSize;
        }

        public AppConfig2 getDetail() { return this.detail; }
    }

    /**
     * Eleven optional fields: four ints (kind, flags, mode, level), one long timestamp and six
     * strings, each with its own presence flag.
     */
    public static final class DetailMessage extends BaseMessage {
        /**
         * Each flag records whether its field was set by a setter or read by mergeFrom; writeTo
         * and getSerializedSize consult only these flags, never the stored values.
         */
        private boolean hasTimestamp;
        private boolean hasHost;
        private boolean hasPath;
        private boolean hasReferer;
        private boolean hasFlags;
        private boolean hasAgent;
        private boolean hasToken;
        private boolean hasKind;
        private boolean hasMode;
        private boolean hasLevel;
        private boolean hasQuery;

        private int kind = 0;
        private long timestamp = 0L;
        private String host = "";
        private String path = "";
        private String query = "";
        private String referer = "";
        private String agent = "";
        /**
         * flags defaults to 1 rather than 0, so getFlags returns 1 on a message where setFlags was
         * never called, while writeTo still skips field 8 because hasFlags is false.
         */
        private int flags = 1;
        private int mode = 0;
        private int level = 0;
        private String token = "";
        private int cachedSize = -1;

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            // Fields go out in field-number order 1 to 11, not declaration order; the int fields
            // 1, 8, 9 and 10 share one output method, the string fields 3 to 7 and 11 share
            // another, and the long timestamp uses a third.
            if (hasKind()) output.O0oooŷO0oooୄŷ(1, getKind());
            if (hasTimestamp()) output.OoOoOƓOoOoOےƓ(2, getTimestamp());
            if (hasHost()) output.Oo00ſOo00کſ(3, getHost());
            if (hasPath()) output.Oo00ſOo00کſ(4, getPath());
            if (hasReferer()) output.Oo00ſOo00کſ(5, getReferer());
            if (hasAgent()) output.Oo00ſOo00کſ(6, getAgent());
            if (hasToken()) output.Oo00ſOo00کſ(7, getToken());
            if (hasFlags()) output.O0oooŷO0oooୄŷ(8, getFlags());
            if (hasMode()) output.O0oooŷO0oooୄŷ(9, getMode());
            if (hasLevel()) output.O0oooŷO0oooୄŷ(10, getLevel());
            if (hasQuery()) output.Oo00ſOo00کſ(11, getQuery());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            // Each term uses the size method that pairs with the output call writeTo makes for the
            // same field, so the total matches the bytes writeTo emits; a field added to one
            // method must be added to the other.
            if (hasKind()) size += com.xiaomi.push.c.oOOooşoOOooඳş(1, getKind());
            if (hasTimestamp()) size += com.xiaomi.push.c.OoO0OƌOoO0OԼƌ(2, getTimestamp());
            if (hasHost()) size += com.xiaomi.push.c.O00ooťO00ooڏť(3, getHost());
            if (hasPath()) size += com.xiaomi.push.c.O00ooťO00ooڏť(4, getPath());
            if (hasReferer()) size += com.xiaomi.push.c.O00ooťO00ooڏť(5, getReferer());
            if (hasAgent()) size += com.xiaomi.push.c.O00ooťO00ooڏť(6, getAgent());
            if (hasToken()) size += com.xiaomi.push.c.O00ooťO00ooڏť(7, getToken());
            if (hasFlags()) size += com.xiaomi.push.c.oOOooşoOOooඳş(8, getFlags());
            if (hasMode()) size += com.xiaomi.push.c.oOOooşoOOooඳş(9, getMode());
            if (hasLevel()) size += com.xiaomi.push.c.oOOooşoOOooඳş(10, getLevel());
            if (hasQuery()) size += com.xiaomi.push.c.O00ooťO00ooڏť(11, getQuery());
            this.cachedSize = size;
            return size;
        }

        /**
         * Every setter returns this, so calls chain, e.g. new
         * DetailMessage().setKind(1).setHost(h) marks fields 1 and 3 present.
         */
        public DetailMessage setKind(int value) { this.hasKind = true; this.kind = value; return this; }

        public DetailMessage setTimestamp(long value) { this.hasTimestamp = true; this.timestamp = value; return this; }

        public DetailMessage setHost(String value) { this.hasHost = true; this.host = value; return this; }

        public DetailMessage setPath(String value) { this.hasPath = true; this.path = value; return this; }

        public DetailMessage setQuery(String value) { this.hasQuery = true; this.query = value; return this; }

        public DetailMessage setMode(int value) { this.hasMode = true; this.mode = value; return this; }

        public DetailMessage setFlags(int value) { this.hasFlags = true; this.flags = value; return this; }

        public DetailMessage setLevel(int value) { this.hasLevel = true; this.level = value; return this; }

        /**
         * The only clear method in these messages: it drops the presence flag and restores the
         * empty-string default, so writeTo and getSerializedSize skip field 6 again.
         */
        public DetailMessage clearAgent() { this.hasAgent = false; this.agent = ""; return this; }

        public DetailMessage setReferer(String value) { this.hasReferer = true; this.referer = value; return this; }

        public DetailMessage setAgent(String value) { this.hasAgent = true; this.agent = value; return this; }

        public DetailMessage setToken(String value) { this.hasToken = true; this.token = value; return this; }

        public boolean hasKind() { return this.hasKind; }
        public boolean hasTimestamp() { return this.hasTimestamp; }
        public boolean hasHost() { return this.hasHost; }
        public boolean hasPath() { return this.hasPath; }
        public boolean hasReferer() { return this.hasReferer; }
        public boolean hasAgent() { return this.hasAgent; }
        public boolean hasToken() { return this.hasToken; }
        public boolean hasFlags() { return this.hasFlags; }
        public boolean hasMode() { return this.hasMode; }
        public boolean hasLevel() { return this.hasLevel; }
        public boolean hasQuery() { return this.hasQuery; }

        @Override
        public DetailMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                // Each tag is field number × 8 plus wire type: varint fields use 0 (kind, field 1,
                // gives 8; flags, field 8, gives 64) and strings use 2 (host, field 3, gives 26;
                // query, field 11, gives 90).
                switch (tag) {
                    case 0: return this;
                    // break only leaves the switch; the enclosing while loop then reads the next
                    // tag, the same effect as continue in the default branch.
                    case 8: setKind(input.readInt32()); break;
                    // Timestamp is read with readUInt64, whereas RecordMessage reads its timestamp
                    // with readInt64; each reader stays paired with that message's own output and
                    // size methods.
                    case 16: setTimestamp(input.readUInt64()); break;
                    case 26: setHost(input.readString()); break;
                    case 34: setPath(input.readString()); break;
                    case 42: setReferer(input.readString()); break;
                    case 50: setAgent(input.readString()); break;
                    case 58: setToken(input.readString()); break;
                    case 64: setFlags(input.readInt32()); break;
                    case 72: setMode(input.readInt32()); break;
                    case 80: setLevel(input.readInt32()); break;
                    case 90: setQuery(input.readString()); break;
                    default:
                        // Unknown tags are handed to parseUnknownField; a false result ends the
                        // merge and returns the fields read so far.
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public int getKind() {
            return this.kind;
        }

        public String getHost() {
            return this.host;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public String getQuery() {
            return this.query;
        }

        public int getMode() {
            return this.mode;
        }

        public int getFlags() {
            return this.flags;
        }

        public int getLevel() {
            return this.level;
        }

        public String getReferer() {
            return this.referer;
        }

        public String getPath() {
            return this.path;
        }

        public String getAgent() {
            return this.agent;
        }

        public String getToken() {
            return this.token;
        }

        @Override
        public int getCachedSize() {
            // Same lazy rule as the other types: compute once while cachedSize is -1, otherwise
            // return the stored total from the last getSerializedSize call.
            if (this.cachedSize < 0) {
                getSerializedSize();
            }
            return this.cachedSize;
        }
    }

    /**
     * Ten optional fields, with a nested MetricMessage at field 9; the presence of code is
     * reported by hasCodeFlag and stored in hasCodeValue.
     */
    public static final class EntryMessage extends BaseMessage {
        private boolean hasCodeValue;
        private boolean hasTypeFlag;
        private boolean hasLabelFlag;
        private boolean hasNameFlag;
        private boolean hasLevelFlag;
        private boolean hasDescriptionFlag;
        private boolean hasNoteFlag;
        private boolean hasTagFlag;
        private boolean hasMetricFlag;
        private boolean hasCountFlag;

        private int code = 0;
        private String type = "";
        private String label = "";
        private String name = "";
        private int level = 0;
        private String description = "";
        private String note = "";
        private String tag = "";
        /**
         * metric stays null until setMetric or mergeFrom fills it, so getMetric returns null on a
         * message where field 9 was never set or read.
         */
        private MetricMessage metric = null;
        private int count = 0;
        private int cachedSize = -1;

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            // code is written and sized with methods different from those of the int fields level
            // and count, matching mergeFrom reading it with readUInt32; changing its type means
            // changing all three places together.
            if (hasCodeFlag()) output.OoOoƒOoOoৎƒ(1, getCode());
            if (hasType()) output.Oo00ſOo00کſ(2, getType());
            if (hasLabel()) output.Oo00ſOo00کſ(3, getLabel());
            if (hasName()) output.Oo00ſOo00کſ(4, getName());
            if (hasLevel()) output.O0oooŷO0oooୄŷ(5, getLevel());
            if (hasDescription()) output.Oo00ſOo00کſ(6, getDescription());
            if (hasNote()) output.Oo00ſOo00کſ(7, getNote());
            if (hasTag()) output.Oo00ſOo00کſ(8, getTag());
            if (hasMetric()) output.OOoožOOooदž(9, getMetric());
            if (hasCount()) output.O0oooŷO0oooୄŷ(10, getCount());
        }

        @Override
        public int getSerializedSize() {
            // Sizes follow the same field order and conditions as writeTo, one term per present
            // field; an empty EntryMessage yields 0.
            int size = 0;
            if (hasCodeFlag()) size += com.xiaomi.push.c.OoO0oƋOoO0ōƋ(1, getCode());
            if (hasType()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getType());
            if (hasLabel()) size += com.xiaomi.push.c.O00ooťO00ooڏť(3, getLabel());
            if (hasName()) size += com.xiaomi.push.c.O00ooťO00ooڏť(4, getName());
            if (hasLevel()) size += com.xiaomi.push.c.oOOooşoOOooඳş(5, getLevel());
            if (hasDescription()) size += com.xiaomi.push.c.O00ooťO00ooڏť(6, getDescription());
            if (hasNote()) size += com.xiaomi.push.c.O00ooťO00ooڏť(7, getNote());
            if (hasTag()) size += com.xiaomi.push.c.O00ooťO00ooڏť(8, getTag());
            if (hasMetric()) size += com.xiaomi.push.c.O00o0ŢO00o0ȍŢ(9, getMetric());
            if (hasCount()) size += com.xiaomi.push.c.oOOooşoOOooඳş(10, getCount());
            this.cachedSize = size;
            return size;
        }

        public EntryMessage setCount(int value) {
            this.hasCountFlag = true;
            this.count = value;
            return this;
        }

        public EntryMessage setCode(int value) {
            this.hasCodeValue = true;
            this.code = value;
            return this;
        }

        public EntryMessage setType(String value) {
            this.hasTypeFlag = true;
            this.type = value;
            return this;
        }

        public EntryMessage setTag(String value) {
            this.hasTagFlag = true;
            this.tag = value;
            return this;
        }

        /**
         * Rejects null with NullPointerException before touching any state, unlike the string
         * setters, which store whatever they receive; the MetricMessage reference is stored as
         * given, not copied here.
         */
        public EntryMessage setMetric(MetricMessage value) {
            if (value == null) throw new NullPointerException();
            this.hasMetricFlag = true;
            this.metric = value;
            return this;
        }

        public EntryMessage setNote(String value) {
            this.hasNoteFlag = true;
            this.note = value;
            return this;
        }

        public EntryMessage setLabel(String value) {
            this.hasLabelFlag = true;
            this.label = value;
            return this;
        }

        public EntryMessage setName(String value) {
            this.hasNameFlag = true;
            this.name = value;
            return this;
        }

        public EntryMessage setLevel(int value) {
            this.hasLevelFlag = true;
            this.level = value;
            return this;
        }

        public EntryMessage setDescription(String value) {
            this.hasDescriptionFlag = true;
            this.description = value;
            return this;
        }

        /**
         * writeTo and getSerializedSize test this method to decide whether field 1 is present.
         */
        public boolean hasCodeFlag() {
            return this.hasCodeValue;
        }

        public boolean hasType() {
            return this.hasTypeFlag;
        }

        public boolean hasLabel() {
            return this.hasLabelFlag;
        }

        public boolean hasCount() {
            return this.hasCountFlag;
        }

        public boolean hasTag() {
            return this.hasTagFlag;
        }

        public int getCode() {
            return this.code;
        }

        public String getType() {
            return this.type;
        }

        @Override
        public EntryMessage mergeFrom(ProtoReader input) {
            while (true) {
                // Inside this method the local tag hides the String field of the same name; the
                // field is reached only through setTag at wire tag 66 (field 8 × 8 + 2).
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    // Tag 8 is field 1 as a varint, read with readUInt32, unlike the signed
                    // readInt32 used for level at tag 40 and count at tag 80.
                    case 8: setCode(input.readUInt32()); continue;
                    case 18: setType(input.readString()); continue;
                    case 26: setLabel(input.readString()); continue;
                    case 34: setName(input.readString()); continue;
                    case 40: setLevel(input.readInt32()); continue;
                    case 50: setDescription(input.readString()); continue;
                    case 58: setNote(input.readString()); continue;
                    case 66: setTag(input.readString()); continue;
                    // Tag 74 is field 9 (9 × 8 + 2); each occurrence builds a fresh MetricMessage
                    // and fills it through readMessage, so a second occurrence replaces the first
                    // instead of merging into it.
                    case 74: MetricMessage m = new MetricMessage(); input.readMessage(m); setMetric(m); continue;
                    case 80: setCount(input.readInt32()); continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public String getName() { return this.name; }

        public boolean hasName() { return this.hasNameFlag; }

        public int getLevel() { return this.level; }

        public boolean hasLevel() { return this.hasLevelFlag; }

        public String getDescription() { return this.description; }

        public boolean hasDescription() { return this.hasDescriptionFlag; }

        public String getLabel() { return this.label; }

        public String getNote() { return this.note; }

        public boolean hasNote() { return this.hasNoteFlag; }

        public MetricMessage getMetric() { return this.metric; }

        public boolean hasMetric() { return this.hasMetricFlag; }

        public int getCount() { return this.count; }

        public String getTag() { return this.tag; }

        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * Pairs an AppConfig2 at field 1 with an optional MetricMessage at field 2; info defaults to
     * AppConfig2.EMPTY while child defaults to null.
     */
    public static final class NestedMessage extends BaseMessage {
        private boolean hasInfo;
        private boolean hasChild;
        private AppConfig2 info = AppConfig2.EMPTY;
        private MetricMessage child = null;
        private int cachedSize = -1;

        /**
         * Creates an empty NestedMessage and merges the bytes into it; the cast needs
         * mergeFromBytes to hand back a NestedMessage.
         */
        public static NestedMessage parseFrom(byte[] data) {
            return (NestedMessage) new NestedMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasInfo()) output.OOOoźOOOoܾź(1, getInfo());
            if (hasChild()) output.OOoožOOooदž(2, getChild());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            // info is counted with the same size method ContainerMessage uses for its AppConfig2,
            // and child with the one the other types use for a nested MetricMessage.
            if (hasInfo()) size += com.xiaomi.push.c.O00OošO00Ooฆš(1, getInfo());
            if (hasChild()) size += com.xiaomi.push.c.O00o0ŢO00o0ȍŢ(2, getChild());
            this.cachedSize = size;
            return size;
        }

        public NestedMessage setInfo(AppConfig2 value) {
            this.hasInfo = true;
            this.info = value;
            return this;
        }

        public AppConfig2 getInfo() { return this.info; }

        public boolean hasInfo() { return this.hasInfo; }

        /**
         * A null child is rejected before the flag is set, so hasChild never reports true with a
         * null child stored.
         */
        public NestedMessage setChild(MetricMessage value) {
            if (value == null) throw new NullPointerException();
            this.hasChild = true;
            this.child = value;
            return this;
        }

        public MetricMessage getChild() { return this.child; }

        public boolean hasChild() { return this.hasChild; }

        @Override
        public NestedMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                // Tag 10 is field 1, read through readBytes into info; tag 18 is field 2 (2 × 8 +
                // 2), parsed as a nested MetricMessage.
                if (tag == 10) {
                    setInfo(input.readBytes());
                    continue;
                }
                if (tag == 18) {
                    // A new MetricMessage for each occurrence means the last field-2 entry in the
                    // input is the one kept.
                    MetricMessage m = new MetricMessage();
                    input.readMessage(m);
                    setChild(m);
                    continue;
                }
                if (!parseUnknownField(input, tag)) return this;
            }
        }

        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * Four optional fields: a boolean at field 1 and three strings at fields 2 to 4.
     */
    public static final class FlagMessage extends BaseMessage {
        private boolean hasEnabled, hasName, hasValue, hasDescription;
        /**
         * isEnabled returns false when the field was never set; hasEnabled is what tells that case
         * apart from an explicit false.
         */
        private boolean enabled = false;
        private String name = "";
        private String value = "";
        private String description = "";
        private int cachedSize = -1;

        public static FlagMessage parseFrom(byte[] data) {
            return (FlagMessage) new FlagMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            // The boolean has its own output and size method, distinct from those used for ints
            // and strings.
            if (hasEnabled()) output.Oo00oƀOo00oੌƀ(1, isEnabled());
            if (hasName()) output.Oo00ſOo00کſ(2, getName());
            if (hasValue()) output.Oo00ſOo00کſ(3, getValue());
            if (hasDescription()) output.Oo00ſOo00کſ(4, getDescription());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasEnabled()) size += com.xiaomi.push.c.O0O0oŦO0O0oӆŦ(1, isEnabled());
            if (hasName()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getName());
            if (hasValue()) size += com.xiaomi.push.c.O00ooťO00ooڏť(3, getValue());
            if (hasDescription()) size += com.xiaomi.push.c.O00ooťO00ooڏť(4, getDescription());
            this.cachedSize = size;
            return size;
        }

        @Override
        public FlagMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    // Tag 8 is field 1 as a varint decoded with readBool; tags 18, 26 and 34 are
                    // fields 2, 3 and 4 as length-delimited strings.
                    case 8: setEnabled(input.readBool()); continue;
                    case 18: setName(input.readString()); continue;
                    case 26: setValue(input.readString()); continue;
                    case 34: setDescription(input.readString()); continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public FlagMessage setName(String value) { this.hasName = true; this.name = value; return this; }
        public FlagMessage setEnabled(boolean value) { this.hasEnabled = true; this.enabled = value; return this; }
        public String getName() { return this.name; }
        public boolean isEnabled() { return this.enabled; }
        public FlagMessage setValue(String value) { this.hasValue = true; this.value = value; return this; }
        public String getValue() { return this.value; }
        public boolean hasEnabled() { return this.hasEnabled; }
        public FlagMessage setDescription(String value) { this.hasDescription = true; this.description = value; return this; }
        public String getDescription() { return this.description; }
        public boolean hasName() { return this.hasName; }
        public boolean hasValue() { return this.hasValue; }
        public boolean hasDescription() { return this.hasDescription; }

        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * Two strings, two longs, a boolean and an int at fields 1 to 6; the declarations do not
     * follow field-number order, but writeTo, getSerializedSize and mergeFrom do.
     */
    public static final class RecordMessage extends BaseMessage {
        private boolean hasTimestamp, hasDuration, hasEnabled, hasPriority;
        private boolean hasSummary, hasLabel;
        private String label = "";
        private String summary = "";
        private long timestamp = 0L;
        private long duration = 0L;
        private boolean enabled = false;
        private int priority = 0;
        private int cachedSize = -1;

        public static RecordMessage parseFrom(byte[] data) {
            return (RecordMessage) new RecordMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasLabel()) output.Oo00ſOo00کſ(1, getLabel());
            if (hasSummary()) output.Oo00ſOo00کſ(2, getSummary());
            // Both long fields use one output method, paired with the size method used for fields
            // 3 and 4 and with readInt64 in mergeFrom.
            if (hasTimestamp()) output.OO0oŹOO0oपŹ(3, getTimestamp());
            if (hasDuration()) output.OO0oŹOO0oपŹ(4, getDuration());
            if (hasEnabled()) output.Oo00oƀOo00oੌƀ(5, isEnabled());
            if (hasPriority()) output.O0oooŷO0oooୄŷ(6, getPriority());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasLabel()) size += com.xiaomi.push.c.O00ooťO00ooڏť(1, getLabel());
            if (hasSummary()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getSummary());
            if (hasTimestamp()) size += com.xiaomi.push.c.O000oŠO000oҶŠ(3, getTimestamp());
            if (hasDuration()) size += com.xiaomi.push.c.O000oŠO000oҶŠ(4, getDuration());
            if (hasEnabled()) size += com.xiaomi.push.c.O0O0oŦO0O0oӆŦ(5, isEnabled());
            if (hasPriority()) size += com.xiaomi.push.c.oOOooşoOOooඳş(6, getPriority());
            this.cachedSize = size;
            return size;
        }

        /**
         * Each setter stores the value and raises its flag, so a zero duration or a false enabled
         * is still written once set.
         */
        public RecordMessage setLabel(String value) { this.hasLabel = true; this.label = value; return this; }
        public RecordMessage setSummary(String value) { this.hasSummary = true; this.summary = value; return this; }
        public RecordMessage setDuration(long value) { this.hasDuration = true; this.duration = value; return this; }
        public RecordMessage setTimestamp(long value) { this.hasTimestamp = true; this.timestamp = value; return this; }
        public RecordMessage setEnabled(boolean value) { this.hasEnabled = true; this.enabled = value; return this; }
        public RecordMessage setPriority(int value) { this.hasPriority = true; this.priority = value; return this; }

        public boolean hasLabel() { return this.hasLabel; }
        public String getLabel() { return this.label; }
        public boolean hasSummary() { return this.hasSummary; }
        public boolean hasTimestamp() { return this.hasTimestamp; }
        public boolean hasDuration() { return this.hasDuration; }
        public boolean hasEnabled() { return this.hasEnabled; }
        public boolean hasPriority() { return this.hasPriority; }
        public long getTimestamp() { return this.timestamp; }
        public long getDuration() { return this.duration; }
        public boolean isEnabled() { return this.enabled; }
        public int getPriority() { return this.priority; }
        public String getSummary() { return this.summary; }

        @Override
        public RecordMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    case 10: setLabel(input.readString()); continue;
                    case 18: setSummary(input.readString()); continue;
                    // Tags 24 and 32 are fields 3 and 4 as varints (3 × 8 and 4 × 8), both read as
                    // signed 64-bit values.
                    case 24: setTimestamp(input.readInt64()); continue;
                    case 32: setDuration(input.readInt64()); continue;
                    case 40: setEnabled(input.readBool()); continue;
                    case 48: setPriority(input.readInt32()); continue;
                    default:
                        // Any tag other than the six above goes to parseUnknownField; a false
                        // result ends the merge early.
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * An int count at field 1 and a string label at field 2, each written only when its flag is
     * set.
     */
    public static final class CountedMessage extends BaseMessage {
        private boolean hasLabel, hasCount;
        private int count = 0;
        private String label = "";
        private int cachedSize = -1;

        public static CountedMessage parseFrom(byte[] data) {
            // Parses a byte array into a new CountedMessage through mergeFromBytes and casts the
            // result.
            return (CountedMessage) new CountedMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasCount()) output.O0oooŷO0oooୄŷ(1, getCount());
            if (hasLabel()) output.Oo00ſOo00کſ(2, getLabel());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasCount()) size += com.xiaomi.push.c.oOOooşoOOooඳş(1, getCount());
            if (hasLabel()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getLabel());
            this.cachedSize = size;
            return size;
        }

        public CountedMessage setCount(int value) { this.hasCount = true; this.count = value; return this; }

        @Override
        public CountedMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    // Tag 8 is field 1 as a varint for count and tag 18 is field 2 (2 × 8 + 2) for
                    // label; a repeated tag overwrites the earlier value.
                    case 8: setCount(input.readInt32()); continue;
                    case 18: setLabel(input.readString()); continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public CountedMessage setLabel(String value) { this.hasLabel = true; this.label = value; return this; }

        public String getLabel() { return this.label; }
        public boolean hasCount() { return this.hasCount; }
        public boolean hasLabel() { return this.hasLabel; }
        public int getCount() { return this.count; }
        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * Three string fields, title, author and body, at field numbers 1 to 3; an empty string passed
     * to a setter is still written, because presence comes from the flag and not from the value.
     */
    public static final class TextMessage extends BaseMessage {
        private boolean hasTitle, hasAuthor, hasBody;
        private String title = "";
        private String author = "";
        private String body = "";
        private int cachedSize = -1;

        public static TextMessage parseFrom(byte[] data) {
            return (TextMessage) new TextMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasTitle()) output.Oo00ſOo00کſ(1, getTitle());
            if (hasAuthor()) output.Oo00ſOo00کſ(2, getAuthor());
            if (hasBody()) output.Oo00ſOo00کſ(3, getBody());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasTitle()) size += com.xiaomi.push.c.O00ooťO00ooڏť(1, getTitle());
            if (hasAuthor()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getAuthor());
            if (hasBody()) size += com.xiaomi.push.c.O00ooťO00ooڏť(3, getBody());
            this.cachedSize = size;
            return size;
        }

        @Override
        public TextMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    // Tags 10, 18 and 26 are fields 1, 2 and 3 with the length-delimited wire
                    // type, matching the numbers used in writeTo.
                    case 10: setTitle(input.readString()); continue;
                    case 18: setAuthor(input.readString()); continue;
                    case 26: setBody(input.readString()); continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public TextMessage setTitle(String value) { this.hasTitle = true; this.title = value; return this; }
        public TextMessage setAuthor(String value) { this.hasAuthor = true; this.author = value; return this; }
        public TextMessage setBody(String value) { this.hasBody = true; this.body = value; return this; }

        public boolean hasTitle() { return this.hasTitle; }
        public String getTitle() { return this.title; }
        public boolean hasAuthor() { return this.hasAuthor; }
        public String getAuthor() { return this.author; }
        public boolean hasBody() { return this.hasBody; }
        public String getBody() { return this.body; }
        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * Two strings at fields 1 and 2 and a nested MetricMessage at field 3; detail stays null until
     * setDetailValue or mergeFrom fills it.
     */
    public static final class HolderMessage extends BaseMessage {
        private boolean hasDetail;
        private boolean hasName;
        private boolean hasNote;
        private String name = "";
        private String note = "";
        private MetricMessage detail = null;
        private int cachedSize = -1;

        public static HolderMessage parseFrom(byte[] data) {
            return (HolderMessage) new HolderMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasName()) output.Oo00ſOo00کſ(1, getName());
            if (hasNote()) output.Oo00ſOo00کſ(2, getNote());
            if (hasDetail()) output.OOoožOOooदž(3, getDetail());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasName()) size += com.xiaomi.push.c.O00ooťO00ooڏť(1, getName());
            if (hasNote()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getNote());
            if (hasDetail()) size += com.xiaomi.push.c.O00o0ŢO00o0ȍŢ(3, getDetail());
            this.cachedSize = size;
            return size;
        }

        /**
         * Null is rejected with NullPointerException before any state changes, so hasDetail is
         * never true while detail is null.
         */
        public HolderMessage setDetailValue(MetricMessage value) {
            if (value == null) throw new NullPointerException();
            this.hasDetail = true;
            this.detail = value;
            return this;
        }

        public HolderMessage setName(String value) { this.hasName = true; this.name = value; return this; }
        public HolderMessage setNote(String value) { this.hasNote = true; this.note = value; return this; }
        public MetricMessage getDetail() { return this.detail; }
        public String getName() { return this.name; }
        public boolean hasName() { return this.hasName; }
        public String getNote() { return this.note; }
        public boolean hasNote() { return this.hasNote; }
        public boolean hasDetail() { return this.hasDetail; }

        @Override
        public HolderMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    case 10: setName(input.readString()); continue;
                    case 18: setNote(input.readString()); continue;
                    // Tag 26 is field 3 (3 × 8 + 2); a fresh MetricMessage is filled by
                    // readMessage before it is stored, so a repeated field 3 replaces the earlier
                    // one.
                    case 26:
                        MetricMessage m = new MetricMessage();
                        input.readMessage(m);
                        setDetailValue(m);
                        continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        @Override
        public int getCachedSize() {
            if (this.cachedSize < 0) getSerializedSize();
            return this.cachedSize;
        }
    }

    /**
     * Six string fields at numbers 1 to 6, written in the order name, title, description, url, tag
     * and category.
     */
    public static final class LinkMessage extends BaseMessage {
        private boolean hasName, hasTag, hasCategory;
        private boolean hasUrl, hasTitle, hasDescription;

        private String title = "";
        private String description = "";
        private String url = "";
        private String tag = "";
        private String name = "";
        private String category = "";
        private int cachedSize = -1;

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            if (hasName()) output.Oo00ſOo00کſ(1, getName());
            if (hasTitle()) output.Oo00ſOo00کſ(2, getTitle());
            if (hasDescription()) output.Oo00ſOo00کſ(3, getDescription());
            if (hasUrl()) output.Oo00ſOo00کſ(4, getUrl());
            if (hasTag()) output.Oo00ſOo00کſ(5, getTag());
            if (hasCategory()) output.Oo00ſOo00کſ(6, getCategory());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            // One string size term per present field in the same order as writeTo; with no fields
            // set the total is 0.
            if (hasName()) size += com.xiaomi.push.c.O00ooťO00ooڏť(1, getName());
            if (hasTitle()) size += com.xiaomi.push.c.O00ooťO00ooڏť(2, getTitle());
            if (hasDescription()) size += com.xiaomi.push.c.O00ooťO00ooڏť(3, getDescription());
            if (hasUrl()) size += com.xiaomi.push.c.O00ooťO00ooڏť(4, getUrl());
            if (hasTag()) size += com.xiaomi.push.c.O00ooťO00ooڏť(5, getTag());
            if (hasCategory()) size += com.xiaomi.push.c.O00ooťO00ooڏť(6, getCategory());
            this.cachedSize = size;
            return size;
        }

        @Override
        public LinkMessage mergeFrom(ProtoReader input) {
            while (true) {
                // Within this loop the local tag hides the String field tag; setTag at wire tag 42
                // (5 × 8 + 2) is the only route to that field here.
                int tag = input.readTag();
                switch (tag) {
                    case 0: return this;
                    case 10: setName(input.readString()); continue;
                    case 18: setTitle(input.readString()); continue;
                    case 26: setDescription(input.readString()); continue;
                    case 34: setUrl(input.readString()); continue;
                    case 42: setTag(input.readString()); continue;
                    case 50: setCategory(input.readString()); continue;
                    default:
                        if (!parseUnknownField(input, tag)) return this;
                        continue;
                }
            }
        }

        public LinkMessage setTitle(String value) { this.hasTitle = true; this.title = value; return this; }
        public String getTitle() { return this.title; }
        public boolean hasName() { return this.hasName; }
        public LinkMessage setName(String value) { this.hasName = true; this.name = value; return this; }
        public String getName() { return this.name; }
        public boolean hasTitle() { return this.hasTitle; }
        public LinkMessage setDescription(String value) { this.hasDescription = true; this.description = value; return this; }
        public String getDescription() { return this.description; }
        public boolean hasDescription() { return this.hasDescription; }
        public LinkMessage setTag(String value) { this.hasTag = true; this.tag = value; return this; }
        public String getTag() { return this.tag; }
        public boolean hasTag() { return this.hasTag; }
        public LinkMessage setUrl(String value) { this.hasUrl = true; this.url = value; return this; }
        public String getUrl() { return this.url; }
        public boolean hasUrl() { return this.hasUrl; }
        public LinkMessage setCategory(String value) { this.hasCategory = true; this.category = value; return this; }
        public String getCategory() { return this.category; }
        public boolean hasCategory() { return this.hasCategory; }
        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }

    /**
     * One boolean at field 1 and three ints at fields 3, 4 and 5; no field uses number 2, so a
     * field-2 tag such as 16 falls through to parseUnknownField like any other unknown tag.
     */
    public static final class MetricMessage extends BaseMessage {
        private boolean hasEnabledFlag;
        private boolean hasCountFlag;
        private boolean hasLevelFlag;
        private boolean hasValueFlag;
        /**
         * Before any set or read, isEnabled returns false and getLevel, getValue and getCount
         * return 0.
         */
        private boolean enabledValue = false;
        private int level = 0;
        private int value = 0;
        private int count = 0;
        private int cachedSize = -1;

        public static MetricMessage parseFrom(byte[] data) {
            return (MetricMessage) new MetricMessage().mergeFromBytes(data);
        }

        @Override
        public void writeTo(com.xiaomi.push.c output) throws IOException {
            // Output jumps from field 1 to field 3; the numbers 3, 4 and 5 must stay matched with
            // the tags 24, 32 and 40 in mergeFrom and with the size terms below.
            if (hasEnabled()) output.Oo00oƀOo00oੌƀ(1, isEnabled());
            if (hasLevel()) output.O0oooŷO0oooୄŷ(3, getLevel());
            if (hasValue()) output.O0oooŷO0oooୄŷ(4, getValue());
            if (hasCount()) output.O0oooŷO0oooୄŷ(5, getCount());
        }

        @Override
        public int getSerializedSize() {
            int size = 0;
            if (hasEnabled()) size += com.xiaomi.push.c.O0O0oŦO0O0oӆŦ(1, isEnabled());
            if (hasLevel()) size += com.xiaomi.push.c.oOOooşoOOooඳş(3, getLevel());
            if (hasValue()) size += com.xiaomi.push.c.oOOooşoOOooඳş(4, getValue());
            if (hasCount()) size += com.xiaomi.push.c.oOOooşoOOooඳş(5, getCount());
            this.cachedSize = size;
            return size;
        }

        public boolean isEnabled() { return this.enabledValue; }
        /**
         * Each setter raises only its own flag, so just the fields touched here or in mergeFrom
         * are written and counted.
         */
        public MetricMessage setValue(int value) { this.hasValueFlag = true; this.value = value; return this; }
        public MetricMessage setLevel(int value) { this.hasLevelFlag = true; this.level = value; return this; }

        public MetricMessage setEnabled(boolean value) {
            this.hasEnabledFlag = true;
            this.enabledValue = value;
            return this;
        }

        public boolean hasValue() { return this.hasValueFlag; }
        public int getValue() { return this.value; }
        public int getLevel() { return this.level; }
        public boolean hasLevel() { return this.hasLevelFlag; }
        public int getCount() { return this.count; }
        public boolean hasCount() { return this.hasCountFlag; }
        public MetricMessage setCount(int value) { this.hasCountFlag = true; this.count = value; return this; }
        public boolean hasEnabled() { return this.hasEnabledFlag; }

        @Override
        public MetricMessage mergeFrom(ProtoReader input) {
            while (true) {
                int tag = input.readTag();
                // The if chain maps tags 8, 24, 32 and 40 to fields 1, 3, 4 and 5 (tag ÷ 8); each
                // match goes through the setter so the presence flag is raised along with the
                // value.
                if (tag == 0) return this;
                if (tag == 8) { setEnabled(input.readBool()); continue; }
                if (tag == 24) { setLevel(input.readInt32()); continue; }
                if (tag == 32) { setValue(input.readInt32()); continue; }
                if (tag == 40) { setCount(input.readInt32()); continue; }
                // Anything unmatched is passed to parseUnknownField; a false result returns the
                // message with the fields read so far.
                if (!parseUnknownField(input, tag)) return this;
            }
        }

        @Override
        public int getCachedSize() { if (this.cachedSize < 0) getSerializedSize(); return this.cachedSize; }
    }
}
