/*
 * Row shape for a query that returns a single nullable teamId.
 */
package guide.puff.mobile.shared.db

public data class SelectActiveTeamId(
    public val teamId: String?,
)
