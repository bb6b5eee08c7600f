package com.solrafen.messenger.core.crypto

/** 个人资料：姓名 / 状态 / 头像颜色 / 表情。 */
data class UserProfile(
    val accountId: String,
    val displayName: String,
    val statusMessage: String,
    val avatarColor: Int,
    val statusEmoji: String? = null,
)
