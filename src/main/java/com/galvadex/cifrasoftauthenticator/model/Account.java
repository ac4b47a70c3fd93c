package com.galvadex.cifrasoftauthenticator.model;

/**
 * One row of the accounts table: its id, the name shown and the Base32 secret.
 */
public class Account {
    private final int id;
    private final String name;
    private final String secret;

    public Account(int id, String name, String secret) {
        this.id = id;
        this.name = name;
        this.secret = secret;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSecret() {
        return secret;
    }
}
