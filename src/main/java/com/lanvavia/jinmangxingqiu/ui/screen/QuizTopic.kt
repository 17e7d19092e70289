/*
 * Enum pairing each of the three quiz topics with its top title, bottom subtitle and drawable
 * background resource.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.annotation.DrawableRes
import com.lanvavia.jinmangxingqiu.R

/**
 * 三种题库的顶部标题、底部标题和背景图。
 *
 * 顶部 = 主题（数学/唐诗/成语），底部 = 副标题（谁最强/你会背几首/你能对几个）。
 */
enum class QuizTopic(val topTitle: String, val bottomTitle: String, @DrawableRes val backgroundRes: Int) {
    MATH("数学万花筒", "谁最强", R.drawable.bg_topic_math),
    POETRY("唐诗三百首", "你会背几首", R.drawable.bg_topic_poetry),
    IDIOM("成语大闯关", "你能对几个", R.drawable.bg_topic_idiom)
}
