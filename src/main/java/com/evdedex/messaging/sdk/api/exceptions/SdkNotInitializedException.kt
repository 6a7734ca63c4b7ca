package com.evdedex.messaging.sdk.api.exceptions

/**
 * Thrown when the EvdeDex SDK is used while it is not initialized.
 */
class SdkNotInitializedException : IllegalStateException("EvdeDex SDK is not initialized.") {

    /**
     * Empty companion lets extension members be declared and called on the class name.
     */
    companion object
}
