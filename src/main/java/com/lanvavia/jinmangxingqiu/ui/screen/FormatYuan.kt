package com.lanvavia.jinmangxingqiu.ui.screen

import java.util.Locale

/** Money text: two decimals, a plain "." and no grouping, so it parses back with toDoubleOrNull. */
fun formatYuan(value: Double): String = String.format(Locale.US, "%.2f", value)
