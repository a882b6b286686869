// Stand-in for FutureMind's recyclerviewfastscroll, which no registry here serves: an adapter
// implementing this gives FastScroller the bubble text for a position.
package com.futuremind.recyclerviewfastscroll

interface SectionTitleProvider {
    fun getSectionTitle(position: Int): String
}
