/*
 * Subclasses supply both spans as abstract properties; the class holds no state itself.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

/**
 * A cell of a guide card grid; tells how many columns and rows of the grid it takes.
 */
abstract class GridCellViewModel {
    abstract val columnSpan: Int
    abstract val rowSpan: Int
}
