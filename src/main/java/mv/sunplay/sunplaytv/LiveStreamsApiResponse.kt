/*
 * Wraps a list of Channel streams together with an integer refresh value.
 */
package mv.sunplay.sunplaytv

data class LiveStreamsApiResponse(
    val refresh: Int,
    val streams: List<Channel>
)
