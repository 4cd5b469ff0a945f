// Stand-in for Facebook share content (com.facebook.share.model), written for this project from the
// calls its code makes; not the vendor's code.
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?) {
    class Builder {
        private var contentUrl: Uri? = null

        fun setContentUrl(url: Uri?): Builder {
            contentUrl = url
            return this
        }

        /** The quote only shows in the Facebook app's composer, which the stand-in has not. */
        fun setQuote(quote: String?): Builder = this

        fun build(): ShareLinkContent = ShareLinkContent(contentUrl)
    }
}
