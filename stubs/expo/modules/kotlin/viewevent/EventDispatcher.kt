/*
 * Stand-in for the Expo runtime's view events: a property delegate whose value, invoked with the
 * payload, sends the event under the property's name to the host.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (T) -> Unit =
    { payload -> thisRef.appContext.onViewEvent(thisRef, property.name, payload) }
}
