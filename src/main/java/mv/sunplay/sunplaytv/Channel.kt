package mv.sunplay.sunplaytv

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates parceling from these constructor properties; streamKey and logo may be
 * null.
 */
@Parcelize
data class Channel(
    val id: String,
    val name: String,
    val streamKey: String?,
    val group: String,
    val url: String,
    val logo: String?
) : Parcelable
