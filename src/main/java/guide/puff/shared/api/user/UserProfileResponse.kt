package guide.puff.shared.api.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 사용자 프로필 정보를 나타냅니다.
 */
@Serializable
data class UserProfileResponse(

    /** 사용자 아이디 */
    val id: String,

    /** 사용자 이메일 */
    val email: String,

    /** 사용자가 선택한 표시 이름, 없는 경우에는 null */
    @SerialName("display_name") val displayName: String? = null,

    /** 마지막 서버 시퀀스 번호 */
    @SerialName("last_server_seq") val lastServerSeq: Long,

    /** 프로필을 만들어진 시점 */
    @SerialName("created_at") val createdAt: String,

    /** 프로필을 업데이트 된 시점 */
    @SerialName("updated_at") val updatedAt: String,
)
