package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings read by CanisMinor. The host fills the fields before bootstrap runs.
 */
public class TuringConfig {

    // Without a listener of the host's, an automatic request is not agreed to.
    public static final AgreementListener DEFAULT_AGREEMENT_LISTENER = new AgreementListener() {
        @Override
        public boolean userAgreement() {
            return false;
        }
    };

    public Context context;
    public long startDelayMillis = 0L;
    public boolean refreshSid = false;
    public boolean autoRequest = false;
    /**
     * Stays null unless the host sets a listener.
     */
    public AgreementListener agreementListener;
    /**
     * 10000 ms, or ten seconds.
     */
    public long syncTimeoutMillis = 10000L;
    public boolean forceRequest = false;
    public ITuringPrivacy privacy;
    public boolean simpleMode = false;
    public String channelId = "";
    public String appVersion = "";
    public int ttlFlag = 0;
    public String reportInfo = "";
    public String extraInfo = "";
    public String customInfo = "";
    /**
     * These entries go into request field 406, ordered by key, with "_" in values escaped:
     * {7:"a_b", 3:"d"} gives "3_d,7_a%5Fb".
     */
    public Map<Integer, String> externalInfo = new HashMap<>();
}
