package com.jalvetix.balance.account.model

// The names the account client (account/network) uses for these models.
typealias RegistrationCodeRequest = ActivateCodeRequest
typealias ChildRegistrationRequest = RegisterUserRequest
typealias GuardianApprovalRequest = GuardianRequest
typealias PendingUserResponse = AwaitingApprovalUserResponse
typealias ProfileImageRequest = ProfileImageUrlRequest
