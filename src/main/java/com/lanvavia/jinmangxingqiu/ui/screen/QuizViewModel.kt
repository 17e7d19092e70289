package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * Ten seconds per question, matching the 10000 ms state defaults.
 */
private const val QUESTION_SECONDS = 10
private const val MAX_HEARTS = 3
private const val ANSWER_FEEDBACK_MS = 1500L
private const val TRANSITION_HIDE_MS = 100L
private const val CODE_OUT_OF_CARDS = 10001
