/*
 * Wraps a native engine built from a rules string; its handle is kept for each match call and
 * freed on finalization.
 */
package com.bridetro.adblock;

public class Engine {
    static {
        // Loads the native library once, before any native method of this class is called.
        System.loadLibrary("adblock");
    }
    /**
     * Native handle, fixed for this object's lifetime.
     */
    private final long engine;

    public Engine(String rules) {
        engine = engineCreate(rules);
    }

    @Override
    protected void finalize() {
        engineDestroy(engine);
    }

    public BlockerResult match(String url, String contentType, String sourceUrl, boolean thirdParty, String sourceDomain) {
        return engineMatch(engine, url, contentType, sourceUrl, thirdParty, sourceDomain);
    }

    private static native long engineCreate(String rules);
    private static native void engineDestroy(long engine);
    private static native BlockerResult engineMatch(long engine, String url, String contentType, String sourceUrl, boolean thirdParty, String sourceDomain);
}
