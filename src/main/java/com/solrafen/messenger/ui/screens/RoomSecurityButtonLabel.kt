package com.solrafen.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 방 보안 상태 전환 버튼의 레이블을 표시하는 Composable.
 * 버튼 내용(RowScope) 안에서 사용한다.
 */
class RoomSecurityButtonLabel(private val isSecret: Boolean) {

    /**
     * The RowScope receiver limits calls to row content such as a Button's.
     */
    @Composable
    fun RowScope.Label() {
        // The label names the action, so it states the opposite of the current isSecret state.
        Text(
            text = if (isSecret) "비밀의 방에서 제외 (일반 채팅으로)"
            else "비밀의 방으로 이동 (숨기기)"
        )
    }
}
