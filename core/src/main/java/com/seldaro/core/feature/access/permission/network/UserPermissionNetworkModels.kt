/*
 * Request and reply bodies for creating, updating, deleting and retrieving a user's permissions.
 * The three change requests share one shape, a userId plus a list of names, and every reply shares
 * the status, message and payload envelope.
 */
package com.seldaro.core.feature.access.permission.network

import kotlinx.serialization.Serializable

// A user's permissions are plain names; every reply carries the user's resulting list.

@Serializable
data class CreateUserPermissionRequest(
    val userId: String = "",
    val permissions: List<String> = emptyList(),
)

/**
 * payload is null when the reply omits it, so a missing list can be told apart from an empty one.
 */
@Serializable
data class CreateUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<String>? = null,
)

@Serializable
data class UpdateUserPermissionRequest(
    val userId: String = "",
    val permissions: List<String> = emptyList(),
)

@Serializable
data class UpdateUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<String>? = null,
)

@Serializable
data class DeleteUserPermissionRequest(
    val userId: String = "",
    val permissions: List<String> = emptyList(),
)

@Serializable
data class DeleteUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<String>? = null,
)

/**
 * Retrieval needs only the user id.
 */
@Serializable
data class RetrieveUserPermissionRequest(
    val userId: String = "",
)

@Serializable
data class RetrieveUserPermissionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<String>? = null,
)
