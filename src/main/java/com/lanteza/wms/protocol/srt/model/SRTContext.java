/*
 * Holds the settings for one SRT connection: local and remote address and port, caller mode, a
 * debug flag, a logging context, a stats print count, and optional socket options kept as
 * Optionals. The fields have no setters, and the nested SRTContextBuilder fills them in build(),
 * turning its default values (-1, 0, null, Integer.MIN_VALUE) into empty Optionals. validate()
 * checks the passphrase length and the key length and throws one SRTInvalidConfigurationException
 * that collects every problem found. getSRTSocketSettings() maps each present option to an
 * SRTSocketSetting made of a numeric option id and a value, then appends fixed mode entries at the
 * end.
 */
package com.lanteza.wms.protocol.srt.model;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.protocol.srt.SRTStatisticsMonitor$1;
import com.lanteza.wms.protocol.srt.socket.SRTNativeBooleanByReference$1;
import com.lanteza.wms.protocol.srt.socket.SRTSocketSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * After build(), validate() is the only method here that changes a field: it empties keyLength
 * when the key length is rejected.
 */
public class SRTContext {

    private String localIPAddress;
    private int localPort;

    private String remoteIPAddress;
    private int remotePort;

    private boolean debug = false;
    private boolean callerMode;

    private String loggingContext;

    /**
     * Stays 10 unless the builder was given a value other than Integer.MIN_VALUE.
     */
    private int timesToPrintStats = 10;

    /**
     * An empty Optional means the option was left unset on the builder, and getSRTSocketSettings
     * adds no entry for it.
     */
    private Optional<String> defaultPassphrase = Optional.empty();
    private Optional<Integer> keyLength = Optional.empty();
    private Optional<Integer> latency = Optional.empty();
    private Optional<Boolean> tooLatePacketDrop = Optional.empty();
    private Optional<Boolean> nakReport = Optional.empty();
    private Optional<Integer> payloadSize = Optional.empty();
    private Optional<Integer> sendBufferSize = Optional.empty();
    private Optional<Integer> sendBufferSizeUDP = Optional.empty();
    private Optional<Integer> receiveBufferSize = Optional.empty();
    private Optional<Integer> receiveBufferSizeUDP = Optional.empty();
    private Optional<Integer> peerIdleTimeout = Optional.empty();
    private Optional<Integer> connectionTimeout = Optional.empty();
    private Optional<Boolean> tsbdMode = Optional.empty();
    private Optional<Integer> maxSegmentSize = Optional.empty();
    private Optional<Integer> flightFlagSize = Optional.empty();
    private Optional<Integer> maxBandwidth = Optional.empty();
    private Optional<Integer> inputBandwidth = Optional.empty();
    private Optional<Integer> overheadBandwidth = Optional.empty();
    private Optional<Integer> ipTtl = Optional.empty();
    private Optional<Integer> ipTypeOfService = Optional.empty();
    private Optional<Integer> packetLossTolerance = Optional.empty();
    private Optional<String> streamId = Optional.empty();
    private Optional<Integer> keyRefreshRate = Optional.empty();
    private Optional<Integer> keyAnnounce = Optional.empty();
    private Optional<Integer> listenerBacklog = Optional.empty();

    // Getters

