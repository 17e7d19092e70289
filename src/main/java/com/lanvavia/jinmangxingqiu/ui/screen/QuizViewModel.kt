/*
 * Runs one quiz session through a single state flow, from loading questions and intro pauses
 * through timed answering, server-side checking, heart loss, revive and settlement. The flow goes
 * loadQuestions, then finishIntro to start the timer, then selectAnswer or a timeout, then
 * advance. advance either pauses on the next question's intro, enters the out-of-hearts state, or
 * calls submit. sessionId and timerJob are shared across these methods, so loadQuestions must
 * succeed before checks, revives and submits reach the server.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.model.CheckAnswerVo
import com.lanvavia.jinmangxingqiu.data.model.QuizResultDto
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.QuizRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val QUESTION_SECONDS = 10
private const val MAX_HEARTS = 3
private const val ANSWER_FEEDBACK_MS = 1500L
private const val TRANSITION_HIDE_MS = 100L
/**
 * When the repository reports this error code, the UI gets the outOfCards flag instead of an error
 * message.
 */
private const val CODE_OUT_OF_CARDS = 10001

class QuizViewModel(private val quizRepository: QuizRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(QuizUiState())
    val uiState: StateFlow<QuizUiState> = _uiState.asStateFlow()

    /**
     * Stays empty until a load succeeds. submit treats an empty id as "no session" and shows a
     * zero result without calling the server.
     */
    private var sessionId: String = ""
    /**
     * Holds the single running countdown. Every path that changes question or ends play cancels it
     * first.
     */
    private var timerJob: Job? = null

    fun loadQuestions(topicKey: String) {
        _uiState.update { it.copy(isLoading = true, topicKey = topicKey, errorMessage = null) }

        viewModelScope.launch {
            when (val result = quizRepository.getQuestions(topicKey)) {
                is ApiResult.Success -> {
                    sessionId = result.data.sessionId
                    val questions = result.data.questions
                    // The intro flag is raised before the questions are filled in. This keeps
                    // currentQuestion null for the first 100 ms, so answer taps are ignored.
                    _uiState.update { it.copy(isLoading = false, intro = true) }
                    // 等一小段再填充题目
                    delay(100)
                    _uiState.update {
                        it.copy(
                            questions = questions,
                            hearts = result.data.hearts,
                            maxHearts = result.data.hearts,
                            reviveHint = null,
                            recoverSuccess = false,
                            recoverUsed = false
                        )
                    }
                }
                is ApiResult.Error -> {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = if (result.code == CODE_OUT_OF_CARDS) null else result.message,
                            outOfCards = result.code == CODE_OUT_OF_CARDS
                        )
                    }
                }
            }
        }
    }

    // 点击答案：等待接口判定完成后再展示多彩反馈，且只有接口返回 correct 才视为正确
    fun selectAnswer(letter: String) {
        val state = _uiState.value
        // The checking flag blocks a second tap while the first check is still in flight.
        if (state.isLoading || state.checking) return
        if (state.finished || state.outOfHearts || state.intro) return
        val question = state.currentQuestion ?: return

        _uiState.update { it.copy(checking = true) }

        viewModelScope.launch {
            val result = checkRemote(question.questionId, letter)

            if (result == null) {
                _uiState.update { it.copy(checking = false, errorMessage = "网络异常，请重试") }
                return@launch
            }

            val isCorrect = result.correct
            // Combo and score come from the snapshot read before the request. For example, combo 2
            // becomes 3 on a correct answer and resets to 0 on a wrong one. The server's
            // questionScore is added either way.
            val newCombo = if (isCorrect) state.combo + 1 else 0
            val newScore = state.score + result.questionScore

            _uiState.update {
                it.copy(
                    score = newScore,
                    combo = newCombo,
                    lastQuestionScore = result.questionScore,
                    selectedOption = letter,
                    selectedCorrect = isCorrect
                )
            }

            // checking stays true for this pause, so timer ticks skip and new taps are rejected.
            delay(ANSWER_FEEDBACK_MS) // 展示彩色反馈
            advance(result.hearts)
        }
    }

    // 体力耗尽时请求复活，成功后补足体力并标记已复活
    fun recoverHeart() {
        val state = _uiState.value
        // Only allowed while out of hearts and when no revive request is already pending.
        if (!state.outOfHearts || state.reviving) return

        _uiState.update { it.copy(reviving = true, reviveHint = null) }

        viewModelScope.launch {
            when (val result = quizRepository.recoverHeart(sessionId)) {
                is ApiResult.Success -> {
                    // Setting recoverUsed means the next time hearts reach zero, advance settles
                    // instead of offering a revive. outOfHearts stays true until
                    // continueAfterRevive.
                    _uiState.update {
                        it.copy(
                            reviving = false,
                            hearts = result.data.hearts,
                            recoverSuccess = true,
                            recoverUsed = true
                        )
                    }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(reviving = false, reviveHint = result.message) }
                }
            }
        }
    }

    // 复活引导页点「继续」：隐藏复活弹窗并恢复答题计时
    fun continueAfterRevive() {
        val state = _uiState.value
        // Needs a successful revive first. advance has already moved the index on, so the timer
        // restarts at full time for the next question.
        if (!state.recoverSuccess) return
        _uiState.update { it.copy(outOfHearts = false, recoverSuccess = false) }
        startTimer()
    }

    fun markReviveFailed(hint: String) {
        val state = _uiState.value
        // Ignored unless the out-of-hearts state is showing. Clears the pending revive so the user
        // can try again or give up.
        if (!state.outOfHearts) return
        _uiState.update { it.copy(reviving = false, reviveHint = hint) }
    }

    // 放弃挑战：直接结算
    fun giveUp() {
        val state = _uiState.value
        // The same guard as recoverHeart, so the user cannot give up while a revive request is
        // running.
        if (!state.outOfHearts || state.reviving) return
        timerJob?.cancel()
        _uiState.update { it.copy(outOfHearts = false, recoverSuccess = false) }
        submit()
    }

    // 主动退出答题：停止计时、清除状态、直接结算
    fun quit() {
        // Settles regardless of the current phase and clears any answer feedback still showing.
        timerJob?.cancel()
        _uiState.update {
            it.copy(
                checking = false,
                selectedOption = null,
                selectedCorrect = null,
                intro = false
            )
        }
        submit()
    }

    // 用户点击倒计时后关闭置灰状态，开始答题计时
    fun finishIntro() {
        val state = _uiState.value
        if (!state.intro) return
        _uiState.update { it.copy(intro = false) }
        // The only place, besides continueAfterRevive, that starts the countdown.
        startTimer()
    }

    // 调用接口判定对错，网络异常返回 null
    private suspend fun checkRemote(questionId: Long, answer: String): CheckAnswerVo? {
        // Any non-success result becomes null. selectAnswer then shows a network error and keeps
        // the question, while handleTimeout deducts a heart locally.
        return when (val res = quizRepository.checkAnswer(sessionId, questionId, answer)) {
            is ApiResult.Success -> res.data
            else -> null
        }
    }

    // 答题反馈结束后推进：最后一题直接交卷，体力耗尽时结算或触发复活
    private fun advance(newHearts: Int) {
        val state = _uiState.value

        // The last question is checked before hearts. So a wrong final answer that drops hearts to
        // 0 still settles directly, with no revive offer.
        if (state.isLastQuestion) {
            timerJob?.cancel()
            _uiState.update { it.copy(checking = false, hearts = newHearts, selectedOption = null, selectedCorrect = null, intro = false) }
            submit()
            return
        }

        if (newHearts <= 0) {
            timerJob?.cancel()
            if (state.recoverUsed) {
                // 已复活过，失败直接结算，并跳过当前题
                _uiState.update { it.copy(checking = false, hearts = 0, selectedOption = null, selectedCorrect = null, intro = false, currentIndex = state.currentIndex + 1) }
                submit()
            } else {
                // 首次失败触发复活逻辑，推进到下一题但不开始计时
                _uiState.update { it.copy(outOfHearts = true, hearts = 0, selectedOption = null, selectedCorrect = null, intro = false, currentIndex = state.currentIndex + 1) }
            }
            return
        }

        timerJob?.cancel()

        // 上一题倒计时置灰，用户点击「开始答题」后继续计时
        _uiState.update { it.copy(checking = false, hearts = newHearts, selectedOption = null, selectedCorrect = null, intro = true) }
        viewModelScope.launch {
            delay(TRANSITION_HIDE_MS) // 反馈展示完成后等一小段再切题
            _uiState.update { it.copy(currentIndex = it.currentIndex + 1) }
        }
    }

    // 倒计时 0 → 按未作答处理，调用接口判定，更新体力并推进
    private fun handleTimeout() {
        val state = _uiState.value
        // Skips if an answer check is already under way, so a tap and a timeout never both
        // advance.
        if (state.checking || state.finished || state.outOfHearts) return
        val question = state.currentQuestion ?: return

        _uiState.update { it.copy(checking = true) }

        viewModelScope.launch {
            // An empty answer marks the question as unanswered.
            val result = checkRemote(question.questionId, "")
            _uiState.update { it.copy(combo = 0, lastQuestionScore = 0) }
            // If the request failed, one heart is taken locally. For example, 2 hearts becomes 1.
            advance(result?.hearts ?: (state.hearts - 1))
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        // Each start resets the clock to the full 10 s.
        _uiState.update { it.copy(remainingMs = 10000L, totalMs = 10000L) }
        timerJob = viewModelScope.launch {
            // Each 100 ms tick subtracts 100, so 10000 reaches 0 after 100 unpaused ticks. Paused
            // ticks use no time.
            while (isActive) {
                delay(100)
                val state = _uiState.value
                if (state.finished || state.outOfHearts || state.checking || state.intro) continue
                val next = state.remainingMs - 100
                if (next <= 0) {
                    _uiState.update { it.copy(remainingMs = 0) }
                    handleTimeout()
                    // The loop ends after a timeout, so a fresh startTimer is needed for the next
                    // question.
                    break
                } else {
                    _uiState.update { it.copy(remainingMs = next) }
                }
            }
        }
    }

    private fun submit() {
        if (sessionId.isEmpty()) {
            // 无会话：直接展示结束弹窗
            _uiState.update {
                it.copy(isLoading = false, finished = true, result = QuizResultDto(0, 0, 0))
            }
            return
        }
        // 新一轮结算开始：清空上一轮失败提示
        _uiState.update { it.copy(isLoading = true, settleRetryable = null) }
        viewModelScope.launch {
            when (val result = quizRepository.submitQuiz(sessionId)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(isLoading = false, finished = true, result = result.data)
                    }
                }
                is ApiResult.Error -> {
                    // 结算失败不展示错误弹窗，仅停止加载并标记 retryable（网络/429/5xx），供界面轻提示重试
                    _uiState.update {
                        // finished stays false on failure, so a retry can run submit again.
                        it.copy(isLoading = false, settleRetryable = isSettleRetryable(result.code))
                    }
                }
            }
        }
    }

    // 重试结算：点击「重试结算」时调用
    fun retrySubmit() {
        val state = _uiState.value
        // Retries only when idle, not finished, and the last failure was marked retryable.
        if (state.isLoading || state.finished) return
        if (state.settleRetryable == true) {
            submit()
        }
    }

    // 网络/429/5xx 判为可重试；其余不重试
    private fun isSettleRetryable(code: Int?): Boolean {
        // A null code counts as a network failure. For example, 429 and 503 are retryable, while
        // 404 is not.
        return code == null || code == 429 || code >= 500
    }
}
