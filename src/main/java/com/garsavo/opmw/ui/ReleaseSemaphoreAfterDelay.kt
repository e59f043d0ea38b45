/*
 * Waits four seconds, then releases OnPointFragmentActivity's semaphore exactly once.
 */
package com.garsavo.opmw.ui

import kotlinx.coroutines.delay

internal suspend fun releaseSemaphoreAfterDelay() { delay(4000L); OnPointFragmentActivity.semaphore.release() }
