package com.gardevio.imonit.ui.theme

import androidx.compose.material3.Typography

/** Material 3's default type scale; the app sets no fonts or sizes of its own. */
val appTypography = Typography()
