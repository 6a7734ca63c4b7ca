/*
 * Tests whether a page's host accepts a TCP connection by opening a socket with a two-second
 * timeout on the IO dispatcher, from a scope bound to the main dispatcher. isAddressReachable
 * fills in the default port and hands off to launchReachabilityCheck, which returns as soon as the
 * coroutine is launched. Connection failures are only logged and never reach the caller.
 */
package browser

import android.net.Uri
import android.webkit.URLUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutionException
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

object NetworkUtils: CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    // Starts the connection attempt in the background; the result only tells whether it could be started.
    private fun launchReachabilityCheck(address: String?, port: Int) : Boolean {
        try {
            launch {
                try {
                    withContext(Dispatchers.IO) {
                        val socket = Socket()
                        val socketAddress = InetSocketAddress(address, port)
                        // use closes the socket whether connect succeeds, fails or times out.
                        socket.use { it.connect(socketAddress, 2000) }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            return true
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    @JvmStatic
    fun isAddressReachable(pageUrl : String?): Boolean {
        val pageUri = Uri.parse(pageUrl)
        var port = pageUri.port
        if (port == -1) {
            port = if (URLUtil.isHttpsUrl(pageUrl)) {
                443
            } else {
                80
            }
        }

        try {
            return launchReachabilityCheck(pageUri.host, port)
        } catch (e: InterruptedException) {
            Timber.e(e)
        } catch (e: ExecutionException) {
            Timber.e(e)
        }
        return false
    }
}
