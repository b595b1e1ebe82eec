package com.tencent.turingfd.sdk.ams.ad;

public interface AgreementListener {
    // true once the user has agreed to the policies
    boolean userAgreement();
}
