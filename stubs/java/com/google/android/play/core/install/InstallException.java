// Stand-in for the in-app update library's install exception, with its error code.
package com.google.android.play.core.install;

public class InstallException extends Exception {
    private final int errorCode;

    public InstallException(int errorCode) {
        super("Install error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
