package guide.puff.mobile.androidapp

// Default content type for the member list: every item has none.
class TeamDetailDefaultContentType : (Any?) -> Any? {
   /**
    * Return type narrowed to Nothing?, so null is the only possible result.
    */
   override fun invoke(item: Any?): Nothing? {
      return null
   }

   /**
    * Shared stateless instance so callers need not allocate their own.
    */
   companion object {
      @JvmField
      val INSTANCE = TeamDetailDefaultContentType()
   }
}
