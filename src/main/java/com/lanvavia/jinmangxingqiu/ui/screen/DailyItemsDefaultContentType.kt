/*
 * Supplies a content-type function that maps every item to null.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

    val DailyItemsDefaultContentType: (Any?) -> Nothing? = { null }
