/*
 * Holds one immutable snapshot of a quiz screen. The snapshot covers the loaded questions, the
 * position in them, hearts, countdown, scoring and the flags for each phase (intro, checking, out
 * of hearts, reviving, finished). The view model replaces the whole snapshot on each change, and
 * the two derived properties read from the list and index.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.QuestionDto
import com.lanvavia.jinmangxingqiu.data.model.QuizResultDto

data class QuizUiState(
    val topicKey: String = "",
    val questions: List<QuestionDto> = emptyList(),
    val currentIndex: Int = 0,
    val hearts: Int = 3,
    val maxHearts: Int = 3,
    val remainingMs: Long = 10000L,
    val totalMs: Long = 10000L,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val outOfCards: Boolean = false,
    val checking: Boolean = false,
    val outOfHearts: Boolean = false,
    val reviving: Boolean = false,
    val reviveHint: String? = null,
    val recoverSuccess: Boolean = false,
    val recoverUsed: Boolean = false,
    val finished: Boolean = false,
    val result: QuizResultDto? = null,
    val settleRetryable: Boolean? = null,
    val score: Int = 0,
    val combo: Int = 0,
    val lastQuestionScore: Int = 0,
    val selectedOption: String? = null,
    val selectedCorrect: Boolean? = null,
    val intro: Boolean = false,
) {
    val currentQuestion: QuestionDto?
        get() = questions.getOrNull(currentIndex)

    /**
     * True once the index points at or past the final question. For example, with 5 questions
     * index 4 gives 5 >= 5. An empty list also counts as last at index 0.
     */
    val isLastQuestion: Boolean
        get() = currentIndex + 1 >= questions.size
}
