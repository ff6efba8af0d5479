package guide.puff.mobile.androidapp

import android.net.Uri

/** A newly picked photo: its local uri and draft id. */
data class NewPhoto(val localUri: Uri, val draftId: String)
