/*
 * Lists the phases of the delete-account screen; Blocked carries blocking reasons and Confirm
 * carries what would be lost.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

sealed interface DeleteAccountUiState {
    data object Loading : DeleteAccountUiState
    data class Blocked(val blocks: List<String>) : DeleteAccountUiState
    data class Confirm(val losses: List<String>) : DeleteAccountUiState
    data object Submitting : DeleteAccountUiState
    data class Failed(val message: String) : DeleteAccountUiState
}
