package ads.topics

import kotlinx.coroutines.guava.asListenableFuture
import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Abstract wrapper that hands Topics results back as a ListenableFuture, so callers need not use
 * coroutines.
 */
abstract class TopicsService {
    /** Fetches Topics. */
    abstract fun fetchTopics(
	request: GetTopicsRequest
    ): ListenableFuture<GetTopicsResponse>

    private class ManagerTopicsService(private val mTopicsManager: TopicsManager) : TopicsService() {
	override fun fetchTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> =
	    CoroutineScope(Dispatchers.Default).async {
		mTopicsManager.getTopics(request)
	    }.asListenableFuture()
    }

    /** Factory for creating [TopicsService] instances. */
    companion object Factory {
	/**
	 * Obtains a [TopicsService] suitable for the current device [Context].
	 *
	 * @param context The context.
	 * @return `null` iff the Topics API is unavailable.
	 */
	@JvmStatic
	fun getInstance(context: Context): TopicsService? =
	    TopicsManager.obtain(context)?.let { ManagerTopicsService(it) }
    }
}
