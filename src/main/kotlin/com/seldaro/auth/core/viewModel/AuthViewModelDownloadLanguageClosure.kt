package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.core.constant.ResponseStatus
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.feature.locale.Localization
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.store.UserDefaults
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/**
 * ### Pull Localization from the Server
 *
 * Fetches the localization payload for [code] from the server and persists it
 * as JSON under `UserDefaults["Localization"]`.  Once that write succeeds,
 * [AuthRepository.emitLocalization] re-emits the live localization.
 *
 * A successful response without a payload is logged at debug level; any other
 * failure logs a warning and nothing is written.
 */
internal class AuthViewModelDownloadLanguageClosure(
    private val request: LanguageRequest,
    private val viewModel: AuthViewModel,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // `shared()` throws while DI isn't ready yet.  Guard so the call
        // becomes a logged no-op instead of failing.
        val network = try {
            AuthNetwork.shared()
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; only other failures become
            // the logged no-op.
            if (t is CancellationException) throw t
            SeldaroLogger.e("AuthViewModel", "downloadLanguage: DI not ready — ${t.message}")
            return
        }

        network.retrieveLanguageAsync(request).onSuccess { response ->
            var persisted = false
            // The let block ends in an if without else, so it yields Unit and the fallback below
            // runs only when the payload is null.
            response.payload?.let { localization ->
                try {
                    // Persist the payload as JSON under "Localization".
                    val localizationRaw = viewModel.jsonDecoder.encodeToString(
                        Localization.serializer(), localization,
                    )
                    UserDefaults.shared().store("Localization", localizationRaw)
                    // Set only after store returns, so a failed encode or write leaves it false.
                    persisted = true
                } catch (e: Exception) {
                    // Rethrown so cancellation during the write propagates instead of being
                    // reported as a storage failure.
                    if (e is CancellationException) throw e
                    SeldaroLogger.e("AuthViewModel", "downloadLanguage: Failed to persist localization — ${e.message}")
                }
                // Re-emit only when the payload was actually persisted.
                if (persisted) {
                    // This call sits outside the try, so a failure while emitting is neither
                    // caught nor logged here.
                    viewModel.repository.emitLocalization(localization)
                }
            }
                // A successful status without a payload is benign: the bundled
                // strings stay in use.  Status is compared case-insensitively.
                ?: run {
                    if (response.status.equals(ResponseStatus.SUCCESS.value, ignoreCase = true)) {
                        SeldaroLogger.d("AuthViewModel", "downloadLanguage: no server localization for code '$code'; keeping the bundled strings")
                    } else {
                        SeldaroLogger.w("AuthViewModel", "downloadLanguage: failed to retrieve language for code '$code'")
                    }
                }
        }.onFailure {
            // A transport failure is logged like a non-success status, and nothing is written.
            SeldaroLogger.w("AuthViewModel", "downloadLanguage: failed to retrieve language for code '$code'")
        }
    }
}
