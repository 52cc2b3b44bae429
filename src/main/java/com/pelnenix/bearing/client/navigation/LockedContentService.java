package com.pelnenix.bearing.client.navigation;

/**
 * Tells whether content (an nx URL) is locked, i.e. needs a login, without the launch items of the
 * event database; a screen that knows it implements {@link LockedContentVerifier}.
 */
public final class LockedContentService {

    private LockedContentService() {
    }

    public interface LockedContentVerifier {
        /**
         * @throws InitializationError when the locked content is not known yet
         */
        boolean isLocked(String url) throws InitializationError;
    }

    /**
     * The verifier cannot answer yet.
     */
    public static class InitializationError extends Exception {
        public InitializationError(String message) {
            super(message);
        }
    }
}
