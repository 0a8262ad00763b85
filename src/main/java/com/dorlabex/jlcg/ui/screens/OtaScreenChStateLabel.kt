/*
 * Row label: completion text only when the state is exactly "success"; null or anything else
 * offers a retry.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.OtaScreenChStateLabel(chState: String?) {
    Text(if (chState == "success") "完成" else "重新升级")
}
