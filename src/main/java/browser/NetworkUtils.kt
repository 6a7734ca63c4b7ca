package browser

import android.net.Uri
import android.webkit.URLUtil
import fg.o0_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutionException
import kotlin.coroutines.CoroutineContext

object NetworkUtils: CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = o0_2.c()

    // Starts the connection attempt in the background; the result only tells whether it could be started.
    private fun launchReachabilityCheck(address: String, port: Int) : Boolean {
        try {
            launch {
                try {
                    withContext(o0_2.b()) {
                        val socket = Socket()
                        val socketAddress = InetSocketAddress(address, port)
                        // Waits at most 2000 ms to connect; use closes the socket whether connect
                        // succeeds or throws.
                        socket.use { it.connect(socketAddress, 2000) }
                    }
                } catch (e: Exception) {
                    og.a_2.a.c(e)
                }
            }
            return true
        } catch (e: Exception) {
            og.a_2.a.c(e)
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
            // True only means the check was started, not that the host answered.
            return launchReachabilityCheck(pageUri.host, port)
        } catch (e: InterruptedException) {
            og.a_2.a.c(e)
        } catch (e: ExecutionException) {
            og.a_2.a.c(e)
        }
        return false
    }
}
