// Stand-in for ironSource placements (com.ironsource.mediationsdk.model), written for this project
// from the calls its code makes; not the vendor's code.
package com.ironsource.mediationsdk.model

class Placement internal constructor(val placementName: String)
