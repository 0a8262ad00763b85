/*
 * The app's shared text styles, handed to MaterialTheme by JlcgTheme; Material's defaults stand.
 */
package com.dorlabex.jlcg.ui.theme

import androidx.compose.material3.Typography

val jlcgTypography = Typography()
