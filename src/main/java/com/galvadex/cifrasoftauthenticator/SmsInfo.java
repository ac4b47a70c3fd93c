/*
 * Holds an immutable sender and code pair.
 */
package com.galvadex.cifrasoftauthenticator;

/**
 * Пара пин-номер-отправителя (СМС)
 */
public final class SmsInfo {
    public final String sender;
    public final String code;

    public SmsInfo(String sender, String code) {
        this.sender = sender;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SmsInfo) {
            if (((SmsInfo) o).code.equals(this.code)) {
                return ((SmsInfo) o).sender.equals(this.sender);
            }
        }
        return false;
    }
}
