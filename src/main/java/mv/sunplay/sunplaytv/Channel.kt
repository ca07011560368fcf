package mv.sunplay.sunplaytv

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates parceling from these constructor properties; stream_key and logo may be
 * null.
 */
@Parcelize
data class Channel(
    val id: String,
    val name: String,
    val stream_key: String?,
    val group: String,
    val url: String,
    val logo: String?
) : Parcelable
