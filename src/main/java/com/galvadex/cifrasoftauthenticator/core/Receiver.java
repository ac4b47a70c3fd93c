/*
 * Native entry points from a library loaded in the static block when the class is first used; a
 * missing library makes that load throw UnsatisfiedLinkError. AudioPlayer calls initGenerator with
 * the code and generateData for each repeat's samples.
 */
package com.galvadex.cifrasoftauthenticator.core;

public class Receiver {

    static {
        System.loadLibrary("sl");
    }

    public static native void initGenerator(String playcode);
    public static native void clearGenerator();
    public static native short[] generateData();

    //      вызываем и инициализируем декодировщик отпечатка
    public static native void fpInit(int sampleRate, int bufferSize);
    public static native void fpDestroy();
    public static native void fpReset();

    public static native void fpSetByteFrame(byte[] frame);
    public static native void fpWaitWhileSearching();
    public static native int fpGetNoiseRatio();
    public static native byte[] fpGetFpByteBuffer();

    public static native void fpSetUseUltrasonicDetect(boolean ultrasonicDetect);
    public static native byte[] fpSearch(boolean benchmarkEnabled);

}
