// Stand-in for Facebook sharing types (com.facebook.share), written for this project from the calls
// its code makes; not the vendor's code.
package com.facebook.share

interface Sharer {
    /** A finished share; postId names the post when one was made. */
    class Result(val postId: String?)
}