    public String getLocalIPAddress() {
        return localIPAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getRemoteIPAddress() {
        return remoteIPAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isCallerMode() {
        return callerMode;
    }

    public String getLoggingContext() {
        return loggingContext;
    }

    public int getTimesToPrintStats() {
        return timesToPrintStats;
    }

    public Optional<Integer> getPeerIdleTimeout() {
        return peerIdleTimeout;
    }

    /**
     * listenerBacklog is not turned into an SRTSocketSetting, so callers read it through this
     * getter.
     */
    public Optional<Integer> getListenerBacklog() {
        return listenerBacklog;
    }

    /**
     * Returns the Optional held by the context, which is empty when the builder's passphrase was
     * null.
     */
    public Optional<String> getDefaultPassphrase() {
        return defaultPassphrase;
    }

    // Functional methods

    public List<SRTSocketSetting> getSRTSocketSettings() {

        // Builds a new list on each call in a fixed order: present options first, then either the
        // stream-id entry or the caller-mode entry, then option 2. For example, after
        // setLatency(120) the list contains (23, 120), and with no stream id and caller mode true
        // it ends with (21, true) then (2, false).
        List<SRTSocketSetting> settings = new ArrayList<>();

        // Each option is converted inside its own try block. If the SRTSocketSetting constructor
        // throws SRTContextFailure for one value, that option is left out and the remaining
        // options are still added.
        defaultPassphrase.ifPresent(p -> {
            try {
                settings.add(new SRTSocketSetting(26, p));
            } catch (SRTContextFailure e) {}
        });

        latency.ifPresent(lat -> {
            try {
                settings.add(new SRTSocketSetting(23, lat));
            } catch (SRTContextFailure e) {}
        });

        // Boolean, Integer and String values are passed to SRTSocketSetting as they are; the
        // context itself checks no range or sign on them.
        tooLatePacketDrop.ifPresent(tl -> {
            try {
                settings.add(new SRTSocketSetting(31, tl));
            } catch (SRTContextFailure e) {}
        });

        nakReport.ifPresent(nr -> {
            try {
                settings.add(new SRTSocketSetting(33, nr));
            } catch (SRTContextFailure e) {}
        });

        payloadSize.ifPresent(ps -> {
            try {
                settings.add(new SRTSocketSetting(49, ps));
            } catch (SRTContextFailure e) {}
        });

        sendBufferSize.ifPresent(sb -> {
            try {
                settings.add(new SRTSocketSetting(5, sb));
            } catch (SRTContextFailure e) {}
        });

        receiveBufferSize.ifPresent(rb -> {
            try {
                settings.add(new SRTSocketSetting(6, rb));
            } catch (SRTContextFailure e) {}
        });

        sendBufferSizeUDP.ifPresent(su -> {
            try {
                settings.add(new SRTSocketSetting(8, su));
            } catch (SRTContextFailure e) {}
        });

        receiveBufferSizeUDP.ifPresent(ru -> {
            try {
                settings.add(new SRTSocketSetting(9, ru));
            } catch (SRTContextFailure e) {}
        });

        connectionTimeout.ifPresent(ct -> {
            try {
                settings.add(new SRTSocketSetting(36, ct));
            } catch (SRTContextFailure e) {}
        });

        peerIdleTimeout.ifPresent(pit -> {
            try {
                settings.add(new SRTSocketSetting(55, pit));
            } catch (SRTContextFailure e) {}
        });

        tsbdMode.ifPresent(tsb -> {
            try {
                settings.add(new SRTSocketSetting(22, tsb));
            } catch (SRTContextFailure e) {}
        });

        // Options are added in this code order, not in order of their numeric ids; for example,
        // option 0 comes after 55 and 22.
        maxSegmentSize.ifPresent(ms -> {
            try {
                settings.add(new SRTSocketSetting(0, ms));
            } catch (SRTContextFailure e) {}
        });

        flightFlagSize.ifPresent(ffs -> {
            try {
                settings.add(new SRTSocketSetting(4, ffs));
            } catch (SRTContextFailure e) {}
        });

        maxBandwidth.ifPresent(mb -> {
            try {
                settings.add(new SRTSocketSetting(16, mb));
            } catch (SRTContextFailure e) {}
        });

        inputBandwidth.ifPresent(ib -> {
            try {
                settings.add(new SRTSocketSetting(24, ib));
            } catch (SRTContextFailure e) {}
        });

        overheadBandwidth.ifPresent(ob -> {
            try {
                settings.add(new SRTSocketSetting(25, ob));
            } catch (SRTContextFailure e) {}
        });

        ipTtl.ifPresent(ttl -> {
            try {
                settings.add(new SRTSocketSetting(29, ttl));
            } catch (SRTContextFailure e) {}
        });

        ipTypeOfService.ifPresent(tos -> {
            try {
                settings.add(new SRTSocketSetting(30, tos));
            } catch (SRTContextFailure e) {}
        });

        packetLossTolerance.ifPresent(plt -> {
            try {
                settings.add(new SRTSocketSetting(42, plt));
            } catch (SRTContextFailure e) {}
        });

        // A present stream id, even an empty string, is added here and also decides which mode
        // entry is appended after all option entries.
        streamId.ifPresent(sid -> {
            try {
                settings.add(new SRTSocketSetting(46, sid));
            } catch (SRTContextFailure e) {}
        });

        keyRefreshRate.ifPresent(krr -> {
            try {
                settings.add(new SRTSocketSetting(51, krr));
            } catch (SRTContextFailure e) {}
        });

        keyAnnounce.ifPresent(ka -> {
            try {
                settings.add(new SRTSocketSetting(52, ka));
            } catch (SRTContextFailure e) {}
        });

        // With a stream id, option 45 is set; otherwise option 21 takes the caller mode flag.
        if (streamId.isPresent()){
            // The second argument is a fixed constant that no field supplies, so in this branch
            // callerMode never reaches the list.
            settings.add(new SRTSocketSetting(45, 66304));
        }else{
            settings.add(new SRTSocketSetting(21, callerMode));
        }
        settings.add(new SRTSocketSetting(2, false)); // blocking socket communication off

        // The list is not kept by the context, so a caller may change it without affecting later
        // calls.
        return settings;
    }

    /**
     * Runs both checks before throwing, so one exception reports every problem. It returns
     * normally when neither check fails, which includes the case where no passphrase and no key
     * length were set.
     */
    public void validate() throws SRTInvalidConfigurationException {

        SRTInvalidConfigurationException failure = null;

        // The passphrase must be 10 to 79 characters, inclusive: 9 or 80 characters fail, while 10
        // and 79 pass. An empty string set on the builder is still present and fails with length
        // 0. This failure is created as non-recoverable (false).
        if (defaultPassphrase.isPresent() && !(defaultPassphrase.get().length() >= 10 && defaultPassphrase.get().length() <= 79)){
            String context = loggingContext;
            int decodeKey = SRTNativeBooleanByReference$1.concat();
            String encoded = decodeKey * 5 % decodeKey == 0
                    ? ""
                    : SRTNativeBooleanByReference$1.concat(21, "");
            // The message starts with loggingContext; if that field is null, Java string
            // concatenation puts the text "null" in front.
            failure = new SRTInvalidConfigurationException(context + SRTNativeBooleanByReference$1.concat(25 * 25, encoded), false);
        }

        // The key length must be one of SRTSocketSetting.validKeyLengths, and this failure is
        // recoverable (true).
        if (keyLength.isPresent() && !SRTSocketSetting.validKeyLengths.contains(keyLength.get())){
            String context = loggingContext;
            int decodeKey = SRTNativeBooleanByReference$1.concat();
            // The key length message is also prefixed with loggingContext, and its remaining text
            // comes from the helper call.
            String failureMessage = context + SRTNativeBooleanByReference$1.concat(63 - 11,
                    decodeKey * 4 % decodeKey == 0
                    ? ""
                    : SRTStatisticsMonitor$1.valueOf("", 68));
            // If the passphrase check already failed, this error is appended to that exception
            // rather than replacing it. A bad passphrase plus a bad key length therefore yields
            // one exception with two messages that stays non-recoverable, because appendError
            // never turns recoverable back to true.
            if (failure != null) {
                failure.appendError(failureMessage, true);
            }else {
                failure = new SRTInvalidConfigurationException(failureMessage, true);
            }
            // The rejected key length is removed from the context, so calling validate() again on
            // the same context no longer reports it.
            keyLength = Optional.empty();
        }

        if (failure != null){
            throw failure;
        }
    }

    /**
     * Setters store values without checking them, and build() copies the current fields into a new
     * SRTContext. Because build() reads the fields on each call, the same builder can produce
     * several independent contexts.
     */
    public static class SRTContextBuilder {

        private String localIPAddress;
        private int localPort;

        private String remoteIPAddress;
        private int remotePort;

        private boolean debug;
        /**
         * Final, because caller mode is fixed by createContextBuilder and has no setter.
         */
        private final boolean callerMode;

        private String loggingContext;

        /**
         * These defaults mark an option as unset: null for the passphrase, the stream id and the
         * Boolean flags; 0 for keyLength and inputBandwidth; Integer.MIN_VALUE for
         * timesToPrintStats; and -1 for the other ints. build() compares each value against its
         * marker, so for example setLatency(-1) leaves latency empty.
         */
        private String passphrase = null;
        private int keyLength = 0;
        private int latency = -1;
        private Boolean tooLatePacketDrop = null;
        private Boolean nakReport = null;
        private int payloadSize = -1;
        private int sendBufferSize = -1;
        private int receiveBufferSize = -1;
        private int sendBufferSizeUDP = -1;
        private int receiveBufferSizeUDP = -1;
        private int peerIdleTimeout = -1;
        private int connectionTimeout = -1;
        private int timesToPrintStats = Integer.MIN_VALUE;
        private Boolean tsbdMode = null;
        private int maxSegmentSize = -1;
        private int flightFlagSize = -1;
        private int maxBandwidth = -1;
        /**
         * inputBandwidth uses 0 as its unset marker in build(), so setInputBandwidth(0) produces
         * no setting.
         */
        private int inputBandwidth = 0;
        private int overheadBandwidth = -1;
        private int ipTtl = -1;
        private int ipTypeOfService = -1;
        private int packetLossTolerance = -1;
        private String streamId = null;
        private int keyRefreshRate = -1;
        private int keyAnnounce = -1;
        private int listenerBacklog = -1;

        /**
         * Private, so code outside SRTContext obtains a builder through createContextBuilder.
         */
        private SRTContextBuilder(String localIPAddress,
                                  int localPort,
                                  String remoteIPAddress,
                                  int remotePort,
                                  String loggingContext,
                                  boolean callerMode){

            this.localIPAddress = localIPAddress;
            this.localPort = localPort;
            this.remoteIPAddress = remoteIPAddress;
            this.remotePort = remotePort;
            this.loggingContext = loggingContext;
            this.callerMode = callerMode;
        }

        /**
         * Returns null instead of a builder if the constructor throws SRTContextFailure. Otherwise
         * it returns a builder whose optional settings are all unset.
         */
        public static SRTContextBuilder createContextBuilder(String localIPAddress,
                                                             int localPort,
                                                             String remoteIPAddress,
                                                             int remotePort,
                                                             String loggingContext,
                                                             boolean callerMode){
            try {
                return new SRTContextBuilder(localIPAddress, localPort, remoteIPAddress, remotePort, loggingContext, callerMode);
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        /**
         * Stores the value without checking it, and SRTContext.validate() checks the length later.
         * Passing null leaves the passphrase unset. Like the other setters, it returns this for
         * chaining, or null when SRTContextFailure is caught.
         */
        public SRTContextBuilder setPassphrase(String passphrase){
            try {
                this.passphrase = passphrase;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public String getPassphrase(){
            return this.passphrase;
        }

        /**
         * Keeps the key length only if StringUtils.isEmpty reports the passphrase stored so far as
         * not empty. setPassphrase must therefore be called first; otherwise the value is dropped
         * without notice and build() leaves keyLength empty.
         */
        public SRTContextBuilder setKeylength(int keyLength) {
            if(!StringUtils.isEmpty(this.getPassphrase())){
                this.keyLength = keyLength;
            }
            return this;
        }

        public SRTContextBuilder setLatency(int latency){
            try {
                this.latency = latency;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setTooLatePacketDrop(boolean tooLatePacketDrop){
            try {
                this.tooLatePacketDrop = tooLatePacketDrop;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setNakReport(boolean nakReport){
            try {
                this.nakReport = nakReport;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setPayloadSize(int payloadSize){
            try {
                this.payloadSize = payloadSize;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setSendBufferSize(int sendBufferSize){
            try {
                this.sendBufferSize = sendBufferSize;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setReceiveBufferSize(int receiveBufferSize){
            try {
                this.receiveBufferSize = receiveBufferSize;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setSendBufferSizeUDP(int sendBufferSizeUDP){
            try {
                this.sendBufferSizeUDP = sendBufferSizeUDP;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setReceiveBufferSizeUDP(int receiveBufferSizeUDP){
            try {
                this.receiveBufferSizeUDP = receiveBufferSizeUDP;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setPeerIdleTimeout(int peerIdleTimeout){
            try {
                this.peerIdleTimeout = peerIdleTimeout;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setConnectionTimeout(int connectionTimeout){
            try {
                this.connectionTimeout = connectionTimeout;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        /**
         * Any value other than Integer.MIN_VALUE overrides the default of 10 in build(), including
         * 0 and negative values.
         */
        public SRTContextBuilder setTimesToPrintStats(int timesToPrintStats) {
            try{
                this.timesToPrintStats = timesToPrintStats;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setDebug(boolean debug){
            try {
                this.debug = debug;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        /**
         * Replaces both the address and the port given to createContextBuilder.
         */
        public SRTContextBuilder setRemoteAddress(String remoteIPAddress,
                                                  int remotePort){
            try {
                this.remoteIPAddress = remoteIPAddress;
                this.remotePort = remotePort;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setLocalAddress(String localIPAddress,
                                                 int localPort){
            try {
                this.localIPAddress = localIPAddress;
                this.localPort = localPort;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setLoggingContext(String loggingContext){
            try {
                this.loggingContext = loggingContext;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setTSBDMode(boolean tsbdMode){
            try {
                this.tsbdMode = tsbdMode;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setMaxSegmentSize(int maxSegmentSize){
            try {
                this.maxSegmentSize = maxSegmentSize;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setFlightFlagSize(int flightFlagSize){
            try {
                this.flightFlagSize = flightFlagSize;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setMaxBandwidth(int maxbandwidth){
            try {
                this.maxBandwidth = maxbandwidth;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setInputBandwidth(int inputBandwidth){
            try {
                this.inputBandwidth = inputBandwidth;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setOverheadBandwidth(int overheadBandwidth){
            try {
                this.overheadBandwidth = overheadBandwidth;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setIpTtl(int ipTTL){
            try {
                this.ipTtl = ipTTL;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setIpTypeOfService(int ipTypeOfService){
            try {
                this.ipTypeOfService = ipTypeOfService;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setPacketLossTolerance(int packetLossTolerance){
            try {
                this.packetLossTolerance = packetLossTolerance;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        /**
         * A non-null stream id, including an empty string, makes getSRTSocketSettings leave out
         * the caller-mode entry.
         */
        public SRTContextBuilder setStreamId(String streamId){
            try {
                this.streamId = streamId;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setKeyRefreshRate(int keyRefreshRate){
            try {
                this.keyRefreshRate = keyRefreshRate;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setKeyAnnounce(int keyAnnounce){
            try {
                this.keyAnnounce = keyAnnounce;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        public SRTContextBuilder setListenerBacklog(int listenerBacklog){
            try {
                this.listenerBacklog = listenerBacklog;
                return this;
            } catch (SRTContextFailure contextFailure) {
                return null;
            }
        }

        /**
         * Creates a new SRTContext on each call. Required fields are copied as they are, with no
         * null or range checks, and no validation runs here, so call validate() on the result to
         * catch a bad passphrase or key length.
         */
        public SRTContext build() {
            SRTContext context = new SRTContext();
            context.localIPAddress = this.localIPAddress;
            context.localPort = this.localPort;
            context.remoteIPAddress = this.remoteIPAddress;
            context.remotePort = this.remotePort;
            context.loggingContext = this.loggingContext;
            context.callerMode = this.callerMode;
            context.debug = this.debug;

            // Optional parameters set by user
            if (this.tooLatePacketDrop != null){
                context.tooLatePacketDrop = Optional.of(this.tooLatePacketDrop);
            }

            if (this.nakReport != null){
                context.nakReport = Optional.of(this.nakReport);
            }

            // Since 0 is both the default and the unset marker, keyLength reaches the context only
            // after setKeylength accepted a non-zero value.
            if (this.keyLength != 0){
                context.keyLength = Optional.of(this.keyLength);
            }

            // An empty passphrase string is still wrapped here, so validate() later rejects it by
            // its length.
            if (this.passphrase != null){
                context.defaultPassphrase = Optional.of(this.passphrase);
            }

            if (this.latency != -1) {
                context.latency = Optional.of(this.latency);
            }

            if (this.payloadSize != -1) {
                context.payloadSize = Optional.of(this.payloadSize);
            }

            if (this.peerIdleTimeout != -1) {
                context.peerIdleTimeout = Optional.of(this.peerIdleTimeout);
            }

            if (this.connectionTimeout != -1) {
                context.connectionTimeout = Optional.of(this.connectionTimeout);
            }

            if (this.sendBufferSize != -1) {
                context.sendBufferSize = Optional.of(this.sendBufferSize);
            }

            if (this.sendBufferSizeUDP != -1) {
                context.sendBufferSizeUDP = Optional.of(this.sendBufferSizeUDP);
            }

            if (this.receiveBufferSize != -1) {
                context.receiveBufferSize = Optional.of(this.receiveBufferSize);
            }

            if (this.receiveBufferSizeUDP != -1) {
                context.receiveBufferSizeUDP = Optional.of(this.receiveBufferSizeUDP);
            }

            if (this.tsbdMode != null) {
                context.tsbdMode = Optional.of(this.tsbdMode);
            }

            if (this.maxSegmentSize != -1) {
                context.maxSegmentSize = Optional.of(this.maxSegmentSize);
            }

            if (this.flightFlagSize != -1) {
                context.flightFlagSize = Optional.of(this.flightFlagSize);
            }

            if (this.maxBandwidth != -1) {
                context.maxBandwidth = Optional.of(this.maxBandwidth);
            }

            if (this.inputBandwidth != 0) {
                context.inputBandwidth = Optional.of(this.inputBandwidth);
            }

            if (this.overheadBandwidth != -1) {
                context.overheadBandwidth = Optional.of(this.overheadBandwidth);
            }

            if (this.ipTtl != -1) {
                context.ipTtl = Optional.of(this.ipTtl);
            }

            if (this.ipTypeOfService != 0) {
                context.ipTypeOfService = Optional.of(this.ipTypeOfService);
            }

            if (this.packetLossTolerance != -1) {
                context.packetLossTolerance = Optional.of(this.packetLossTolerance);
            }

            if (this.streamId != null) {
                context.streamId = Optional.of(this.streamId);
            }

            if (this.keyRefreshRate != -1) {
                context.keyRefreshRate = Optional.of(this.keyRefreshRate);
            }

            if (this.keyAnnounce != -1) {
                context.keyAnnounce = Optional.of(this.keyAnnounce);
            }

            // For example, setTimesToPrintStats(3) gives 3, while never calling it leaves the
            // context's 10.
            if (this.timesToPrintStats != Integer.MIN_VALUE){
                context.timesToPrintStats = this.timesToPrintStats;
            }

            if (this.listenerBacklog != -1) {
                context.listenerBacklog = Optional.of(this.listenerBacklog);
            }

            return context;
        }
    }
}
