/*
 * Renders a grid section title as large, bold, white, left-aligned text.
 */
package mv.sunplay.sunplaytv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun MainScreenHeaderItem(
        item: MainScreenItem
) {
        // Callers must pass a Header, since any other MainScreenItem subtype makes this cast
        // throw. MainScreenGrid calls it only for Header items.
        val headerItem = item as MainScreenItem.Header
        Text(
                text = headerItem.title,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier =
                        Modifier.fillMaxWidth().padding(vertical = 16.dp).wrapContentWidth(Alignment.Start) // Ensure left alignment
        )
}
