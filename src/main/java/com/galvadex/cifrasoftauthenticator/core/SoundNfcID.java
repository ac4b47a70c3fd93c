/*
 * Holds a transmitted code as a 32-bit int, built from a random value, an int, a decimal string or
 * a bit array. It renders the code as a fixed 32-character binary string.
 */
package com.galvadex.cifrasoftauthenticator.core;

import java.util.Random;

class SoundNfcID {
    private int ID = 0;
    private String stringID = "";
    private Random rand;

    public SoundNfcID() {
        ID = 0;
        rand = new Random();
        ID = rand.nextInt();
        stringID = String.valueOf(ID);
    }

    public SoundNfcID(int ID) {
        this.ID = ID;
        stringID = String.valueOf(this.ID);
    }

    public SoundNfcID(String stringID) {
        // parseInt throws on non-digits or values beyond int range. Leading zeros are lost, so
        // their count goes into bits 30 and up: "007" becomes 2 << 30 | 7.
        ID = Integer.parseInt(stringID);
        this.stringID = stringID;
        // число ведущих нулей строки хранится в старших битах
        ID = (this.stringID.length() - String.valueOf(ID).length()) << 30 | ID;
    }

    /**
     * Each byte is taken as one bit, most significant first. A byte other than 0 or 1 is ORed in
     * whole.
     */
    public SoundNfcID(byte[] packedID) {
        ID = 0;
        for(byte bit: packedID) {
            ID = bit | (ID << 1);
        }
    }

    public int getID() {
        return ID;
    }

    public String getIdBinaryString() {
        String binaryString = Integer.toBinaryString(ID);
        // Padding to 32 characters gives every ID, including negative ones, the same length.
        while(binaryString.length() < 32 ) {
            binaryString = "0" + binaryString;
        }

        return binaryString;
    }

    @Override
    public boolean equals(Object o) {
        return ((o instanceof SoundNfcID) && (this.getID() ==  (((SoundNfcID) o).getID())));
    }
}
