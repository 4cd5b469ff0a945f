// Stand-in for Facebook sharing types (com.facebook.share), written for this project from the calls
// its code makes; not the vendor's code.
package com.facebook.share

interface Sharer {
    /** A finished share. */
    class Result internal constructor()
}
