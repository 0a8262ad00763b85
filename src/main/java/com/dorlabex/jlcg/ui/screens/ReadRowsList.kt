/*
 * Renders the shared register cells as a fixed-height scrolling list, one row per cell, with the
 * address and its name on the left and the value or failure result on the right. It reads readRows
 * during composition, so any action that writes new cells recomposes the list.
 */
package com.dorlabex.jlcg.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlabex.jlcg.ui.theme.Design

class ReadRowsList(private val readRows: MutableState<List<RegCell>>) {
    @Composable
    fun ColumnScope.Content() {
        LazyColumn(modifier = Modifier.height(180.dp).padding(8.dp)) {
            val rows = readRows.value
            // Rows are keyed by address, so each address may appear only once in a result, or
            // LazyColumn throws on the duplicate key.
            items(rows.size, key = { rows[it].addr }) { i ->
                val cell = rows[i]
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    Text(
                        text = "${cell.addr} ${RegistersName(cell.addr)}",
                        color = Design.textSecondary,
                        fontSize = 12.sp
                    )
                    Text(
                        text = if (cell.value != null) "0x${hex4(cell.value)}  ${cell.value}" else "读取失败 Result=${cell.result}",
                        color = if (cell.value != null) Design.textPrimary else Design.accentRed,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
        }
    }
}
