/*
 * Wraps the app's content in the TV Material theme with the default dark colour scheme.
 */
package mv.sunplay.sunplaytv.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

@Composable
fun SunPlayTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
