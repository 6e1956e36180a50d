// Stand-in replacement for the device-connection library, which no package registry serves.
// Only the members the SDK calls are declared.
package com.mintpayments.mintegrate.deviceconnections.error;

/**
 * Why a connection could not be made; read through {@link #toString()}.
 */
public class Error {

    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
