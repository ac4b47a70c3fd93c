package com.galvadex.cifrasoftauthenticator;

import com.galvadex.cifrasoftauthenticator.model.Account;

/**
 * Computes each account's current TOTP code from the shared clock and counter.
 */
public class OtpProvider {
    private final TotpClock totpClock;
    private final TotpCounter totpCounter = new TotpCounter();

    public OtpProvider(TotpClock totpClock) {
        this.totpClock = totpClock;
    }

    public TotpCounter getTotpCounter() {
        return totpCounter;
    }

    /**
     * Returns the empty string when the account's secret does not decode.
     */
    public String getNextCode(Account account) {
        PasscodeGenerator.Signer signer = AccountDb.getSigningOracle(account.getSecret());
        if (signer == null) {
            return "";
        }
        int length = AccountDb.instance().getCodeLength(account);
        long value = totpCounter.getValueAtTime(totpClock.currentTimeMillis() / 1000);
        return new PasscodeGenerator(signer, length).generateResponseCode(value);
    }
}
