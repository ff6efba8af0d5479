package guide.puff.shared.api.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 사용자 프로필 변경 요청 DTO입니다.
 */
@Serializable
data class PatchUserProfileRequest(
    /** 새 표시 이름, 기본값은 null */
    @SerialName("display_name") val displayName: String? = null,
)
