/*
 * Pairs a show id with the Job that handles it.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import kotlinx.coroutines.Job

internal class PendingReport(val showId: String, val job: Job)
