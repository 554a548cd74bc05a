package com.jalvetix.balance.account.model

// The names the account client (account/network) uses for these models.
typealias RegistrationCodeRequest = ActivateCodeRequest
/**
 * Each alias is the same class as its target, so both names share one JSON form.
 */
typealias ChildRegistrationRequest = RegisterUserRequest
typealias GuardianApprovalRequest = GuardianRequest
typealias PendingUserResponse = AwaitingApprovalUserResponse
typealias ProfileImageRequest = ProfileImageUrlRequest

// The name JalvetixApplication reads the signed-in user under
typealias User = UserResponse
