/*
 * Declares the network contract for creating, updating, deleting and retrieving user permissions,
 * with each operation offered in two styles. The callback variants suspend and hand the response
 * to onResult, whose signature carries only the response type. The Async variants return a Kotlin
 * Result that holds either the response or a failure. Both styles take the same request types, so
 * a caller picks one style per call.
 */
package com.seldaro.auth.core.network

import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionResponse

interface IUserPermissionNetwork {

    /* -------------------- CALLBACKS -------------------- */

    suspend fun create(
        request: CreateUserPermissionRequest,
        onResult: (CreateUserPermissionResponse) -> Unit
    )

    suspend fun update(
        request: UpdateUserPermissionRequest,
        onResult: (UpdateUserPermissionResponse) -> Unit
    )

    suspend fun delete(
        request: DeleteUserPermissionRequest,
        onResult: (DeleteUserPermissionResponse) -> Unit
    )

    suspend fun retrieve(
        request: RetrieveUserPermissionRequest,
        onResult: (RetrieveUserPermissionResponse) -> Unit
    )

    /* -------------------- RESULT -------------------- */

    suspend fun createAsync(
        request: CreateUserPermissionRequest
    ): Result<CreateUserPermissionResponse>

    /**
     * Result variant of update; callers check the outcome with isSuccess, getOrNull or fold.
     */
    suspend fun updateAsync(
        request: UpdateUserPermissionRequest
    ): Result<UpdateUserPermissionResponse>

    suspend fun deleteAsync(
        request: DeleteUserPermissionRequest
    ): Result<DeleteUserPermissionResponse>

    suspend fun retrieveAsync(
        request: RetrieveUserPermissionRequest
    ): Result<RetrieveUserPermissionResponse>
}
