// Stand-in for Facebook share content (com.facebook.share.model), written for this project from the
// calls its code makes; not the vendor's code.
package com.facebook.share.model

import android.net.Uri

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?) {
    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null

        fun setContentUrl(url: Uri?): Builder {
            contentUrl = url
            return this
        }

        fun setQuote(quote: String?): Builder {
            this.quote = quote
            return this
        }

        fun build(): ShareLinkContent = ShareLinkContent(contentUrl, quote)
    }
}
