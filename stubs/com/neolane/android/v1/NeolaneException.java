// Stand-in for the Neolane (campaign tracking) SDK, which no registry serves: the exception its
// calls report.
package com.neolane.android.v1;

public class NeolaneException extends Exception {
    public NeolaneException(String message) {
        super(message);
    }
}
