/*
 * An Envelope with Unit as its data, for events that need only an id and a callback.
 */
package app.core

class UnitEvent<R>(event: Int, callback: ((Int, String, R) -> Unit)? = null) :
    Envelope<Unit, R>(event, Unit, callback)
