/*
 * Carries the outcome of an id request: either a failure code, or an id with its expiry and the
 * fields that came with it. Results with server codes come from the four-argument constructor,
 * local failures come from error(), and stored ids come from a Builder, as in
 * Centaurus.loadAuriga. Every string field starts as EMPTY, so a field left unset reads as empty
 * text.
 */
package com.tencent.turingfd.sdk.ams.ad;

/**
 * The device id and what came with it. errorCode 0 is a valid id; expireTime is in seconds since
 * the epoch. id is never null.
 */
public class Auriga {

    public static final String EMPTY = "";

    public int errorCode;
    public String id = EMPTY;
    public long expireTime;
    public String aulgaId = EMPTY;
    public String aulgaHash = EMPTY;
    public String correlInfo = EMPTY;
    public String fileCacheKey = EMPTY;
    public Cepheus algorithms;
    public int serverCode;
    public int subCode;

    public Auriga(int errorCode, String id, int serverCode, int subCode) {
        this.errorCode = errorCode;
        this.id = id;
        this.serverCode = serverCode;
        this.subCode = subCode;
    }

    /**
     * A result made from a Builder leaves serverCode and subCode at 0, because the builder has no
     * fields for them.
     */
    public Auriga(Builder builder) {
        errorCode = builder.code;
        id = builder.id;
        expireTime = builder.expireTime;
        aulgaId = builder.aulgaId;
        aulgaHash = builder.aulgaHash;
        correlInfo = builder.correlInfo;
        fileCacheKey = builder.fileCacheKey;
        algorithms = builder.algorithms;
    }

    /**
     * An error result keeps id as EMPTY, not null, and has no expiry or algorithms.
     */
    public static Auriga error(int code) {
        return new Auriga(code, EMPTY, 0, 0);
    }

    public static class Builder {
        public final int code;
        public String id = EMPTY;
        public long expireTime;
        public String aulgaId = EMPTY;
        public String aulgaHash = EMPTY;
        public String correlInfo = EMPTY;
        public String fileCacheKey = EMPTY;
        public Cepheus algorithms;

        public Builder(int code) {
            this.code = code;
        }
    }
}
